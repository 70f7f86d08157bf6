/*
 * Checks that extensions take effect on the demo data. One is a query extension that adds a filter
 * or replaces the data-rule filters. The other is a row matcher supplier for a custom period way
 * of the comparison report. run picks the plugin, form and display scheme for a report, merges the
 * extra filter values into a common filter and runs it through TestReports. Totals are read from
 * the last row, which must be the 总计 row.
 */
package host;

import static host.TestReports.date;
import static host.TestReports.ref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.salaryrpt.BuildRptDataRuleFilterEvent;
import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptQueryExtPlugin;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDptMonthSumQueryExtPlugin;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalarySumRptQueryExtPlugin;
import kd.swc.hsas.report.api.RowDataMatcher;
import kd.swc.hsas.report.api.RowDataMatcherSupplier;
import kd.swc.hsas.report.web.SalaryDetailQueryRpt;
import kd.swc.hsas.report.web.SalaryDiffQueryRpt;
import kd.swc.hsas.report.web.SalaryDptMonthSumQueryRpt;
import kd.swc.hsas.report.web.SalarySumQueryRpt;

/** The extensions registered in the test resources' kd-extensions.properties, on the demo data. */
class ExtensionPointsTest {

    /** Acts only when the filter carries testextempnumber (added filter) or testextrule (data rules). */
    public static class QueryExt
        implements ISalaryDetailRptQueryExtPlugin, ISalarySumRptQueryExtPlugin, ISalaryDptMonthSumQueryExtPlugin {

        @Override
        public void addExtFilter(SalaryRptQueryParamEvent event) {
            // Without testextempnumber the event's filters are left as they are, so the other
            // tests see the reports unchanged.
            String empNumber = event.getQueryParam().getFilter().getString("testextempnumber");
            if (empNumber != null) {
                event.getFilters().add(new QFilter("empnumber", "=", empNumber));
            }
        }

        /** testextrule: an admin org id to filter on instead of the data rules, or "" for an empty result. */
        @Override
        public void buildDataRuleFilter(BuildRptDataRuleFilterEvent event) {
            // Without testextrule the data rules stay as they were computed. With a value the
            // result list is set: an org id gives one adminorg equality filter, and the empty
            // string gives an empty list. A non-numeric id throws a NumberFormatException.
            String adminOrg = event.getFilterInfo().getString("testextrule");
            if (adminOrg != null) {
                List<QFilter> result = new ArrayList<>();
                if (!adminOrg.isEmpty()) {
                    result.add(new QFilter("adminorg", "=", Long.parseLong(adminOrg)));
                }
                event.setResultDataRuleFilters(result);
            }
        }
    }

    /** Period way "testtask": target and source rows by payroll task. */
    public static class TaskMatchers implements RowDataMatcherSupplier {
        @Override
        public RowDataMatcher tarMatcher(FilterInfo filter) {
            // Target and source read different filter keys, testtasktar and testtasksrc, so the
            // two sides are matched against different tasks.
            return new TaskMatcher(filter.getLong("testtasktar"));
        }

        @Override
        public RowDataMatcher srcMatcher(FilterInfo filter) {
            return new TaskMatcher(filter.getLong("testtasksrc"));
        }
    }

    /**
     * match and toQFilter both test caltask.id, the field filterField names, so the in-memory
     * check and the database filter select the same rows.
     */
    record TaskMatcher(long taskId) implements RowDataMatcher {
        @Override
        public boolean match(Row row) {
            return row.getLong("caltask.id") == taskId;
        }

        @Override
        public QFilter toQFilter() {
            return new QFilter("caltask.id", "=", taskId);
        }

        @Override
        public String filterField() {
            return "caltask.id";
        }
    }

    private static Map<String, Object> filter(long scheme, Object... more) {
        // Map.of is immutable, hence the HashMap copy that the extra values can change. The
        // defaults are: the display scheme ref, period way B, the start and end periods, currency
        // 1, sumtypesign 2 and totals on.
        Map<String, Object> values = new HashMap<>(Map.of("displayscheme", ref(scheme), "period", "B",
            "startperiod", date("2026-10-01"), "endperiod", date("2026-11-01"), "calcurrency", ref(1),
            "sumtypesign", "2", "isshowtotal", true));
        // Extra values come as key, value pairs and replace defaults that have the same key; an
        // odd count fails with an index error on the last key.
        for (int i = 0; i < more.length; i += 2) {
            values.put((String) more[i], more[i + 1]);
        }
        return values;
    }

    /** Runs the demo's detail, summary or department report with the filter values given. */
    private static ReportHost.Result run(String report, String page, Object... more) throws Throwable {
        TestReports.loadDemoData();
        AbstractReportListDataPlugin plugin;
        String form;
        Map<String, Object> filter;
        switch (report) {
            case "detail" -> {
                plugin = new SalaryDetailQueryRpt();
                form = "hsas_salarydetailrpt";
                filter = filter(701, more);
            }
            case "summary" -> {
                plugin = new SalarySumQueryRpt();
                form = "hsas_salarysumrpt";
                filter = filter(702, more);
            }
            // Any other report name runs the department report, which also needs the count
            // structure, attached admin org 100, last level and show-lower values.
            default -> {
                plugin = new SalaryDptMonthSumQueryRpt();
                form = "hsas_monthdeptsalsumrpt";
                filter = filter(703, more);
                filter.putAll(Map.of("countstructure", "2", "attachadminorg", ref(100), "lastlevel", 2,
                    "isshowlower", true));
            }
        }
        // The page id joins the report and case names, so the runs in one test use different ids,
        // for example ext-detail-rule and ext-detail-norule.
        return TestReports.run(plugin, TestReports.param("ext-" + report + "-" + page, form, filter));
    }

    /** The total row's value of a field (the total row comes last). */
    private static BigDecimal total(ReportHost.Result result, String field) {
        // The last row is checked to be the total first, so a missing total fails here instead of
        // reading a person's value. The value goes through toString, so both Long and BigDecimal
        // cells parse.
        assertEquals("总计", result.rows.get(result.rows.size() - 1).get("seq"));
        return new BigDecimal(result.rows.get(result.rows.size() - 1).get(field).toString());
    }

    @Test
    void detailReportShowsOnlyTheRowsTheRegisteredFilterLeaves() throws Throwable {
        ReportHost.Result result = run("detail", "job", "testextempnumber", "E002");

        // Only employee E002's three detail rows remain, followed by the total, whose empnumber
        // cell reads 1人次.
        assertEquals(List.of("E002", "E002", "E002", "1人次"),
            result.rows.stream().map(row -> row.get("empnumber")).toList());
        assertEquals(new BigDecimal("24500"), total(result, "item_1001"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"summary", "department"})
    void registeredFilterNarrowsTheSummaryAndDepartmentReports(String report) throws Throwable {
        // all six people give 111500
        assertEquals(new BigDecimal("24500"), total(run(report, "filter", "testextempnumber", "E002"), "item_1001"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"detail", "summary", "department"})
    void dataRuleResultReplacesTheDataRulesAndAnEmptyOneKeepsThem(String report) throws Throwable {
        // org 999 has no rows: its filter is a data-rule filter, which the extension's result replaces
        ReportHost.Result replaced = run(report, "rule", "org", ref(999), "testextrule", "121");
        assertEquals(new BigDecimal("42500"), total(replaced, "item_1001"));

        // With testextrule empty the extension sets an empty list. The org 999 filter then stays,
        // so neither rows nor a total row come back.
        ReportHost.Result kept = run(report, "norule", "org", ref(999), "testextrule", "");
        assertTrue(kept.rows.isEmpty());
    }

    @Test
    void comparisonReportMatchesRowsWithTheSupplierRegisteredForItsPeriodWay() throws Throwable {
        TestReports.loadDemoData();
        // Period way testtask selects the supplier registered for it. The task ids are passed as
        // Long because TaskMatchers reads them with getLong.
        ReportHost.Result result = TestReports.run(new SalaryDiffQueryRpt(), TestReports.param("ext-diff",
            "hsas_salarydiffrpt", filter(704, "period", "testtask", "testtasktar", 9001L, "testtasksrc", 9002L)));

        // target October's task, source November's: the head office's October-only row is new
        assertEquals("新增", result.rows.stream().filter(row -> "集团总部".equals(row.get("adminorg.name")))
            .findFirst().orElseThrow().get("changeflag"));
        // Target and source totals come in separate columns, with the _tar and _src suffixes.
        assertEquals(new BigDecimal("54000"), total(result, "item_1001_tar"));
        assertEquals(new BigDecimal("57500"), total(result, "item_1001_src"));
    }
}
