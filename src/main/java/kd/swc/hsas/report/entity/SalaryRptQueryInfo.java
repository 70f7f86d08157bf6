/*
 * Carries the settings of one salary report query from step to step: entity codes, batch sizes and
 * progress, display flags, filters, selected, grouped and summed fields, item ids per item type,
 * column types and free-form extra parameters. Most members are plain accessors. A few derive
 * values: getOrderByStr builds its string from orderByFieldMap on first use and caches it,
 * isNeedWaitQueryBatchBy compares the current batch of a ReportQueryParam with totalBatch and
 * isLoadAll, and the custom-parameter helpers recreate their map when it is null or empty.
 */
package kd.swc.hsas.report.entity;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

/**
 * 薪酬报表查询信息
 */
public class SalaryRptQueryInfo implements Serializable {

	private static final long serialVersionUID = 4259350041532811645L;

	private String queryTraceId;
	private String openWay;
	private String reportEntityCode;
	private String permEntityCode;
	private String queryEntityCode;
	private String pageId;

	// 分批查询时查询多少条数据
	private int queryByBatchSize = 10000;
	// 组合字段时一次查询多少条
	private int batchSize = 1000;
	// 报表执行过程中总批次
	private int totalBatch = 0;
	// 分批执行时是否将所有批次的数据全部查询完成
	private boolean isLoadAll;
	// 是否全部有值后再分批
	private boolean batchByComplete;
	private String sumTypeSign;
	private boolean isShowTotal;
	/**
	 * These two column flags start as true, while the other boolean flags default to false.
	 */
	private boolean isShowZeroCol = true;
	private boolean isShowNullCol = true;

	private List<QFilter> filters;
	private QFilter moreFilter;
	private List<String> mainSelectFields;
	private String orderByStr;
	private Map<String, String> orderByFieldMap;
	private List<String> groupByFields;
	private List<String> relateFields;
	private Set<String> sumFieldCodes;

	// itemType, List<salaryItemId>
	private Map<String, List<Long>> itemTypeToIdMap;
	private RowMeta rowMeta;
	private Map<String, String> dataTypeMap;
	private List<SalaryRptColumnInfo> salaryRptColumnInfoList;

	/**
	 * Starts as an empty map; addCustomPara also rebuilds it when a setter left it null or empty.
	 */
	private Map<String, Object> customParaMap = Maps.newHashMapWithExpectedSize(16);
	/**
	 * {统计口径ID:[薪酬项目ID]}
	 */
	private Map<Long, List<Long>> statisticsTagRelMap = Maps.newHashMapWithExpectedSize(16);

	public String getQueryTraceId() {
		return queryTraceId;
	}

	public void setQueryTraceId(String queryTraceId) {
		this.queryTraceId = queryTraceId;
	}

	public String getOpenWay() {
		return openWay;
	}

	public void setOpenWay(String openWay) {
		this.openWay = openWay;
	}

	public String getReportEntityCode() {
		return reportEntityCode;
	}

	public void setReportEntityCode(String reportEntityCode) {
		this.reportEntityCode = reportEntityCode;
	}

	public String getPermEntityCode() {
		return permEntityCode;
	}

	public void setPermEntityCode(String permEntityCode) {
		this.permEntityCode = permEntityCode;
	}

	public String getQueryEntityCode() {
		return queryEntityCode;
	}

	public void setQueryEntityCode(String queryEntityCode) {
		this.queryEntityCode = queryEntityCode;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public int getQueryByBatchSize() {
		return queryByBatchSize;
	}

	public void setQueryByBatchSize(int queryByBatchSize) {
		this.queryByBatchSize = queryByBatchSize;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getTotalBatch() {
		return totalBatch;
	}

	public void setTotalBatch(int totalBatch) {
		this.totalBatch = totalBatch;
	}

	public boolean isLoadAll() {
		return isLoadAll;
	}

	public void setLoadAll(boolean loadAll) {
		isLoadAll = loadAll;
	}

	public boolean isBatchByComplete() {
		return batchByComplete;
	}

	public void setBatchByComplete(boolean batchByComplete) {
		this.batchByComplete = batchByComplete;
	}

	public String getSumTypeSign() {
		return sumTypeSign;
	}

	public void setSumTypeSign(String sumTypeSign) {
		this.sumTypeSign = sumTypeSign;
	}

	public boolean isShowTotal() {
		return isShowTotal;
	}

	public void setShowTotal(boolean showTotal) {
		isShowTotal = showTotal;
	}

	public boolean isShowZeroCol() {
		return isShowZeroCol;
	}

	public void setShowZeroCol(boolean showZeroCol) {
		isShowZeroCol = showZeroCol;
	}

	public boolean isShowNullCol() {
		return isShowNullCol;
	}

	public void setShowNullCol(boolean showNullCol) {
		isShowNullCol = showNullCol;
	}

	public List<QFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<QFilter> filters) {
		this.filters = filters;
	}

	public QFilter getMoreFilter() {
		return moreFilter;
	}

	public void setMoreFilter(QFilter moreFilter) {
		this.moreFilter = moreFilter;
	}

	public List<String> getMainSelectFields() {
		return mainSelectFields;
	}

	public void setMainSelectFields(List<String> mainSelectFields) {
		this.mainSelectFields = mainSelectFields;
	}

	/**
	 * Setting null makes the next getOrderByStr rebuild the string from orderByFieldMap; any other
	 * value, including an empty string, is returned as is.
	 */
	public void setOrderByStr(String orderByStr) {
		this.orderByStr = orderByStr;
	}

	public Map<String, String> getOrderByFieldMap() {
		return orderByFieldMap;
	}

	public void setOrderByFieldMap(Map<String, String> orderByFieldMap) {
		this.orderByFieldMap = orderByFieldMap;
	}

	public List<String> getGroupByFields() {
		return groupByFields;
	}

	public void setGroupByFields(List<String> groupByFields) {
		this.groupByFields = groupByFields;
	}

	public List<String> getRelateFields() {
		return relateFields;
	}

	public void setRelateFields(List<String> relateFields) {
		this.relateFields = relateFields;
	}

	public Set<String> getSumFieldCodes() {
		return sumFieldCodes;
	}

	public void setSumFieldCodes(Set<String> sumFieldCodes) {
		this.sumFieldCodes = sumFieldCodes;
	}

	public Map<String, List<Long>> getItemTypeToIdMap() {
		return itemTypeToIdMap;
	}

	public void setItemTypeToIdMap(Map<String, List<Long>> itemTypeToIdMap) {
		this.itemTypeToIdMap = itemTypeToIdMap;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public void setRowMeta(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public Map<String, String> getDataTypeMap() {
		return dataTypeMap;
	}

	public void setDataTypeMap(Map<String, String> dataTypeMap) {
		this.dataTypeMap = dataTypeMap;
	}

	public List<SalaryRptColumnInfo> getSalaryRptColumnInfoList() {
		return salaryRptColumnInfoList;
	}

	public void setSalaryRptColumnInfoList(List<SalaryRptColumnInfo> salaryRptColumnInfoList) {
		this.salaryRptColumnInfoList = salaryRptColumnInfoList;
	}

	public Map<String, Object> getCustomParaMap() {
		return customParaMap;
	}

	public void setCustomParaMap(Map<String, Object> customParaMap) {
		this.customParaMap = customParaMap;
	}

	/**
	 * Builds the ORDER BY text once and caches it in orderByStr. Each map entry becomes "field
	 * direction", and the entries are joined by commas in the map's iteration order, so {name=asc,
	 * age=desc} gives "name asc,age desc". A null or empty map caches an empty string. Because of
	 * the cache, a later change to orderByFieldMap has no effect until setOrderByStr(null) is
	 * called.
	 */
	public String getOrderByStr() {
		if (orderByStr == null) {
			if (!CollectionUtils.isEmpty(orderByFieldMap)) {
				StringBuilder builder = new StringBuilder();
				orderByFieldMap.entrySet().forEach(obj -> {
					builder.append(obj.getKey()).append(' ').append(obj.getValue()).append(',');
				});
				// Drops the comma appended after the last entry; the map is non-empty here, so the
				// builder holds at least one character.
				this.orderByStr = builder.substring(0, builder.length() - 1);
			} else {
				this.orderByStr = "";
			}
		}
		return orderByStr;
	}

	/**
	 * Returns null in three cases: no item-type map is set, the map is empty, or the type has no
	 * entry. Callers cannot tell these cases apart.
	 */
	public List<Long> getItemIdsByType(String itemType) {
		if (CollectionUtils.isEmpty(this.itemTypeToIdMap)) {
			return null;
		}
		return itemTypeToIdMap.get(itemType);
	}

	/**
	 * 是否需要等待其他报表查询
	 * 
	 * @param queryParam 查询参数
	 */
	public boolean isNeedWaitQueryBatchBy(ReportQueryParam queryParam) {
		int currentBatchIndex = queryParam.byBatchInfo().getCurrentBatchIndex();
		// True once the current batch index reaches the last batch counted by totalBatch while
		// isLoadAll is false. For example, totalBatch 3 makes index 2 and above return true. With
		// the default totalBatch of 0 the threshold is -1, so every index returns true unless
		// isLoadAll is set.
		if (currentBatchIndex >= this.totalBatch - 1 && !this.isLoadAll) {
			return true;
		}
		return false;
	}

	/**
	 * A null or empty map is replaced before storing, so a map passed to setCustomParaMap is
	 * written to only when it already had entries; an existing key is overwritten.
	 */
	public void addCustomPara(String key, Object value) {
		if (CollectionUtils.isEmpty(customParaMap)) {
			customParaMap = Maps.newHashMapWithExpectedSize(16);
		}
		customParaMap.put(key, value);
	}

	/**
	 * The cast is unchecked, so a stored value of another type fails with ClassCastException only
	 * where the caller uses the result as T. A null or empty map or a missing key yields null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCustomPara(String key, Class<T> clazz) {
		if (CollectionUtils.isEmpty(customParaMap)) {
			return null;
		}
		Object value = customParaMap.get(key);
		if (value == null) {
			return null;
		} else {
			return (T) value;
		}
	}

	public Map<Long, List<Long>> getStatisticsTagRelMap() {
		return statisticsTagRelMap;
	}

	public void setStatisticsTagRelMap(Map<Long, List<Long>> statisticsTagRelMap) {
		this.statisticsTagRelMap = statisticsTagRelMap;
	}

}
