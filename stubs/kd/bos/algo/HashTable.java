// Stand-in for the host platform's in-memory data set engine: a data set keyed by one field, the
// right side of DataSet.hashJoin.
package kd.bos.algo;

public final class HashTable {
    final MemDataSet data;
    final String keyField;

    HashTable(MemDataSet data, String keyField) {
        data.meta.getFieldIndex(keyField);
        this.data = data;
        this.keyField = keyField;
    }
}
