// Stand-in for the host platform's in-memory data set engine: the builder of an inner or left join.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * on() adds a key pair (several make a compound key; null keys never match), select() picks the
 * output columns, finish() joins. Output rows follow the left rows, matches in right order.
 */
public final class JoinDataSet {
    private final MemDataSet left;
    private final MemDataSet right;
    private final boolean keepUnmatchedLeft;
    private final List<int[]> keys = new ArrayList<>();
    private List<Column> columns;

    private record Column(boolean fromRight, int index, Field field) {
    }

    JoinDataSet(MemDataSet left, MemDataSet right, boolean keepUnmatchedLeft) {
        this.left = left;
        this.right = right;
        this.keepUnmatchedLeft = keepUnmatchedLeft;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new int[] {left.meta.getFieldIndex(leftField), right.meta.getFieldIndex(rightField)});
        return this;
    }

    /** Each name from the left input if it has it, else from the right. */
    public JoinDataSet select(String[] fields) {
        columns = new ArrayList<>();
        for (String name : fields) {
            int index = left.meta.indexOf(name);
            columns.add(index >= 0 ? column(false, left, name) : column(true, right, name));
        }
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        columns = new ArrayList<>();
        for (String name : leftFields) {
            columns.add(column(false, left, name));
        }
        for (String name : rightFields) {
            columns.add(column(true, right, name));
        }
        return this;
    }

    private static Column column(boolean fromRight, MemDataSet side, String name) {
        int index = side.meta.getFieldIndex(name);
        return new Column(fromRight, index, new Field(name, side.meta.fieldAt(index).getDataType()));
    }

    /** Without select() the result has all left columns, then all right ones. */
    public DataSet finish() {
        if (columns == null) {
            select(left.meta.getFieldNames(), right.meta.getFieldNames());
        }
        List<Column> cols = columns;
        int[] leftKeys = keys.stream().mapToInt(k -> k[0]).toArray();
        int[] rightKeys = keys.stream().mapToInt(k -> k[1]).toArray();
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] row : right.rows) {
            List<Object> key = Values.key(row, rightKeys);
            if (!key.contains(null)) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows) {
            List<Object> key = Values.key(l, leftKeys);
            List<Object[]> matches = key.contains(null) ? null : index.get(key);
            if (matches != null) {
                for (Object[] r : matches) {
                    out.add(combine(cols, l, r));
                }
            } else if (keepUnmatchedLeft) {
                out.add(combine(cols, l, null));
            }
        }
        Field[] fields = cols.stream().map(Column::field).toArray(Field[]::new);
        return new MemDataSet(new RowMeta(fields), out);
    }

    private static Object[] combine(List<Column> cols, Object[] l, Object[] r) {
        Object[] row = new Object[cols.size()];
        for (int i = 0; i < row.length; i++) {
            Column c = cols.get(i);
            row[i] = c.fromRight() ? (r == null ? null : r[c.index()]) : l[c.index()];
        }
        return row;
    }
}
