/*
 * Runs the salary detail report plug-in on the example demo data and checks its captions, row
 * order, per-employee subtotal rows and final total row. The private run builds a fixed filter
 * (period way B, October to November, currency 1) around a scheme id, a sum type and a total flag.
 * cells flattens each result row to text, so a whole report compares as one list. run loads
 * nothing itself, so the tests that call it load the demo data first; the query-file test goes
 * through ReportHost.runQueryFile instead.
 */
package kd.swc.hsas.report.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import host.ReportHost;
import host.TestReports;
import kd.bos.exception.KDBizException;

/** The detail report on the demo data, as the host runs it. */
class SalaryDetailQueryRptTest {

    /**
     * Only the scheme, sum type and total flag vary. The form id is always hsas_salarydetailrpt,
     * and the page id comes from the caller.
     */
    private static ReportHost.Result run(String page, long scheme, String sumType, boolean total) throws Throwable {
        Map<String, Object> filter = new HashMap<>();
        filter.put("displayscheme", TestReports.ref(scheme));
        filter.put("period", "B");
        filter.put("startperiod", TestReports.date("2026-10-01"));
        filter.put("endperiod", TestReports.date("2026-11-01"));
        filter.put("calcurrency", TestReports.ref(1));
        filter.put("sumtypesign", sumType);
        filter.put("isshowtotal", total);
        return TestReports.run(new SalaryDetailQueryRpt(), TestReports.param(page, "hsas_salarydetailrpt", filter));
    }

    /** Each row as "seq empnumber" followed by the given columns. */
    private static List<String> cells(ReportHost.Result result, String... fields) {
        // BigDecimal cells are printed with toPlainString, so the text never uses exponent
        // notation and keeps its scale, as in 2.5. Other values go through string conversion, so
        // an absent field shows as null.
        List<String> lines = new ArrayList<>();
        for (Map<String, Object> row : result.rows) {
            // On detail rows seq holds a number. On subtotal and total rows it holds a label, and
            // the total row carries its employee count in the empnumber position, as the expected
            // lists show.
            StringBuilder line = new StringBuilder(row.get("seq") + " " + row.get("empnumber"));
            for (String field : fields) {
                Object value = row.get(field);
                line.append(' ').append(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    @Test
    void detailQueryFileGivesDetailsSubtotalsAndTotal() throws Throwable {
        // The page, form and filters come from the example query file instead of being built here.
        ReportHost.Result result = ReportHost.runQueryFile(Paths.get("example/detail.json"));

        // item captions from the item entity, the secondary header as a group, the hidden file number left out
        assertEquals(List.of("序号", "工号", "姓名", "行政组织", "期间", "应发项目/基本工资", "应发项目/岗位津贴", "应发合计",
            "绩效系数", "个人所得税"), result.captions);
        // E003's prorated 4500 is not taken; the tag is the sum of its two items; decimal items are summed too
        assertEquals(List.of(
            "1 E001 10000 12000 1.2", "2 E001 10000 12000 1.3", "小计 E001 20000 24000 2.5",
            "3 E002 12000 13500 1.0", "4 E002 12500 14000 1.0", "小计 E002 24500 27500 2.0",
            "5 E003 9000 10000 0.9", "6 E003 9000 10200 1.0", "小计 E003 18000 20200 1.9",
            "7 E004 15000 18000 1.1", "8 E004 15000 18000 1.2", "小计 E004 30000 36000 2.3",
            "9 E005 8000 8500 1.0", "小计 E005 8000 8500 1.0",
            "10 E006 11000 11800 1.0", "小计 E006 11000 11800 1.0",
            "总计 6人次 111500 128000 10.7"), cells(result, "item_1001", "itemtag_801", "item_1003"));
        // A run that succeeds leaves message null.
        assertEquals(null, result.message);
    }

    /**
     * Sum type 1 without the total gives only detail rows, numbered 1 to 10 across six employees.
     * Sum type 0 with the total gives one subtotal per employee plus the total, and no detail
     * rows.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "1|false|1 E001,2 E001,3 E002,4 E002,5 E003,6 E003,7 E004,8 E004,9 E005,10 E006",
        "0|true|小计 E001,小计 E002,小计 E003,小计 E004,小计 E005,小计 E006,总计 6人次"})
    void sumTypeOneListsDetailsAndZeroSubtotalsOnly(String sumType, boolean total, String expected) throws Throwable {
        TestReports.loadDemoData();
        // The page id includes the sum type, so the two cases run on separate pages.
        assertEquals(List.of(expected.split(",")), cells(run("detail-sumtype-" + sumType, 701, sumType, total)));
    }

    @Test
    void schemeSortAndTagOverItemsTheSchemeDoesNotShow() throws Throwable {
        // The scheme loaded below sorts period first and name second, both with sort type 2. Its
        // tag column has an empty display name.
        TestReports.loadDemoData();
        // tag 801 holds item 1001 and, through its child tag 802, item 1004; the scheme shows neither item
        TestReports.load("{'hsas_salaryrptdisplayschm':{'rows':[{'id':1,'entryentity':["
            + "{'fieldalias':'empnumber','displayname':'No','fieldtype':'text'},"
            + "{'fieldalias':'calperiod.name','displayname':'P','sort':1,'sorttype':2,'fieldtype':'text'},"
            + "{'fieldalias':'name','displayname':'N','sort':2,'sorttype':2,'fieldtype':'text'},"
            + "{'fieldalias':'itemtag_801','displayname':'','fieldtype':'amount'}]}]},"
            + "'hsbs_statisticstag':{'rows':[{'id':801,'name':'T','number':'YF','longnumber':'YF','parent.id':0},"
            + "{'id':802,'name':'T2','number':'YF2','longnumber':'YF.YF2','parent.id':801}]},"
            + "'hsbs_salaryitem':{'rows':["
            + "{'id':1001,'name':'a','number':'a','scale':2,'datatype.id':1050,'statisticstag.id':801,'enable':'1'},"
            + "{'id':1004,'name':'d','number':'d','scale':2,'datatype.id':1050,'statisticstag.id':802,'enable':'1'}]}}");

        // Scheme 1 with sum type 1 and no total, so only detail rows come back.
        ReportHost.Result result = run("detail-scheme-sort", 1, "1", false);

        // The tag column's caption is the tag's name T, since its display name is empty.
        assertEquals(List.of("序号", "No", "P", "N", "T"), result.captions);
        // period descending, then name descending
        assertEquals(List.of("1 E004 16600", "2 E003 9520", "3 E002 13550", "4 E001 10820", "5 E006 11600",
            "6 E005 8300", "7 E004 16500", "8 E003 9500", "9 E002 13000", "10 E001 10800"),
            cells(result, "itemtag_801"));
    }

    @Test
    void harmlessMistakesAnswerWithTheirMessage() {
        // Scheme 799 is never loaded, which is what the third case relies on.
        TestReports.loadDemoData();
        // The filter has no dates or currency. The first two cases fail on the page id and the
        // form id even though the scheme is also missing, so those checks come before the scheme
        // is read.
        Map<String, Object> filter = Map.of("displayscheme", TestReports.ref(799), "period", "B", "sumtypesign", "1");
        assertEquals("SalaryDetailQueryRpt initSalaryReportQueryInfo : pageId can not null.", assertThrows(
            KDBizException.class, () -> TestReports.run(new SalaryDetailQueryRpt(),
                TestReports.param(null, "hsas_salarydetailrpt", filter))).getMessage());
        assertEquals("SalaryDetailQueryRpt initSalaryReportQueryInfo : formId can not null.", assertThrows(
            KDBizException.class, () -> TestReports.run(new SalaryDetailQueryRpt(),
                TestReports.param("detail-no-form", null, filter))).getMessage());
        // The expected message ends with a space, and the comparison is exact.
        assertEquals("reportScheme(799) is not exist. ", assertThrows(KDBizException.class,
            () -> TestReports.run(new SalaryDetailQueryRpt(),
                TestReports.param("detail-no-scheme", "hsas_salarydetailrpt", filter))).getMessage());
    }
}
