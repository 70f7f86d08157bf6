/*
 * Shared filter and column adjustments for scheme-based salary reports. It adds optional filters
 * on the attached admin org and on the position-relation admin org, then a time filter. After
 * columns are set, it switches the payroll date and start pay date columns to text. Subclasses can
 * override buildTimeFilter to change or drop the time filter.
 */
package kd.swc.hsas.report.impl;

import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.SalaryRptQueryParamHelper;

public abstract class SalaryRptParamCommonHandler extends SalarySchemeRptParamHandler {

    @Override
    protected List<QFilter> parseFilters(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo) {
        List<QFilter> filterList = super.parseFilters(filterInfo, salaryQueryInfo);
        // Each org filter is added only when the helper builds one, so neither, either or both may
        // apply.
        QFilter attachAdminOrgFilter =
            SalaryRptQueryParamHelper.buildBaseDataIdFilter(filterInfo, "attachadminorg", "adminorg");
        if (attachAdminOrgFilter != null) {
            filterList.add(attachAdminOrgFilter);
        }
        QFilter adminOrgFilter =
            SalaryRptQueryParamHelper.buildBaseDataIdFilter(filterInfo, "adminorg",
                "hsas_empposorgrelhr.adminorg");
        if (adminOrgFilter != null) {
            filterList.add(adminOrgFilter);
        }
        buildTimeFilter(filterList, filterInfo);
        return filterList;
    }

    @Override
    protected void afterSetColumnInfoList(SalaryRptQueryInfo salRptQueryInfo) {
        super.afterSetColumnInfoList(salRptQueryInfo);
        List<SalaryRptColumnInfo> columnInfoList = salRptQueryInfo.getSalaryRptColumnInfoList();
        // This runs after the parent's adjustments, so the text type set here overrides whatever
        // data type the scheme gave these two date fields.
        for (SalaryRptColumnInfo columnInfo : columnInfoList) {
            String fieldCode = columnInfo.getFieldCode();
            if (fieldCode.equals("hsas_calpayrolltask.payrolldate") || fieldCode.equals("hsas_salaryfile.startpaydate")) {
                columnInfo.setDataType("text");
            }
        }
    }

    /**
     * This hook is called by parseFilters after the org filters; the default adds the helper's
     * time filter only when it is non-null.
     */
    protected void buildTimeFilter(List<QFilter> filterList, FilterInfo filterInfo) {
        QFilter timeFilter = SalaryRptQueryParamHelper.buildTimeFilter(filterInfo);
        if (timeFilter != null) {
            filterList.add(timeFilter);
        }
    }
}
