/*
 * Runs the salary summary report as the host runs it, both on the demo query file and on small
 * data sets built from JSON text. SETUP defines the report type, the display scheme and three
 * salary items with scales. load adds the query entity sumq, with one row per calculated person,
 * and hsas_caltable, with one row per item value. Each test compares rows flattened by lines.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.swc.hsas.report.web.SalarySumQueryRpt;

/** The salary summary report, run as the host runs it. */
class SalarySumReportTest {

    /** Report type 'sumt' on query entity 'sumq'; scheme 7: 部门 (dimension, ascending), 人数, items 1 amount, 2 decimal, 3 integer. */
    private static final String SETUP = "{'hsas_salaryrpttype':{'rows':[{'id':1,'number':'sumt','queryentity':'sumq',"
        + "'permentity':'sumt'}]},'hsas_salaryrptdisplayschm':{'rows':[{'id':7,'entryentity':["
        + "{'fieldalias':'adminorg.name','displayname':'部门','sort':1,'sorttype':1,'isdimension':'1','fieldtype':'text'},"
        + "{'fieldalias':'personnum','displayname':'人数','fieldtype':'integer'},{'fieldalias':'item_1','fieldtype':'amount'},"
        + "{'fieldalias':'item_2','fieldtype':'decimal'},{'fieldalias':'item_3','fieldtype':'integer'}]}]},"
        + "'hsbs_salaryitem':{'properties':{'number':'text','scale':'integer'},'rows':[{'id':1,'name':'A','scale':2},"
        + "{'id':2,'name':'B','scale':3},{'id':3,'name':'C','scale':0}]}}";

    /**
     * The entry prefix for every result field path, the same prefix SalaryRptItemTypeEnum builds
     * its paths on.
     */
    private static final String E = "hsas_caltableentry.";

    /**
     * Field keys in the order the scheme shows them, with the report's seq column first.
     */
    private static final String[] COLUMNS = {"seq", "adminorg.name", "personnum", "item_1", "item_2", "item_3"};

    @Test
    void summaryCommandGivesGroupedSumsOnDemoData() throws Throwable {
        // A relative path, resolved against the working directory.
        ReportHost.Result result = ReportHost.runQueryFile(Paths.get("example/summary.json"));

        assertEquals(List.of("序号", "部门", "期间", "人数", "应发项目/基本工资", "应发项目/岗位津贴", "应发合计", "绩效系数", "个人所得税"),
            result.captions);
        String[] columns = {"seq", "adminorg.name", "calperiod.name", "personnum", "item_1001", "itemtag_801",
            "item_1003", "item_1004"};
        // The total's person count, 6, is not the group sum of 10, because an employee who appears
        // in several period rows is counted once. The item total is the plain sum: 21500 + 21000 +
        // 26000 + 15000 + 10000 + 10000 + 8000 = 111500.
        assertEquals(List.of("1 研发一部 2026-11 2 21500 24200 2 1570", "2 研发一部 2026-10 2 21000 23500 1.9 1500",
            "3 研发二部 2026-11 2 26000 29800 2.2 2200", "4 研发二部 2026-10 1 15000 18000 1.1 1500",
            "5 财务部 2026-11 1 10000 12000 1.3 820", "6 财务部 2026-10 1 10000 12000 1.2 800",
            "7 集团总部 2026-10 1 8000 8500 1 300", "总计 null null 6 111500 128000 10.7 8690"),
            lines(result, columns));
        assertNull(result.message);
    }

    @Test
    void sumsGroupsWithMissingItemValuesAndCountsEachPersonOncePerGroup() throws Throwable {
        // 51 twice in X and once in Y, 52 in X, 53 in Y without results, 54 paid in another currency.
        load(List.of(person(101, 51, "X", 1), person(102, 51, "X", 1), person(103, 52, "X", 1), person(104, 51, "Y", 1),
            person(105, 53, "Y", 1), person(106, 54, "X", 2)),
            List.of(result(101, 1, "calamountvalue", "100", 0), result(101, 1, "calamountvalue", "999", 1),
                result(101, 2, "calnumvalue", "1.5", 0), result(101, 3, "calnumvalue", "2", 0),
                result(102, 1, "calamountvalue", "50", 0), result(103, 1, "calamountvalue", "10", 0),
                result(103, 2, "calnumvalue", "0.25", 0), result(103, 3, "calnumvalue", "1", 0),
                result(104, 1, "calamountvalue", "7", 0), result(104, 3, "calnumvalue", "4", 0),
                result(106, 1, "calamountvalue", "5", 0)));
        // X sums 100 + 50 + 10 = 160; it leaves out person 101's 999 with proration index 1 and
        // person 106 in currency 2. In Y, person 105 has no results but is still counted, and the
        // missing item B shows 0. The total counts employees 51, 52 and 53 once each, giving 3
        // rather than 2 + 2.
        SalarySumQueryRpt plugin = new SalarySumQueryRpt();

        ReportHost.Result result = TestReports.run(plugin, TestReports.param("sum-groups", "sumt", filter(1, true)));

        assertEquals(List.of("序号", "部门", "人数", "A", "B", "C"), result.captions);
        assertEquals(List.of("1 X 2 160 1.75 3", "2 Y 2 7 0 4", "总计 null 3 167 1.75 7"), lines(result, COLUMNS));
        // Progress reads 100 once the run has finished.
        assertEquals(100, plugin.getProgress());
    }

    @Test
    void totalRowPerCurrencyOnlyWhenAskedAndNoRowsWhenNothingMatches() throws Throwable {
        load(List.of(person(101, 51, "X", 1), person(102, 52, "X", 2), person(103, 51, "Y", 2)),
            List.of(result(101, 1, "calamountvalue", "10", 0), result(102, 1, "calamountvalue", "20", 0),
                result(103, 1, "calamountvalue", "30", 0)));
        Map<String, Object> allCurrencies = filter(1, true);
        // With openway 2 the currency filter no longer limits the rows. Each org and currency pair
        // becomes a row, followed by one total per currency; currency 2 counts employees 52 and 51
        // and sums 20 + 30 = 50.
        allCurrencies.put("openway", "2");

        assertEquals(List.of("1 X 1 1 10", "2 X 2 1 20", "3 Y 2 1 30", "总计 null 1 2 10", "总计 null 2 2 50"),
            lines(run("sum-currencies", allCurrencies), "seq", "adminorg.name",
                "hsas_calpayrolltask.payrollgroupv.currency", "personnum", "item_1"));
        // Without totals, only the currency 1 row remains.
        assertEquals(List.of("1 X 1 10"), lines(run("sum-no-total", filter(1, false)), COLUMNS[0], COLUMNS[1],
            COLUMNS[2], COLUMNS[3]));
        // Currency 9 matches no person: no rows, not even a total, and no message.
        ReportHost.Result none = run("sum-none", filter(9, true));
        assertEquals(List.of(), none.rows);
        assertNull(none.message);
    }

    @Test
    void aPlugInQueriedAgainGivesTheNewRowsAsItsPersonCountHookReturnsThem() throws Throwable {
        load(List.of(person(101, 51, "X", 1), person(102, 52, "X", 2), person(103, 51, "Y", 2)),
            List.of(result(101, 1, "calamountvalue", "10", 0), result(102, 1, "calamountvalue", "20", 0),
                result(103, 1, "calamountvalue", "30", 0)));
        // The hook adds 100 to each group's person count, giving 1 + 100 = 101, while the total
        // row keeps the plain count of 2.
        SalarySumQueryRpt plugin = new SalarySumQueryRpt() {
            @Override
            protected DataSet addCustomFieldWhenAddPersonNumField(DataSet dataSet) {
                return dataSet.updateField("personnum", "personnum + 100");
            }
        };
        // This first run on currency 1 leaves the instance used. The second run on currency 2 must
        // give only currency 2 rows, with the hook applied once.
        TestReports.run(plugin, TestReports.param("sum-again", "sumt", filter(1, true)));

        assertEquals(List.of("1 X 101 20", "2 Y 101 30", "总计 null 2 50"), lines(TestReports.run(plugin,
            TestReports.param("sum-again", "sumt", filter(2, true))), COLUMNS[0], COLUMNS[1], COLUMNS[2], COLUMNS[3]));
    }

    @Test
    void pagesOfAThousandFoldIntoOneGroupCountingEachPersonOnce() throws Throwable {
        // 1002 results of 501 employees: the second page's two employees are on the first page too.
        generate(1002, 501, 1);

        // There is one org, O0. i % 501 takes each value from 0 to 500, so there are 501
        // employees. The 1002 results of value 1 sum to 1002, and items 2 and 3 have no results
        // and show 0.
        assertEquals(List.of("1 O0 501 1002 0 0", "总计 null 501 1002 0 0"),
            lines(run("sum-pages", filter(1, true)), COLUMNS));
    }

    @Test
    void moreThanTenThousandDimensionValuesAskToNarrowTheQuery() throws Throwable {
        // For i from 1 to 10001, i % 10001 gives 10001 distinct orgs. The report returns no rows
        // and sets the message instead.
        generate(10001, 10001, 10001);

        ReportHost.Result result = run("sum-limit", filter(1, true));

        assertEquals(List.of(), result.rows);
        assertEquals("查询维度数据过大，请减少查询维度或查询数据范围后重新查询。", result.message);
    }

    private static ReportHost.Result run(String pageId, Map<String, Object> filter) throws Throwable {
        return TestReports.run(new SalarySumQueryRpt(), TestReports.param(pageId, "sumt", filter));
    }

    /**
     * Start and end period are the same month, the belong period every built person carries.
     */
    private static Map<String, Object> filter(long currency, boolean showTotal) {
        Map<String, Object> filter = new HashMap<>();
        filter.put("displayscheme", TestReports.ref(7));
        filter.put("period", "B");
        filter.put("startperiod", TestReports.date("2026-10-01"));
        filter.put("endperiod", TestReports.date("2026-10-01"));
        filter.put("calcurrency", TestReports.ref(currency));
        filter.put("isshowtotal", showTotal);
        return filter;
    }

    /**
     * Every person gets calstatus 2 and the same belong period, so only the org, employee and
     * currency differ between persons.
     */
    private static String person(int id, int employee, String org, int currency) {
        return "{'id':" + id + ",'hsas_employee.id':" + employee + ",'adminorg.name':'" + org
            + "','hsas_calpayrolltask.payrollgroupv.currency':" + currency
            + ",'calstatus':'2','belongperiod':'2026-10-01'}";
    }

    /**
     * valueField picks which value column receives the value; proration 0 marks an unsplit result.
     */
    private static String result(int person, int item, String valueField, String value, int proration) {
        return "{'calpersonid':" + person + ",'" + E + "salaryitem.id':" + item + ",'" + E + valueField + "':" + value
            + ",'" + E + "prorationindex':" + proration + "}";
    }

    /** Results of count persons, person i being employee i % employees in org O(i % orgs), each with item 1 = 1. */
    private static void generate(int count, int employees, int orgs) {
        List<String> persons = new ArrayList<>();
        List<String> results = new ArrayList<>();
        // Person ids run from 1 to count, while the employee i % employees wraps to 0 at i =
        // employees.
        for (int i = 1; i <= count; i++) {
            persons.add(person(i, i % employees, "O" + i % orgs, 1));
            results.add(result(i, 1, "calamountvalue", "1", 0));
        }
        load(persons, results);
    }

    private static void load(List<String> persons, List<String> results) {
        // SETUP is reloaded on every call, then sumq and hsas_caltable are loaded with their
        // property types and the given rows.
        TestReports.load(SETUP);
        TestReports.load("{'sumq':{'properties':{'adminorg.name':'text','hsas_calpayrolltask.payrollgroupv.currency':"
            + "'long','calstatus':'text','onholdstatus':'text','belongperiod':'date'},'rows':["
            + String.join(",", persons) + "]},'hsas_caltable':{'properties':{'calpersonid':'long','caltask.id':'long','"
            + E + "salaryitem.id':'long','" + E + "calamountvalue':'decimal','" + E + "calnumvalue':'decimal','" + E
            + "caltextvalue':'text','" + E + "caldatevalue':'date','" + E + "prorationindex':'integer'},'rows':["
            + String.join(",", results) + "]}}");
    }

    /** Each row as its values in the given columns, separated by spaces; numbers without trailing zeros. */
    private static List<String> lines(ReportHost.Result result, String... columns) {
        List<String> lines = new ArrayList<>();
        for (Map<String, Object> row : result.rows) {
            List<String> cells = new ArrayList<>();
            for (String column : columns) {
                Object value = row.get(column);
                // String.valueOf prints a missing cell as null, as in the total row's dimension
                // columns. stripTrailingZeros turns 1.750 into 1.75 and 2.00 into 2.
                cells.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                    : String.valueOf(value));
            }
            lines.add(String.join(" ", cells));
        }
        return lines;
    }
}
