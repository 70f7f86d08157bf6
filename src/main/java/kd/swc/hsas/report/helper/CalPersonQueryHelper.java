/*
 * Builds one report DataSet of calculation persons with their salary values as extra columns. Base
 * rows come from a query entity filtered by person id. Then, for each item type in itemMap other
 * than the tag type, rows of hsas_caltable are read, pivoted into one row per calpersonid with one
 * column per item id, and hash-joined onto the base rows by id. Finally each requested tag becomes
 * a computed column summing its linked item columns, and all overloads end in the one taking a
 * QueryEntityType, a pk list and optional task ids.
 */
package kd.swc.hsas.report.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 算薪人员明细数据查询帮助
 *
 */
public class CalPersonQueryHelper {

	public DataSet buildDetailDataSet(String queryEntityCode, List<Long> ids, List<String> calPersonFields,
			Map<String, List<Long>> itemMap, Map<String, String> dataTypeMap,
			Map<Long, List<Long>> statisticsTagRelMap) {
		// Passes null task ids, so entry rows are not limited to any calculation task.
		return this.buildDetailDataSet(queryEntityCode, ids, null, calPersonFields, itemMap, dataTypeMap,
				statisticsTagRelMap);
	}

	public DataSet buildDetailDataSet(String queryEntityCode, List<Long> ids, Collection<Long> taskIds,
			List<String> calPersonFields, Map<String, List<Long>> itemMap, Map<String, String> dataTypeMap,
			Map<Long, List<Long>> statisticsTagRelMap) {
		// The code must name a query entity, since its metadata is cast to QueryEntityType; the
		// Long ids are copied into a List<Object> for the id filter.
		QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntityCode);
		List<Object> pkList = new ArrayList<>(ids);
		return this.buildDetailDataSet(queryEntityType, pkList, taskIds, calPersonFields, itemMap, dataTypeMap,
				statisticsTagRelMap);
	}

	public DataSet buildDetailDataSet(QueryEntityType queryEntityType, List<Object> pkList,
			List<String> calPersonFields, Map<String, List<Long>> itemMap, Map<String, String> dataTypeMap,
			Map<Long, List<Long>> statisticsTagRelMap) {
		return this.buildDetailDataSet(queryEntityType, pkList, null, calPersonFields, itemMap, dataTypeMap,
				statisticsTagRelMap);
	}

	public DataSet buildDetailDataSet(QueryEntityType queryEntityType, List<Object> pkList, Collection<Long> taskIds,
			List<String> calPersonFields, Map<String, List<Long>> itemMap, Map<String, String> dataTypeMap,
			Map<Long, List<Long>> statisticsTagRelMap) {
		// 构建算法选择字段
		String selectProperties = String.join(",", calPersonFields);
		// The joins below match on the id field of these base rows, so calPersonFields needs to
		// contain id.
		QFilter qFilter = new QFilter("id", "in", pkList);
		// 通过实体模型选择字段
		DataSet dataSet = HRQueryEntityHelper.getInstance().getQueryDataSet(queryEntityType, selectProperties,
				new QFilter[] { qFilter }, "");
		// A null base set yields null; with no item map the base rows are returned without item or
		// tag columns.
		if (dataSet == null) {
			return null;
		} else if (itemMap == null || itemMap.size() == 0) {
			return dataSet;
		}
		DataSet resultDataSet = null;
		HashJoinDataSet hashJoinDataSet = null;
		DataSet entryDataSet = null;
		for (Map.Entry<String, List<Long>> itemEntry : itemMap.entrySet()) {
			// Tag columns are not read from the table; addTagField computes them afterwards from
			// item columns.
			if (SalaryRptItemTypeEnum.ITEMTAG.getCode().equals(itemEntry.getKey())) {
				continue;
			}
			entryDataSet = buildEntryData(itemEntry.getKey(), itemEntry.getValue(), pkList, taskIds, dataTypeMap);
			String[] fieldNames = entryDataSet.getRowMeta().getFieldNames();
			// Drops calpersonid, the first column of every entry set, so only item columns are
			// added; on the left the join key is id.
			fieldNames = ArrayUtils.remove(fieldNames, 0);
			// The first item type starts the hash join, and each further type adds its own hash
			// table, keyed by calpersonid, to the same join.
			if (hashJoinDataSet == null) {
				hashJoinDataSet = dataSet.hashJoin(entryDataSet.toHashTable("calpersonid"), "id", fieldNames, true);
			} else {
				hashJoinDataSet = hashJoinDataSet.addHashTable(entryDataSet.toHashTable("calpersonid"), "id",
						fieldNames, true);
			}
		}

		if (hashJoinDataSet != null) {
			// When itemMap held only the tag type no join exists, and the base set is used as is.
			resultDataSet = hashJoinDataSet.selectLeftFields(dataSet.getRowMeta().getFieldNames()).finish();
		} else {
			resultDataSet = dataSet;
		}
		// Tag ids come from the tag entry of itemMap; without one, addTagField returns the set
		// unchanged.
		return addTagField(resultDataSet, statisticsTagRelMap, itemMap.get(SalaryRptItemTypeEnum.ITEMTAG.getCode()));
	}

	/**
	 * 增加统计口径列数据
	 * 
	 * @param resultDataSet      结果集
	 * @param statisticsTagRelMap 统计口径关联项目信息
	 * @param tagIdList          统计口径ID列表
	 * @return
	 */
	private DataSet addTagField(DataSet resultDataSet, Map<Long, List<Long>> statisticsTagRelMap,
			List<Long> tagIdList) {
		if (tagIdList == null) {
			return resultDataSet;
		}
		// A missing relation map is treated as empty, so every tag gets a null column.
		if (statisticsTagRelMap == null) {
			statisticsTagRelMap = new HashMap<>(0);
		}
		// 算式列表
		List<String> exprList = new ArrayList<>(10);
		// 字段列表
		List<String> fieldList = new ArrayList<>(10);

		List<Long> itemIdList = null;
		// Builds one expression and one output column per tag, both in tagIdList order, so the two
		// arrays stay aligned for addFields.
		for (Long tagId : tagIdList) {
			itemIdList = statisticsTagRelMap.get(tagId);
			if (SWCListUtils.isEmpty(itemIdList)) {
				// A tag with no linked items still gets its column, filled with null.
				exprList.add("null");
				fieldList.add(SalaryRptItemTypeEnum.ITEMTAG.getCode() + '_' + tagId);
				continue;
			}
			StringBuilder expression = new StringBuilder();
			// Each linked item becomes a term named like the ITEM columns from buildEntryRowMeta,
			// so those columns are expected in resultDataSet. For example, tag 7 linked to items
			// 11 and 12 gives "<ITEM code>_11 + <ITEM code>_12" for column "<ITEMTAG code>_7".
			for (Long itemId : itemIdList) {
				expression.append(SalaryRptItemTypeEnum.ITEM.getCode()).append('_').append(itemId).append(' ').append('+')
						.append(' ');
			}
			// Removes the "+ " after the last term, leaving that term followed by one space.
			exprList.add(expression.substring(0, expression.length() - 2));
			fieldList.add(SalaryRptItemTypeEnum.ITEMTAG.getCode() + '_' + tagId);
		}
		String[] exprArr = new String[exprList.size()];
		String[] fieldArr = new String[fieldList.size()];
		exprList.toArray(exprArr);
		fieldList.toArray(fieldArr);

		return resultDataSet.addFields(exprArr, fieldArr);
	}

	/**
	 * 通过批量查询方式构建明细字段数据
	 * 
	 * @param itemKey     薪酬项目字符key，itemTypeEnum里定义。
	 * @param itemIds     薪酬项目id
	 * @param pkList      算薪人员id列表
	 * @param taskIds     核算记录ID列表
	 * @param dataTypeMap 数据类型
	 * @return
	 */
	private DataSet buildEntryData(String itemKey, List<Long> itemIds, List<Object> pkList, Collection<Long> taskIds,
			Map<String, String> dataTypeMap) {
		// The item-type code selects the item id field, the value fields and the select list used
		// against hsas_caltable.
		SalaryRptItemTypeEnum itemEnum = SalaryRptItemTypeEnum.getEnumByCode(itemKey);
		QFilter entryFilter = new QFilter(itemEnum.getWholeItemFieldCode(), "in", itemIds);
		QFilter calPersonFilter = new QFilter("calpersonid", "in", pkList);
		// Task ids narrow the rows only when some are given; null or empty means rows of all
		// tasks.
		if (!CollectionUtils.isEmpty(taskIds)) {
			calPersonFilter = calPersonFilter.and(new QFilter("caltask.id", "in", taskIds));
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");

		DataSet dataSet = helper.queryDataSet("QueryServiceHelper.hsas_caltable", itemEnum.getSelectProperties(),
				new QFilter[] { calPersonFilter, entryFilter });

		return this.transferEntry(itemEnum, dataSet, itemIds, dataTypeMap);
	}

	private DataSet transferEntry(SalaryRptItemTypeEnum itemEnum, DataSet dataSet, List<Long> itemIds,
			Map<String, String> dataTypeMap) {
		RowMeta rowMeta = buildEntryRowMeta(itemEnum, itemIds, dataTypeMap);
		Collection<Object[]> coll = buildEntryDataColl(itemEnum, dataSet, itemIds, dataTypeMap, rowMeta);

		CollectionInput inputs = new CollectionInput(rowMeta, coll);
		return Algo.create(this.getClass().getName()).createDataSet(new Input[] { inputs });
	}

	/**
	 * 处理rowmeta对象，其字段会通过实际薪酬项目数量进行动态扩容
	 * 
	 * @param itemEnum
	 * @param itemIds
	 * @param dataTypeMap
	 * @return 通过itemType,itemIds获取的rowMeta
	 */
	private RowMeta buildEntryRowMeta(SalaryRptItemTypeEnum itemEnum, List<Long> itemIds,
			Map<String, String> dataTypeMap) {
		// Column 0 is calpersonid, followed by one column per item id in itemIds order, named
		// item-type code + '_' + id; items [11, 12] give three columns. Each key needs an entry in
		// dataTypeMap, because getAlgoDataType switches on the looked-up string.
		List<String> columnKeys = Lists.newArrayListWithCapacity(itemIds.size());
		List<DataType> columnTypes = Lists.newArrayListWithCapacity(itemIds.size());
		columnKeys.add("calpersonid");
		columnTypes.add(DataType.LongType);
		for (Long salaryItemId : itemIds) {
			String columnKey = itemEnum.getCode() + '_' + salaryItemId;
			columnKeys.add(columnKey);
			DataType dataType = SalaryRptAlgoHelper.getAlgoDataType(dataTypeMap.get(columnKey));
			columnTypes.add(dataType);
		}

		return RowMetaFactory.createRowMeta(columnKeys.toArray(new String[0]),
				columnTypes.toArray(new DataType[0]));
	}

	private Collection<Object[]> buildEntryDataColl(SalaryRptItemTypeEnum itemEnum, DataSet dataSet,
			List<Long> itemIds, Map<String, String> dataTypeMap, RowMeta rowMeta) {

		Collection<Object[]> coll = Lists.newArrayListWithCapacity(10);
		Map<Long, Map<String, Object>> map = new HashMap<>(16);

		Map<Long, Map<String, Integer>> allProrationIndexMap = new HashMap<>(16);

		for (Row tmpRow : dataSet) {
			Map<String, Object> rowMap = null;
			Long tmpRowId = tmpRow.getLong("calpersonid");
			String salaryItemId = tmpRow.getString(itemEnum.getWholeItemFieldCode());
			String columnKey = itemEnum.getCode() + '_' + salaryItemId;

			if (SalaryRptItemTypeEnum.ITEM == itemEnum) {
				// For the ITEM type only rows with proration index 0 are kept.
				if (tmpRow.getInteger(itemEnum.getWholeProrationIndexCode()) != 0) {
					continue;
				}
			} else if (SalaryRptItemTypeEnum.ITEMBC == itemEnum || SalaryRptItemTypeEnum.ITEMBS == itemEnum) {

				// For ITEMBC and ITEMBS the highest proration index seen per person and column
				// wins. A row with a lower index than the one already stored is skipped; an equal
				// or higher one overwrites it. For example, indexes 0, 2, 1 in that order keep the
				// value from index 2.
				Map<String, Integer> prorationIndexMap = allProrationIndexMap.computeIfAbsent(tmpRowId,
						key -> new HashMap<>(16));
				Integer usedProrationIndex = prorationIndexMap.get(columnKey);
				if (usedProrationIndex != null && usedProrationIndex > tmpRow.getInteger(itemEnum.getWholeProrationIndexCode())) {
					continue;
				}
				prorationIndexMap.put(columnKey, tmpRow.getInteger(itemEnum.getWholeProrationIndexCode()));
			}

			if (map.get(tmpRowId) != null) {
				rowMap = map.get(tmpRowId);
			} else {
				rowMap = new HashMap<>(16);
				map.put(tmpRowId, rowMap);
			}
			// The value field is chosen by the column's data type; for other item types, each
			// later row of the same person and column overwrites the earlier one.
			rowMap.put(columnKey, tmpRow.get(itemEnum.getWholeValueFieldCode(dataTypeMap.get(columnKey))));

		}

		// Output rows follow HashMap order, not query order; a person with no kept entry rows
		// produces no row here.
		for (Map.Entry<Long, Map<String, Object>> rowEntry : map.entrySet()) {
			Long calPersonId = rowEntry.getKey();
			Map<String, Object> dataMap = rowEntry.getValue();

			Object[] obj = new Object[rowMeta.getFieldCount()];
			obj[0] = calPersonId;

			int index = 1;
			for (Long salaryItemId : itemIds) {
				String columnKey = itemEnum.getCode() + '_' + salaryItemId;
				String dataType = dataTypeMap.get(columnKey);
				// Missing amount, integer and decimal values become BigDecimal.ZERO; other types
				// stay null.
				if (StringUtils.equals(dataType, "amount") || StringUtils.equals(dataType, "integer")
						|| StringUtils.equals(dataType, "decimal")) {
					obj[index] = dataMap.get(columnKey) != null ? dataMap.get(columnKey) : BigDecimal.ZERO;
				} else {
					obj[index] = dataMap.get(columnKey);
				}
				index++;
			}
			coll.add(obj);
		}
		return coll;
	}

}
