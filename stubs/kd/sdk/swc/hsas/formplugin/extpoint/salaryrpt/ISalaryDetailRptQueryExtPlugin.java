// Stand-in for the platform SDK's salary detail report query extension point.
package kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt;

public interface ISalaryDetailRptQueryExtPlugin extends ISalaryRptQueryExtPlugin {
}
