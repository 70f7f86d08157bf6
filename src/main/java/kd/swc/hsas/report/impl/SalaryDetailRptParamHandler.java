/*
 * Adjusts the common report query-parameter handling for the salary detail report. It lets
 * extension plugins add filters and replace the data rule filters, and it narrows the person
 * filters. It also adds a sequence column, a file-number column and an employee-id column, and it
 * sets default sort order by employee number. Most overrides call the superclass first and then
 * change its result; addExtFilter and addCustomOrderByField do not.
 */
package kd.swc.hsas.report.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.salaryrpt.BuildRptDataRuleFilterEvent;
import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptQueryExtPlugin;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.SalaryRptQueryParamHelper;
import kd.swc.hsas.report.web.SalaryDetailRptQueryExtPlugin;
import kd.swc.hsas.report.web.SalaryRptQueryExtPlugin;

/**
 * 进行薪资明细报表查询参数处理。
 *
 */
public class SalaryDetailRptParamHandler extends SalaryRptParamCommonHandler {

    @Override
    protected void addExtFilter(ReportQueryParam queryParam, List<QFilter> filters) {
        // The event wraps the query parameter and the filter list, so any filter a plugin adds
        // must reach the caller through the objects the event holds, because nothing is returned.
        SalaryRptQueryParamEvent paramEvent = new SalaryRptQueryParamEvent(queryParam, filters);
        ISalaryDetailRptQueryExtPlugin rptQueryExtPlugin = new SalaryRptQueryExtPlugin();
        // 开始服务扩展
        HRPluginProxy<ISalaryDetailRptQueryExtPlugin> hrPluginProxy = HRPlugInProxyFactory
            .create(rptQueryExtPlugin, ISalaryDetailRptQueryExtPlugin.class, "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptQueryExtPlugin#addExtFilter", null);
        // The lambda's null return value is discarded; it exists only to satisfy the callable's
        // return type.
        hrPluginProxy.callReplaceIfPresent((plugin) -> {
            plugin.addExtFilter(paramEvent);
            return null;
        });
    }

    /**
     * 构建数据规则过滤条件，扩展插件给出结果时使用扩展插件的结果
     * @param filterInfo
     * @param salaryQueryInfo
     * @param pageInfoFilters
     * @return
     */
    @Override
    protected List<QFilter> buildDataRuleFilter(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo, List<QFilter> pageInfoFilters) {
        // The superclass result is the fallback answer whenever no extension supplies its own
        // filters.
        List<QFilter> qFilters = super.buildDataRuleFilter(filterInfo, salaryQueryInfo, pageInfoFilters);
        BuildRptDataRuleFilterEvent paramEvent = new BuildRptDataRuleFilterEvent(filterInfo, qFilters, pageInfoFilters
                , salaryQueryInfo.getPermEntityCode());
        ISalaryDetailRptQueryExtPlugin rptQueryExtPlugin = new SalaryDetailRptQueryExtPlugin();
        // 开始服务扩展
        HRPluginProxy<ISalaryDetailRptQueryExtPlugin> hrPluginProxy = HRPlugInProxyFactory
                .create(rptQueryExtPlugin, ISalaryDetailRptQueryExtPlugin.class, "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptQueryExtPlugin#buildDataRuleFilter", null);
        hrPluginProxy.callReplaceIfPresent((plugin) -> {
            plugin.buildDataRuleFilter(paramEvent);
            return null;
        });
        // An extension's result wins only when it is non-null and non-empty, so an empty list
        // cannot clear the data rule filters; it falls back to qFilters.
        if (paramEvent.getResultDataRuleFilters() != null && !paramEvent.getResultDataRuleFilters().isEmpty()) {
            return paramEvent.getResultDataRuleFilters();
        }
        return qFilters;
    }

    @Override
    protected List<QFilter> parseFilters(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo) {
        List<QFilter> filterList = super.parseFilters(filterInfo, salaryQueryInfo);
        // A null result means no person condition applies, and nothing is added.
        QFilter personFilter = SalaryRptQueryParamHelper.buildPersonFilter(filterInfo);
        if (personFilter != null) {
            filterList.add(personFilter);
        }
        //过滤掉空工号和空姓名的人
        QFilter personNotNullFilter = new QFilter("empnumber", "is not null", null);
        // The four conditions are ANDed into one filter: both empnumber and name must be non-null
        // and must not equal a single space.
        personNotNullFilter.and(new QFilter("empnumber", "!=", " "));
        personNotNullFilter.and(new QFilter("name", "is not null", null));
        personNotNullFilter.and(new QFilter("name", "!=", " "));
        filterList.add(personNotNullFilter);
        return filterList;
    }

    /**
     * 增加自定义列信息
     * @param columnInfos
     * @return
     */
    @Override
    protected List<SalaryRptColumnInfo> addCustomColumnInfos(List<SalaryRptColumnInfo> columnInfos) {
        columnInfos = super.addCustomColumnInfos(columnInfos);
        // The set is filled before the sequence column exists and is used only for the filenumber
        // check below.
        Set<String> fieldCodeSet = Sets.newHashSetWithExpectedSize(columnInfos.size());
        columnInfos.forEach(obj -> fieldCodeSet.add(obj.getFieldCode()));
        String seqCaption = ResManager.loadKDString("序号", "SalarySumRptParamHandler_0", "swc-hsas-report", new Object[0]);
        SalaryRptColumnInfo seqCol = new SalaryRptColumnInfo("seq", seqCaption,
                60, "text", false, false, true);
        // Inserting at index 0 shifts every existing column one place right.
        columnInfos.add(0, seqCol);//序号放在首列
        // The file-number column is appended at the end only when the scheme lacks it, which
        // avoids a duplicate field code.
        if (!fieldCodeSet.contains("filenumber")) {
            //没有档案号字段时增加该字段
            SalaryRptColumnInfo fileNumberCol = new SalaryRptColumnInfo(
                    "filenumber", "filenumber", 120, "text", true, true);
            columnInfos.add(fileNumberCol);
        }
        //增加员工id列
        SalaryRptColumnInfo employeeCol = new SalaryRptColumnInfo("hsas_employee.id",
                "hsas_employee.id", 120, "text", true, true);
        // The employee-id column is always appended, because the sort logic below uses
        // hsas_employee.id as a tiebreak.
        columnInfos.add(employeeCol);
        return columnInfos;
    }

    /**
     * 增加自定义排序字段
     * @param salRptQueryInfo 查询基本信息
     * @param orderByFieldMap 简单转换后的排序字段<字段名，排序>
     * @return map-列表排序字段
     */
    @Override
    protected Map<String, String> addCustomOrderByField(SalaryRptQueryInfo salRptQueryInfo, Map<String, String> orderByFieldMap) {
        // sumTypeSign must not be null, since equals is called on it directly.
        String sumTypeSign = salRptQueryInfo.getSumTypeSign();
        if (sumTypeSign.equals("2") ||
                sumTypeSign.equals("0")) {
            // For signs "2" and "0", a linked map fixes the key order. With input {name: DESC,
            // empnumber: DESC}, empnumber is removed and put back as DESC in its first slot, which
            // gives empnumber DESC, hsas_employee.id ASC, name DESC.
            Map<String, String> customOrderByFieldMap = Maps.newLinkedHashMapWithExpectedSize(
                    CollectionUtils.isEmpty(orderByFieldMap) ? 1 : orderByFieldMap.size() + 1);
            customOrderByFieldMap.put("empnumber", "ASC");//工号默认升序
            customOrderByFieldMap.put("hsas_employee.id", "ASC");//工号相同时按员工id升序

            if (!CollectionUtils.isEmpty(orderByFieldMap)) {
                // remove changes the caller's map, so empnumber cannot be added twice by putAll
                // below.
                String sortType = orderByFieldMap.remove("empnumber");
                if (!StringUtils.isEmpty(sortType)){
                    customOrderByFieldMap.put("empnumber", sortType);//用户主动设置则按照其设置排序
                }
                customOrderByFieldMap.putAll(orderByFieldMap);
            }
            orderByFieldMap = customOrderByFieldMap;
        } else {
            // For other signs, a user-given order is kept as is, and the ascending employee-number
            // default applies only when the map is null or empty.
            if (CollectionUtils.isEmpty(orderByFieldMap)) {
                orderByFieldMap = Maps.newLinkedHashMapWithExpectedSize(16);
                orderByFieldMap.put("empnumber", "ASC");//工号默认升序
            }
        }
        return orderByFieldMap;
    }
}
