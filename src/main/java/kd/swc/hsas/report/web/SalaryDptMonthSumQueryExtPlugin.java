package kd.swc.hsas.report.web;

import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDptMonthSumQueryExtPlugin;

/**
 *<p>部门月度汇总表查询结果扩展插件</p>
 */
public class SalaryDptMonthSumQueryExtPlugin implements ISalaryDptMonthSumQueryExtPlugin {
}
