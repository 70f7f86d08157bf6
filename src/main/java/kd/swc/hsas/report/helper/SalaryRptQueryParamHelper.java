/*
 * Turns the items of a report FilterInfo into QFilter conditions for salary result queries. Each
 * builder reads one or a few items, often through getIdListFromFilterInfo (base data selections to
 * id sets) or getStrListFromFilterInfo (comma-separated codes to string sets), and returns one
 * QFilter. Several builders return null when nothing is selected, so callers must drop nulls
 * before combining. The status builders fall back to default code sets instead, and buildOrgFilter
 * also applies the user's org permission.
 */
package kd.swc.hsas.report.helper;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.report.common.SalaryRptUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class SalaryRptQueryParamHelper {

	public static QFilter buildTimeFilter(FilterInfo filterInfo) {
		String periodType = filterInfo.getString("period");
		QFilter filter = null;
		// A null period throws NullPointerException in the switch; an unknown code reaches default
		// and returns null.
		switch (periodType) {
		case "A":
			// Overlap test: a task from Feb 20 to Mar 5 matches a Mar 1 to Mar 31 range, since Feb
			// 20 <= Mar 31 and Mar 5 >= Mar 1.
			filter = new QFilter("hsas_calpayrolltask.STARTDATE", "<=", filterInfo.getDate("belongenddate"));
			filter.and("hsas_calpayrolltask.ENDDATE", ">=", filterInfo.getDate("belongstartdate"));
			break;
		case "B":
			// Half-open range: inclusive lower bound from startperiod with offset 0, exclusive
			// upper bound from endperiod with offset 1.
			filter = new QFilter("belongperiod", ">=", SalaryRptUtils.getMonthFirstDay(filterInfo.getDate("startperiod"), 0));
			filter.and("belongperiod", "<", SalaryRptUtils.getMonthFirstDay(filterInfo.getDate("endperiod"),1));
			break;
		case "C":
			Set<Long> periodIdList = getIdListFromFilterInfo(filterInfo, "calperiod");
			// An empty calperiod selection yields an "in" over an empty set, not null.
			filter = new QFilter("calperiod", "in", periodIdList);
			break;
		default:
			break;
		}
		return filter;
	}

	public static QFilter buildPeriodFilter(FilterInfo filterInfo) {
		// The task must start on or after startperiod and end before endperiod moved forward by
		// addMonth(endDate, 1). For example, Mar 1 becomes Apr 1, so a task ending Mar 31 still
		// matches.
		QFilter filter = new QFilter("hsas_calpayrolltask.STARTDATE", ">=", filterInfo.getDate("startperiod"));
		Date endDate = filterInfo.getDate("endperiod");
		endDate = SWCDateTimeUtils.addMonth(endDate, 1);
		filter.and("hsas_calpayrolltask.ENDDATE", "<", endDate);
		return filter;
	}

	public static QFilter buildCurrencyFilter(FilterInfo filterInfo) {
		return new QFilter("hsas_calpayrolltask.payrollgroupv.currency", "=", filterInfo.getLong("calcurrency"));
	}

	/**
	 * Returns null (no org condition) when no org is selected and the user may see every org.
	 * Otherwise the selection is cut down to the orgs the user may see, and with none selected
	 * those orgs are taken. The result can be empty, and then no row matches.
	 */
	public static QFilter buildOrgFilter(FilterInfo filterInfo, String entityCode) {
		Set<Long> orgList = getIdListFromFilterInfo(filterInfo, "org");
		HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", entityCode);
		if (!permOrgs.hasAllOrgPerm()) {
			List<Long> hasPermOrgList = permOrgs.getHasPermOrgs();
			// A restricted user for whom the service returns no list gets an empty "in", which
			// matches no row.
			if (hasPermOrgList != null) {
				Set<Long> hasPermOrgs = new HashSet<>(hasPermOrgList);
				if (CollectionUtils.isEmpty(orgList)) {
					orgList = hasPermOrgs;
				} else {
					// Keeps only selected orgs the user may see: selected {1,2,3} with permitted
					// {2,3,4} gives {2,3}. With no overlap the set is empty.
					orgList = orgList.stream().filter(obj -> hasPermOrgs.contains(obj)).collect(Collectors.toSet());
				}
			} else {
				return new QFilter("hsas_calpayrolltask.org", "in", new HashSet<>(0));
			}
		}else if(CollectionUtils.isEmpty(orgList)){
			return null;
		}
		return new QFilter("hsas_calpayrolltask.org", "in", orgList);
	}

	public static QFilter buildLaborRelTypeFilter(FilterInfo filterInfo) {
		Set<Long> laborRelTypeList = getIdListFromFilterInfo(filterInfo, "laborreltype");
		if (CollectionUtils.isEmpty(laborRelTypeList)) {
			return null;
		}
		return new QFilter("hsas_empentrel.laborreltype", "in", laborRelTypeList);
	}

	public static QFilter buildCalStatusFilter(FilterInfo filterInfo) {
		Set<String> calStatusList = getStrListFromFilterInfo(filterInfo, "calstatus");
		if (CollectionUtils.isEmpty(calStatusList)) {
			// With nothing selected these eight codes are used, so this builder never returns
			// null.
			calStatusList = Sets.newHashSet("2", "14", "3", "11", "7", "12", "4", "10");
		}
		return new QFilter("calstatus", "in", calStatusList);
	}

	public static QFilter buildOnholdStatusFilter(FilterInfo filterInfo) {
		Set<String> onholdStatusSet = getStrListFromFilterInfo(filterInfo, "onholdstatus");
		if (CollectionUtils.isEmpty(onholdStatusSet)) {
			onholdStatusSet = Sets.newHashSet("0", "1");
		}
		QFilter filter;
		// 暂不发放字段为null或' '，都代表暂不发放状态为否
		if (onholdStatusSet.remove("0")) {
			filter = new QFilter("onholdstatus", "is null", null);
			filter.or("onholdstatus", "=", " ");
			if (onholdStatusSet.size() != 0) {
				filter.or("onholdstatus", "in", onholdStatusSet);
			}
		} else {
			filter = new QFilter("onholdstatus", "in", onholdStatusSet);
		}
		return filter;
	}

	/**
	 * formFieldCode names the filter item and filterFieldCode the queried field.
	 */
	public static QFilter buildBaseDataIdFilter(FilterInfo filterInfo, String formFieldCode, String filterFieldCode) {
		Set<Long> baseDataIds = getIdListFromFilterInfo(filterInfo, formFieldCode);
		if (CollectionUtils.isEmpty(baseDataIds)) {
			return null;
		}
		return new QFilter(filterFieldCode, "in", baseDataIds);
	}

	public static QFilter buildPersonFilter(FilterInfo filterInfo) {
		String personFieldStr = filterInfo.getString("personfield");
		if (StringUtils.isEmpty(personFieldStr)) {
			return null;
		}
		// Each ';'-separated term is matched as a substring of empnumber or name, and all
		// conditions are OR-combined. For example, "Li;0012" yields four like conditions, and a
		// row passes if any one of them holds.
		String[] personFilters = personFieldStr.split(";");
		QFilter qFilter = null;
		for (int i = 0; i < personFilters.length; i++) {
			String filterStr = '%' + personFilters[i] + '%';
			if (qFilter == null) {
				qFilter = new QFilter("empnumber", "like", filterStr);
				qFilter.or("name", "like", filterStr);
			} else {
				qFilter.or("empnumber", "like", filterStr);
				qFilter.or("name", "like", filterStr);
			}
		}
		return qFilter;
	}

	/**
	 * Always returns a non-null set. It holds the ids of a multi-select collection or the one id
	 * of a single selected object, and it is empty when the item is absent or holds another type.
	 * Duplicate ids collapse.
	 */
	public static Set<Long> getIdListFromFilterInfo(FilterInfo filterInfo, String key) {
		Set<Long> idList = Sets.newHashSetWithExpectedSize(16);
		FilterItemInfo filterItemInfo = filterInfo.getFilterItem(key);
		if (!Objects.isNull(filterItemInfo)) {
			if (filterItemInfo.getValue() instanceof DynamicObjectCollection) {
				DynamicObjectCollection values = (DynamicObjectCollection) filterItemInfo.getValue();
				if (!Objects.isNull(values)) {
					idList = values.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
				}
			} else if (filterItemInfo.getValue() instanceof DynamicObject) {
				DynamicObject value = (DynamicObject) filterItemInfo.getValue();
				if (!Objects.isNull(value)) {
					idList.add(value.getLong("id"));
				}
			}
		}
		return idList;
	}

	public static Set<String> getStrListFromFilterInfo(FilterInfo filterInfo, String key) {
		Set<String> strSet = Sets.newHashSetWithExpectedSize(16);
		FilterItemInfo filterItemInfo = filterInfo.getFilterItem(key);
		if (filterItemInfo != null) {
			// The cast requires a String value; any other type throws ClassCastException.
			String values = (String) filterItemInfo.getValue();
			if (!StringUtils.isEmpty(values)) {
				String[] split = values.split(",");
				// Blank pieces are dropped, so ",2,,3" gives {"2","3"}.
				strSet = Arrays.stream(split).filter(str -> !StringUtils.isEmpty(str)).collect(Collectors.toSet());
			}
		}
		return strSet;
	}

}
