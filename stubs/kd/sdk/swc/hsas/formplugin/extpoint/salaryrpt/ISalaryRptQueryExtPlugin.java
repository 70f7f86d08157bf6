// Stand-in for the platform SDK's salary report query extension point.
package kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt;

import kd.sdk.swc.hsas.common.events.salaryrpt.BuildRptDataRuleFilterEvent;
import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEvent;

public interface ISalaryRptQueryExtPlugin {

    /** Add filters to {@code event.getFilters()}, in place. */
    default void addExtFilter(SalaryRptQueryParamEvent event) {
    }

    /** Set {@code event.setResultDataRuleFilters(...)} to replace the data-rule filters. */
    default void buildDataRuleFilter(BuildRptDataRuleFilterEvent event) {
    }
}
