/*
 * Helpers that the report tests share. They feed entity JSON to EntityDataLoader, either from the
 * example file or from inline text. They build a ReportQueryParam that carries page, form and
 * trace ids plus one filter item per map entry, and they pass a plug-in and its parameter on to
 * ReportHost.run.
 */
package host;

import java.io.StringReader;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityDataLoader;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;

/** Runs the plug-ins the way the example host does, on data the tests make. */
public final class TestReports {

    private TestReports() {
    }

    /** Loads the example's demo data. */
    public static void loadDemoData() {
        // The path is relative, so it only resolves to the demo file when the tests run from the
        // project root.
        EntityDataLoader.load(Paths.get("example/demo-data.json"));
    }

    /** Loads entities from JSON text in the data file format; single quotes stand for double quotes. */
    public static void load(String json) {
        // Every single quote is swapped, so the text cannot contain a literal apostrophe. For
        // example, {'id':1} is loaded as {"id":1}.
        EntityDataLoader.load(new StringReader(json.replace('\'', '"')));
    }

    /**
     * The trace id is the page id plus "-trace", so "p1" gives "p1-trace" and a null page id gives
     * "null-trace". Each map entry becomes one filter item under its own key.
     */
    public static ReportQueryParam param(String pageId, String formId, Map<String, Object> filterValues) {
        ReportQueryParam param = new ReportQueryParam();
        param.getCustomParam().put("pageid", pageId);
        param.getCustomParam().put("formid", formId);
        param.getCustomParam().put("queryTraceId", pageId + "-trace");
        FilterInfo filter = new FilterInfo();
        filterValues.forEach(filter::addFilterItem);
        param.setFilter(filter);
        return param;
    }

    public static ReportHost.Result run(AbstractReportListDataPlugin plugin, ReportQueryParam param) throws Throwable {
        return ReportHost.run(plugin, param);
    }

    /**
     * A bare reference object carrying only an id, which is how the tests pass base-data filters
     * such as a scheme, currency or period.
     */
    public static DynamicObject ref(long id) {
        DynamicObject object = new DynamicObject();
        object.set("id", id);
        return object;
    }

    /**
     * Parses a yyyy-MM-dd date in the default time zone. A bad date is rethrown unchecked, so
     * callers need no try block.
     */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
