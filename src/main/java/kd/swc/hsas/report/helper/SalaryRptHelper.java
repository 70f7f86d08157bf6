/*
 * Supplies localized captions for salary report columns and the ids of orgs the current user may
 * see. Each caption comes from ResManager.loadKDString with a Chinese default text, a resource key
 * and the "swc-hsas-report" project, returned either as a String or wrapped in a LocaleString.
 * getAdminOrgColumnMap builds the ordered org-level column map that getDeptNameKDString looks up,
 * and getOrgIds asks the permission service about the salary detail report entity. Apart from the
 * project name in SYSTEM_TYPE, no state is shared between calls.
 */
package kd.swc.hsas.report.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class SalaryRptHelper {
	/**
	 * Resource project used by getAdminOrgColumnMap; the other methods pass the same text as a
	 * literal, so a rename must change both.
	 */
	private static String SYSTEM_TYPE = "swc-hsas-report";

	/**
	 * A LinkedHashMap keeps insertion order: "id" first, mapped to itself, then org_1 to org_30 in
	 * level order, each loaded under keys SalaryRptHelper_1 to SalaryRptHelper_30. A new map is
	 * built and every caption reloaded on each call, so callers may change the returned map.
	 */
	public static Map<String, String> getAdminOrgColumnMap() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("id", "id");
		map.put("org_1", ResManager.loadKDString("一级组织", "SalaryRptHelper_1", SYSTEM_TYPE, new Object[0]));
		map.put("org_2", ResManager.loadKDString("二级组织", "SalaryRptHelper_2", SYSTEM_TYPE, new Object[0]));
		map.put("org_3", ResManager.loadKDString("三级组织", "SalaryRptHelper_3", SYSTEM_TYPE, new Object[0]));
		map.put("org_4", ResManager.loadKDString("四级组织", "SalaryRptHelper_4", SYSTEM_TYPE, new Object[0]));
		map.put("org_5", ResManager.loadKDString("五级组织", "SalaryRptHelper_5", SYSTEM_TYPE, new Object[0]));
		map.put("org_6", ResManager.loadKDString("六级组织", "SalaryRptHelper_6", SYSTEM_TYPE, new Object[0]));
		map.put("org_7", ResManager.loadKDString("七级组织", "SalaryRptHelper_7", SYSTEM_TYPE, new Object[0]));
		map.put("org_8", ResManager.loadKDString("八级组织", "SalaryRptHelper_8", SYSTEM_TYPE, new Object[0]));
		map.put("org_9", ResManager.loadKDString("九级组织", "SalaryRptHelper_9", SYSTEM_TYPE, new Object[0]));
		map.put("org_10", ResManager.loadKDString("十级组织", "SalaryRptHelper_10", SYSTEM_TYPE, new Object[0]));
		map.put("org_11", ResManager.loadKDString("十一级组织", "SalaryRptHelper_11", SYSTEM_TYPE, new Object[0]));
		map.put("org_12", ResManager.loadKDString("十二级组织", "SalaryRptHelper_12", SYSTEM_TYPE, new Object[0]));
		map.put("org_13", ResManager.loadKDString("十三级组织", "SalaryRptHelper_13", SYSTEM_TYPE, new Object[0]));
		map.put("org_14", ResManager.loadKDString("十四级组织", "SalaryRptHelper_14", SYSTEM_TYPE, new Object[0]));
		map.put("org_15", ResManager.loadKDString("十五级组织", "SalaryRptHelper_15", SYSTEM_TYPE, new Object[0]));
		map.put("org_16", ResManager.loadKDString("十六级组织", "SalaryRptHelper_16", SYSTEM_TYPE, new Object[0]));
		map.put("org_17", ResManager.loadKDString("十七级组织", "SalaryRptHelper_17", SYSTEM_TYPE, new Object[0]));
		map.put("org_18", ResManager.loadKDString("十八级组织", "SalaryRptHelper_18", SYSTEM_TYPE, new Object[0]));
		map.put("org_19", ResManager.loadKDString("十九级组织", "SalaryRptHelper_19", SYSTEM_TYPE, new Object[0]));
		map.put("org_20", ResManager.loadKDString("二十级组织", "SalaryRptHelper_20", SYSTEM_TYPE, new Object[0]));
		map.put("org_21", ResManager.loadKDString("二十一级组织", "SalaryRptHelper_21", SYSTEM_TYPE, new Object[0]));
		map.put("org_22", ResManager.loadKDString("二十二级组织", "SalaryRptHelper_22", SYSTEM_TYPE, new Object[0]));
		map.put("org_23", ResManager.loadKDString("二十三级组织", "SalaryRptHelper_23", SYSTEM_TYPE, new Object[0]));
		map.put("org_24", ResManager.loadKDString("二十四级组织", "SalaryRptHelper_24", SYSTEM_TYPE, new Object[0]));
		map.put("org_25", ResManager.loadKDString("二十五级组织", "SalaryRptHelper_25", SYSTEM_TYPE, new Object[0]));
		map.put("org_26", ResManager.loadKDString("二十六级组织", "SalaryRptHelper_26", SYSTEM_TYPE, new Object[0]));
		map.put("org_27", ResManager.loadKDString("二十七级组织", "SalaryRptHelper_27", SYSTEM_TYPE, new Object[0]));
		map.put("org_28", ResManager.loadKDString("二十八级组织", "SalaryRptHelper_28", SYSTEM_TYPE, new Object[0]));
		map.put("org_29", ResManager.loadKDString("二十九级组织", "SalaryRptHelper_29", SYSTEM_TYPE, new Object[0]));
		map.put("org_30", ResManager.loadKDString("三十级级组织", "SalaryRptHelper_30", SYSTEM_TYPE, new Object[0]));
		return map;
	}

	/**
	 * Looks up one caption by column key: "org_3" gives the third-level caption and "id" gives
	 * "id", while any other key, including null, gives null. The whole 31-entry map is rebuilt for
	 * each lookup.
	 */
	public static String getDeptNameKDString(String fieldKey) {
		Map<String, String> map = getAdminOrgColumnMap();
		return map.get(fieldKey);
	}

	/**
	 * Shares key SalaryRptHelper_31 with getDeptNumberLocal, so the String and LocaleString forms
	 * show the same text.
	 */
	public static String getDeptNumberKDString() {
		return ResManager.loadKDString("组织编码", "SalaryRptHelper_31", "swc-hsas-report", new Object[0]);
	}

	/**
	 * Shares key SalaryRptHelper_33 with getPeriodLocal.
	 */
	public static String getPeriodKDString() {
		return ResManager.loadKDString("薪资期间", "SalaryRptHelper_33", "swc-hsas-report", new Object[0]);
	}

	/**
	 * Shares key SalaryRptHelper_34 with getPeopleCountLocal.
	 */
	public static String getPeopleCountKDString() {
		return ResManager.loadKDString("人数", "SalaryRptHelper_34", "swc-hsas-report", new Object[0]);
	}

	/**
	 * LocaleString form of getDeptNumberKDString, for callers that need a LocaleString rather than
	 * a String.
	 */
	public static LocaleString getDeptNumberLocal() {
		return new LocaleString(
				ResManager.loadKDString("组织编码", "SalaryRptHelper_31", "swc-hsas-report", new Object[0]));
	}

	public static LocaleString getCurrencyLocal() {
		return new LocaleString(ResManager.loadKDString("币种", "SalaryRptHelper_41", "swc-hsas-report", new Object[0]));
	}

	public static LocaleString getPeriodLocal() {
		return new LocaleString(
				ResManager.loadKDString("薪资期间", "SalaryRptHelper_33", "swc-hsas-report", new Object[0]));
	}

	public static LocaleString getPeopleCountLocal() {
		return new LocaleString(ResManager.loadKDString("人数", "SalaryRptHelper_34", "swc-hsas-report", new Object[0]));
	}

	public static LocaleString getPersonNameLocal() {
		return new LocaleString(ResManager.loadKDString("姓名", "SalaryRptHelper_35", "swc-hsas-report", new Object[0]));
	}

	public static LocaleString getPersonNumberLocal() {
		return new LocaleString(ResManager.loadKDString("工号", "SalaryRptHelper_36", "swc-hsas-report", new Object[0]));
	}

	public static LocaleString getFileNumberLocal() {
		return new LocaleString(
				ResManager.loadKDString("档案编号", "SalaryRptHelper_37", "swc-hsas-report", new Object[0]));
	}

	public static LocaleString getCredentialsNumberLocal() {
		return new LocaleString(
				ResManager.loadKDString("证件号码", "SalaryRptHelper_38", "swc-hsas-report", new Object[0]));
	}

	public static LocaleString getPayrollGroupLocal() {
		return new LocaleString(
				ResManager.loadKDString("薪资核算组", "SalaryRptHelper_39", "swc-hsas-report", new Object[0]));
	}

	public static LocaleString getCalTaskNameLocal() {
		return new LocaleString(
				ResManager.loadKDString("薪资核算任务名称", "SalaryRptHelper_40", "swc-hsas-report", new Object[0]));
	}

	/**
	 * Org ids for the entity "hsas_salarydetailrpt"; see the overload for what an empty result
	 * means.
	 */
	public static List<Long> getOrgIds() {
		return getOrgIds("hsas_salarydetailrpt");
	}

	/**
	 * Returns an empty list when the user has permission on all orgs, so an empty result here
	 * means no org restriction. Otherwise it returns the service's list as is.
	 */
	private static List<Long> getOrgIds(String entityNumber) {
		List<Long> orgIds = new ArrayList<>();
		HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", entityNumber);
		// The empty ArrayList is replaced only when full permission is absent.
		if (!hasPermOrgResult.hasAllOrgPerm()) {
			orgIds = hasPermOrgResult.getHasPermOrgs();
		}
		return orgIds;
	}
}
