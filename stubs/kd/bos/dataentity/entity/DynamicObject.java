// Stand-in for the host platform's entity row: a map of property values with lenient,
// case-insensitive getters.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /** lower-case name to value */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
    }

    /**
     * The value of a property (case-insensitive); a missing name falls back to {@code name.id}, and
     * {@code a.b} reads {@code b} of a nested DynamicObject {@code a}. Missing gives null.
     */
    public Object get(String name) {
        if (name == null) {
            return null;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0 && values.get(key.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(key.substring(0, dot))).get(name.substring(dot + 1));
        }
        // A name that matches nothing here gives null in this stub, unlike the platform object,
        // which throws for a property its entity type does not define.
        return values.get(key + ".id");
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(Locale.ROOT), value);
    }

    public long getLong(String name) {
        BigDecimal number = toNumber(name, get(name));
        return number == null ? 0L : number.longValue();
    }

    public int getInt(String name) {
        BigDecimal number = toNumber(name, get(name));
        return number == null ? 0 : number.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return toNumber(name, get(name));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null) {
            return false;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** The entry list; a missing one is created empty and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection();
            set(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    private static BigDecimal toNumber(String name, Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        } else if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (value instanceof DynamicObject) {
            return toNumber(name, ((DynamicObject) value).get("id"));
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Property '" + name + "' is not a number: " + text, e);
        }
    }

    @Override
    public String toString() {
        return "DynamicObject" + values;
    }
}
