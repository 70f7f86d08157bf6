/*
 * Runs a report data plugin outside the platform. It reads a JSON query file, loads the data file
 * it names and turns the custom parameters and filter values into platform values. It then calls
 * the plugin's queryBatchBy, then query once per batch, then getColumns, in that order. The column
 * tree is flattened into visible leaf columns with slash-joined group captions. Each row of each
 * returned page is copied into a case-insensitive map. main prints the captions, the rows as
 * tab-separated cells and the parameter's message.
 */
package host;

import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityDataLoader;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * Plays the host report platform's part for one query file: loads the data, builds the query
 * parameter, then calls queryBatchBy, query for every batch and getColumns, as the host does, and
 * prints the visible columns, the rows and the report's message.
 */
public class ReportHost {

    /** What one report run gave: the visible leaf columns, their captions, the rows and the message. */
    public static class Result {
        /**
         * Field keys of the visible leaf columns, in column order; captions holds the matching
         * caption at the same index.
         */
        public final List<String> fields = new ArrayList<>();
        public final List<String> captions = new ArrayList<>();
        /**
         * One case-insensitive map per row, from field name to value, with pages appended in the
         * order they were queried.
         */
        public final List<Map<String, Object>> rows = new ArrayList<>();
        /**
         * The report parameter's message after the run; null when the plugin set none.
         */
        public String message;
    }

    public static void main(String[] args) throws Throwable {
        // Exit status 2 means a wrong argument count and 1 a KDBizException, whose message goes to
        // standard output; any other throwable propagates.
        if (args.length != 1) {
            System.err.println("usage: ReportHost <query file>");
            System.exit(2);
        }
        try {
            print(runQueryFile(Paths.get(args[0])));
        } catch (KDBizException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Runs a query file: {"plugin": class, "data": data file beside it, "customParams": {…},
     * "filter": {…}}.
     */
    public static Result runQueryFile(Path queryFile) throws Throwable {
        JsonObject query;
        try (Reader reader = Files.newBufferedReader(queryFile, StandardCharsets.UTF_8)) {
            query = new Gson().fromJson(reader, JsonObject.class);
        }
        // The data path is resolved beside the query file, so a plain name such as data.json is
        // read from the query file's folder.
        EntityDataLoader.load(queryFile.resolveSibling(query.get("data").getAsString()));
        ReportQueryParam param = new ReportQueryParam();
        // Both the customParams and the filter objects are required. Each value goes through
        // toValue, so a nested object becomes a DynamicObject and yyyy-MM-dd text becomes a Date.
        for (Map.Entry<String, JsonElement> entry : query.getAsJsonObject("customParams").entrySet()) {
            param.getCustomParam().put(entry.getKey(), toValue(entry.getValue()));
        }
        FilterInfo filter = new FilterInfo();
        for (Map.Entry<String, JsonElement> entry : query.getAsJsonObject("filter").entrySet()) {
            filter.addFilterItem(entry.getKey(), toValue(entry.getValue()));
        }
        param.setFilter(filter);
        // The plugin class needs a no-argument constructor that is accessible from here.
        AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class
            .forName(query.get("plugin").getAsString()).getDeclaredConstructor().newInstance();
        return run(plugin, param);
    }

    /** The host protocol: queryBatchBy, query once per batch (the count read again each turn), getColumns. */
    public static Result run(AbstractReportListDataPlugin plugin, ReportQueryParam param) throws Throwable {
        // With a pageid, the trace id is put in that page's cache and a fresh task result is
        // registered under the page and the report list key, before any plugin call. batchCount
        // later checks this same task result for a batch count.
        String pageId = (String) param.getCustomParam().get("pageid");
        ReportByBatchTaskResult taskResult = new ReportByBatchTaskResult();
        if (pageId != null) {
            new SWCPageCache(pageId).put("currentQueryTraceId", param.getCustomParam().get("queryTraceId"));
            ReportCacheManager.getInstance().getCache().setReportTaskResult(pageId, "reportlistap", taskResult);
        }
        List<DataSet> pages = new ArrayList<>();
        DataSet batches = plugin.queryBatchBy(param);
        // A null batch dataset means no batching: query is called once with the parameter
        // unchanged.
        if (batches == null) {
            pages.add(plugin.query(param, null));
        } else {
            // The batch dataset is only counted here; its rows are consumed and are not passed on
            // to query.
            int batchRows = 0;
            while (batches.hasNext()) {
                batches.next();
                batchRows++;
            }
            // The bound is recomputed on every turn. A plugin that sets a batch count or changes
            // the page cache during query therefore changes how many batches run. The batch index
            // starts at 0.
            for (int i = 0; i < batchCount(param, taskResult, batchRows); i++) {
                param.byBatchInfo().setCurrentBatchIndex(i);
                pages.add(plugin.query(param, null));
            }
        }
        Result result = new Result();
        // Columns are built only after all pages have been queried, starting from an empty list.
        for (AbstractReportColumn column : plugin.getColumns(new ArrayList<>())) {
            addLeafColumns(column, "", result);
        }
        for (DataSet page : pages) {
            if (page == null) {
                continue;
            }
            // Field names come from each page's own row meta, so pages may carry different fields;
            // a field a row lacks prints as an empty cell.
            List<String> names = Arrays.asList(page.getRowMeta().getFieldNames());
            for (Row row : page) {
                // Case-insensitive keys let column field keys match dataset field names that
                // differ only in case.
                Map<String, Object> values = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String name : names) {
                    values.put(name, row.get(name));
                }
                result.rows.add(values);
            }
        }
        result.message = param.getMessage();
        return result;
    }

    /**
     * A count set on the task result wins. Otherwise the batch rows are divided by the rows per
     * batch, rounded up: 2501 rows at 1000 per batch give (2501 + 999) / 1000 = 3. A count per
     * batch of zero or less is treated as 1. When the page cache holds report_isLoadAll true, the
     * count is raised to report_totalBatch if that is larger; a missing total counts as 0.
     */
    private static int batchCount(ReportQueryParam param, ReportByBatchTaskResult taskResult, int batchRows) {
        if (taskResult.getBatchLoadInfo().isBatchCountSet()) {
            return taskResult.getBatchLoadInfo().getBatchCount();
        }
        int perBatch = Math.max(1, param.byBatchInfo().getCountPerBatch());
        int count = (batchRows + perBatch - 1) / perBatch;
        SWCPageCache pageCache = new SWCPageCache((String) param.getCustomParam().get("pageid"));
        if (Boolean.TRUE.equals(pageCache.get("report_isLoadAll", Boolean.class))) {
            Integer totalBatch = pageCache.get("report_totalBatch", Integer.class);
            count = Math.max(count, totalBatch == null ? 0 : totalBatch);
        }
        return count;
    }

    /**
     * Walks the column tree depth-first in order. A group adds its trimmed caption and a slash to
     * the prefix, so a leaf under group 应发项目 gets the caption 应发项目/基本工资. Groups are always
     * descended. Hidden leaves and columns of any other type are dropped.
     */
    private static void addLeafColumns(AbstractReportColumn column, String groupCaption, Result result) {
        if (column instanceof ReportColumnGroup) {
            String caption = groupCaption + ((ReportColumnGroup) column).getCaption().toString().trim() + "/";
            for (AbstractReportColumn child : ((ReportColumnGroup) column).getChildren()) {
                addLeafColumns(child, caption, result);
            }
        } else if (column instanceof ReportColumn && !((ReportColumn) column).isHide()) {
            result.fields.add(((ReportColumn) column).getFieldKey());
            result.captions.add(groupCaption + ((ReportColumn) column).getCaption());
        }
    }

    private static void print(Result result) {
        System.out.println(String.join("\t", result.captions));
        for (Map<String, Object> row : result.rows) {
            // Cells follow the order of result.fields, so each row lines up under the captions
            // line.
            List<String> cells = new ArrayList<>(result.fields.size());
            for (String field : result.fields) {
                cells.add(format(row.get(field)));
            }
            System.out.println(String.join("\t", cells));
        }
        if (result.message != null) {
            System.out.println(result.message);
        }
    }

    /**
     * A BigDecimal prints without an exponent (1E+3 as 1000), and a Date prints as yyyy-MM-dd in
     * the default time zone.
     */
    private static String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value.toString();
    }

    /** An object is a DynamicObject, a list of objects a DynamicObjectCollection, yyyy-MM-dd text a date. */
    private static Object toValue(JsonElement element) throws ParseException {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            DynamicObject object = new DynamicObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                object.set(entry.getKey(), toValue(entry.getValue()));
            }
            return object;
        }
        if (element.isJsonArray()) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            // Array items must be JSON objects or null; any other item fails the DynamicObject
            // cast with a ClassCastException.
            for (JsonElement item : (JsonArray) element) {
                collection.add((DynamicObject) toValue(item));
            }
            return collection;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // Numbers with no fractional digits become Long, others stay BigDecimal. 7 becomes 7L
            // and 1E+3 (scale -3) becomes 1000L, while 1.0 keeps scale 1 and stays a BigDecimal.
            // longValueExact throws an ArithmeticException beyond the long range.
            BigDecimal number = primitive.getAsBigDecimal();
            return number.scale() <= 0 ? (Object) number.longValueExact() : number;
        }
        String text = primitive.getAsString();
        // Only text of four, two and two digits is parsed. SimpleDateFormat is lenient by default,
        // so a month of 13 rolls into the next year; any other text stays a String.
        return text.matches("\\d{4}-\\d{2}-\\d{2}") ? new SimpleDateFormat("yyyy-MM-dd").parse(text) : text;
    }
}
