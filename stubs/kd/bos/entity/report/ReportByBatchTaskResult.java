// Stand-in for the host platform's result of a batched report query task.
package kd.bos.entity.report;

public class ReportByBatchTaskResult extends ReportTaskResult {

    private final ReportBatchLoadInfo batchLoadInfo = new ReportBatchLoadInfo();

    public ReportBatchLoadInfo getBatchLoadInfo() {
        return batchLoadInfo;
    }
}
