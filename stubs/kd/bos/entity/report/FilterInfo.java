// Stand-in for the host platform's query panel values of a report.
package kd.bos.entity.report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {

    /** Keys match case-insensitively; insertion order is not kept. */
    private final Map<String, FilterItemInfo> items = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, QFilter> commFilter = new HashMap<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    /** Sets (or replaces) one panel value. */
    public void addFilterItem(String key, Object value) {
        items.put(key, new FilterItemInfo(key, value));
    }

    public FilterItemInfo getFilterItem(String key) {
        return items.get(key);
    }

    public List<FilterItemInfo> getFilterItems() {
        return new ArrayList<>(items.values());
    }

    private Object value(String key) {
        FilterItemInfo item = items.get(key);
        return item == null ? null : item.getValue();
    }

    public String getString(String key) {
        Object v = value(key);
        return v == null ? null : v.toString();
    }

    /** A Date, or text in yyyy-MM-dd; otherwise null. */
    public Date getDate(String key) {
        Object v = value(key);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) v);
            } catch (ParseException e) {
                throw new IllegalArgumentException("filter " + key + " is not a date: " + v, e);
            }
        }
        return null;
    }

    /** A DynamicObject gives its id, a Number its value, text is parsed; missing gives 0. */
    public long getLong(String key) {
        Object v = value(key);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    /** Boolean true, or text "true"/"1"; missing gives false. */
    public boolean getBoolean(String key) {
        Object v = value(key);
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = value(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = value(key);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    /** The panel's "more filters", per entity code; mutable. */
    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    /** The panel's own filters (used when openway is "2"); mutable. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
