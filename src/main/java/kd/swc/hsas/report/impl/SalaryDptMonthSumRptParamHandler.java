/*
 * Builds the query parameters for the department monthly summary salary report, extending the
 * scheme-based handler. parseFilters adds a period filter and stores the chosen org structure, org
 * id and filter field in the query info's custom map. buildColumnInfoList reads those values back,
 * so it relies on parseFilters having run first. It then puts seq, department-level, org and
 * period columns and a headcount column ahead of the columns configured in the display scheme.
 * Data-rule and extra filters pass through plugin proxies bound to the department-summary
 * extension point names, so a registered extension can supply its own behaviour.
 */
package kd.swc.hsas.report.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.salaryrpt.BuildRptDataRuleFilterEvent;
import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDptMonthSumQueryExtPlugin;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryRptQueryExtPlugin;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.SalaryRptHelper;
import kd.swc.hsas.report.helper.SalaryRptQueryParamHelper;
import kd.swc.hsas.report.web.SalaryDptMonthSumQueryExtPlugin;
import kd.swc.hsas.report.web.SalaryRptQueryExtPlugin;
import kd.swc.hsbp.business.report.AdminOrgHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <h1>部门核算月度汇总表</h1>
 */
public class SalaryDptMonthSumRptParamHandler extends SalarySchemeRptParamHandler {

    @Override
    protected List<QFilter> buildDataRuleFilter(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo,
        List<QFilter> pageInfoFilters) {
        // Starts from the parent's data-rule filters, then wraps them with the page filters and
        // the permission entity code into an event that the extension point receives.
        List<QFilter> filters = super.buildDataRuleFilter(filterInfo, salaryQueryInfo, pageInfoFilters);
        BuildRptDataRuleFilterEvent paramEvent =
            new BuildRptDataRuleFilterEvent(filterInfo, filters, pageInfoFilters, salaryQueryInfo.getPermEntityCode());
        HRPluginProxy<ISalaryRptQueryExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
            new SalaryDptMonthSumQueryExtPlugin(), ISalaryRptQueryExtPlugin.class,
            "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDptMonthSumQueryExtPlugin#buildDataRuleFilter",
            null);
        // The lambda returns null because the result is read from the event afterwards, not from
        // the call.
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.buildDataRuleFilter(paramEvent);
            return null;
        });
        // A non-empty result list set on the event wins; a null or empty result falls back to the
        // parent's filters. An extension therefore cannot clear all data-rule filters by leaving
        // an empty list.
        if (paramEvent.getResultDataRuleFilters() != null && !paramEvent.getResultDataRuleFilters().isEmpty()) {
            return paramEvent.getResultDataRuleFilters();
        }
        return filters;
    }

    @Override
    protected void addExtFilter(ReportQueryParam queryParam, List<QFilter> filters) {
        // The method returns nothing, so any extra filter has to reach the caller through the
        // query param or filter list carried by this event.
        SalaryRptQueryParamEvent paramEvent = new SalaryRptQueryParamEvent(queryParam, filters);
        ISalaryDptMonthSumQueryExtPlugin rptQueryExtPlugin = new SalaryRptQueryExtPlugin();
        HRPluginProxy<ISalaryDptMonthSumQueryExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(rptQueryExtPlugin,
            ISalaryDptMonthSumQueryExtPlugin.class,
            "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDptMonthSumQueryExtPlugin#addExtFilter", null);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.addExtFilter(paramEvent);
            return null;
        });
    }

    @Override
    protected List<QFilter> parseFilters(FilterInfo filterInfo, SalaryRptQueryInfo salRptQueryInfo) {
        List<QFilter> filters = super.parseFilters(filterInfo, salRptQueryInfo);
        // The period filter is added only when the helper builds one; a null result leaves the
        // inherited filters unchanged.
        QFilter timeFilter = SalaryRptQueryParamHelper.buildPeriodFilter(filterInfo);
        if (timeFilter != null) {
            filters.add(timeFilter);
        }
        // The count structure picks the source of the org id and the field to filter on. "1" reads
        // the adminorg filter and targets the employee-position relation's adminorg. "2" reads
        // attachadminorg and targets the record's own adminorg. Any other value keeps id 0 and an
        // empty field code.
        String countStructure = filterInfo.getString("countstructure");
        long adminOrgId = 0L;
        String filterFieldCode = "";
        switch (countStructure) {
            case "1":
                adminOrgId = filterInfo.getLong("adminorg");
                filterFieldCode = "hsas_empposorgrelhr.adminorg";
                break;
            case "2":
                adminOrgId = filterInfo.getLong("attachadminorg");
                filterFieldCode = "adminorg";
                break;
            default:
                break;
        }

        // All three values are stored for later stages. buildColumnInfoList reads adminOrgId and
        // countStructure back by these exact keys.
        salRptQueryInfo.getCustomParaMap().put("adminOrgId", adminOrgId);
        salRptQueryInfo.getCustomParaMap().put("countStructure", countStructure);
        salRptQueryInfo.getCustomParaMap().put("filterFieldCode", filterFieldCode);
        return filters;
    }

    @Override
    protected List<SalaryRptColumnInfo> buildColumnInfoList(FilterInfo filterInfo,
        SalaryRptQueryInfo salRptQueryInfo) {
        // Resulting column order: seq, one name column per department level, org number, org id,
        // long number, period, period string, headcount, then the scheme columns.
        List<SalaryRptColumnInfo> columnInfos = new ArrayList<>(10);

        // 1 装饰序号列
        String seqCaption = ResManager.loadKDString("序号", "SalarySumRptParamHandler_0", "swc-hsas-report", new Object[0]);
        SalaryRptColumnInfo seqCol =
            new SalaryRptColumnInfo("seq", seqCaption, 60, "text", false, false, true);
        columnInfos.add(seqCol);
        
        // 1 先处理汇总前部分部门字段
        long adminOrgId =
            salRptQueryInfo.getCustomPara("adminOrgId", long.class);
        String countStructure =
            salRptQueryInfo.getCustomPara("countStructure", String.class);
        // The org's long number is loaded from its id and used to derive the starting level for
        // the department-level columns.
        Map<String, Object> deptInfo = AdminOrgHelper.getAdminOrgDataMap(adminOrgId);
        String longNumber = MapUtils.getString(deptInfo, "longnumber");

        Integer deptLevel = AdminOrgHelper.getAdminOrgLevel(longNumber);
        Integer lastLevel = filterInfo.getInt("lastlevel");

        // 装饰部门级次列表
        List<String> orgFieldList = new ArrayList<>(10);
        // One name column is added per level, from the selected org's level through lastlevel
        // inclusive. For example, level 3 and lastlevel 5 give org_3, org_4 and org_5. If
        // lastlevel is below the org's level, no level columns are added. The last constructor
        // flag is true only for levels under 10.
        for (int i = deptLevel; i <= lastLevel; i++) {
            String fieldKey = "org_" + i;
            String orgNameCaption = SalaryRptHelper.getDeptNameKDString(fieldKey);
            SalaryRptColumnInfo orgNameCol = new SalaryRptColumnInfo(fieldKey, orgNameCaption, 200,
                "text", false, false, i < 10);
            columnInfos.add(orgNameCol);
            orgFieldList.add(fieldKey);
        }
        // The level field keys, long number and level are kept in the custom map so later stages
        // can fill the org_N columns from the org hierarchy.
        salRptQueryInfo.getCustomParaMap().put("adminOrgFieldArr",
            orgFieldList.toArray(new String[0]));
        salRptQueryInfo.getCustomParaMap().put("adminOrgLongNumber", longNumber);
        salRptQueryInfo.getCustomParaMap().put("adminOrgLevel", deptLevel);

        // 装饰部门编码列
        String orgNumberCaption = SalaryRptHelper.getDeptNumberKDString();
        SalaryRptColumnInfo orgNumberCol =
            new SalaryRptColumnInfo("adminorg.number", orgNumberCaption, 120, "text", false, false, lastLevel < 10);
        columnInfos.add(orgNumberCol);
        
        // 装饰部门id列
        SalaryRptColumnInfo orgIdCol =
            new SalaryRptColumnInfo("adminorg.id", "adminorg.id", 120, "bigint", true, true, false);
        // Under structure "1" the org id comes from the employee-position relation, matching the
        // filter field chosen in parseFilters. The id column is grouped on but is not built as a
        // visible column.
        if (StringUtils.equals(countStructure, "1")) {
            // 按任职经历结构统计
            orgIdCol.setDbFieldCode("hsas_empposorgrelhr.adminorg.id");
        }
        orgIdCol.setGroupBy(true);
        orgIdCol.setBuildColumn(false);
        columnInfos.add(orgIdCol);

        // 部门长编码列
        SalaryRptColumnInfo orgLongNumberCol = new SalaryRptColumnInfo("structlongnumber", "structlongnumber", 120,
            "text", false, true, false);
        
        // The long number column joins the column list without group-by or a built column of its
        // own.
        columnInfos.add(orgLongNumberCol);
        
        
        // 期间列
        String periodCaption = SalaryRptHelper.getPeriodKDString();
        SalaryRptColumnInfo periodCol =
            new SalaryRptColumnInfo("belongperiod", periodCaption, 100, "text", true, true, false);
        // belongperiod is read but not built as a column. The displayed and grouped period is
        // periodstr below.
        periodCol.setBuildColumn(false);
        columnInfos.add(periodCol);

        String periodStrCaption = SalaryRptHelper.getPeriodKDString();
        SalaryRptColumnInfo periodStrCol =
            new SalaryRptColumnInfo("periodstr", periodStrCaption, 100, "text", false, false, lastLevel < 9);
        periodStrCol.setGroupBy(true);
        columnInfos.add(periodStrCol);

        // 计薪人数列
        String personNumCaption = SalaryRptHelper.getPeopleCountKDString();
        SalaryRptColumnInfo personNumCol =
            new SalaryRptColumnInfo("personnum", personNumCaption, 120, "integer", false, false,
                lastLevel < 8);
        // The tip states that headcount is deduplicated by employee number within each summary
        // row.
        personNumCol.setTip(
            ResManager.loadKDString("在本汇总行数据中包含的计薪人员数量（根据工号去重）。", "SalaryDptMonthSumRptParamHandler_0", "swc-hsas-report", new Object[0]));
        columnInfos.add(personNumCol);
        // 方案中配置的列
        List<SalaryRptColumnInfo> salaryRptColumnInfos = super.buildColumnInfoList(filterInfo, salRptQueryInfo);
        columnInfos.addAll(salaryRptColumnInfos);
        return columnInfos;
    }
}
