// Stand-in for the host platform's report list data plug-in base class.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    private volatile int progress;

    /** One page of rows; with batching, the batch is {@code queryParam.byBatchInfo().getCurrentBatchIndex()}. */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** One row per batch unit, or null for a single unbatched page. */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return columns;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
