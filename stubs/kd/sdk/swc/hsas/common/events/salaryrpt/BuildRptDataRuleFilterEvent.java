// Stand-in for the platform SDK's salary report data-rule filter event.
package kd.sdk.swc.hsas.common.events.salaryrpt;

import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;

public class BuildRptDataRuleFilterEvent {

    private final FilterInfo filterInfo;
    private final List<QFilter> dataRuleFilters;
    private final List<QFilter> pageInfoFilters;
    private final String permEntity;
    private List<QFilter> resultDataRuleFilters;

    public BuildRptDataRuleFilterEvent(FilterInfo filterInfo, List<QFilter> dataRuleFilters,
        List<QFilter> pageInfoFilters, String permEntity) {
        this.filterInfo = filterInfo;
        this.dataRuleFilters = dataRuleFilters;
        this.pageInfoFilters = pageInfoFilters;
        this.permEntity = permEntity;
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    public List<QFilter> getDataRuleFilters() {
        return dataRuleFilters;
    }

    public List<QFilter> getPageInfoFilters() {
        return pageInfoFilters;
    }

    public String getPermEntity() {
        return permEntity;
    }

    public List<QFilter> getResultDataRuleFilters() {
        return resultDataRuleFilters;
    }

    public void setResultDataRuleFilters(List<QFilter> resultDataRuleFilters) {
        this.resultDataRuleFilters = resultDataRuleFilters;
    }
}
