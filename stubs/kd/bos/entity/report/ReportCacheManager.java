// Stand-in for the host platform's report cache manager: one process-wide, thread-safe cache.
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReportCacheManager {

    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private final IReportCache cache = new IReportCache() {
        private final Map<String, ReportTaskResult> results = new ConcurrentHashMap<>();

        @Override
        public ReportTaskResult getReportTaskResult(String pageId, String key) {
            return results.get(pageId + '\u0000' + key);
        }

        @Override
        public void setReportTaskResult(String pageId, String key, ReportTaskResult result) {
            if (result == null) {
                results.remove(pageId + '\u0000' + key);
            } else {
                results.put(pageId + '\u0000' + key, result);
            }
        }
    };

    private ReportCacheManager() {
    }

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }
}
