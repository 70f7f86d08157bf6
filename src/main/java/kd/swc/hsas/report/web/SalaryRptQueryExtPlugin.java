package kd.swc.hsas.report.web;

import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptQueryExtPlugin;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDptMonthSumQueryExtPlugin;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalarySumRptQueryExtPlugin;

/**
 *<p>工资报表查询扩展插件实现类</p>
 */
public class SalaryRptQueryExtPlugin
    implements ISalaryDetailRptQueryExtPlugin, ISalarySumRptQueryExtPlugin, ISalaryDptMonthSumQueryExtPlugin {

}
