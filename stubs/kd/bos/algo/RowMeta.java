// Stand-in for the host platform's in-memory data set engine: the ordered columns of a data set.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Columns of a data set. Names are matched case-insensitively; with duplicate names the first
 * column wins.
 */
public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private transient volatile Map<String, Integer> index;

    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        if (fieldNames.length != dataTypes.length) {
            throw new IllegalArgumentException("RowMeta: " + fieldNames.length + " names but "
                    + dataTypes.length + " types");
        }
        this.fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = new Field(fieldNames[i], dataTypes[i]);
        }
    }

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    /** A fresh copy; callers may write into it. */
    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    /** The column index of a name; an unknown name throws. */
    public int getFieldIndex(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field '" + name + "' not found in " + this);
        }
        return i;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    /** The column index of a name, or -1. */
    int indexOf(String name) {
        if (name == null) {
            return -1;
        }
        if (index == null) {
            Map<String, Integer> map = new HashMap<>();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getName() != null) {
                    map.putIfAbsent(key(fields[i].getName()), i);
                }
            }
            index = map;
        }
        Integer i = index.get(key(name));
        return i == null ? -1 : i;
    }

    Field fieldAt(int i) {
        return fields[i];
    }

    static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
