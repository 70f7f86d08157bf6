/*
 * Checks the detail report's batching, subtotal and filter rules on small generated data rather
 * than the demo file. load turns person arrays into one JSON document holding a report type, a
 * three-column scheme, one salary item, and the query and result entities. Each person gets an
 * item 1 amount of ten times its id. SmallBatches shrinks the batch sizes through the parameter
 * handler, delays the load-all query and records every page doQuery returns, so tests can compare
 * batches directly. run fills in the panel defaults with key/value overrides, and found reduces
 * the resulting rows to their ids in order.
 */
package kd.swc.hsas.report.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import host.ReportHost;
import host.TestReports;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.impl.SalaryDetailRptParamHandler;

/** The detail report's batching, subtotal and filter rules, on small data. */
class SalaryDetailRulesTest {

    /** Small batch sizes; the background load is held back so the host must wait for it. Keeps each batch's rows. */
    static class SmallBatches extends SalaryDetailQueryRpt {
        /**
         * Both sizes are copied into every query info the handler below produces.
         */
        private final int batchSize;
        private final int queryByBatchSize;
        /**
         * One entry per doQuery call, in call order, each a list of "seq empnumber item_1"
         * strings.
         */
        final List<List<String>> batches = new ArrayList<>();

        SmallBatches(int batchSize, int queryByBatchSize) {
            this.batchSize = batchSize;
            this.queryByBatchSize = queryByBatchSize;
        }

        /**
         * Starts from the detail handler's own result and changes only the two sizes.
         */
        @Override
        protected SalaryRptParamHandler getRptQueryParamHandler() {
            return new SalaryDetailRptParamHandler() {
                @Override
                public SalaryRptQueryInfo handleRptQueryParam(ReportQueryParam queryParam) {
                    SalaryRptQueryInfo info = super.handleRptQueryParam(queryParam);
                    info.setBatchSize(batchSize);
                    info.setQueryByBatchSize(queryByBatchSize);
                    return info;
                }
            };
        }

        @Override
        protected DataSet doQueryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo info, boolean isLoadAll) {
            // Only the load-all query waits, for 1.5 seconds. An interrupt ends the wait early,
            // restores the interrupt flag and still runs the query.
            if (isLoadAll) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return super.doQueryBatchBy(queryParam, info, isLoadAll);
        }

        @Override
        protected DataSet doQuery(ReportQueryParam queryParam, Object param, SalaryRptQueryInfo info) {
            DataSet page = super.doQuery(queryParam, param, info);
            List<String> rows = new ArrayList<>();
            // Rows are read from a copy, leaving the returned DataSet unread for the caller.
            for (Row row : page.copy()) {
                rows.add(row.getString("seq") + " " + row.getString("empnumber") + " " + row.get("item_1"));
            }
            batches.add(rows);
            return page;
        }
    }

    /** Person rows: id, empnumber, name (null for none), then overrides of the October defaults. */
    private static void load(String[]... persons) {
        // Each person gives one query row and one result row. The amount is the id followed by a
        // zero, so person 3 gets 30. The employee id is the empnumber's hash code, so persons with
        // the same empnumber share an employee.
        StringBuilder rows = new StringBuilder();
        StringBuilder results = new StringBuilder();
        for (String[] p : persons) {
            // A null name is written as JSON null, not as the text "null".
            String name = p[2] == null ? "null" : "'" + p[2] + "'";
            // Every person starts with currency 1, group 301, calculation status 2, a blank
            // on-hold status and October period 501. The optional fourth element is raw JSON
            // appended after these defaults, which is how the filter rows change them.
            rows.append(rows.length() == 0 ? "" : ",").append("{'id':" + p[0] + ",'empnumber':'" + p[1] + "','name':"
                + name + ",'hsas_employee.id':" + p[1].hashCode() + ",'hsas_calpayrolltask.payrollgroupv.currency':1,"
                + "'hsas_calpayrolltask.payrollgroup.id':301,'calstatus':'2','onholdstatus':' ','belongperiod':'2026-10-01',"
                + "'calperiod.id':501,'hsas_calpayrolltask.startdate':'2026-10-01','hsas_calpayrolltask.enddate':'2026-10-31'"
                + (p.length > 3 ? "," + p[3] : "") + "}");
            results.append(results.length() == 0 ? "" : ",").append("{'calpersonid':" + p[0]
                + ",'hsas_caltableentry.salaryitem.id':1,'hsas_caltableentry.prorationindex':0,"
                + "'hsas_caltableentry.calamountvalue':" + p[0] + "0}");
        }
        // Scheme 1 shows empnumber, name and item_1. Form id detailrpt is the report type number,
        // and its query entity detailquery declares the property types the filters compare on.
        TestReports.load("{'hsas_salaryrpttype':{'rows':[{'id':1,'number':'detailrpt','queryentity':'detailquery',"
            + "'permentity':'detailrpt'}]},"
            + "'hsas_salaryrptdisplayschm':{'rows':[{'id':1,'entryentity':[{'fieldalias':'empnumber','fieldtype':'text'},"
            + "{'fieldalias':'name','fieldtype':'text'},"
            + "{'fieldalias':'item_1','fieldtype':'amount'}]}]},"
            + "'hsbs_salaryitem':{'rows':[{'id':1,'name':'Pay','number':'P','datatype.id':1050,'scale':2}]},"
            + "'detailquery':{'properties':{'id':'long','empnumber':'text','name':'text','filenumber':'text',"
            + "'hsas_employee.id':'long','hsas_calpayrolltask.payrollgroupv.currency':'long','calstatus':'text',"
            + "'onholdstatus':'text','belongperiod':'date','hsas_calpayrolltask.startdate':'date',"
            + "'hsas_calpayrolltask.enddate':'date'},'rows':[" + rows + "]},"
            + "'hsas_caltable':{'properties':{'hsas_caltableentry.calamountvalue':'decimal',"
            + "'hsas_caltableentry.calnumvalue':'decimal','hsas_caltableentry.caltextvalue':'text','caltask.id':'long',"
            + "'hsas_caltableentry.caldatevalue':'date','hsas_caltableentry.prorationindex':'integer'},"
            + "'rows':[" + results + "]}}");
    }

    /**
     * Gives each run a fresh page id. It is static and never reset, so ids keep growing across the
     * tests in this class.
     */
    private static int pages;

    /** Runs the report on the panel's defaults (B, October to November, currency 1, sum type "1") as changed by the pairs. */
    private static ReportHost.Result run(SalaryDetailQueryRpt plugin, Object... keyValues) throws Throwable {
        // Pairs are read two at a time, so an odd count throws. A pair with a default's key
        // replaces that default.
        Map<String, Object> filter = new HashMap<>();
        filter.put("displayscheme", TestReports.ref(1));
        filter.put("period", "B");
        filter.put("startperiod", TestReports.date("2026-10-01"));
        filter.put("endperiod", TestReports.date("2026-11-01"));
        filter.put("calcurrency", TestReports.ref(1));
        filter.put("sumtypesign", "1");
        for (int i = 0; i < keyValues.length; i += 2) {
            filter.put((String) keyValues[i], keyValues[i + 1]);
        }
        return TestReports.run(plugin, TestReports.param("detail-rules-" + pages++, "detailrpt", filter));
    }

    /**
     * Ids are kept in row order, so the asserted lists also check ordering.
     */
    private static List<Object> found(Object... keyValues) throws Throwable {
        List<Object> ids = new ArrayList<>();
        run(new SalaryDetailQueryRpt(), keyValues).rows.forEach(row -> ids.add(row.get("id")));
        return ids;
    }

    /**
     * Boxed as Long, so the lists equal the row ids only when the rows carry them as Long.
     */
    private static List<Object> ids(long... values) {
        List<Object> ids = new ArrayList<>();
        for (long value : values) {
            ids.add(value);
        }
        return ids;
    }

    private static DynamicObjectCollection refs(long id) {
        DynamicObjectCollection refs = new DynamicObjectCollection();
        refs.add(TestReports.ref(id));
        return refs;
    }

    /**
     * Nine rows across five employees. A to D have two rows each and E has one, with item_1
     * amounts 10 to 90.
     */
    private static void loadNinePeopleRows() {
        load(new String[] {"1", "A", "a"}, new String[] {"2", "A", "a"}, new String[] {"3", "B", "b"},
            new String[] {"4", "B", "b"}, new String[] {"5", "C", "c"}, new String[] {"6", "C", "c"},
            new String[] {"7", "D", "d"}, new String[] {"8", "D", "d"}, new String[] {"9", "E", "e"});
    }

    /**
     * With sum type 2, each employee's rows are followed by its subtotal; with sum type 0, only
     * subtotals show. Both give the same three batches, and the last holds the total: five
     * employees, and 450 as the sum of 10 to 90.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "2|1 A 10,2 A 20,小计 A 30,3 B 30,4 B 40,小计 B 70|5 C 50,6 C 60,小计 C 110"
            + "|7 D 70,8 D 80,小计 D 150,9 E 90,小计 E 90,总计 5人次 450",
        "0|小计 A 30,小计 B 70|小计 C 110|小计 D 150,小计 E 90,总计 5人次 450"})
    void subtotalSumTypesKeepEachEmployeeInOneBatch(String sumType, String first, String second, String third)
        throws Throwable {
        loadNinePeopleRows();
        SmallBatches plugin = new SmallBatches(3, 5);
        // the first load stops inside C's rows: all of C joins the second batch, D and E come in the background
        run(plugin, "sumtypesign", sumType, "isshowtotal", true);
        assertEquals(List.of(List.of(first.split(",")), List.of(second.split(",")), List.of(third.split(","))),
            plugin.batches);
    }

    @Test
    void detailSumTypeCutsBatchesByRowsAndCountsEachEmployeeOnce() throws Throwable {
        loadNinePeopleRows();
        // With sum type 1, batches are cut by rows alone, so B, C and D each straddle a batch
        // boundary. The total joins the last batch and still counts five employees, not nine rows.
        SmallBatches plugin = new SmallBatches(2, 3);
        run(plugin, "isshowtotal", true);
        assertEquals(List.of(List.of("1 A 10", "2 A 20"), List.of("3 B 30"), List.of("4 B 40", "5 C 50"),
            List.of("6 C 60", "7 D 70"), List.of("8 D 80", "9 E 90", "总计 5人次 450")), plugin.batches);
    }

    private static void loadFilterRows() {
        // Ten persons, each off the defaults in one way: E2 in November period 502, E3 in group
        // 302, E4 in currency 2, E5 with status 1, E6 to E8 with on-hold 1, 2 and null, E9 with a
        // blank number and E10 with no name.
        String nov = "'belongperiod':'2026-11-01','calperiod.id':502,'hsas_calpayrolltask.startdate':'2026-11-01',"
            + "'hsas_calpayrolltask.enddate':'2026-11-30'";
        load(new String[] {"1", "E1", "A"}, new String[] {"2", "E2", "B", nov},
            new String[] {"3", "E3", "C", "'hsas_calpayrolltask.payrollgroup.id':302"},
            new String[] {"4", "E4", "D", "'hsas_calpayrolltask.payrollgroupv.currency':2"},
            new String[] {"5", "E5", "E", "'calstatus':'1'"}, new String[] {"6", "E6", "F", "'onholdstatus':'1'"},
            new String[] {"7", "E7", "G", "'onholdstatus':'2'"}, new String[] {"8", "E8", "H", "'onholdstatus':null"},
            new String[] {"9", " ", "I"}, new String[] {"10", "E10", null});
    }

    @Test
    void periodWaysNarrowByTaskDatesBelongPeriodOrPeriodIds() throws Throwable {
        loadFilterRows();
        // An end of 1 October keeps only October rows, so E2 drops out along with the persons the
        // default filters exclude.
        assertEquals(ids(1, 3, 6, 8), found("endperiod", TestReports.date("2026-10-01")));
        // A belong-period range from 15 October to 10 November still finds the rows belonging to 1
        // October, as well as E2 belonging to 1 November.
        assertEquals(ids(1, 2, 3, 6, 8), found("period", "A", "belongstartdate", TestReports.date("2026-10-15"),
            "belongenddate", TestReports.date("2026-11-10")));
        assertEquals(ids(2), found("period", "A", "belongstartdate", TestReports.date("2026-11-01"),
            "belongenddate", TestReports.date("2026-11-30")));
        // Way C selects by period id, so only E2's period 502 matches.
        assertEquals(ids(2), found("period", "C", "calperiod", refs(502)));
    }

    @Test
    void groupCurrencyAndStatusFiltersWithTheirDefaults() throws Throwable {
        loadFilterRows();
        // by default: currency 1, calculated, on hold or not (blank, null or "1"), with number and name
        assertEquals(ids(1, 2, 3, 6, 8), found());
        // Each filter replaces only its own default: group 302 finds E3 alone, and currency 2
        // finds E4 alone.
        assertEquals(ids(3), found("payrollgroup", refs(302)));
        assertEquals(ids(4), found("calcurrency", TestReports.ref(2)));
        // Status "1,2" is a comma list, which adds the uncalculated E5 to the default set.
        assertEquals(ids(1, 2, 3, 5, 6, 8), found("calstatus", "1,2"));
        // On-hold "0,2" keeps the blank and null rows and adds E7, while E6 with on-hold 1 drops
        // out.
        assertEquals(ids(1, 2, 3, 7, 8), found("onholdstatus", "0,2"));
        assertEquals(ids(6), found("onholdstatus", "1"));
    }

    @Test
    void personSearchBlankPeopleAndOpenWayTwo() throws Throwable {
        loadFilterRows();
        // Terms are split on ';' and match E2 by its number and E3 by its name C.
        assertEquals(ids(2, 3), found("personfield", "E2;C"));
        // E10 has no name, so only E1 is found
        assertEquals(ids(1), found("personfield", "E1"));
        // open way "2" takes the panel's own filters alone: other currency, uncalculated, no name
        ReportQueryParam param = TestReports.param("detail-rules-openway", "detailrpt",
            Map.of("displayscheme", TestReports.ref(1), "sumtypesign", "1", "openway", "2"));
        // The id filter goes into the panel filter's QFilter list. With open way 2 it is the only
        // narrowing, so E4, E5 and E10 come back even though each fails a default.
        param.getFilter().getQFilters().add(new QFilter("id", "in", new Long[] {4L, 5L, 10L}));
        List<Object> found = new ArrayList<>();
        TestReports.run(new SalaryDetailQueryRpt(), param).rows.forEach(row -> found.add(row.get("id")));
        // The order 10, 4, 5 is part of the check.
        assertEquals(ids(10, 4, 5), found);
    }
}
