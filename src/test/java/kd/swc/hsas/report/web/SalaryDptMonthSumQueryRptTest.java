/*
 * Runs SalaryDptMonthSumQueryRpt through the test host and compares each result row, rendered as
 * one string, with the expected text. loadData layers an org tree and eight calculated persons
 * over the demo data, and run builds the report filter for one page id. Each person's id is also
 * its amount of item 1001, and the ids are distinct powers of two, so every sum shows which
 * persons it holds.
 */
package kd.swc.hsas.report.web;

import static host.TestReports.date;
import static host.TestReports.param;
import static host.TestReports.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.ReportHost;
import host.TestReports;

/** The department monthly summary report, run as the host runs it. */
class SalaryDptMonthSumQueryRptTest {

    /** HQ > FIN, RD > RD1 > X, and OUT outside HQ. */
    private static final String ORGS = "'bos_adminorg':{'rows':["
        + "{'id':100,'name':'总部','number':'HQ','structlongnumber':'HQ'},"
        + "{'id':110,'name':'财务','number':'FIN','structlongnumber':'HQ!FIN'},"
        + "{'id':120,'name':'研发','number':'RD','structlongnumber':'HQ!RD'},"
        + "{'id':121,'name':'研一','number':'RD1','structlongnumber':'HQ!RD!RD1'},"
        + "{'id':125,'name':'X组','number':'X','structlongnumber':'HQ!RD!RD1!X'},"
        + "{'id':300,'name':'外部','number':'OUT','structlongnumber':'OUT'}]}";

    /** Result row id (also its task and its amount of item 1001), employee, own org, position-relation org, month. */
    private static final Object[][] PERSONS = {
        {1, 1, 110, 121, "10"}, {2, 1, 121, 121, "10"}, {4, 2, 125, 125, "10"}, {8, 3, 120, 110, "10"},
        {16, 4, 120, 120, "12"}, {32, 5, 120, 120, "11"}, {64, 6, 121, 121, "09"}, {128, 7, 300, 300, "10"}};

    private static void loadData() {
        TestReports.loadDemoData();
        StringJoiner persons = new StringJoiner(",");
        StringJoiner results = new StringJoiner(",");
        for (Object[] p : PERSONS) {
            // Month "10" gives belongperiod and task start 2026-10-01, and through the replace a
            // task end of 2026-10-28.
            String month = "2026-" + p[4] + "-01";
            // %1$s reuses the row id as the task id, and the result row built below carries the
            // same task id.
            persons.add(String.format("{'id':%s,'hsas_employee.id':%s,'adminorg.id':%s,'hsas_empposorgrelhr.adminorg.id':%s,"
                + "'hsas_calpayrolltask.payrollgroupv.currency':1,'calstatus':'2','onholdstatus':' ','belongperiod':'%s',"
                + "'hsas_calpayrolltask.startdate':'%s','hsas_calpayrolltask.enddate':'%s','caltask.id':%1$s}",
                p[0], p[1], p[2], p[3], month, month, month.replace("-01", "-28")));
            // The amount of item 1001 equals the id, so person 8 adds exactly 8 to any sum it
            // falls in.
            results.add(String.format("{'calpersonid':%s,'caltask.id':%1$s,'hsas_caltableentry.salaryitem.id':1001,"
                + "'hsas_caltableentry.calamountvalue':%1$s,'hsas_caltableentry.prorationindex':0}", p[0]));
        }
        TestReports.load("{" + ORGS + ",'hsas_calpersonquery':{'properties':{'belongperiod':'date',"
            + "'hsas_calpayrolltask.startdate':'date','hsas_calpayrolltask.enddate':'date'},'rows':[" + persons
            + "]},'hsas_caltable':{'properties':{'hsas_caltableentry.calnumvalue':'decimal',"
            + "'hsas_caltableentry.caltextvalue':'text','hsas_caltableentry.caldatevalue':'date'},'rows':[" + results + "]}}");
    }

    /**
     * The filter key is adminorg only for countStructure "1" and attachadminorg otherwise; the
     * tests pair "1" with position-relation orgs and "2" with own orgs.
     */
    private static ReportHost.Result run(String pageId, String countStructure, long orgId, int lastLevel, boolean lower,
        String sumType, boolean total, String start, String end) throws Throwable {
        Map<String, Object> filter = new HashMap<>(Map.of("displayscheme", ref(703), "countstructure", countStructure,
            "1".equals(countStructure) ? "adminorg" : "attachadminorg", ref(orgId), "lastlevel", lastLevel,
            "isshowlower", lower, "sumtypesign", sumType, "isshowtotal", total, "calcurrency", ref(1)));
        // The period bounds are added after construction because Map.of takes at most ten pairs
        // and nine are already used.
        filter.put("startperiod", date(start));
        filter.put("endperiod", date(end));
        return TestReports.run(new SalaryDptMonthSumQueryRpt(), param(pageId, "hsas_monthdeptsalsumrpt", filter));
    }

    /** Each row as "seq org_… number period count item_1001", blank org cells as "-". */
    private static List<String> rows(ReportHost.Result result) {
        // Drops every item column except item_1001, itemtag_801 included, since it also starts
        // with "item".
        List<String> fields = result.fields.stream()
            .filter(f -> !f.startsWith("item") || "item_1001".equals(f)).collect(Collectors.toList());
        // Null or single-space cells print as "-", which is how blank org levels and the empty
        // cells of summary rows appear.
        return result.rows.stream().map(row -> fields.stream()
            .map(f -> row.get(f) == null || " ".equals(row.get(f)) ? "-" : String.valueOf(row.get(f)))
            .collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    @Test
    void departmentQueryFileSumsEachOrgOfTheFirstTwoLevelsPerMonthWithSubtotalsAndTotal() throws Throwable {
        ReportHost.Result result = ReportHost.runQueryFile(Paths.get("example/department.json"));
        assertEquals(List.of("序号", "一级组织", "二级组织", "组织编码", "薪资期间", "人数", "应发项目/基本工资",
            "应发项目/岗位津贴", "应发合计", "绩效系数", "个人所得税"), result.captions);
        // The total 111500 equals HQ's subtotal, not the 215000 of all three subtotals, since HQ's
        // rows already cover its subtree.
        assertEquals(List.of(
            "1 集团总部 - HQ 2026-10 5 54000", "2 集团总部 - HQ 2026-11 5 57500", "小计 集团总部 - HQ - - 111500",
            "3 集团总部 财务部 FIN 2026-10 1 10000", "4 集团总部 财务部 FIN 2026-11 1 10000", "小计 集团总部 财务部 FIN - - 20000",
            "5 集团总部 研发中心 RD 2026-10 3 36000", "6 集团总部 研发中心 RD 2026-11 4 47500", "小计 集团总部 研发中心 RD - - 83500",
            "总计 - - - - - 111500"), rows(result));
        // Row 9 is the 总计 row; rows() leaves out itemtag_801, so its total is read from the raw
        // row.
        assertEquals("128000", String.valueOf(result.rows.get(9).get("itemtag_801")));
    }

    @Test
    void withoutLowerOrgsOnlyTheChosenOrgsSubtreeDownToTheLastLevelCountsByTheChosenStructure() throws Throwable {
        loadData();
        // by position relation: row 1 moves to RD1, row 8 to FIN (outside RD); X is below level 3
        ReportHost.Result byRelation = run("dept-relation", "1", 120, 3, false, "1", true, "2026-10-01", "2026-11-01");
        // RD is at level 2 (HQ!RD), so the org columns run from org_2 down to lastlevel 3.
        assertEquals(List.of("seq", "org_2", "org_3", "adminorg.number", "periodstr", "personnum"),
            byRelation.fields.subList(0, 6));
        assertEquals(List.of("二级组织", "三级组织"), byRelation.captions.subList(1, 3));
        // By position-relation org in October and November: persons 1 and 2, both employee 1, give
        // RD1 1+2=3 with one person, and 32 falls in RD; 4 is in X below level 3, 8 in FIN, 16 and
        // 64 outside the months, 128 outside HQ. Total 32+3=35.
        assertEquals(List.of("1 研发 - RD 2026-11 1 32", "2 研发 研一 RD1 2026-10 1 3", "总计 - - - - - 35"),
            rows(byRelation));

        ReportHost.Result byOwnOrg = run("dept-own", "2", 120, 3, false, "1", false, "2026-10-01", "2026-11-01");
        // By own org, 8 and 32 land in RD itself and only 2 in RD1, while 1 is in FIN; with total
        // false no 总计 row follows.
        assertEquals(List.of("1 研发 - RD 2026-10 1 8", "2 研发 - RD 2026-11 1 32", "3 研发 研一 RD1 2026-10 1 2"),
            rows(byOwnOrg));

        // A range with no persons gives no rows at all, not even the requested total.
        assertEquals(List.of(), run("dept-none", "2", 120, 3, false, "1", true, "2027-01-01", "2027-01-01").rows);
    }

    @Test
    void withLowerOrgsEveryLevelSumsItsSubtreeAndTheTotalCountsEachRowOnce() throws Throwable {
        loadData();
        // From HQ with lower orgs down to level 2, RD1 and X roll into RD: October gives RD
        // 2+4+8=14 and HQ 1+14=15 with a count of 4; person 128 in OUT is left out.
        ReportHost.Result both = run("dept-lower-both", "2", 100, 2, true, "9", true, "2026-10-01", "2026-11-01");
        // Sum type "9" shows both month rows and 小计 rows; the total 15+32=47 counts each person
        // once instead of adding 47+1+46.
        assertEquals(List.of(
            "1 总部 - HQ 2026-10 4 15", "2 总部 - HQ 2026-11 1 32", "小计 总部 - HQ - - 47",
            "3 总部 财务 FIN 2026-10 1 1", "小计 总部 财务 FIN - - 1",
            "4 总部 研发 RD 2026-10 3 14", "5 总部 研发 RD 2026-11 1 32", "小计 总部 研发 RD - - 46",
            "总计 - - - - - 47"), rows(both));

        // Sum type "0" keeps only 小计 rows; lastlevel 3 from HQ gives three org columns, and RD1
        // sums 2+4=6 because X rolls into it.
        ReportHost.Result subtotals = run("dept-lower-sub", "2", 100, 3, true, "0", false, "2026-10-01", "2026-11-01");
        assertEquals(List.of("小计 总部 - - HQ - - 47", "小计 总部 财务 - FIN - - 1", "小计 总部 研发 - RD - - 46",
            "小计 总部 研发 研一 RD1 - - 6"), rows(subtotals));
    }
}
