// Stand-in for the host platform's in-memory data set engine: the entry point that makes data sets,
// and the process-wide cache of data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    /** The key only names the caller; every Algo behaves the same. */
    public static Algo create(String key) {
        return new Algo(key);
    }

    /** The rows of all inputs in order, with the first input's meta (several inputs union by position). */
    public DataSet createDataSet(Input... inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("Algo(" + key + ").createDataSet: no input");
        }
        RowMeta meta = inputs[0].getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            for (Object[] values : input.getRows()) {
                rows.add(MemDataSet.convertRow(meta, values));
            }
        }
        return new MemDataSet(meta, rows);
    }

    /** A data set of the rows; values are converted to the column types, short rows padded with null. */
    public DataSet createDataSet(Collection<Object[]> rows, RowMeta meta) {
        List<Object[]> converted = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            converted.add(MemDataSet.convertRow(meta, values));
        }
        return new MemDataSet(meta, converted);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    /** A data set cached with DataSet.cache; an unknown id throws. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached == null) {
            throw new IllegalStateException("No cached data set with id " + cacheId);
        }
        return cached;
    }

    public static void removeCacheDataSet(String cacheId) {
        if (cacheId != null) {
            CACHE.remove(cacheId);
        }
    }

    static void putCache(String cacheId, CachedDataSet cached) {
        CACHE.put(cacheId, cached);
    }
}
