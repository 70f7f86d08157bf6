/*
 * Parameter handler for the totals summary report, built on the common org and time filters.
 * Data-rule and extra filters are routed through plugin proxies bound to the sum-report extension
 * point names. A scheme column named personnum is excluded from the query fields and given an
 * explanatory tip. A seq column is inserted as the leftmost column.
 */
package kd.swc.hsas.report.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.salaryrpt.BuildRptDataRuleFilterEvent;
import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryRptQueryExtPlugin;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalarySumRptQueryExtPlugin;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.web.SalaryRptQueryExtPlugin;
import kd.swc.hsas.report.web.SalarySumRptQueryExtPlugin;

/**
 * <h1>合计汇总表</h1>
 */
public class SalarySumRptParamHandler extends SalaryRptParamCommonHandler {

	@Override
	protected List<QFilter> buildDataRuleFilter(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo,
											   List<QFilter> pageInfoFilters) {
		// The parent's data-rule filters go into an event together with the page filters and the
		// permission entity code.
		List<QFilter> filters = super.buildDataRuleFilter(filterInfo, salaryQueryInfo, pageInfoFilters);
		BuildRptDataRuleFilterEvent paramEvent =
			new BuildRptDataRuleFilterEvent(filterInfo, filters, pageInfoFilters, salaryQueryInfo.getPermEntityCode());
		HRPluginProxy<ISalaryRptQueryExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
			new SalarySumRptQueryExtPlugin(), ISalaryRptQueryExtPlugin.class,
			"kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalarySumRptQueryExtPlugin#buildDataRuleFilter", null);
		hrPluginProxy.callReplaceIfPresent(plugin -> {
			plugin.buildDataRuleFilter(paramEvent);
			return null;
		});
		// A non-empty result list set by the extension replaces the parent's filters; a null or
		// empty result keeps them.
		if (paramEvent.getResultDataRuleFilters() != null && !paramEvent.getResultDataRuleFilters().isEmpty()) {
			return paramEvent.getResultDataRuleFilters();
		}
		return filters;
	}

	@Override
	protected void addExtFilter(ReportQueryParam queryParam, List<QFilter> filters) {
		// Nothing is returned, so extra filters can only flow back through the query param or
		// filter list carried by this event.
		SalaryRptQueryParamEvent paramEvent = new SalaryRptQueryParamEvent(queryParam, filters);
		ISalarySumRptQueryExtPlugin rptQueryExtPlugin = new SalaryRptQueryExtPlugin();
		HRPluginProxy<ISalarySumRptQueryExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(rptQueryExtPlugin,
			ISalarySumRptQueryExtPlugin.class,
			"kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalarySumRptQueryExtPlugin#addExtFilter", null);
		hrPluginProxy.callReplaceIfPresent(plugin -> {
			plugin.addExtFilter(paramEvent);
			return null;
		});
	}

	@Override
	protected void afterCreateColumnInfo(List<SalaryRptColumnInfo> columnInfos, SalaryRptColumnInfo columnInfo,
			DynamicObject schemeEntry) {
		// personnum is not selected as a query field. The tip explains that the total row counts
		// each salaried person once, so it can be less than the sum of the summary rows.
		if (columnInfo.getFieldCode().equals("personnum")) {
			// 计薪人数列不参与查询字段
			columnInfo.setQuery(false);
			columnInfo.setTip(
				ResManager.loadKDString("总计行和每个汇总行都不会重复计算相同的计薪人员，导致总计行人数可能小于其他所有行人数之和。",
					"SalarySumRptParamHandler_1", "swc-hsas-report",
					new Object[0]));
		}
	}

	@Override
	protected List<SalaryRptColumnInfo> addCustomColumnInfos(List<SalaryRptColumnInfo> columnInfos) {
		// The parent's custom columns are added first. The seq column is then inserted at index 0,
		// so it stays leftmost whatever the parent added, and it is set frozen explicitly.
		super.addCustomColumnInfos(columnInfos);

		// 序号列
		String seqCaption = ResManager.loadKDString("序号", "SalarySumRptParamHandler_0", "swc-hsas-report", new Object[0]);
		SalaryRptColumnInfo seqCol =
				new SalaryRptColumnInfo("seq", seqCaption, 60, "text", false, false);
		seqCol.setFreeze(true);
		columnInfos.add(0, seqCol);
		return columnInfos;
	}
}
