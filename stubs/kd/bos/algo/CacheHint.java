// Stand-in for the host platform's in-memory data set engine: options for DataSet.cache.
package kd.bos.algo;

public class CacheHint {
    private String cacheId;

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }
}
