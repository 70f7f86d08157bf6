// Stand-in for the host platform's batch query state of a report.
package kd.bos.entity.report;

public interface IReportBatchQueryInfo {

    int getCurrentBatchIndex();

    void setCurrentBatchIndex(int currentBatchIndex);

    /** Rows of the queryBatchBy data set that make one batch. */
    int getCountPerBatch();

    void setCountPerBatch(int countPerBatch);
}
