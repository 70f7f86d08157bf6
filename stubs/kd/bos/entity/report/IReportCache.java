// Stand-in for the host platform's report cache.
package kd.bos.entity.report;

public interface IReportCache {

    /** The result stored for (pageId, key), or null. */
    ReportTaskResult getReportTaskResult(String pageId, String key);

    /** Stores (or, for a null result, removes) the result for (pageId, key). */
    void setReportTaskResult(String pageId, String key, ReportTaskResult result);
}
