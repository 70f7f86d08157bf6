package kd.swc.hsas.report.web;

import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptQueryExtPlugin;

/**
 *<p>工资明细表查询扩展插件</p>
 */
public class SalaryDetailRptQueryExtPlugin implements ISalaryDetailRptQueryExtPlugin {
}
