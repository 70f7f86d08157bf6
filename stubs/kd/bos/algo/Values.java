// Stand-in for the host platform's in-memory data set engine: value conversion, comparison and keys.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class Values {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
        "yyyy-MM"};

    private Values() {
    }

    /** Converts a value to a column type (null stays null); an impossible conversion throws. */
    static Object convert(Object v, DataType type) {
        if (v == null || type == null) {
            return v;
        }
        try {
            return switch (type) {
                case StringType -> text(v);
                case IntegerType -> v instanceof Integer ? v : v instanceof Date ? fail() : decimal(v).intValue();
                case LongType -> v instanceof Long ? v
                    : v instanceof Date ? ((Date) v).getTime() : decimal(v).longValue();
                case BigDecimalType -> decimal(v);
                case DateType -> date(v);
                case BooleanType -> bool(v);
            };
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Cannot convert '" + v + "' (" + v.getClass().getSimpleName()
                + ") to " + type, e);
        }
    }

    private static Object fail() {
        throw new IllegalArgumentException("unsupported conversion");
    }

    /** Text of a value: decimals without exponent, dates as yyyy-MM-dd (with the time unless midnight). */
    static String text(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return decimal(v).toPlainString();
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        return v.toString();
    }

    static BigDecimal decimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return s.isEmpty() ? null : new BigDecimal(s);
        }
        throw new IllegalArgumentException("not a number");
    }

    static Date date(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            try {
                return f.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date");
    }

    static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return decimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("false") || s.equals("0")) {
            return s.equalsIgnoreCase("true") || s.equals("1");
        }
        throw new IllegalArgumentException("not a boolean");
    }

    /** a + b for two non-null values already of the numeric type. */
    static Object plus(Object a, Object b, DataType type) {
        return switch (type) {
            case IntegerType -> Math.addExact((Integer) a, (Integer) b);
            case LongType -> Math.addExact((Long) a, (Long) b);
            default -> ((BigDecimal) a).add((BigDecimal) b);
        };
    }

    static boolean isNumeric(DataType t) {
        return t == DataType.IntegerType || t == DataType.LongType || t == DataType.BigDecimalType;
    }

    /** The wider of two types as numbers: Integer < Long < BigDecimal; anything else counts as decimal. */
    static DataType widerNumeric(DataType a, DataType b) {
        if (!isNumeric(a) || !isNumeric(b) || a == DataType.BigDecimalType || b == DataType.BigDecimalType) {
            return DataType.BigDecimalType;
        }
        return a == DataType.LongType || b == DataType.LongType ? DataType.LongType : DataType.IntegerType;
    }

    /** One type for several results (null = unknown): equal types stay, numbers widen, mixed gives text. */
    static DataType unify(List<DataType> types) {
        DataType result = null;
        for (DataType t : types) {
            if (t != null && t != result) {
                result = result == null ? t
                    : isNumeric(result) && isNumeric(t) ? widerNumeric(result, t) : DataType.StringType;
            }
        }
        return result;
    }

    /** Orders two non-null values: numbers by value, dates by time, text against a number or date parsed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        try {
            if (a instanceof Number || b instanceof Number) {
                return decimal(a).compareTo(decimal(b));
            }
            if (a instanceof Date || b instanceof Date) {
                return date(a).compareTo(date(b));
            }
        } catch (RuntimeException e) {
            return text(a).compareTo(text(b));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return text(a).compareTo(text(b));
    }

    /** A value for equality in keys: equal numbers and equal instants give equal keys. */
    static Object key(Object v) {
        if (v instanceof Number) {
            return decimal(v).stripTrailingZeros();
        }
        return v instanceof Date ? ((Date) v).toInstant() : v;
    }

    static List<Object> key(Object[] row, int[] indexes) {
        List<Object> key = new ArrayList<>(indexes.length);
        for (int i : indexes) {
            key.add(key(row[i]));
        }
        return key;
    }
}
