// Stand-in for the host platform's batch load state of a batched report.
package kd.bos.entity.report;

public class ReportBatchLoadInfo {

    /** getBatchCount() before any setBatchCount. */
    public static final int UNSET = -1;

    private volatile int batchCount = UNSET;

    public int getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }

    public boolean isBatchCountSet() {
        return batchCount != UNSET;
    }
}
