// Stand-in for the HR base library's page cache: a process-wide, thread-safe map per page id.
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SWCPageCache {

    private static final Map<String, Map<String, Object>> PAGES = new ConcurrentHashMap<>();

    private final Map<String, Object> values;

    public SWCPageCache(String pageId) {
        values = PAGES.computeIfAbsent(String.valueOf(pageId), k -> new ConcurrentHashMap<>());
    }

    /** A null value removes the key. */
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** The value under key, or null; throws ClassCastException for a value of another type. */
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void remove(String key) {
        values.remove(key);
    }

    /** Writes are immediate here. */
    public void saveChanges() {
    }
}
