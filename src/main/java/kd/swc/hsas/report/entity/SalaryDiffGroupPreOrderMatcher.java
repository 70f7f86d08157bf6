/*
 * Handles detail rows that arrive already sorted in group order. The detail query is ordered by
 * the dimension order itself, the group map keeps insertion order, and a new batch starts when the
 * group or detail limit is exceeded.
 */
package kd.swc.hsas.report.entity;

import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

// 薪酬明细差异分组匹配，按预先排序的数据分批
public class SalaryDiffGroupPreOrderMatcher extends SalaryDiffGroupMatcher {
	
	private boolean batchByAsync;
	
	public SalaryDiffGroupPreOrderMatcher() {
		super();
	}
	
	public SalaryDiffGroupPreOrderMatcher(int groupBatchSize) {
		super(groupBatchSize);
	}
	
	@Override
	public String addByBatchOrderBy(Map<String, String> orderByFieldMap, List<String> relateFields) {
		super.addByBatchOrderBy(orderByFieldMap, relateFields);
		StringBuilder query = new StringBuilder();
		Map<String, Boolean> dimOrder = getDimOrder();
		for (Map.Entry<String, Boolean> entry : dimOrder.entrySet()) {
			query.append(entry.getKey()).append(' ')
					.append(entry.getValue() ? "DESC" : "ASC")
					.append(',');
		}
		// Removes the trailing comma. This needs at least one dimOrder entry, because an empty
		// builder makes deleteCharAt throw.
		query.deleteCharAt(query.length()-1);
		return query.toString();
	}

	@Override
	protected boolean isNeedNewBatch(Map<String, SalaryDiffGroup> diffGroupMap) {
		// Splits once the map holds more groups than the group batch size, or the running detail
		// count passes the detail batch size. A detail batch size left at 0 splits as soon as any
		// detail has been counted.
		return diffGroupMap.size() > getGroupBatchSize()
				|| getDetailSize() > getDetailBatchSize();
	}

	@Override
	public Map<String, SalaryDiffGroup> newGroupBatchMap() {
		return Maps.newLinkedHashMapWithExpectedSize(getGroupBatchSize());
	}
	
	@Override
	public Comparator<Map.Entry<String, SalaryDiffGroup>> comparator() {
		// Row order already comes from the query, so groups are not re-sorted.
		return (grp1, grp2) -> {
			return 0;
		};
	}
	
	@Override
	public boolean isBatchByAsync() {
		return batchByAsync;
	}
	
	public void setBatchByAsync(boolean batchByAsync) {
		this.batchByAsync = batchByAsync;
	}
}
