// Stand-in for the platform SDK's salary summary report query extension point.
package kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt;

public interface ISalarySumRptQueryExtPlugin extends ISalaryRptQueryExtPlugin {
}
