// Stand-in for the platform SDK's department monthly summary report query extension point.
package kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt;

public interface ISalaryDptMonthSumQueryExtPlugin extends ISalaryRptQueryExtPlugin {
}
