/*
 * Turns a report display scheme into column definitions. The scheme id comes from the
 * "displayscheme" filter, and the entity comes from the schemeEntity custom parameter or defaults
 * to hsas_salaryrptdisplayschm. Each entry row becomes a SalaryRptColumnInfo through
 * createColumnInfo. afterCreateColumnInfo sees each column before it is appended and
 * decorateColumnInfo after, so a hook can inspect the columns built so far. loadAdvancedSetting
 * and both hooks are empty here for subclasses to fill.
 */
package kd.swc.hsas.report.impl;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 基于方案的查询条件解析抽象类
 */
public abstract class SalarySchemeRptParamHandler extends SalaryRptParamBaseHandler {

	@Override
	protected List<SalaryRptColumnInfo> buildColumnInfoList(FilterInfo filterInfo,
			SalaryRptQueryInfo salRptQueryInfo) {
		return parseReportScheme(filterInfo, salRptQueryInfo);
	}

	/**
	 * 解析报表列信息
	 *
	 * @param filterInfo       查询条件对象
	 * @param salRptQueryInfo  薪酬核算表查询对象
	 * @return 列信息
	 */
	protected List<SalaryRptColumnInfo> parseReportScheme(FilterInfo filterInfo, SalaryRptQueryInfo salRptQueryInfo) {
		// A scheme id that loads nothing raises KDBizException, so the report cannot run without a
		// valid display scheme.
		long reportSchemeId = filterInfo.getLong("displayscheme");
		String schemeEntity = salRptQueryInfo.getCustomPara("schemeEntity", String.class);
		if (SWCStringUtils.isEmpty(schemeEntity)) {
			schemeEntity = "hsas_salaryrptdisplayschm";
		}
		DynamicObject reportScheme = SalaryRptService.queryRptDisplaySchemeObj(schemeEntity, reportSchemeId);
		if (reportScheme == null) {
			throw new KDBizException("reportScheme(" + reportSchemeId + ") is not exist. ");
		}

		// 加载高级设置参数
		loadAdvancedSetting(salRptQueryInfo, reportScheme);

		// Advanced settings are loaded before this check, so a scheme with no entries still
		// applies them and yields an empty column list.
		DynamicObjectCollection schemeEntries = reportScheme.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(schemeEntries)) {
			return Lists.newArrayList();
		}
		List<SalaryRptColumnInfo> columnInfos = Lists.newArrayListWithCapacity(schemeEntries.size());
		for (DynamicObject schemeEntry : schemeEntries) {
			// Hook order per entry is create, after-create, append, then decorate; the list seen
			// by afterCreateColumnInfo excludes the current column.
			SalaryRptColumnInfo columnInfo = createColumnInfo(schemeEntry);
			afterCreateColumnInfo(columnInfos, columnInfo, schemeEntry);
			columnInfos.add(columnInfo);
			decorateColumnInfo(columnInfos, columnInfo, schemeEntry, salRptQueryInfo);
		}
		return columnInfos;
	}

	/**
	 * 加载高级设置参数
	 *
	 * @param salRptQueryInfo  薪酬核算表查询对象
	 * @param reportScheme     报表方案对象
	 */
	protected void loadAdvancedSetting(SalaryRptQueryInfo salRptQueryInfo, DynamicObject reportScheme) {

	}

	protected SalaryRptColumnInfo createColumnInfo(DynamicObject schemeEntry) {
		SalaryRptColumnInfo columnInfo = new SalaryRptColumnInfo();
		String fieldCode = schemeEntry.getString("fieldalias");
		columnInfo.setFieldCode(fieldCode);
		columnInfo.setCaption(schemeEntry.getString("displayname"));
		columnInfo.setFreeze(schemeEntry.getBoolean("freeze"));
		columnInfo.setColumnWidth(schemeEntry.getInt("columnwidth"));
		columnInfo.setAlignment(schemeEntry.getString("alignment"));
		columnInfo.setSort(schemeEntry.getInt("sort"));
		// A sorttype of 1 gives ascending order; any other value gives descending.
		columnInfo.setSortType(schemeEntry.getInt("sorttype") == 1 ? "ASC" : "DESC");
		columnInfo.setHide(schemeEntry.getBoolean("ishide"));

		// An isdimension of "1" marks a group-by column and "2" a relate column; any other value
		// sets neither.
		String isDimension = schemeEntry.getString("isdimension");
		if (StringUtils.equals(isDimension, "1")) {
			columnInfo.setGroupBy(true);
		} else if (StringUtils.equals(isDimension, "2")) {
			columnInfo.setRelate(true);
		}

		// A non-empty secondary header becomes the column's single parent header.
		String secondaryHeader = schemeEntry.getString("secondaryheader");
		if (!StringUtils.isEmpty(secondaryHeader)) {
			List<String> parentHeaders = Lists.newArrayListWithCapacity(2);
			parentHeaders.add(secondaryHeader);
			columnInfo.setParentHeaders(parentHeaders);
		}

		String fieldType = schemeEntry.getString("fieldtype");
		columnInfo.setDataType(fieldType);

		// 4 装饰项目列
		if (fieldCode.startsWith("item")) {
			// 项目列字段编码按"_"拆分为项目类型和项目ID，据此设置项目取值字段
			String[] splits = fieldCode.split("_");
			// The code is split on "_" into a type prefix and a numeric id. For example, a code
			// made of a type prefix, an underscore and 1001 gives item id 1001. A non-numeric
			// second part makes parseLong throw.
			String itemType = splits[0];
			long itemId = Long.parseLong(splits[1]);
			SalaryRptItemTypeEnum itemTypeEnum = SalaryRptItemTypeEnum.getEnumByCode(itemType);
			columnInfo.setItem(true);
			columnInfo.setItemId(itemId);
			columnInfo.setItemType(itemType);
			// The value field comes from the item type enum combined with the entry's field type.
			columnInfo.setItemValueField(itemTypeEnum.getWholeValueFieldCode(fieldType));
		}
		return columnInfo;
	}

	protected void afterCreateColumnInfo(List<SalaryRptColumnInfo> columnInfos, SalaryRptColumnInfo columnInfo,
			DynamicObject schemeEntry) {
		// DO NOTHING
	}

	protected void decorateColumnInfo(List<SalaryRptColumnInfo> columnInfos, SalaryRptColumnInfo columnInfo,
			DynamicObject schemeEntry, SalaryRptQueryInfo salRptQueryInfo) {
		// DO NOTHING
	}
}
