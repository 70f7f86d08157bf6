// Stand-in for the platform SDK's salary report query parameter event.
package kd.sdk.swc.hsas.common.events.salaryrpt;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

public class SalaryRptQueryParamEvent {

    private final ReportQueryParam queryParam;
    private final List<QFilter> filters;

    public SalaryRptQueryParamEvent(ReportQueryParam queryParam, List<QFilter> filters) {
        this.queryParam = queryParam;
        this.filters = filters;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The report's own filter list: an extension adds its filters to it. */
    public List<QFilter> getFilters() {
        return filters;
    }
}
