// Stand-in for the host platform's in-memory data set engine: the eager in-memory data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

/** Rows are Object[] arrays matching the meta, never changed once made, so data sets share them. */
final class MemDataSet implements DataSet {
    final RowMeta meta;
    final List<Object[]> rows;
    private int cursor;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A row of the meta's width (short input padded with null), each value converted to its column type. */
    static Object[] convertRow(RowMeta meta, Object[] values) {
        Object[] row = new Object[meta.getFieldCount()];
        for (int i = 0; values != null && i < row.length && i < values.length; i++) {
            row[i] = Values.convert(values[i], meta.fieldAt(i).getDataType());
        }
        return row;
    }

    static MemDataSet of(DataSet dataSet) {
        if (dataSet instanceof MemDataSet) {
            return (MemDataSet) dataSet;
        }
        throw new IllegalArgumentException("Not a data set of this engine: " + dataSet);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public synchronized boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public synchronized Row next() {
        if (cursor >= rows.size()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<>() {
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        // Nothing to release; a closed data set stays readable.
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[] {expression}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        Expr[] exprs = new Expr[expressions.length];
        for (int i = 0; i < exprs.length; i++) {
            exprs[i] = Expr.compile(expressions[i], meta);
        }
        return withColumns(aliases, exprs);
    }

    @Override
    public DataSet addNullField(String... fieldNames) {
        return withColumns(fieldNames, new Expr[fieldNames.length]);
    }

    /**
     * Adds a column per name (a null expression gives nulls), replacing in place a column the data
     * set has. An unknown type (null) keeps a replaced column's type, else gives text.
     */
    private MemDataSet withColumns(String[] names, Expr[] exprs) {
        if (names.length != exprs.length) {
            throw new IllegalArgumentException(exprs.length + " expressions but " + names.length + " names");
        }
        List<Field> fields = new ArrayList<>(Arrays.asList(meta.getFields()));
        int[] target = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            int at = new RowMeta(fields.toArray(new Field[0])).indexOf(names[i]);
            DataType type = exprs[i] != null && exprs[i].type != null ? exprs[i].type
                : at >= 0 ? fields.get(at).getDataType() : DataType.StringType;
            if (at < 0) {
                at = fields.size();
                fields.add(null);
            }
            fields.set(at, new Field(names[i], type));
            target[i] = at;
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] o = Arrays.copyOf(row, fields.size());
            for (int i = 0; i < names.length; i++) {
                o[target[i]] = exprs[i] == null ? null
                    : Values.convert(exprs[i].eval(row), fields.get(target[i]).getDataType());
            }
            out.add(o);
        }
        return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    @Override
    public DataSet removeFields(String... fieldNames) {
        Set<Integer> drop = new HashSet<>();
        for (String name : fieldNames) {
            drop.add(meta.getFieldIndex(name));
        }
        return project(IntStream.range(0, meta.getFieldCount()).filter(i -> !drop.contains(i)).toArray());
    }

    /** The columns at these indexes, in this order. */
    MemDataSet project(int[] indexes) {
        Field[] fields = Arrays.stream(indexes).mapToObj(meta::fieldAt).toArray(Field[]::new);
        return new MemDataSet(new RowMeta(fields),
            rows.stream().map(row -> Arrays.stream(indexes).mapToObj(i -> row[i]).toArray()).toList());
    }

    @Override
    public DataSet updateField(String fieldName, String expression) {
        int index = meta.getFieldIndex(fieldName);
        Expr e = Expr.compile(expression, meta);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] o = row.clone();
            o[index] = Values.convert(e.eval(row), meta.fieldAt(index).getDataType());
            out.add(o);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet select(String... items) {
        Expr[] exprs = new Expr[items.length];
        Field[] fields = new Field[items.length];
        for (int i = 0; i < items.length; i++) {
            Expr.Item item = Expr.compileItem(items[i], meta);
            exprs[i] = item.expr();
            fields[i] = new Field(item.name(), item.expr().type);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] o = new Object[exprs.length];
            for (int i = 0; i < o.length; i++) {
                o[i] = Values.convert(exprs[i].eval(row), fields[i].getDataType());
            }
            out.add(o);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet where(String condition) {
        Expr e = Expr.compile(condition, meta);
        return new MemDataSet(meta, rows.stream().filter(e::test).toList());
    }

    @Override
    public GroupbyDataSet groupBy() {
        return new GroupbyDataSet(this, new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fieldNames) {
        return new GroupbyDataSet(this, fieldNames == null ? new String[0] : fieldNames);
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet other : others) {
            MemDataSet o = of(other);
            if (o.meta.getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union of " + meta + " and " + o.meta + ": widths differ");
            }
            o.rows.forEach(row -> out.add(convertRow(meta, row)));
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, of(right), false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, of(right), true);
    }

    @Override
    public HashTable toHashTable(String keyField) {
        return new HashTable(this, keyField);
    }

    @Override
    public HashJoinDataSet hashJoin(HashTable table, String leftKey, String[] fields, boolean keepUnmatchedLeft) {
        return new HashJoinDataSet(this).addHashTable(table, leftKey, fields, keepUnmatchedLeft);
    }

    @Override
    public DataSet orderBy(String... items) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : items) {
            String text = item.trim();
            String last = text.substring(text.lastIndexOf(' ') + 1).toLowerCase(Locale.ROOT);
            boolean desc = last.equals("desc");
            if (text.contains(" ") && (desc || last.equals("asc"))) {
                text = text.substring(0, text.length() - last.length()).trim();
            }
            Expr e = Expr.compile(text, meta);
            order = order.thenComparing((a, b) -> {
                Object x = e.eval(a);
                Object y = e.eval(b);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return desc ? Values.compare(y, x) : Values.compare(x, y);
            });
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(order);
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet addBalanceField(String fieldName, String alias) {
        Expr e = Expr.compile(fieldName, meta);
        DataType type = e.type == DataType.IntegerType || e.type == DataType.LongType
            ? DataType.LongType : DataType.BigDecimalType;
        MemDataSet out = withColumns(new String[] {alias}, new Expr[] {Expr.nulls(type)});
        int target = out.meta.indexOf(alias);
        Object sum = null;
        for (int r = 0; r < rows.size(); r++) {
            Object v = Values.convert(e.eval(rows.get(r)), type);
            if (v != null) {
                sum = sum == null ? v : Values.plus(sum, v, type);
            }
            out.rows.get(r)[target] = sum; // the rows were just made by withColumns
        }
        return out;
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        CacheHint h = hint == null ? CacheHint.getDefault() : hint;
        if (h.getCacheId() == null) {
            h.setCacheId("algo_cache_" + UUID.randomUUID());
        }
        CachedDataSet cached = new CachedDataSet(meta, rows);
        Algo.putCache(h.getCacheId(), cached);
        return cached;
    }

    @Override
    public String toString() {
        return "DataSet" + meta + " with " + rows.size() + " rows";
    }
}
