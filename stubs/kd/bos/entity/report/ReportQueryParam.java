// Stand-in for the host platform's report query parameter.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    private Map<String, Object> customParam = new HashMap<>();
    private FilterInfo filter = new FilterInfo();
    private final IReportBatchQueryInfo batchInfo = new ReportBatchQueryInfo();
    private volatile String message;

    /** Mutable (and serializable) map: pageid, formid, queryTraceId, ... */
    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    /** The same object on every call. */
    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
