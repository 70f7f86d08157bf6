// Stand-in for the host platform's batch query state of a report (default 1 row per batch).
package kd.bos.entity.report;

public class ReportBatchQueryInfo implements IReportBatchQueryInfo {

    private volatile int currentBatchIndex;
    private volatile int countPerBatch = 1;

    @Override
    public int getCurrentBatchIndex() {
        return currentBatchIndex;
    }

    @Override
    public void setCurrentBatchIndex(int currentBatchIndex) {
        this.currentBatchIndex = currentBatchIndex;
    }

    @Override
    public int getCountPerBatch() {
        return countPerBatch;
    }

    @Override
    public void setCountPerBatch(int countPerBatch) {
        this.countPerBatch = countPerBatch;
    }
}
