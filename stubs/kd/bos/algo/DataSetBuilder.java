// Stand-in for the host platform's in-memory data set engine: collects rows into a data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /** Adds a row; values are converted to the column types. */
    public DataSetBuilder append(Object[] values) {
        rows.add(MemDataSet.convertRow(meta, values));
        return this;
    }

    public DataSet build() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }
}
