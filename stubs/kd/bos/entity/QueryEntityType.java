// Stand-in for the host platform's query entity: typed properties plus in-memory rows, with the
// small query engine (filter, select, order, page) the stand-in data helpers delegate to.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class QueryEntityType {
    private final String name;
    private final CiMap properties = new CiMap();
    /** lower-case property name to type code (long, text, integer, ...) */
    private final Map<String, String> types = new HashMap<>();
    /** rows keyed by lower-case property name */
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final Map<String, String> resolvedPaths = new ConcurrentHashMap<>();

    QueryEntityType(String name) {
        this.name = name;
    }

    void addProperty(DynamicProperty property, String type) {
        properties.put(property.getName(), property);
        types.put(lower(property.getName()), type);
    }

    void addRow(Map<String, Object> row) {
        rows.add(row);
    }

    public String getName() {
        return name;
    }

    /** Properties by name in declaration order; get and containsKey ignore case. */
    public Map<String, DynamicProperty> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    /** Matching rows (all filters ANDed), ordered, then rows start.. start+limit-1 (limit <= 0: all). */
    public DynamicObjectCollection query(String selectFields, QFilter[] filters, String orderBy, int start,
        int limit) {
        List<String> paths = parseSelect(selectFields);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] values : select(paths, filters, orderBy, start, limit)) {
            DynamicObject obj = new DynamicObject();
            for (int i = 0; i < values.length; i++) {
                obj.set(paths.get(i), values[i]);
            }
            result.add(obj);
        }
        return result;
    }

    public List<Object> queryPks(QFilter[] filters, String orderBy) {
        List<Object> pks = new ArrayList<>();
        select(List.of("id"), filters, orderBy, 0, -1).forEach(values -> pks.add(values[0]));
        return pks;
    }

    /** Column types follow the property types; columns are named by the paths as requested. */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        List<String> paths = parseSelect(selectFields);
        DataType[] columnTypes = new DataType[paths.size()];
        for (int i = 0; i < columnTypes.length; i++) {
            columnTypes[i] = dataType(types.get(resolve(paths.get(i))));
        }
        return Algo.create(algoKey).createDataSet(select(paths, filters, orderBy, 0, -1),
            RowMetaFactory.createRowMeta(paths.toArray(new String[0]), columnTypes));
    }

    /** The whole row whose id equals pk (by value), entry lists included; null if none. */
    public DynamicObject queryOne(Object pk) {
        if (pk == null) {
            return null;
        }
        List<Map<String, Object>> found = find(new QFilter[] {new QFilter("id", "=", pk)}, null);
        if (found.isEmpty()) {
            return null;
        }
        DynamicObject obj = new DynamicObject();
        for (String property : properties.keySet()) {
            obj.set(property, materialize(found.get(0).get(lower(property))));
        }
        return obj;
    }

    private List<Object[]> select(List<String> paths, QFilter[] filters, String orderBy, int start, int limit) {
        List<Map<String, Object>> found = find(filters, orderBy);
        int from = Math.min(Math.max(start, 0), found.size());
        int to = limit <= 0 ? found.size() : (int) Math.min((long) from + limit, found.size());
        List<Object[]> result = new ArrayList<>();
        for (Map<String, Object> row : found.subList(from, to)) {
            Object[] values = new Object[paths.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = materialize(row.get(resolve(paths.get(i))));
            }
            result.add(values);
        }
        return result;
    }

    private List<Map<String, Object>> find(QFilter[] filters, String orderBy) {
        List<QFilter> active = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.test(path -> { // resolves every path: an unknown one fails even with no rows
                    resolve(path);
                    return null;
                });
                active.add(filter);
            }
        }
        List<String[]> orders = parseOrder(orderBy);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (active.stream().allMatch(filter -> filter.test(path -> row.get(resolve(path))))) {
                found.add(row);
            }
        }
        if (!orders.isEmpty()) {
            found.sort((a, b) -> {
                for (String[] order : orders) {
                    Object x = a.get(order[0]);
                    Object y = b.get(order[0]);
                    int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : compare(x, y);
                    if (c != 0) {
                        return x == null || y == null || order[1] == null ? c : -c;
                    }
                }
                return 0;
            });
        }
        return found;
    }

    /** A path the entity lacks reads as path.id; neither existing is an error. */
    private String resolve(String path) {
        String key = lower(path.trim());
        return resolvedPaths.computeIfAbsent(key, k -> {
            if (types.containsKey(k)) {
                return k;
            } else if (types.containsKey(k + ".id")) {
                return k + ".id";
            }
            throw new IllegalArgumentException("Entity '" + name + "' has no property '" + path.trim()
                + "' (nor '" + path.trim() + ".id')");
        });
    }

    private List<String> parseSelect(String selectFields) {
        Map<String, String> paths = new LinkedHashMap<>();
        for (String path : (selectFields == null ? "" : selectFields).split(",")) {
            if (!path.trim().isEmpty()) {
                resolve(path);
                paths.putIfAbsent(lower(path.trim()), path.trim());
            }
        }
        if (paths.isEmpty()) {
            throw new IllegalArgumentException("Empty select list for entity '" + name + "'");
        }
        return new ArrayList<>(paths.values());
    }

    /** Each entry: resolved key, and null for ascending or "desc". */
    private List<String[]> parseOrder(String orderBy) {
        List<String[]> orders = new ArrayList<>();
        for (String part : (orderBy == null ? "" : orderBy).split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String direction = words.length > 1 ? lower(words[1]) : "asc";
            if (words.length > 2 || !direction.equals("asc") && !direction.equals("desc")) {
                throw new IllegalArgumentException("Bad order '" + part.trim() + "' for entity '" + name + "'");
            }
            orders.add(new String[] {resolve(words[0]), direction.equals("desc") ? "desc" : null});
        }
        return orders;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } else if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static DataType dataType(String type) {
        switch (type) {
            case "long":
                return DataType.LongType;
            case "integer":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "date":
            case "datetime":
                return DataType.DateType;
            case "boolean":
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }

    /** Stored entry lists become a fresh DynamicObjectCollection on every read. */
    private static Object materialize(Object value) {
        if (!(value instanceof EntryRows)) {
            return value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (Map<String, Object> entry : (EntryRows) value) {
            DynamicObject obj = new DynamicObject();
            entry.forEach((key, item) -> obj.set(key, materialize(item)));
            collection.add(obj);
        }
        return collection;
    }

    static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    /** An entry list as loaded: field name to loosely typed value, per entry row. */
    static final class EntryRows extends ArrayList<Map<String, Object>> {
        private static final long serialVersionUID = 1L;
    }

    private static final class CiMap extends LinkedHashMap<String, DynamicProperty> {
        private static final long serialVersionUID = 1L;
        private final Map<String, String> names = new HashMap<>();

        @Override
        public DynamicProperty put(String key, DynamicProperty value) {
            String old = names.put(lower(key), key);
            if (old != null && !old.equals(key)) {
                super.remove(old);
            }
            return super.put(key, value);
        }

        @Override
        public DynamicProperty get(Object key) {
            String name = key == null ? null : names.get(lower(key.toString()));
            return name == null ? null : super.get(name);
        }

        @Override
        public boolean containsKey(Object key) {
            return get(key) != null;
        }
    }
}
