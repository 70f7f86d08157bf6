/*
 * Accumulates one group of salary detail rows that share the same dimension values. It records
 * which ids came from target or source data for each calculation task, which persons appeared, and
 * which row is the main one. The group matcher feeds rows in. The main row is the one with the
 * latest task start date, and its ordering field values are copied so groups can be sorted by
 * them. The change flag code summarises whether the group has target ids only, source ids only, or
 * both.
 */
package kd.swc.hsas.report.entity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;

/**
 * 薪酬明细差异分组
 * 
 */
public class SalaryDiffGroup implements Serializable {
	private static final long serialVersionUID = 2199496553197824299L;

	public static SalaryDiffGroup newInstance(Object[] dimValues) {
		SalaryDiffGroup result = new SalaryDiffGroup();
		result.dimValues = dimValues;
		return result;
	}
	
	// 序号
	private int seq;
	// 按维度分组，所以维度字段作为分组依据，对应的维度字段值
	private Object[] dimValues;
	// 排序字段对应的值
	private Object[] relateValues;
	// 核算任务对应的目标数据id列表
	private Map<Long, List<Long>> tarIdsOfTask = Maps.newHashMapWithExpectedSize(12);
	// 核算任务对应的源数据id列表
	private Map<Long, List<Long>> srcIdsOfTask = Maps.newHashMapWithExpectedSize(12);
	// 主id
	private long mainId;
	// 主id归属核算任务开始日期
	private Date mainDate;
	// 人员id，用于统计人数
	private Set<Long> personIds = Sets.newHashSetWithExpectedSize(12);
	// 分组中目标数量
	private int tarSize = 0;
	// 分组中源数量
	private int srcSize = 0;
	// 分组人数
	private int personNum;
	
	/**
	 * Stores the distinct person count and swaps in an empty set so the ids are released. Persons
	 * added afterwards only count while the frozen value is 0.
	 */
	public void freezePersonNum() {
		this.personNum = personIds.size();
		this.personIds = Sets.newHashSetWithExpectedSize(12);
	}
	
	public void addTarId(Long id, Long taskId) {
		// Ids are listed per task id; a null task id becomes its own key in the hash map.
		List<Long> dataList = tarIdsOfTask.computeIfAbsent(taskId,key -> {
			return Lists.newLinkedList();
		});
		dataList.add(id);
		// Counts every call, duplicates included, so it can exceed the number of distinct ids.
		this.tarSize ++;
	}
	
	public void addSrcId(Long id, Long taskId) {
		List<Long> dataList = srcIdsOfTask.computeIfAbsent(taskId, key -> {
			return Lists.newLinkedList();
		});
		dataList.add(id);
		this.srcSize ++;
	}
	
	public void addPersonId(Long personId) {
		this.personIds.add(personId);
	}
	
	/**
	 * Returns 0b100 when there are no target ids, even if there are also no source ids. Returns
	 * 0b010 when there are target ids but no source ids, and 0b001 when there are both, so callers
	 * can test it against a bit mask.
	 */
	public int changeFlagCode() {
		if (tarIdsOfTask.isEmpty())
			return 0b100;
		return srcIdsOfTask.isEmpty() ? 0b010 : 0b001;
	}
	
	/**
	 * Keeps the row with the latest start date as main; equal or null dates never replace a main
	 * that has a date. While mainDate is null, any row with an id replaces the main. Example:
	 * start dates Jan, Mar, Feb leave the Mar row as main.
	 */
	public void competeMainId(Date belongStartDate, Long dataId, Row row, List<String> relateOrderFields) {
		if (dataId == null)
			return;
		if (mainId == 0L || mainDate == null) {
			acceptMainId(dataId, belongStartDate, row, relateOrderFields, true);
			return;
		}
		if (belongStartDate != null && belongStartDate.after(mainDate)) {
			acceptMainId(dataId, belongStartDate, row, relateOrderFields, false);
		}			
	}
	
	private void acceptMainId(Long dataId, Date belongStartDate, Row row, List<String> relateOrderFields, boolean init) {
		mainId = dataId;
		mainDate = belongStartDate;
		// The array is allocated only on an init acceptance, so relateOrderFields must keep the
		// same size across calls for one group.
		if (init)
			relateValues = new Object[relateOrderFields.size()];
		for (int index = 0; index < relateOrderFields.size(); index ++) {
			relateValues[index] = row.get(relateOrderFields.get(index));
		}
	}
	
	/**
	 * Total ids added from both sides; the matcher subtracts it from its running detail count when
	 * a group is dropped.
	 */
	public int detailSize() {
		return tarSize + srcSize;
	}
	
	public Object dimValue(int index) {
		return dimValues[index];
	}
	
	public Object relateValue(int index) {
		return relateValues[index];
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public Object[] getDimValues() {
		return dimValues;
	}

	public void setDimValues(Object[] dimValues) {
		this.dimValues = dimValues;
	}

	public Object[] getRelateValues() {
		return relateValues;
	}

	public Map<Long, List<Long>> getTarIdsOfTask() {
		return tarIdsOfTask;
	}

	public void setTarIdsOfTask(Map<Long, List<Long>> tarIdsOfTask) {
		this.tarIdsOfTask = tarIdsOfTask;
	}

	public Map<Long, List<Long>> getSrcIdsOfTask() {
		return srcIdsOfTask;
	}

	public void setSrcIdsOfTask(Map<Long, List<Long>> srcIdsOfTask) {
		this.srcIdsOfTask = srcIdsOfTask;
	}

	public long getMainId() {
		return mainId;
	}

	public void setMainId(long mainId) {
		this.mainId = mainId;
	}

	public Date getMainDate() {
		return mainDate;
	}

	public void setMainDate(Date mainDate) {
		this.mainDate = mainDate;
	}

	public int getTarSize() {
		return tarSize;
	}

	public void setTarSize(int tarSize) {
		this.tarSize = tarSize;
	}

	public int getSrcSize() {
		return srcSize;
	}

	public void setSrcSize(int srcSize) {
		this.srcSize = srcSize;
	}

	/**
	 * Before freezePersonNum runs the count is live; afterwards the frozen count is used. A frozen
	 * count of 0 falls back to the emptied set, which also gives 0.
	 */
	public int getPersonNum() {
		if (personNum == 0)
			return personIds.size();
		return personNum;
	}

	public void setPersonNum(int personNum) {
		this.personNum = personNum;
	}
}
