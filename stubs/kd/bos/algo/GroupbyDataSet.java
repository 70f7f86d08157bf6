// Stand-in for the host platform's in-memory data set engine: the builder of a grouped data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Collects aggregates; each call changes this builder and returns it. finish() gives the group
 * fields first, then the aggregates in call order; groups come in order of first appearance, and
 * null keys form a group of their own. With no group fields there is exactly one row.
 */
public final class GroupbyDataSet {
    private final MemDataSet source;
    private final String[] groupFields;
    private final int[] groupIndexes;
    private final List<Field> aggregateFields = new ArrayList<>();
    private final List<Function<List<Object[]>, Object>> aggregates = new ArrayList<>();

    GroupbyDataSet(MemDataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields.clone();
        this.groupIndexes = Arrays.stream(groupFields).mapToInt(source.meta::getFieldIndex).toArray();
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    /**
     * Sum of an expression, skipping nulls; all nulls (or no rows) give null. Integer and long
     * stay integral, anything else sums as BigDecimal.
     */
    public GroupbyDataSet sum(String expression, String alias) {
        Expr e = Expr.compile(expression, source.meta);
        if (e.type == DataType.DateType || e.type == DataType.BooleanType) {
            throw new IllegalArgumentException("Cannot sum " + e.type + ": " + expression);
        }
        DataType type = e.type == DataType.IntegerType || e.type == DataType.LongType
            ? e.type : DataType.BigDecimalType;
        return add(new Field(alias, type), rows -> {
            Object total = null;
            for (Object[] row : rows) {
                Object v = Values.convert(e.eval(row), type);
                if (v != null) {
                    total = total == null ? v : Values.plus(total, v, type);
                }
            }
            return total;
        });
    }

    /** The number of distinct non-null value combinations of the fields, as an Integer. */
    public GroupbyDataSet countDistinct(String[] fields, String alias) {
        int[] indexes = Arrays.stream(fields).mapToInt(source.meta::getFieldIndex).toArray();
        return add(new Field(alias, DataType.IntegerType), rows -> {
            Set<List<Object>> seen = new HashSet<>();
            for (Object[] row : rows) {
                List<Object> key = Values.key(row, indexes);
                if (!key.contains(null)) {
                    seen.add(key);
                }
            }
            return seen.size();
        });
    }

    /** The valueField of the row where field is largest (first such row; null fields ignored). */
    public GroupbyDataSet maxP(String field, String valueField, String alias) {
        int f = source.meta.getFieldIndex(field);
        int v = source.meta.getFieldIndex(valueField);
        return add(new Field(alias, source.meta.fieldAt(v).getDataType()), rows -> {
            Object[] best = null;
            for (Object[] row : rows) {
                if (row[f] != null && (best == null || Values.compare(row[f], best[f]) > 0)) {
                    best = row;
                }
            }
            return best == null ? null : best[v];
        });
    }

    private GroupbyDataSet add(Field field, Function<List<Object[]>, Object> aggregate) {
        aggregateFields.add(field);
        aggregates.add(aggregate);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        if (groupIndexes.length == 0) {
            groups.put(Collections.emptyList(), source.rows);
        } else {
            for (Object[] row : source.rows) {
                groups.computeIfAbsent(Values.key(row, groupIndexes), k -> new ArrayList<>()).add(row);
            }
        }
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < groupFields.length; i++) {
            fields.add(new Field(groupFields[i], source.meta.fieldAt(groupIndexes[i]).getDataType()));
        }
        fields.addAll(aggregateFields);
        List<Object[]> out = new ArrayList<>(groups.size());
        for (List<Object[]> groupRows : groups.values()) {
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < groupIndexes.length; i++) {
                row[i] = groupRows.get(0)[groupIndexes[i]];
            }
            for (int i = 0; i < aggregates.size(); i++) {
                row[groupIndexes.length + i] = aggregates.get(i).apply(groupRows);
            }
            out.add(row);
        }
        return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }
}
