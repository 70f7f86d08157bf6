/*
 * Splits a report query into a quick first batch and a background load of the rest, coordinated
 * through the page cache. queryBatchBy clears the previous run's batch state, returns the first
 * batch, and starts a background task that runs the full batch query and records the load-all flag
 * and batch total. query polls the page cache until queryInfo no longer needs to wait, then
 * delegates to doQuery. Subclasses supply both data methods.
 */
package kd.swc.hsas.report.web;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 *<p>工资表动态分页查询抽象类</p>
 */
public abstract class SalaryRptPageAbstractPlugin extends SalaryRptBaseAbstractPlugin {

    /**
     * LOG
     */
    protected static final Log logger = LogFactory.getLog(SalaryRptPageAbstractPlugin.class);

    /**
     * 先同步查询第一批数据，未全部加载时异步查询所有分批数据
     */
    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo) {

        // 移除旧的数据集
        removeCache(queryInfo);

        // 只查第一批
        timeLog.logStart("SalaryRptPageAbstractPlugin doQueryBatchBy first");
        // The synchronous pass uses isAsyn false and must run after removeCache, or stale load-all
        // flags from an earlier run would end the wait in query too early.
        DataSet dataSet = doQueryBatchBy(queryParam, queryInfo, false);
        timeLog.logEnd("SalaryRptPageAbstractPlugin doQueryBatchBy first");

        // 异步执行所有查询任务
        if (!queryInfo.isLoadAll()) {
            // Skipped when the first pass already marked everything loaded, so no background work
            // or cache flags are written.
            asynQueryBatchBy(queryParam, queryInfo);
        }

        return dataSet;
    }

    /**
     * 动态分页查询，需要等待分批查询时每秒检查一次缓存，最多等待约 45s
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object param, SalaryRptQueryInfo queryInfo) {
        // count rises by one after each one-second sleep and the check sits before the sleep, so
        // the loop sleeps at most 46 times (counts 0 to 45) before giving up.
        int count = 0;
        while (queryInfo.isNeedWaitQueryBatchBy(reportQueryParam)) {
            try {
                if (count > 45) {
                    timeLog.logEnd("wait queryBatchBy timed out...");
                    break;
                }
                // Reloading from the cache picks up report_isLoadAll and report_totalBatch once
                // the background task writes them, which is how the wait condition can change.
                Thread.sleep(1000);
                // 等待时判断缓存
                queryInfo = getCacheQueryInfo(queryInfo.getPageId());
                // 同步到基类的查询信息
                super.queryInfo = queryInfo;
                count++;
            } catch (InterruptedException e) {
                // An interrupt is logged, the flag is restored and the waiting stops.
                logger.info("SalaryRptPageAbstractPlugin query error : {}", e);
                // The interrupt flag is restored so callers further up can still see it.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Runs after a timeout or interrupt too, so doQuery may receive a queryInfo whose batches
        // are not all loaded.
        return doQuery(reportQueryParam, param, queryInfo);
    }

    /**
     * 异步查询所有分批数据
     * 
     * @param queryParam 查询参数
     * @param queryInfo 查询信息
     */
    protected void asynQueryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo) {

        ThreadPools.executeOnce("kd.swc.hsas.report.web.SalaryRptPageAbstractPlugin.asynQueryBatchBy", () -> {
            DataSet dataSetAll = null;
            try {
                timeLog.logStart("SalaryRptPageAbstractPlugin asynQueryBatchBy");
                timeLog.logStart("SalaryRptPageAbstractPlugin asynQueryBatchBy doQueryBatchBy");
                // Runs on a pool thread with the same queryInfo instance the caller holds; if it
                // throws, cacheIsLoadAll is skipped and query waits until its timeout.
                dataSetAll = doQueryBatchBy(queryParam, queryInfo, true);
                timeLog.logEnd("SalaryRptPageAbstractPlugin asynQueryBatchBy doQueryBatchBy");
                cacheIsLoadAll(queryInfo);
                timeLog.logEnd("SalaryRptPageAbstractPlugin asynQueryBatchBy");
            } finally {
                // The full data set is never returned, so it is closed here on success and failure
                // alike.
                if (dataSetAll != null) {
                    dataSetAll.close();
                }
            }
        });

    }

    /**
     * 通过pageid移除缓存，清除数据集结果
     * 
     * @param queryInfo 查询信息
     */
    protected void removeCache(SalaryRptQueryInfo queryInfo) {

        String pageId = queryInfo.getPageId();

        SWCPageCache pageCache = new SWCPageCache(pageId);
        pageCache.remove("report_isLoadAll");

        Integer totalBatch = pageCache.get("report_totalBatch", Integer.class);
        pageCache.remove("report_totalBatch");
        // Batch data sets are keyed as pageId + "_batch_" + index; with a cached total of 3, keys
        // ending _batch_0, _batch_1 and _batch_2 are removed.
        String cacheId = pageId + "_batch_";
        if (totalBatch != null) {
            for (int i = 0; i < totalBatch; i++) {
                Algo.removeCacheDataSet(cacheId + i);
            }
        }

        pageCache.saveChanges();
    }

    /**
     * 缓存加载状态和总批次
     * 
     * @param queryInfo 查询信息
     */
    protected void cacheIsLoadAll(SalaryRptQueryInfo queryInfo) {
        String pageId = queryInfo.getPageId();
        SWCPageCache pageCache = new SWCPageCache(pageId);
        // These two keys are what getCacheQueryInfo merges into a cached queryInfo that is not yet
        // marked loaded.
        pageCache.put("report_isLoadAll", queryInfo.isLoadAll());
        pageCache.put("report_totalBatch", queryInfo.getTotalBatch());
        pageCache.saveChanges();
    }

    /**
     * 分批查询，指定是否是异步
     * 
     * @param queryParam 查询参数
     * @param queryInfo 查询信息
     * @param isAsyn 是否异步
     * @return DataSet
     */
    protected abstract DataSet doQueryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo,
        boolean isAsyn);

    /**
     * 查询 ，进行动态分页
     * 
     * @param reportQueryParam 查询参数
     * @param param 其他参数
     * @param queryInfo 查询信息
     * @return DataSet
     */
    protected abstract DataSet doQuery(ReportQueryParam reportQueryParam, Object param, SalaryRptQueryInfo queryInfo);
}
