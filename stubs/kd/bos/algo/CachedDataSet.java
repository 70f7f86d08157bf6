// Stand-in for the host platform's in-memory data set engine: a cached snapshot of a data set,
// read by pages.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public final class CachedDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;

    CachedDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Rows start .. start + count - 1, cut at the end. */
    public List<Row> getList(int start, int count) {
        List<Row> list = new ArrayList<>();
        for (int i = Math.max(0, start); i < rows.size() && i < start + count; i++) {
            list.add(new Row(meta, rows.get(i)));
        }
        return list;
    }
}
