// Stand-in for the host platform's query filter: "property op value", chained with and/or
// (folded left to right) and evaluated in memory against a row by the stand-in data helpers.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Unlike the platform's filter, which the ORM turns into SQL for the database to run, this stub is
 * only checked in memory by test, one row at a time, through the row's value for each property
 * path.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final List<String> OPS = List.of("=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "like",
        "is null", "is not null");

    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> chained = new ArrayList<>();
    private final List<Boolean> chainedByAnd = new ArrayList<>();
    private transient volatile Set<String> inKeys;
    private transient volatile Pattern likePattern;

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op == null ? "" : op.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (!OPS.contains(this.op)) {
            throw new IllegalArgumentException("Unsupported filter operator '" + op + "' on " + property);
        }
        if (value instanceof Collection) {
            value = new ArrayList<>((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            value = list;
        }
        this.value = value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }

    public String getProperty() {
        return property;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter and(QFilter filter) {
        return chain(filter, true);
    }

    public QFilter or(String property, String op, Object value) {
        return or(new QFilter(property, op, value));
    }

    public QFilter or(QFilter filter) {
        return chain(filter, false);
    }

    private QFilter chain(QFilter filter, boolean byAnd) {
        if (filter != null) {
            chained.add(filter);
            chainedByAnd.add(byAnd);
        }
        return this;
    }

    /**
     * Evaluates this filter and its chain against one row; valueOfPath gives the row's value of a
     * property path (null when absent). Every part is evaluated, so every path is read.
     */
    public boolean test(Function<String, Object> valueOfPath) {
        boolean result = testSelf(valueOfPath.apply(property));
        for (int i = 0; i < chained.size(); i++) {
            boolean next = chained.get(i).test(valueOfPath);
            result = chainedByAnd.get(i) ? result & next : result | next;
        }
        return result;
    }

    private boolean testSelf(Object rowValue) {
        if (rowValue instanceof DynamicObject) {
            rowValue = ((DynamicObject) rowValue).get("id");
        }
        if (op.startsWith("is ")) {
            return op.equals("is null") == (rowValue == null);
        } else if (rowValue == null || value == null) {
            return false; // SQL: any comparison with null is not true
        } else if (op.endsWith("in")) {
            return op.equals("in") == inKeys().contains(key(rowValue));
        } else if (op.equals("like")) {
            return likePattern().matcher(text(rowValue)).matches();
        }
        int c = compare(rowValue, value);
        switch (op) {
            case "=":
                return c == 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                return c != 0;
        }
    }

    private Pattern likePattern() {
        if (likePattern == null) {
            StringBuilder regex = new StringBuilder();
            String[] parts = text(value).split("%", -1);
            for (int i = 0; i < parts.length; i++) {
                regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
            }
            likePattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
        }
        return likePattern;
    }

    private Set<String> inKeys() {
        Set<String> keys = inKeys;
        if (keys == null) {
            keys = new HashSet<>();
            for (Object item : value instanceof Collection ? (Collection<?>) value : List.of(value)) {
                if (item != null) {
                    keys.add(key(item instanceof DynamicObject ? ((DynamicObject) item).get("id") : item));
                }
            }
            inKeys = keys;
        }
        return keys;
    }

    /** Equal keys for numbers of equal value (numeric text included) and for dates of equal time. */
    private static String key(Object v) {
        BigDecimal number = number(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v);
        if (number != null) {
            return "N" + (number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString());
        }
        return v instanceof Date ? "D" + ((Date) v).getTime() : "S" + v;
    }

    /** Numbers by value (also against numeric text), dates by time, booleans leniently, else text. */
    private static int compare(Object a, Object b) {
        if ((a instanceof Number || b instanceof Number) && number(a) != null && number(b) != null) {
            return number(a).compareTo(number(b));
        } else if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        } else if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(text(a).matches("1|(?i)true"), text(b).matches("1|(?i)true"));
        }
        return text(a).compareTo(text(b));
    }

    private static String text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = String.valueOf(v).trim();
        return v instanceof String && s.matches("[-+]?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(op);
        if (!op.startsWith("is ")) {
            text.append(' ').append(format(value));
        }
        boolean hasOr = false;
        for (int i = 0; i < chained.size(); i++) {
            boolean byAnd = chainedByAnd.get(i);
            if (byAnd && hasOr) {
                text.insert(0, '(').append(')');
                hasOr = false;
            }
            hasOr |= !byAnd;
            QFilter next = chained.get(i);
            text.append(byAnd ? " AND " : " OR ").append(next.chained.isEmpty() ? next : "(" + next + ")");
        }
        return text.toString();
    }

    private static String format(Object v) {
        if (v instanceof Collection) {
            StringBuilder text = new StringBuilder("(");
            for (Object item : (Collection<?>) v) {
                text.append(text.length() > 1 ? "," : "").append(format(item));
            }
            return text.append(')').toString();
        } else if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return v instanceof String ? "'" + v + "'" : text(v);
    }
}
