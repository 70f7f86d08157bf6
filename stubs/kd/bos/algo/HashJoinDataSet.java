// Stand-in for the host platform's in-memory data set engine: the builder of a join of a data set
// with one or more hash tables.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Each hash table is matched on a key field of the left row (null keys never match) and its chosen
 * fields are appended. A left row without a match keeps nulls when that table was added with
 * keepUnmatchedLeft, else it is dropped; several matches give several rows. The result has the left
 * fields (all, or those of selectLeftFields), then each table's fields in the order added.
 */
public final class HashJoinDataSet {
    private final MemDataSet left;
    private final List<Probe> probes = new ArrayList<>();
    private String[] leftFields;

    private record Probe(HashTable table, String leftKey, String[] fields, boolean keepUnmatchedLeft) {
    }

    HashJoinDataSet(MemDataSet left) {
        this.left = left;
    }

    public HashJoinDataSet addHashTable(HashTable table, String leftKey, String[] fields, boolean keepUnmatchedLeft) {
        left.meta.getFieldIndex(leftKey);
        probes.add(new Probe(table, leftKey, fields == null ? table.data.meta.getFieldNames() : fields.clone(),
            keepUnmatchedLeft));
        return this;
    }

    public HashJoinDataSet selectLeftFields(String[] fields) {
        this.leftFields = fields.clone();
        return this;
    }

    public DataSet finish() {
        MemDataSet current = left;
        int[] columns = leftFields == null ? IntStream.range(0, left.meta.getFieldCount()).toArray()
            : Arrays.stream(leftFields).mapToInt(left.meta::getFieldIndex).toArray();
        for (Probe p : probes) {
            int width = current.meta.getFieldCount();
            JoinDataSet join = new JoinDataSet(current, p.table().data, p.keepUnmatchedLeft())
                .on(p.leftKey(), p.table().keyField);
            current = MemDataSet.of(join.select(current.meta.getFieldNames(), p.fields()).finish());
            columns = IntStream.concat(Arrays.stream(columns), IntStream.range(width, width + p.fields().length))
                .toArray();
        }
        return current.project(columns);
    }
}
