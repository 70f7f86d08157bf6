/*
 * Feeds each of the four report parameter handlers a filter map over the demo data and checks the
 * query info it returns. handle adds the currency and calls the handler, selectedIds runs the
 * returned filters against the returned query entity to list the matching primary keys, and
 * columns joins the column field codes in order. The demo data is loaded once for the whole class,
 * and the last two tests cover the page cache and the matcher suppliers keyed by period way.
 */
package kd.swc.hsas.report.web;

import static host.TestReports.date;
import static host.TestReports.param;
import static host.TestReports.ref;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestReports;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.swc.hsas.report.api.RowDataMatcherSupplier;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.impl.SalaryDetailRptParamHandler;
import kd.swc.hsas.report.impl.SalaryDiffRptParamHandler;
import kd.swc.hsas.report.impl.SalaryDptMonthSumRptParamHandler;
import kd.swc.hsas.report.impl.SalarySumRptParamHandler;
import kd.swc.hsas.report.impl.matcher.PayRollDateMatcher;
import kd.swc.hsas.report.impl.matcher.PayRollDateRangeMatcher;
import kd.swc.hsas.report.impl.matcher.PeriodMatcher;
import kd.swc.hsas.report.impl.matcher.PeriodsMatcher;

/** The four parameter handlers on the demo data: filters, columns from the scheme, the page cache. */
class SalaryRptParamHandlerTest {

    /**
     * Column codes of the scheme's items in display order, shared by the detail and department
     * expectations.
     */
    private static final String ITEMS = "item_1001,item_1002,itemtag_801,item_1003,item_1004";

    @BeforeAll
    static void loadData() {
        TestReports.loadDemoData();
    }

    /**
     * Puts calcurrency into the caller's own map, so a map reused across calls keeps it; the page
     * id is built from the form id.
     */
    private static SalaryRptQueryInfo handle(SalaryRptParamHandler handler, String formId, Map<String, Object> filter) {
        filter.put("calcurrency", ref(1));
        return handler.handleRptQueryParam(param("handler-" + formId, formId, filter));
    }

    /**
     * The ids are compared as ordered lists, so the order the query returns them in matters.
     */
    private static List<Object> selectedIds(SalaryRptQueryInfo info) {
        return HRQueryEntityHelper.getInstance().queryAllPkByKSql(
            EntityMetadataCache.getDataEntityType(info.getQueryEntityCode()), info.getFilters().toArray(new QFilter[0]), "id");
    }

    private static String columns(SalaryRptQueryInfo info) {
        return info.getSalaryRptColumnInfoList().stream().map(SalaryRptColumnInfo::getFieldCode)
            .collect(Collectors.joining(","));
    }

    /**
     * Wraps ids as a collection for multi-select filter values such as org and calperiod.
     */
    private static DynamicObjectCollection refs(long... ids) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (long id : ids) {
            collection.add(ref(id));
        }
        return collection;
    }

    @Test
    void detailHandlerSelectsThePeriodAndTakesTheSchemeColumns() {
        Map<String, Object> filter = new HashMap<>(Map.of("displayscheme", ref(701), "sumtypesign", "1",
            "period", "B", "startperiod", date("2026-10-15"), "endperiod", date("2026-10-20"), "org", refs(100000)));
        SalaryRptQueryInfo info = handle(new SalaryDetailRptParamHandler(), "hsas_salarydetailrpt", filter);
        // Period way B with the October 15 to 20 date range selects 2001 to 2005.
        assertEquals(List.of(2001L, 2002L, 2003L, 2004L, 2005L), selectedIds(info));
        assertEquals("seq,empnumber,name,adminorg.name,calperiod.name,filenumber," + ITEMS
            + ",hsas_calpayrolltask.payrollgroupv.currency,rowtype,id,hsas_employee.id", columns(info));
        // Index 6 is item_1001, after the six fixed columns; its caption comes from the scheme.
        assertEquals("基本工资", info.getSalaryRptColumnInfoList().get(6).getCaption());
        // Tag 801 groups items 1001 and 1002.
        assertEquals(List.of(1001L, 1002L), info.getStatisticsTagRelMap().get(801L));
    }

    @Test
    void sumHandlerAppliesTheOrgFiltersAndPeriodWayC() {
        Map<String, Object> filter = new HashMap<>(Map.of("displayscheme", ref(702), "period", "C",
            "calperiod", refs(502), "attachadminorg", ref(121)));
        SalaryRptQueryInfo info = handle(new SalarySumRptParamHandler(), "hsas_salarysumrpt", filter);
        // Period way C over period 502 and attached org 121.
        assertEquals(List.of(2007L, 2008L), selectedIds(info));
        assertEquals(List.of("adminorg.name", "calperiod.name", "hsas_calpayrolltask.payrollgroupv.currency"),
            info.getGroupByFields());

        // The same map is reused, so each step adds to the last: both org conditions now apply and
        // no row meets both, while adminorg 110 alone matches 2006.
        filter.put("adminorg", ref(110));
        assertEquals(List.of(), selectedIds(handle(new SalarySumRptParamHandler(), "hsas_salarysumrpt", filter)));
        filter.remove("attachadminorg");
        assertEquals(List.of(2006L), selectedIds(handle(new SalarySumRptParamHandler(), "hsas_salarysumrpt", filter)));
    }

    @Test
    void departmentHandlerBuildsTheOrgLevelColumnsOfTheChosenOrg() {
        Map<String, Object> filter = new HashMap<>(Map.of("displayscheme", ref(703), "countstructure", "1",
            "adminorg", ref(120), "lastlevel", 3, "startperiod", date("2026-11-01"), "endperiod", date("2026-11-01")));
        SalaryRptQueryInfo info = handle(new SalaryDptMonthSumRptParamHandler(), "hsas_monthdeptsalsumrpt", filter);
        // Only the November period bounds are set, over the RD subtree.
        assertEquals(List.of(2006L, 2007L, 2008L, 2009L, 2010L), selectedIds(info));
        // Columns start at org_2 because RD is at level 2 (HQ!RD) and end at lastlevel 3.
        assertEquals("seq,org_2,org_3,adminorg.number,adminorg.id,structlongnumber,belongperiod,periodstr,personnum,"
            + ITEMS + ",hsas_calpayrolltask.payrollgroupv.currency,rowtype,id", columns(info));
        // countstructure "1" filters on the position-relation org rather than the own org.
        assertEquals("hsas_empposorgrelhr.adminorg", info.getCustomPara("filterFieldCode", String.class));
        assertEquals("二级组织", info.getSalaryRptColumnInfoList().get(1).getCaption());
    }

    @Test
    void diffHandlerSplitsItemsIntoTargetSourceAndRateColumnsAndSurvivesThePageCache() {
        Map<String, Object> filter = new HashMap<>(Map.of("displayscheme", ref(704), "period", "period",
            "calperiodtar", ref(502), "calperiodsrc", ref(501), "org", refs(100000)));
        SalaryRptQueryInfo info = handle(new SalaryDiffRptParamHandler(), "hsas_salarydiffrpt", filter);
        // Rows of both the target period 502 and the source period 501 are selected.
        assertEquals(10, selectedIds(info).size());
        // Each item turns into four columns: _tar, _src, the plain code and _diffRate.
        assertTrue(columns(info).startsWith(
            "seq,adminorg.name,personNum,changeflag,item_1001_tar,item_1001_src,item_1001,item_1001_diffRate,"));

        // A fresh SalarySumQueryRpt stores the diff handler's info and reads it back by page id;
        // the copy must keep the columns, filters and row meta.
        SalarySumQueryRpt plugin = new SalarySumQueryRpt();
        plugin.cacheQueryInfo(info);
        SalaryRptQueryInfo cached = plugin.getCacheQueryInfo(info.getPageId());
        assertEquals(columns(info), columns(cached));
        // Filters are compared by their text form.
        assertEquals(info.getFilters().toString(), cached.getFilters().toString());
        assertArrayEquals(info.getRowMeta().getFieldNames(), cached.getRowMeta().getFieldNames());
    }

    @Test
    void eachPeriodWayHasItsRegisteredMatcherSupplier() {
        // Each period-way key maps to its matcher's Supplier class; an unknown key yields null.
        assertInstanceOf(PayRollDateMatcher.Supplier.class, RowDataMatcherSupplier.byPeriodWay("payrolldate"));
        assertInstanceOf(PayRollDateRangeMatcher.Supplier.class, RowDataMatcherSupplier.byPeriodWay("payrolldaterange"));
        assertInstanceOf(PeriodMatcher.Supplier.class, RowDataMatcherSupplier.byPeriodWay("period"));
        assertInstanceOf(PeriodsMatcher.Supplier.class, RowDataMatcherSupplier.byPeriodWay("periods"));
        assertNull(RowDataMatcherSupplier.byPeriodWay("unknown"));
    }
}
