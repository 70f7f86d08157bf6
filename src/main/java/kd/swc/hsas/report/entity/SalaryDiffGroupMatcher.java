/*
 * Groups salary detail rows by their dimension field values into SalaryDiffGroup objects, then
 * orders the groups. A caller sets the dimension fields, the target and source matchers and the
 * change flag mask. It then uses addByBatchField, addByBatchFilter and addByBatchOrderBy to shape
 * the detail query, and passes each row to addRow. addByBatchOrderBy must run before any row is
 * matched, because it fills relateOrderFields, which match copies from the main row, and the value
 * fetchers that comparator reads. Group and detail counts kept here drive batch splitting, which
 * this base class never triggers.
 */
package kd.swc.hsas.report.entity;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.common.Pair;
import kd.swc.hsas.report.api.RowDataMatcher;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬报表差异分组匹配
 * 
 */
public class SalaryDiffGroupMatcher {
	public SalaryDiffGroupMatcher() {
		// Defaults to 1024 groups per batch.
		this(1024);
	}
	
	public SalaryDiffGroupMatcher(int groupBatchSize) {
		this.groupBatchSize = groupBatchSize;
	}
	
	// 序号
	private int totalSeq = 1;
	// 变化标识过滤
	private int changeFlag;
	// 单组（批）分组数
	private int groupBatchSize;
	// 单组（批）明细数
	private int detailBatchSize;
	// 当前一组（批）明细数
	private int detailSize;
	// 维度字段，会随着每个分组一起返回
	private String[] dimFields;
	// 相关字段，取分组主明细对应的字段值
	private List<String> relateOrderFields;
	// 维度按序字段
	private Map<String, Boolean> dimOrder;
	// 排序字段取值器
	private Map<String, Function<SalaryDiffGroup, Object>> valueFetcher;
	// 目标数据过滤
	private RowDataMatcher tarDataMatcher;
	// 源数据过滤
	private RowDataMatcher srcDataMatcher;
	
	/**
	 * Builds the grouped output layout: dimension columns, then personNum, changeFlagCode and seq,
	 * then the relate order fields. Column types are read from byBatchRowMeta, so each named field
	 * must exist there. Example: two dimensions and one relate field give five columns: personNum
	 * at index 2, changeFlagCode at 3, seq at 4, and the relate field at 5.
	 */
	public RowMeta newDimRowMeta(RowMeta byBatchRowMeta) {
		// 人数、数据标记，需要多带上差异编号
		int size = dimFields.length + 3 
				+ (relateOrderFields == null ? 0 : relateOrderFields.size());
		// copyOf pads the array with nulls after the dimension names; the fixed and relate columns
		// below fill those slots.
		String[] columns = Arrays.copyOf(dimFields, size);
		DataType[] types = new DataType[columns.length];
		for (int index = 0 ; index < dimFields.length; index++) {
			types[index] = byBatchRowMeta.getField(dimFields[index]).getDataType();
		}
		columns[dimFields.length] = "personNum";
		types[dimFields.length] = DataType.IntegerType;
		columns[dimFields.length + 1] = "changeFlagCode";
		types[dimFields.length + 1] = DataType.IntegerType;
		columns[dimFields.length + 2] = "seq";
		types[dimFields.length + 2] = DataType.StringType;
		if (relateOrderFields != null) {
			int startIndex = dimFields.length + 3;
			for (int index = 0; index < relateOrderFields.size(); index ++) {
				columns[startIndex + index] = relateOrderFields.get(index);
				types[startIndex + index] = byBatchRowMeta.getField(relateOrderFields.get(index)).getDataType();
			}
		}
		return RowMetaFactory.createRowMeta(columns, types);
	}
	
	/**
	 * Puts the row into its group, creating the group when the key is new. Returns null when the
	 * row stays in the current map. When a new batch is needed, it returns the key and the new
	 * group without putting the group in the map, and resets the detail count to 1 so the caller
	 * can open the next batch with it.
	 */
	public Pair<String, SalaryDiffGroup> addRow(Map<String, SalaryDiffGroup> diffGroupMap, Row row, boolean retry) {
		Object[] dimValues = new Object[dimFields.length];
		for (int i = 0 ; i < dimFields.length; i++) {
			dimValues[i] = row.get(dimFields[i]);
		}
		String groupKey = groupKey(dimValues);
		SalaryDiffGroup diffGroup = diffGroupMap.get(groupKey);
		if (diffGroup == null) {
			// 新分组，必要时新起一批
			diffGroup = SalaryDiffGroup.newInstance(dimValues);
			// seq is used up even when this group goes on to start a new batch, so numbers follow
			// the order of first appearance.
			diffGroup.setSeq(totalSeq ++);
			if (isNeedNewBatch(diffGroupMap)) {
				if (!retry) {
					// Before splitting, this drops groups whose change flag code shares no bit
					// with changeFlag and subtracts their details. The row is then retried once.
					// Example: with changeFlag 0b011, groups with code 0b100 are removed, which
					// may free enough room to stay in this batch.
					Iterator<Map.Entry<String, SalaryDiffGroup>> iterator = diffGroupMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, SalaryDiffGroup> next = iterator.next();
						SalaryDiffGroup value = next.getValue();
						if ((value.changeFlagCode() & changeFlag) == 0) {
							detailSize -= value.detailSize();
							iterator.remove();
						}
					}
					return addRow(diffGroupMap, row, true);
				}
				// On the retry path no further purge happens; the row goes into the new group that
				// is handed back.
				match(diffGroup, row);
				this.detailSize = 1;
				return new Pair<>(groupKey, diffGroup);
			}
			diffGroupMap.put(groupKey, diffGroup);
		}
		match(diffGroup, row);
		this.detailSize ++;
		return null;
	}
	
	/**
	 * ORs the target and source matcher filters onto a base id = 0 condition, so the query returns
	 * rows matched by either side. The condition is added to a new list; the caller's list is left
	 * unchanged.
	 */
	public List<QFilter> addByBatchFilter(List<QFilter> qFilters){
		QFilter filter = new QFilter("id", "=", 0);
		filter = filter.or(tarDataMatcher.toQFilter());
		filter = filter.or(srcDataMatcher.toQFilter());
		if (CollectionUtils.isEmpty(qFilters)) {
			return Lists.newArrayList(filter);
		}
		List<QFilter> result = Lists.newArrayListWithExpectedSize(qFilters.size()+1);
		result.addAll(qFilters);
		result.add(filter);
		return result;
	}
	
	// 追加过滤字段、明细id、人员、核算开始日期、核算任务及关联排序字段
	public String addByBatchField(List<String> groupByFields) {
		// The linked set keeps the caller's field order and drops fields that are already
		// requested.
		LinkedHashSet<String> fieldSet = Sets.newLinkedHashSet(groupByFields);
		fieldSet.add(tarDataMatcher.filterField());
		// These are the columns that match reads from each row.
		fieldSet.add("id");
		fieldSet.add("hsas_employee.id");
		fieldSet.add("hsas_calpayrolltask.STARTDATE");
		fieldSet.add("caltask.id");
		if (relateOrderFields != null) {
			fieldSet.addAll(relateOrderFields);
		}
		return Joiner.on(',').join(fieldSet);
	}
	
	// 初始化分组字段值获取器，以及无差值字段值获取器
	// 如果有差异化排序，则处理按当前差异分组主记录为基础的排序
	public String addByBatchOrderBy(Map<String, String> orderByFieldMap, List<String> relateFields) {
		// Every dimension field gets a fetcher that reads its group value. Without an order map,
		// dimensions sort ascending in declared order, relate fields are cleared, and null is
		// returned. Otherwise each mapped field is descending when its direction equals DESC (case
		// ignored). Relate fields, personNum and changeFlag get their own fetchers. Unmentioned
		// dimensions are appended ascending, and id is returned as the detail order-by.
		final int newLength = dimFields.length + (orderByFieldMap == null ? 0 : orderByFieldMap.size());
		this.valueFetcher = Maps.newHashMapWithExpectedSize(newLength);
		for (int index = 0; index < dimFields.length; index ++) {
			final int finalIndex = index;
			valueFetcher.put(dimFields[index], ele -> ele.dimValue(finalIndex));
		}
		if (orderByFieldMap == null || orderByFieldMap.isEmpty()) {
			// 无差异化排序字段
			this.dimOrder = Maps.newLinkedHashMapWithExpectedSize(dimFields.length);
			for (String dimField : dimFields) {
				dimOrder.put(dimField, Boolean.FALSE);
			}
			this.relateOrderFields = Lists.newArrayList();
			return null;
		} else {
			// 差异化排序
			this.dimOrder = Maps.newLinkedHashMapWithExpectedSize(newLength);
			List<String> list = Lists.newArrayList(dimFields);
			// remove below alters the caller's relateFields list.
			List<String> safeRelateFields = relateFields == null ? Lists.newArrayList() : relateFields;
			this.relateOrderFields = Lists.newArrayListWithExpectedSize(safeRelateFields.size());
			for (Map.Entry<String, String> entry : orderByFieldMap.entrySet()) {
				String fieldName = entry.getKey();
				dimOrder.put(fieldName, SWCStringUtils.equalsIgnoreCase(entry.getValue(), "DESC"));
				// Dimension fields already have fetchers; removing them here leaves only the
				// dimensions the map did not name.
				if (list.remove(fieldName)) 
					continue;
				if (safeRelateFields.remove(fieldName)) {
					// The size is taken before add, so the fetcher reads the slot this field will
					// fill; e.g. the second relate field reads relateValue(1).
					int curSize = relateOrderFields.size();
					valueFetcher.put(fieldName, ele -> ele.relateValue(curSize));
					relateOrderFields.add(entry.getKey());
					continue;
				}
				// Names are matched ignoring case. A field that fits no case gets no fetcher, and
				// comparator skips it.
				if ("personNum".equalsIgnoreCase(fieldName)) {
					valueFetcher.put(fieldName, SalaryDiffGroup::getPersonNum);
					continue;
				}
				if ("changeFlag".equalsIgnoreCase(fieldName)) {
					valueFetcher.put(fieldName, SalaryDiffGroup::changeFlagCode);
				}
			}
			if (!CollectionUtils.isEmpty(list)) {
				for (String field : list) {
					dimOrder.put(field, Boolean.FALSE);
				}
			}
			return "id";
		}
	}
	
	public String groupKey(Object[] dimValues) {
		// Joins the values with $ and writes NULL for null; e.g. [A, null, 3] gives A$NULL$3.
		return Joiner.on('$').useForNull("NULL").join(dimValues);
	}
	
	/**
	 * A row counts as target when the target matcher accepts it, otherwise as source when the
	 * source matcher does. A row matching neither still adds its person and can still become the
	 * main row.
	 */
	public void match(SalaryDiffGroup diffGroup, Row row) {
		Long dataId = row.getLong("id");
		if (tarDataMatcher.match(row)) {
			diffGroup.addTarId(dataId, row.getLong("caltask.id"));
		} else if (srcDataMatcher.match(row)) {
			diffGroup.addSrcId(dataId, row.getLong("caltask.id"));
		}
		diffGroup.addPersonId(row.getLong("hsas_employee.id"));
		Date belongStartDate = row.getDate("hsas_calpayrolltask.STARTDATE");
		diffGroup.competeMainId(belongStartDate, dataId, row, relateOrderFields);
	}
	
	public Map<String, SalaryDiffGroup> newGroupBatchMap() {
		return Maps.newHashMapWithExpectedSize(getGroupBatchSize());
	}
	
	/**
	 * Compares groups field by field in dimOrder order and skips fields without a fetcher. The
	 * first non-zero result decides, and it is negated for descending fields. With no dimOrder,
	 * all pairs compare equal.
	 */
	public Comparator<Map.Entry<String, SalaryDiffGroup>> comparator() {
		if (dimOrder == null )
			return (grp1, grp2) -> {return 0;};
		return (grp1, grp2) -> {
			for (Map.Entry<String, Boolean> entry : dimOrder.entrySet()) {
				Function<SalaryDiffGroup, Object> vf = valueFetcher.get(entry.getKey());
				if (vf == null) {
					continue;
				}
				int res = compareVal(vf.apply(grp1.getValue()), vf.apply(grp2.getValue()));
				if (res == 0)
					continue;
				Boolean order = entry.getValue();
				if (order != null && order)
					return -res;
				return res;
			}
			return 0;
		};
	}
	
	/**
	 * Nulls sort first, and values that are not both Comparable count as equal. Comparable values
	 * of different types can make compareTo throw ClassCastException.
	 */
	private int compareVal(Object val1, Object val2) {
		if (val1 == null && val2 == null)
			return 0;
		if (val1 == null)
			return -1;
		if (val2 == null)
			return 1;
		if (val1 instanceof Comparable && val2 instanceof Comparable)
			return ((Comparable)val1).compareTo(val2);
		return 0;
	}
	
	/**
	 * The base class never splits, so all groups stay in one map.
	 */
	protected boolean isNeedNewBatch(Map<String, SalaryDiffGroup> diffGroupMap) {
		return false;
	}
	
	public boolean isBatchByAsync() {
		return false;
	}
	
	public int getDetailSize() {
		return detailSize;
	}

	public int getGroupBatchSize() {
		return groupBatchSize;
	}
	
	public void setGroupBatchSize(int groupBatchSize) {
		this.groupBatchSize = groupBatchSize;
	}
	
	public int getDetailBatchSize() {
		return detailBatchSize;
	}
	
	public void setDetailBatchSize(int detailBatchSize) {
		this.detailBatchSize = detailBatchSize;
	}

	public String[] getDimFields() {
		return dimFields;
	}

	public void setDimFields(String[] dimFields) {
		this.dimFields = dimFields;
	}
	
	public Map<String, Boolean> getDimOrder() {
		return dimOrder;
	}

	public void setDimOrder(Map<String, Boolean> dimOrder) {
		this.dimOrder = dimOrder;
	}

	public RowDataMatcher getTarDataMatcher() {
		return tarDataMatcher;
	}

	public void setTarDataMatcher(RowDataMatcher tarDataMatcher) {
		this.tarDataMatcher = tarDataMatcher;
	}

	public RowDataMatcher getSrcDataMatcher() {
		return srcDataMatcher;
	}

	public void setSrcDataMatcher(RowDataMatcher srcDataMatcher) {
		this.srcDataMatcher = srcDataMatcher;
	}
	
	public void setChangeFlag(int changeFlag) {
		this.changeFlag = changeFlag;
	}
	
	public int getChangeFlag() {
		return changeFlag;
	}
}
