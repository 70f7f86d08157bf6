/*
 * Runs the salary comparison report plug-in, which sets a target period against a source period
 * for each dimension group. It runs both on small generated data and on the example query file.
 * Before each test, PEOPLE is loaded through data; scheme then loads comparison scheme 9 from a
 * compact column spec, and filter and byPeriod build the panel filter. plugin returns a
 * SalaryDiffQueryRpt with a single batch size that records each query result as "seq dept"
 * strings. The tests check captions, row values, change kinds, sort order, batch cutting,
 * background caching and the page cache keys the plug-in writes.
 */
package kd.swc.hsas.report.web;

import static host.TestReports.date;
import static host.TestReports.load;
import static host.TestReports.param;
import static host.TestReports.ref;
import static host.TestReports.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import host.ReportHost;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.impl.SalaryDiffRptParamHandler;
import kd.swc.hsbp.common.cache.SWCPageCache;

class SalaryDiffQueryRptTest {

    /**
     * Serves both as the form id of every parameter and as the report type number that data
     * registers, so the two stay equal.
     */
    private static final String FORM = "hsas_salarydiffrpt";

    /** id, dept, employee, month (10: source period 501, 11: target period 502), pay. Dept A is in both
     * periods, B only in the target, C only in the source, D has a source pay of 0; the rows are
     * interleaved, so only reading them in dimension order keeps a group together. */
    private static final Object[][] PEOPLE = {{1, "A", 11, 10, 100}, {4, "B", 14, 11, 50}, {5, "C", 15, 10, 30},
        {2, "A", 12, 11, 60}, {3, "A", 13, 11, 70}, {6, "D", 16, 10, 0}, {7, "D", 16, 11, 10}};

    /** Columns of the comparison scheme: field/isdimension/sort/sorttype/fieldtype[/secondaryheader]. */
    private static final String COLUMNS =
        "dept/1/1/1/text personNum/0/0/1/integer changeflag/0/0/1/text item_1/0/0/1/amount";

    /**
     * For dept A, the target 60+70=130 against the source 100 gives 30 and 30.00%. B exists only
     * in the target and has no source. C exists only in the source and gives -30 and -100.00%. D's
     * source of 0 gives no rate, shown as -. The total of 190 against 130 gives 60 and 46.15%, and
     * counts 6 employees because D's one employee is in both periods.
     */
    private static final List<String> ALL = List.of("1 A 3 _ 130 100 30 30.00%", "2 B 1 新增 50 null 50 -",
        "3 C 1 减少 null 30 -30 -100.00%", "4 D 1 _ 10 0 10 -", "总计 null 6 _ 190 130 60 46.15%");

    @BeforeEach
    void loadData() {
        load(data(PEOPLE));
    }

    @Test
    void theComparisonExampleRunsAsTheHostCallsIt() throws Throwable {
        // The expected names and amounts come from the example file's own data.
        ReportHost.Result result = ReportHost.runQueryFile(Paths.get("example/comparison.json"));

        // Each item gets target, source and rate columns, whose captions join the headers and
        // names with '/'.
        assertTrue(result.captions.contains("应发项目/基本工资/增长率"));
        assertEquals("1 研发一部 2 21500 21000 500 2.38%", line(result.rows.get(0), "seq", "adminorg.name",
            "personNum", "item_1001_tar", "item_1001_src", "item_1001", "item_1001_diffRate"));
        assertEquals("4 集团总部 减少", line(result.rows.get(3), "seq", "adminorg.name", "changeflag"));
        // The total row also carries the currency, 1 here.
        assertEquals("总计 66000 62000 6.45% 1", line(result.rows.get(4), "seq", "itemtag_801_tar", "itemtag_801_src",
            "itemtag_801_diffRate", "hsas_calpayrolltask.payrollgroupv.currency"));
        assertEquals(5, result.rows.size());
    }

    @ParameterizedTest
    @MethodSource("periodWays")
    void everyPeriodWayComparesTheTargetWithTheSourcePeriod(Map<String, Object> filter) throws Throwable {
        scheme("", COLUMNS);
        ReportHost.Result result = run(new SalaryDiffQueryRpt(), param("diff-" + filter.get("period"), FORM, filter));

        assertEquals(ALL, lines(result));
        // The total row keeps the currency id as a Long.
        assertEquals(1L, result.rows.get(4).get("hsas_calpayrolltask.payrollgroupv.currency"));
    }

    static Stream<Map<String, Object>> periodWays() {
        DynamicObjectCollection target = new DynamicObjectCollection();
        target.add(ref(502));
        target.add(ref(503));
        DynamicObjectCollection source = new DynamicObjectCollection();
        source.add(ref(501));
        // The date ways give days inside the target and source months. The range way uses a
        // one-day target range, 20 November, and a source range from 1 September to 2 October. The
        // periods way lists 502 and 503 as targets, though no row uses 503.
        return Stream.of(byPeriod(),
            filter("payrolldate", "payrolldatetar", date("2026-11-15"), "payrolldatesrc", date("2026-10-31")),
            filter("payrolldaterange", "startpayrolldatetar", date("2026-11-20"), "endpayrolldatetar",
                date("2026-11-20"), "startpayrolldatesrc", date("2026-09-01"), "endpayrolldatesrc", date("2026-10-02")),
            filter("periods", "calperiodstar", target, "calperiodssrc", source));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "'showunchng':false | 1B 2C 总计", "'showadd':false | 1A 2C 3D 总计", "'showdel':false | 1A 2B 3D 总计"})
    void theSchemeChoosesWhichChangeKindsAreShown(String settings, String rows) throws Throwable {
        // Hiding one kind drops its groups and renumbers the rest. Without unchanged groups, A and
        // D go; without added ones, B goes; without removed ones, C goes. The total stays in every
        // case.
        scheme(settings, COLUMNS);
        assertEquals(rows, seqs(run(new SalaryDiffQueryRpt(), param("diff-kinds-" + rows, FORM, byPeriod()))));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "'diffvalshow':false,'diffrateshow':true,'diffrateshowname':'Rate','chngrecshowdiv':true"
            + " | [Pay/本期, Pay/往期, Pay/Rate] | A1 B2 C4 D1 nullnull | [] | 1",
        "'diffvalshowname':'Delta','diffvalshowdiv':true | [Pay/本期, Pay/往期, Pay/Delta] | A1 B1 C1 D1 null1 | [item_1] | 0"})
    void theSchemeSetsTheDifferenceAndRateColumnsAndTheSplitDisplay(String settings, String captions, String codes,
        String cellStyleColumns, String splitChanges) throws Throwable {
        // In the first case the difference column is hidden and the rate is shown as Rate.
        // changeFlagCode then differs per kind (A and D 1, B 2, C 4), is null on the total, and
        // isChngRecShowDiv is "1". In the second case every row gets 1, isChngRecShowDiv is "0",
        // and item_1 is listed for cell styling.
        scheme(settings, COLUMNS);
        // The page id ends with the split flag, so each case reads its own page cache.
        String page = "diff-columns-" + splitChanges;
        ReportHost.Result result = run(new SalaryDiffQueryRpt(), param(page, FORM, byPeriod()));

        assertEquals(captions, result.captions.stream().filter(c -> c.startsWith("Pay/")).collect(Collectors.toList())
            .toString());
        assertEquals(codes, result.rows.stream().map(r -> r.get("dept") + "" + r.get("changeFlagCode"))
            .collect(Collectors.joining(" ")));
        // Both settings are read back from the page cache the plug-in wrote under this page id.
        assertEquals(cellStyleColumns, new SWCPageCache(page).get("needCellStyleRuleCols", Object.class).toString());
        assertEquals(splitChanges, new SWCPageCache(page).get("isChngRecShowDiv", String.class));
    }

    @Test
    void itemsOfOneNameUnderTwoHeadersKeepTheirOwnHeader() throws Throwable {
        // Items 1 and 2 are both named Pay. Each keeps the secondary header from its column spec,
        // X or Y, in front of its three captions.
        scheme("", "dept/1/1/1/text item_1/0/0/1/amount/X item_2/0/0/1/amount/Y");
        ReportHost.Result result = run(new SalaryDiffQueryRpt(), param("diff-headers", FORM, byPeriod()));

        // Only the last six captions belong to the items. With no names set in the scheme, they
        // take the captions shown.
        assertEquals(List.of("X/Pay/本期", "X/Pay/往期", "X/Pay/差值", "Y/Pay/本期", "Y/Pay/往期", "Y/Pay/差值"),
            result.captions.subList(result.captions.size() - 6, result.captions.size()));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "dept/1/1/2/text item_1/0/0/1/amount | 1D 2C 3B 4A 总计",
        "grade/2/1/1/integer dept/1/2/1/text item_1/0/0/1/amount | 1D 2C 3B 4A 总计",
        "personNum/0/1/1/integer dept/1/2/1/text item_1/0/0/1/amount | 1B 2C 3D 4A 总计"})
    void seqFollowsTheSchemeSortOrder(String columns, String rows) throws Throwable {
        // dept with sort type 2 numbers D first. Sorting on grade, which is 100 minus ten times
        // the id, puts the highest ids first. Sorting on personNum puts the one-person groups
        // first, with ties ordered by dept, and A with three last.
        scheme("", columns);
        assertEquals(rows, seqs(run(new SalaryDiffQueryRpt(), param("diff-sort-" + rows, FORM, byPeriod()))));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        " | | [[1A], [2B], [3C], [4D, 总计]]",
        "batchByPreOrder | 'showadd':false | [[1A], [2C], [3D, 总计]]"})
    void groupsAreCutIntoBatches(String mode, String settings, String batches) throws Throwable {
        // An empty CSV cell arrives as null, hence the null checks on settings and mode.
        scheme(settings == null ? "" : settings, COLUMNS);
        ReportQueryParam param = param("diff-batches-" + mode, FORM, byPeriod());
        if (mode != null) {
            param.getCustomParam().put(mode, true);
        }
        List<List<String>> returned = new ArrayList<>();
        // With batch size 1, each group gets its own batch and the total joins the last. With
        // batchByPreOrder and added groups hidden, B is left out and the rest still come one group
        // per batch.
        run(plugin(1, returned), param);

        assertEquals(batches, returned.toString());
    }

    @Test
    void batchAsyncCachesTheLaterBatchesInTheBackgroundAndCorrectsTheBatchCount() throws Throwable {
        // Unchanged groups are hidden, so only B and C remain, and the total is taken over them:
        // 50 against 30 gives 20 and 66.67%.
        scheme("'showunchng':false", COLUMNS);
        // run several times: the background thread races the host's calls
        for (int run = 0; run < 10; run++) {
            ReportQueryParam param = param("diff-async-" + run, FORM, byPeriod());
            param.getCustomParam().put("batchByPreOrder", true);
            param.getCustomParam().put("batchAsync", true);
            List<List<String>> returned = new ArrayList<>();
            // The timeout fails the test instead of letting a run that never finishes hang it.
            ReportHost.Result result = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> run(plugin(1, returned), param));

            // B and C share the first batch and the total is alone in the second, so the batch
            // count stored for the page must be 2.
            assertEquals("[[1B, 2C], [总计]]", returned.toString());
            assertEquals("总计 null 2 _ 50 30 20 66.67%", lines(result).get(2));
            assertEquals(2, ((ReportByBatchTaskResult) ReportCacheManager.getInstance().getCache()
                .getReportTaskResult("diff-async-" + run, "reportlistap")).getBatchLoadInfo().getBatchCount());
        }
    }

    @Test
    void aGroupStaysWholeWhenTheRowsSpanSeveralIdPartitions() throws Throwable {
        // 2010 people alternate between A and B, all in the target month with pay 1, so each dept
        // has 1005 rows and no source rows.
        Object[][] people = new Object[2010][];
        for (int i = 0; i < people.length; i++) {
            people[i] = new Object[] {i + 1, i % 2 == 0 ? "A" : "B", i + 1, 11, 1};
        }
        load(data(people));
        scheme("", COLUMNS);
        ReportQueryParam param = param("diff-partitions", FORM, byPeriod());
        param.getCustomParam().put("batchByPreOrder", true);
        param.getCustomParam().put("batchAsync", true);

        // Batch size 10 is far below the row count, yet each dept comes back as one row holding
        // all 1005 people. Groups show a null source while the total shows 0.
        assertEquals(List.of("1 A 1005 新增 1005 null 1005 -", "2 B 1005 新增 1005 null 1005 -",
            "总计 null 2010 _ 2010 0 2010 -"), lines(run(plugin(10, new ArrayList<>()), param)));
    }

    @Test
    void aQueryWaitsForABatchThatIsNotCachedYet() throws Throwable {
        scheme("", COLUMNS);
        ReportQueryParam param = param("diff-wait", FORM, byPeriod());
        // A full first run leaves the finished query info in the page cache under queryInfo.
        run(plugin(1, new ArrayList<>()), param);
        // put back the query info as it was before the last batch was cached; the batch comes later
        SWCPageCache cache = new SWCPageCache("diff-wait");
        String done = cache.get("queryInfo", String.class);
        SalaryRptQueryInfo before = (SalaryRptQueryInfo) SerializationUtils.deSerializeFromBase64(done);
        // The rolled-back copy claims three batches and an unfinished load, so batch index 3
        // cannot be served until the thread puts the finished info back 1.5 seconds later.
        before.setTotalBatch(3);
        before.setBatchByComplete(false);
        cache.put("queryInfo", SerializationUtils.serializeToBase64(before));
        new Thread(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // If interrupted, the thread returns without restoring the finished info.
                return;
            }
            cache.put("queryInfo", done);
        }).start();

        // Index 3 is the fourth batch, D with the total, so its first recorded row is 4D.
        param.byBatchInfo().setCurrentBatchIndex(3);
        List<List<String>> returned = new ArrayList<>();
        // Calls query directly rather than through the host, so only this one batch is recorded.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> plugin(1, returned).query(param, null));
        assertEquals("4D", returned.get(0).get(0));
    }

    @Test
    void aQueryWhoseTraceIsNoLongerThePagesCurrentOneReturnsNoRows() throws Throwable {
        scheme("", COLUMNS);
        ReportQueryParam param = param("diff-trace", FORM, byPeriod());
        SWCPageCache cache = new SWCPageCache("diff-trace");
        // Matches the parameter's own trace id, the page id plus "-trace", so the first call
        // yields rows.
        cache.put("currentQueryTraceId", "diff-trace-trace");
        SalaryDiffQueryRpt plugin = new SalaryDiffQueryRpt();
        assertTrue(plugin.queryBatchBy(param).hasNext());

        // After this the parameter's trace is no longer the page's current one, and both calls
        // come back empty.
        cache.put("currentQueryTraceId", "a newer query");
        param.byBatchInfo().setCurrentBatchIndex(0);
        assertFalse(plugin.query(param, null).hasNext());
        assertFalse(plugin.queryBatchBy(param).hasNext());
    }

    private static String data(Object[][] people) {
        StringJoiner rows = new StringJoiner(",");
        StringJoiner pays = new StringJoiner(",");
        for (Object[] p : people) {
            // Month 11 rows go to period 502 and task 92 dated 1 November, and month 10 rows go to
            // period 501 and task 91 dated 1 October. grade is 100 minus ten times the id, so id 3
            // gets 70.
            boolean target = (int) p[3] == 11;
            String day = target ? "2026-11-01" : "2026-10-01";
            rows.add("{'id':" + p[0] + ",'dept':'" + p[1] + "','hsas_employee.id':" + p[2] + ",'calperiod.id':"
                + (target ? 502 : 501) + ",'caltask.id':" + (target ? 92 : 91) + ",'belongperiod':'" + day
                + "','hsas_calpayrolltask.startdate':'" + day + "','grade':" + (100 - 10 * (int) p[0])
                + ",'hsas_calpayrolltask.payrollgroupv.currency':1,'calstatus':'2','onholdstatus':' '}");
            // Each person has one item 1 pay row for the same task as its query row.
            pays.add("{'calpersonid':" + p[0] + ",'caltask.id':" + (target ? 92 : 91)
                + ",'hsas_caltableentry.salaryitem.id':1,'hsas_caltableentry.calamountvalue':" + p[4]
                + ",'hsas_caltableentry.prorationindex':0}");
        }
        // Registers FORM as a report type with query entity hsas_diffquery, plus two items both
        // named Pay, which the header test relies on.
        return "{'hsas_salaryrpttype':{'rows':[{'number':'" + FORM + "','queryentity':'hsas_diffquery','permentity':'"
            + FORM + "'}]},'hsbs_salaryitem':{'rows':[{'id':1,'name':'Pay','number':'P','scale':2,'datatype.id':1050},"
            + "{'id':2,'name':'Pay','number':'P2','scale':2,'datatype.id':1050}]},"
            + "'hsas_diffquery':{'properties':{'belongperiod':'date','hsas_calpayrolltask.startdate':'date'},'rows':["
            + rows + "]},'hsas_caltable':{'properties':{'hsas_caltableentry.calnumvalue':'decimal',"
            + "'hsas_caltableentry.caltextvalue':'text','hsas_caltableentry.caldatevalue':'date'},'rows':[" + pays + "]}}";
    }

    /** Loads comparison scheme 9 with the given advanced settings and columns. */
    private static void scheme(String settings, String columns) {
        StringJoiner entries = new StringJoiner(",");
        for (String column : columns.split(" ")) {
            // Each spec splits on '/' into field, isdimension, sort, sorttype, fieldtype and an
            // optional secondary header, which is left empty when absent.
            String[] c = column.split("/");
            entries.add("{'fieldalias':'" + c[0] + "','displayname':'','isdimension':'" + c[1] + "','sort':" + c[2]
                + ",'sorttype':" + c[3] + ",'fieldtype':'" + c[4] + "','secondaryheader':'"
                + (c.length > 5 ? c[5] : "") + "'}");
        }
        // settings are raw JSON pairs placed before entryentity. An empty string adds nothing, so
        // no stray comma is written.
        load("{'hsas_sadiffrptdipschm':{'rows':[{'id':9," + (settings.isEmpty() ? "" : settings + ",")
            + "'entryentity':[" + entries + "]}]}}");
    }

    private static Map<String, Object> filter(String way, Object... values) {
        // Every filter uses scheme 9 and currency 1 and shows the total row. The pairs add keys or
        // replace these, and an odd count throws.
        Map<String, Object> filter = new HashMap<>();
        filter.put("displayscheme", ref(9));
        filter.put("calcurrency", ref(1));
        filter.put("isshowtotal", true);
        filter.put("period", way);
        for (int i = 0; i < values.length; i += 2) {
            filter.put((String) values[i], values[i + 1]);
        }
        return filter;
    }

    private static Map<String, Object> byPeriod() {
        // The plain period way: target period 502 (November) against source period 501 (October).
        return filter("period", "calperiodtar", ref(502), "calperiodsrc", ref(501));
    }

    /** The plug-in with the given batch sizes; it records "seq dept" of each batch it returns. */
    private static SalaryDiffQueryRpt plugin(int batchSize, List<List<String>> returned) {
        return new SalaryDiffQueryRpt() {
            @Override
            protected SalaryRptParamHandler getRptQueryParamHandler() {
                return new SalaryDiffRptParamHandler() {
                    @Override
                    public SalaryRptQueryInfo handleRptQueryParam(ReportQueryParam param) {
                        SalaryRptQueryInfo info = super.handleRptQueryParam(param);
                        // Both sizes get the same value.
                        info.setBatchSize(batchSize);
                        info.setQueryByBatchSize(batchSize);
                        return info;
                    }
                };
            }

            @Override
            protected DataSet query(ReportQueryParam param, Object o, SalaryRptQueryInfo info) {
                // Records a copy of each batch, so the returned DataSet stays unread. The total
                // row has no dept and is recorded by its seq alone.
                DataSet result = super.query(param, o, info);
                List<String> batch = new ArrayList<>();
                result.copy().forEach(row -> batch.add(row.getString("seq") + (row.get("dept") == null ? "" : row.get("dept"))));
                returned.add(batch);
                return result;
            }
        };
    }

    private static String seqs(ReportHost.Result result) {
        // Rows are joined with spaces. A null dept adds nothing, so the total shows only its seq.
        return result.rows.stream().map(r -> r.get("seq") + (r.get("dept") == null ? "" : (String) r.get("dept")))
            .collect(Collectors.joining(" "));
    }

    /** Each row as "seq dept personNum changeflag target source difference rate", a blank flag as _. */
    private static List<String> lines(ReportHost.Result result) {
        return result.rows.stream().map(r -> line(r, "seq", "dept", "personNum", "changeflag", "item_1_tar",
            "item_1_src", "item_1", "item_1_diffRate")).collect(Collectors.toList());
    }

    private static String line(Map<String, Object> row, String... fields) {
        // A null field prints as "null" through String.valueOf. Only blank text becomes _, as with
        // the empty changeflag of unchanged groups.
        return Stream.of(fields).map(f -> String.valueOf(row.get(f)).isBlank() ? "_" : String.valueOf(row.get(f)))
            .collect(Collectors.joining(" "));
    }
}
