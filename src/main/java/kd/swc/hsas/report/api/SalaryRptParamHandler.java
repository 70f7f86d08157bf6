/*
 * Extension point that turns a report query parameter into salary report query info.
 */
package kd.swc.hsas.report.api;

import kd.bos.entity.report.ReportQueryParam;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;

/**
 * 薪酬报表查询参数处理拓展接口
 */
public interface SalaryRptParamHandler {

    SalaryRptQueryInfo handleRptQueryParam(ReportQueryParam param);
}
