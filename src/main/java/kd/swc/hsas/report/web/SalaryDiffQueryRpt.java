/*
 * Builds a batched salary difference report that compares target and source amounts for each group
 * of dimension values. The two-argument queryBatchBy reads the ordered ids in chunks of 2000 and
 * lets a matcher fold the rows into groups. Each full batch of groups is cached in the page cache
 * together with the serialized query info, and the report gets one placeholder row per batch; in
 * async mode a pool thread reads the remaining rows. query then waits until its batch index
 * appears in the cache, rebuilds the group rows, joins the summed target and source item amounts,
 * and adds difference and rate columns, running totals, a total row and a change-flag label. A
 * query stops once the trace id stored under the page id no longer matches its own, and
 * removeCache clears the previous query's entries first.
 */
package kd.swc.hsas.report.web;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportBatchLoadInfo;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.sdk.swc.hcdm.common.Pair;
import kd.swc.hsas.business.salaryrpt.entity.SchemeAdvanceInfo;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsas.report.api.RowDataMatcherSupplier;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryDiffGroup;
import kd.swc.hsas.report.entity.SalaryDiffGroupMatcher;
import kd.swc.hsas.report.entity.SalaryDiffGroupPreOrderMatcher;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.CalPersonQueryHelper;
import kd.swc.hsas.report.impl.SalaryDiffRptParamHandler;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Besides the page cache, two pieces of state are shared across calls: the cachedGroupCount field
 * and the inherited queryInfo field, which waitBatchComplete overwrites. In async mode a pool
 * thread also updates them through cacheSalaryDiffGroup while report requests poll for batches.
 */
public class SalaryDiffQueryRpt extends SalaryRptBaseAbstractPlugin {

    private static final Log LOGGER = LogFactory.getLog(SalaryDiffQueryRpt.class);

    // groups cached so far by the current query, for seq
    private int cachedGroupCount;

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        // Clears the batches, totals and query info left under this page id by an earlier query,
        // so that batch numbering and totals start again from zero before the inherited batching
        // runs.
        removeCache(queryParam);
        return super.queryBatchBy(queryParam);
    }

    @Override
    protected DataSet queryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo) {
        // A superseded or missing query returns a set with no rows instead of building groups.
        if (queryParam == null || currentTraceStop(queryInfo)) {
            return emptyDataSet();
        }

        // 设置维度生成
        SalaryDiffGroupMatcher groupBatchMatcher = newSalaryDiffGroupMatcher(queryParam, queryInfo);

        // 1、查询汇总维度
        String orderByStr = groupBatchMatcher.addByBatchOrderBy(queryInfo.getOrderByFieldMap(), queryInfo.getRelateFields());
        // The select list and the order-by string come from the matcher, so the dimension rows
        // arrive in the order its grouping logic expects.
        String selectFields = groupBatchMatcher.addByBatchField(queryInfo.getGroupByFields());

        List<QFilter> filters = groupBatchMatcher.addByBatchFilter(queryInfo.getFilters());
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryInfo.getQueryEntityCode());

        // 2、按分组，切割数据
        Map<String, SalaryDiffGroup> diffGroupMap = groupBatchMatcher.newGroupBatchMap();
        // 查询明细
        LOGGER.info("Trace by Morgan SalaryDiffQueryRpt.queryBatchBy select {} by {} ", selectFields, orderByStr);

        // Only the primary keys are fetched here, in report order. The rows themselves are read
        // later in id chunks, so each SQL statement stays short while the overall order is kept.
        List<Object> pks = HRQueryEntityHelper.getInstance().queryAllPkByKSql(queryEntityType, filters.toArray(new QFilter[0]), orderByStr);

        if (CollectionUtils.isEmpty(pks)) {
            LOGGER.info("Trace by Morgan group size is {}, total batch is {} ", diffGroupMap.size(), queryInfo.getTotalBatch());
            // With no matching ids nothing has been cached, so the batch count stays at its
            // current value and the report gets that many placeholder rows.
            return buildBatchByDataSet(queryParam, queryInfo, true);
        }

        // 防止sql语句过长，需要切割
        List<List<Object>> listList = Lists.partition(pks, 2000);

        LOGGER.info("Trace by Morgan: SalaryDiffQueryRpt.queryBatchBy detail size is {}", pks.size());

        for (List<Object> pkList : listList) {
            // The trace is checked again before each chunk, so a newer query can cut a long read
            // short between chunks.
            if (currentTraceStop(queryInfo)) {
                return emptyDataSet();
            }
            QFilter qFilter = new QFilter("id", "in", pkList);
            DataSet dimSet = HRQueryEntityHelper.getInstance().getQueryDataSet(queryEntityType,
                selectFields, new QFilter[] {qFilter}, orderByStr);
            // Set once the pool thread has taken dimSet over; that thread then closes it.
            boolean readByPool = false;
            try {
                if (dimSet == null) {
                    continue;
                }
                // Rebuilt for each chunk from that chunk's columns. buildQueryBasicDataSet later
                // reads this meta to name the dimension, personNum, changeFlagCode and seq
                // columns.
                queryInfo.setRowMeta(groupBatchMatcher.newDimRowMeta(dimSet.getRowMeta()));

                while (dimSet.hasNext()) {
                    Row row = dimSet.next();
                    // A non-null pair means the current map has become a full batch. The returned
                    // group is the first one of the next batch and is not yet in the map.
                    Pair<String, SalaryDiffGroup> group = groupBatchMatcher.addRow(diffGroupMap, row, false);
                    if (group != null) {
                        // The full map is cached as the next batch index with complete=false, and
                        // a fresh map is started that holds only the overflow group.
                        cacheSalaryDiffGroup(diffGroupMap, queryInfo, false);
                        diffGroupMap = groupBatchMatcher.newGroupBatchMap();
                        diffGroupMap.put(group.getKey(), group.getValue());

                        // In async mode the first full group batch of the last pk partition is
                        // cached here, and the remaining rows are read by a pool thread while the
                        // report gets a placeholder of 10000 batches right away; query() later
                        // waits for each batch by polling.
                        if (groupBatchMatcher.isBatchByAsync() && pkList.equals(listList.get(listList.size() - 1))) {
                            Map<String, SalaryDiffGroup> diffGroupMapFinal = diffGroupMap;
                            // The lambda captures dimSet, the new map, the matcher and the shared
                            // queryInfo. The request returns while this task keeps filling further
                            // batch indexes.
                            ThreadPools.executeOnce("kd.swc.hsas.report.web.SalaryDiffQueryRpt", () -> {
                                try (DataSet rest = dimSet) {
                                    resolveBatchBy(rest, diffGroupMapFinal, groupBatchMatcher, queryInfo);
                                }
                            });
                            readByPool = true;
                            // dimSet stays open here: the pool thread reads the rest of it in
                            // resolveBatchBy and closes it when done.
                            return buildBatchByDataSet(queryParam, queryInfo, false);
                        }
                    }
                }
            } finally {
                // The finally block closes the chunk's dataset on every path except the hand-off,
                // where closing it would cut off the reader thread.
                if (dimSet != null && !readByPool) {
                    dimSet.close();
                }
            }
            LOGGER.info("Trace by Morgan: SalaryDiffQueryRpt.queryBatchBy current group size is {}", diffGroupMap.size());
            // The count covers the groups held in the open map after a chunk. More than 50000
            // stops the query with a business error instead of caching an oversized batch.
            if (diffGroupMap.size() > 50000) {
                String message = ResManager.loadKDString("查询维度数据过大，请减少查询维度或查询数据范围后重新查询。",
                    "SalaryDiffQueryRpt_5", "swc-hsas-report",
                    new Object[0]);
                throw new KDBizException(message);
            }
        }

        // Bit mask of the change kinds to keep: 1 unchanged, 2 added, 4 deleted. For example, with
        // only added and deleted shown the mask is 6, and a group whose code is 1 gives 1 & 6 = 0
        // and is dropped.
        int changeFlagFinal = groupBatchMatcher.getChangeFlag();
        diffGroupMap.entrySet().removeIf(ele -> (ele.getValue().changeFlagCode() & changeFlagFinal) == 0);

        // The remaining groups are copied into a list so the matcher's comparator can sort them
        // before they are cached.
        ArrayList<Map.Entry<String, SalaryDiffGroup>> list = Lists.newArrayList(diffGroupMap.entrySet());
        // 排序
        list.sort(groupBatchMatcher.comparator());

        // In async mode the tail batch reaches this point only when no hand-off happened, for
        // example when the last chunk never filled a batch. It is cached as a single final batch.
        if (groupBatchMatcher.isBatchByAsync()) {
            cacheSalaryDiffGroupBatch(list, queryInfo, true);
        } else {
            // seq is assigned by cacheSalaryDiffGroup as the sorted groups are cached, and counts
            // 1-based across all batches, so the second batch of size 100 starts at 101.
            if (diffGroupMap.size() <= queryInfo.getBatchSize()) {
                cacheSalaryDiffGroupBatch(list, queryInfo, true);
            } else {
                // With 250 groups and a batch size of 100, the batches hold 100, 100 and 50
                // groups, and only the third marks batching as complete.
                List<List<Entry<String, SalaryDiffGroup>>> partition = Lists.partition(list, queryInfo.getBatchSize());
                for (int index = 0; index < partition.size(); index++) {
                    cacheSalaryDiffGroupBatch(partition.get(index), queryInfo, index == partition.size() - 1);
                }
            }
        }

        LOGGER.info("Trace by Morgan group size is {}, total batch is {} ", diffGroupMap.size(), queryInfo.getTotalBatch());

        // Batching is finished here, so the returned set has exactly one placeholder row per
        // cached batch.
        return buildBatchByDataSet(queryParam, queryInfo, true);
    }

    /**
     * Returns true when the query info is null, or when the trace id saved in the page cache
     * differs from the one this query carries, including when none is saved.
     */
    private boolean currentTraceStop(SalaryRptQueryInfo queryInfo) {
        if (queryInfo == null) {
            return true;
        }
        String pageId = queryInfo.getPageId();
        SWCPageCache pageCache = new SWCPageCache(pageId);
        String queryTraceId = pageCache.get("currentQueryTraceId", String.class);

        // Compared as strings, so a trace id that is missing on only one side also counts as
        // stopped.
        return !StringUtil.equals(queryTraceId, queryInfo.getQueryTraceId());
    }

    @Override
    protected DataSet query(ReportQueryParam reportQueryParam, Object param, SalaryRptQueryInfo queryInfo) {
        LOGGER.info("Trace By Morgan: query start in");
        if (reportQueryParam == null || currentTraceStop(queryInfo)) {
            return emptyDataSet();
        }
        // reportQueryParam中待查询的批次
        int index = reportQueryParam.byBatchInfo().getCurrentBatchIndex();
        // 等待该批次处理完成
        int complete = waitBatchComplete(index, queryInfo);

        LOGGER.info("Trace By Morgan: query start index {}", index);

        if (complete == -1) {
            String message = ResManager.loadKDString("报表查询超时，请联系管理员查看日志。", "SalaryDetailFormRpt_5", "swc-hsas-formplugin",
                    new Object[0]);
            throw new KDBizException(message);
        }
        Map<String, SalaryDiffGroup> groupOfBatch;

        // An index past the last batch of a finished batching yields an empty group map, so the
        // batch still gets column layout but no data rows.
        if (complete == -2) {
            groupOfBatch = Maps.newHashMap();
        } else {
            if (complete > 0) {
                // A positive count means the waiting loop reloaded the query info from cache into
                // the field, and that copy knows about the new batches. A count of 0 means the
                // caller's copy was already enough.
                queryInfo = this.queryInfo;
            }
            // 返回该次的查询结果
            groupOfBatch = fetchSalaryDiffGroup(queryInfo, index);
        }

        // Waiting can take minutes, so the trace is checked again before any detail queries run.
        if (currentTraceStop(queryInfo)) {
            return emptyDataSet();
        }

        DataSet result = buildQueryBasicDataSet(groupOfBatch, queryInfo);

        boolean empty = CollectionUtils.isEmpty(groupOfBatch);

        LOGGER.info("Trace By Morgan: after buildQueryBasicDataSet, groupOfBatch empty: {}", empty);
        if (!empty) {
            // Target amounts are joined first and source amounts second. Each left join adds that
            // side's item columns, and both sides must be present before cacheTotalData computes
            // the differences.
            result = mergeDetailSet(result, queryInfo, groupOfBatch, true);
            result = mergeDetailSet(result, queryInfo, groupOfBatch, false);
        }

        // 汇总每批次的汇总数据，生成最终的汇总数据
        result = cacheTotalData(result, queryInfo, index, groupOfBatch);

        result = addChangeFlagField(result, queryInfo);

        return result;
    }

    @Override
    protected SalaryRptParamHandler getRptQueryParamHandler() {
        return new SalaryDiffRptParamHandler();
    }

    @Override
    protected void cacheQueryInfo(SalaryRptQueryInfo queryInfo) {
        // cacheSalaryDiffGroup caches the query info with each batch; a copy written here could
        // hide the batches the background thread has cached since.
    }

    @Override
    protected boolean needCellStyleRule(SalaryRptColumnInfo columnInfo) {
        if (columnInfo == null || !columnInfo.isItem() || columnInfo.isHide()) {
            return false;
        }
        String fieldCode = columnInfo.getFieldCode();
        return !fieldCode.endsWith("_tar") && !fieldCode.endsWith("_src") && !fieldCode.endsWith("_diffRate");
    }

    /**
     * Builds the grouping matcher from the query info and the filter: it picks the matcher type,
     * sets its sizes and dimension fields, attaches target and source row matchers for the chosen
     * period mode, and sets the change-kind mask.
     */
    private SalaryDiffGroupMatcher newSalaryDiffGroupMatcher(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo) {
        Boolean batchByPreOrder = queryInfo.getCustomPara("batchByPreOrder", Boolean.class);

        List<String> groupFields = queryInfo.getGroupByFields();
        Map<String, String> orderByFieldMap = queryInfo.getOrderByFieldMap();
        // Pre-ordered grouping is allowed only when every order-by field is also a group field, or
        // when no order is given. Otherwise rows sharing dimension values might not arrive next to
        // each other.
        boolean noNeedReorder = orderByFieldMap == null || groupFields.containsAll(orderByFieldMap.keySet());

        SalaryDiffGroupMatcher groupBatch;
        if (noNeedReorder && batchByPreOrder != null && batchByPreOrder) {
            groupBatch = new SalaryDiffGroupPreOrderMatcher(queryInfo.getQueryByBatchSize());
            Boolean batchAsync = queryInfo.getCustomPara("batchAsync", Boolean.class);
            // Async reading is switched on here only for the pre-ordered matcher, and only when
            // both custom flags are true.
            if (batchAsync != null && batchAsync) {
                ((SalaryDiffGroupPreOrderMatcher) groupBatch).setBatchByAsync(true);
            }
        } else {
            groupBatch = new SalaryDiffGroupMatcher(queryInfo.getQueryByBatchSize());
        }
        groupBatch.setDetailBatchSize(queryInfo.getBatchSize());
        groupBatch.setGroupBatchSize(queryInfo.getQueryByBatchSize());
        groupBatch.setDimFields(queryInfo.getGroupByFields().toArray(new String[0]));

        FilterInfo filterInfo = queryParam.getFilter();
        String periodWay = filterInfo.getString("period");
        RowDataMatcherSupplier supplier = RowDataMatcherSupplier.byPeriodWay(periodWay);
        // The target and source matchers are built from the same filter for the period mode, so
        // each row can be assigned to the target side, the source side, or both.
        groupBatch.setTarDataMatcher(supplier.tarMatcher(filterInfo));
        groupBatch.setSrcDataMatcher(supplier.srcMatcher(filterInfo));

        // The currency id is kept in the query info so that cacheTotalData can fill the currency
        // column of the total row.
        queryInfo.addCustomPara("currency", filterInfo.getDynamicObject("calcurrency").get("id"));
        SchemeAdvanceInfo schemeAdvanceInfo = queryInfo.getCustomPara("schemeAdvanceInfo", SchemeAdvanceInfo.class);

        int changeFlag = 0;
        if (schemeAdvanceInfo == null) {
            // Without scheme options the mask is 7 (binary 111), so groups of all three change
            // kinds are kept.
            changeFlag = 7;
        } else {
            if (schemeAdvanceInfo.isShowUnChng()) {
                // Plain assignment is enough here because the mask is still 0; the next two checks
                // add their bits with OR.
                changeFlag = 0b001;
            }
            if (schemeAdvanceInfo.isShowAdd()) {
                changeFlag |= 0b010;
            }
            if (schemeAdvanceInfo.isShowDel()) {
                changeFlag |= 0b100;
            }
        }
        groupBatch.setChangeFlag(changeFlag);

        return groupBatch;
    }

    private void resolveBatchBy(DataSet dataSet, Map<String, SalaryDiffGroup> diffGroupMap,
                                SalaryDiffGroupMatcher matcher, SalaryRptQueryInfo queryInfo) {
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Pair<String, SalaryDiffGroup> group = matcher.addRow(diffGroupMap, row, false);
            if (group == null) {
                continue;
            }

            cacheSalaryDiffGroup(diffGroupMap, queryInfo, false);
            // Each new batch map starts with the overflow group returned by addRow, just as in the
            // request-thread loop.
            diffGroupMap = Maps.newLinkedHashMapWithExpectedSize(matcher.getGroupBatchSize());
            diffGroupMap.put(group.getKey(), group.getValue());
        }
        // The change-kind filter is applied to the tail batch before it is cached with
        // complete=true. That write is what query() sees through isBatchByComplete.
        diffGroupMap.entrySet().removeIf(ele -> (ele.getValue().changeFlagCode() & matcher.getChangeFlag()) == 0);
        cacheSalaryDiffGroup(diffGroupMap, queryInfo, true);

        String pageId = queryInfo.getPageId();

        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        ReportTaskResult reportTaskResult = reportCache
            .getReportTaskResult(pageId, "reportlistap");

        // If the report holds no batch task result for this page there is nothing to correct, and
        // the thread ends after caching.
        if (!(reportTaskResult instanceof ReportByBatchTaskResult)) {
            return;
        }
        ReportByBatchTaskResult reportBatchResult = (ReportByBatchTaskResult) reportTaskResult;
        ReportBatchLoadInfo batchLoadInfo = reportBatchResult.getBatchLoadInfo();
        // The report was given 10000 placeholder batches. Once the real count is known, it is
        // written into the cached task result so that batch loading ends at the last cached index.
        batchLoadInfo.setBatchCount(queryInfo.getTotalBatch());
        reportCache.setReportTaskResult(
            pageId, "reportlistap", reportTaskResult);
    }

    private DataSet mergeDetailSet(DataSet result, SalaryRptQueryInfo queryInfo,
                                   Map<String, SalaryDiffGroup> groupOfBatch, boolean isTar) {
        LOGGER.info("Trace By Morgan: mergeDetailSet, {}", isTar);
        DataSet dataSet = null;
        // 任务剩余处理任务key: 任务id, value: dataId
        Map<Long, List<Long>> pkListOfTask = Maps.newHashMapWithExpectedSize(24);
        List<String> groupByFields = queryInfo.getGroupByFields();

        int batchSize = 2000;
        for (Entry<String, SalaryDiffGroup> entry : groupOfBatch.entrySet()) {
            SalaryDiffGroup group = entry.getValue();
            Map<Long, List<Long>> dataIdsOfTask = isTar ? group.getTarIdsOfTask() : group.getSrcIdsOfTask();
            int groupSize = isTar ? group.getTarSize() : group.getSrcSize();
            // A group with more than 2000 ids is merged on its own, after any pending small groups
            // have been flushed. For example, a group of 2500 ids gets its own pass, split into
            // 2000 and 500.
            if (groupSize > batchSize) {
                LOGGER.info("Trace By Morgan: mergeDetailSet large batch, {}", isTar);
                if (!pkListOfTask.isEmpty()) {
                    dataSet = mergeData(dataSet, pkListOfTask, groupByFields, batchSize, isTar);
                    pkListOfTask.clear();
                }
                // 这是一个大批次，由于sql语句的长度限制，必须分批进行查询处理，采用先查询大批次，再合并数据。
                dataSet = mergeData(dataSet, dataIdsOfTask, groupByFields, batchSize, isTar);
                continue;
            }

            // 这是一个小批次，合并后查询
            for (Entry<Long, List<Long>> pkEntry : dataIdsOfTask.entrySet()) {
                // Small groups pool their ids per task. Two groups with 1500 and 600 ids of the
                // same task reach 2100, and needBatchDeal then triggers a merge.
                List<Long> list = pkListOfTask.computeIfAbsent(pkEntry.getKey(),
                        temp -> Lists.newLinkedList());
                list.addAll(pkEntry.getValue());
            }

            if (needBatchDeal(pkListOfTask, batchSize)) {
                LOGGER.info("Trace By Morgan: mergeDetailSet middle batch, {}", isTar);
                dataSet = mergeData(dataSet, pkListOfTask, groupByFields, batchSize, isTar);
                pkListOfTask.clear();
            }
        }

        // This tail step also runs when nothing was merged at all, so the join always receives a
        // set with the summed item columns, even for an empty map.
        if (!pkListOfTask.isEmpty() || dataSet == null) {
            LOGGER.info("Trace By Morgan: mergeDetailSet tail batch, {}", isTar);
            dataSet = mergeData(dataSet, pkListOfTask, groupByFields, batchSize, isTar);
            pkListOfTask.clear();
        }

        if (dataSet != null) {
            // The right side contributes every column except the join keys, so the result has no
            // duplicated group-by columns.
            Set<String> rightFields = Sets.newHashSet(dataSet.getRowMeta().getFieldNames());
            rightFields.removeAll(groupByFields);

            // A left join keeps groups that have no detail rows on this side; their item columns
            // stay null, and genNewRowMeta later reads null as zero.
            JoinDataSet joinDataSet = result.leftJoin(dataSet);
            for (String groupByField : groupByFields) {
                joinDataSet = joinDataSet.on(groupByField, groupByField);
            }
            joinDataSet = joinDataSet.select(result.getRowMeta().getFieldNames(),
                    rightFields.toArray(new String[0]));
            dataSet = joinDataSet.finish();
            return dataSet;
        }
        return result;
    }

    /**
     * True as soon as the id list of any single task reaches the batch size. The pooled ids are
     * then sent even if the other tasks hold only a few.
     */
    private boolean needBatchDeal(Map<Long, List<Long>> dataIdsOfTask, int batchSize) {
        for (Map.Entry<Long, List<Long>> entry : dataIdsOfTask.entrySet()) {
            if (entry.getValue().size() >= batchSize) {
                return true;
            }
        }
        return false;
    }

    private DataSet mergeData(DataSet dataSet, Map<Long, List<Long>> dataIdsOfTask,
                              List<String> groupByFields, int batchSize, boolean isTar) {
        LOGGER.info("Trace By Morgan: mergeData, {}", isTar);
        // The seed is a query for the single id Long.MIN_VALUE under the single task
        // Long.MIN_VALUE. It gives the union its column layout even when the map is empty.
        DataSet dataSetTmp = mergeData(queryInfo, Collections.singletonList(Long.MIN_VALUE),
                Collections.singleton(Long.MIN_VALUE), isTar);

        // 根据项目维度与数据项处理
        for (Map.Entry<Long, List<Long>> pkEntry : dataIdsOfTask.entrySet()) {
            List<Long> dataIds = pkEntry.getValue();
            Set<Long> taskSetTmp = Collections.singleton(pkEntry.getKey());
            List<List<Long>> partition = Lists.partition(dataIds, batchSize);
            for (int index = 0; index < partition.size(); index++) {
                // Each chunk of at most batchSize ids is queried and summed on its own, which
                // keeps the id list inside each SQL statement short.
                try (DataSet dealDataSet = mergeData(queryInfo, partition.get(index), taskSetTmp, isTar)) {
                    dataSetTmp = dataSetTmp.union(dealDataSet);
                }
                // Re-summing after every 100 chunks (indexes 99, 199, ...) keeps the union from
                // growing unchecked. A task with 250 chunks is compacted twice inside the loop and
                // once more below.
                if (index % 100 == 99) {
                    dataSetTmp = sumByGroupFields(groupByFields, dataSetTmp);
                }
            }
        }

        dataSetTmp = sumByGroupFields(groupByFields, dataSetTmp);

        // The new sums are only unioned with the earlier set, not summed with it, so a group key
        // may appear once per call.
        dataSet = (dataSet == null) ? dataSetTmp : dataSet.union(dataSetTmp);
        return dataSet;
    }

    /**
     * Groups by the group-by fields and sums every other column under its own name. The field
     * lists are collected only to be logged.
     */
    private DataSet sumByGroupFields(List<String> groupByFields, DataSet dataSetTmp) {
        GroupbyDataSet groupbyDataSet = dataSetTmp.groupBy(groupByFields.toArray(new String[0]));

        StringBuilder query = new StringBuilder();
        for (String field : groupByFields) {
            query.append(field).append(';');
        }
        List<String> sumFields = Lists.newArrayList(dataSetTmp.getRowMeta().getFieldNames());
        sumFields.removeAll(groupByFields);
        query.append('\n');
        for (String sumFieldCode : sumFields) {
            query.append(sumFieldCode).append(';');
            groupbyDataSet = groupbyDataSet.sum(sumFieldCode, sumFieldCode);
        }

        LOGGER.info("Trace By Morgan: sumByGroupFields\n{}", query.toString());

        return groupbyDataSet.finish();
    }


    private DataSet mergeData(SalaryRptQueryInfo queryInfo, List<Long> pkList,
                              Collection<Long> taskSet, boolean isTar) {
        LOGGER.info("Trace By Morgan: mergeData-queryInfo, {}", isTar);
        List<String> groupByFields = queryInfo.getGroupByFields();
        List<String> queryFields = Lists.newArrayListWithExpectedSize(groupByFields.size() + 1);
        queryFields.addAll(groupByFields);
        // The id column is requested next to the group fields; since it is not an item column, it
        // stays as a plain column.
        queryFields.add("id");

        Map<String, List<Long>> itemTypeToIdMap = queryInfo.getItemTypeToIdMap();
        // 所有薪酬项目数据
        try (DataSet detailDataSet = new CalPersonQueryHelper().buildDetailDataSet(queryInfo.getQueryEntityCode(),
                pkList, taskSet, queryFields, itemTypeToIdMap, queryInfo.getDataTypeMap(),
                queryInfo.getStatisticsTagRelMap())) {
            List<String> sumFields = Lists.newArrayListWithCapacity(queryInfo.getSumFieldCodes().size());
            DataSet dealDataSet = detailDataSet;
            try {
                // adaptDataSetToTarSrc fills sumFields with the renamed item columns, in item type
                // and id order, for the sums below.
                dealDataSet = adaptDataSetToTarSrc(isTar, itemTypeToIdMap, sumFields, dealDataSet);


                GroupbyDataSet groupbyDataSet = dealDataSet
                        .groupBy(queryInfo.getGroupByFields().toArray(new String[0]));

                for (String fieldCode : sumFields) {
                    // The CASE expression turns nulls into 0 before summing, so a missing amount
                    // does not affect the group's total.
                    groupbyDataSet = groupbyDataSet.sum("case when " + fieldCode + " is null then 0 else " + fieldCode + " end ", fieldCode);
                }
                return groupbyDataSet.finish();
            } finally {
                // dealDataSet may be the renamed copy or the original detail set. Closing it here
                // and closing detailDataSet through try-with-resources covers both cases.
                dealDataSet.close();
            }
        }
    }

    private DataSet adaptDataSetToTarSrc(boolean isTar, Map<String, List<Long>> itemTypeToIdMap, List<String> sumFields, DataSet dealDataSet) {

        Field[] fields = dealDataSet.getRowMeta().getFields();
        Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(fields.length);
        for (Entry<String, List<Long>> entry : itemTypeToIdMap.entrySet()) {
            SalaryRptItemTypeEnum itemEnum = SalaryRptItemTypeEnum.getEnumByCode(entry.getKey());
            for (Long itemId : entry.getValue()) {
                // For item id 12 this produces a name ending in _12, which becomes ..._12_tar when
                // isTar is set and ..._12_src otherwise.
                String field = itemEnum.getCode() + "_" + itemId;
                String realField = isTar ? field + "_tar" : field + "_src";

                fieldMap.put(field, realField);
                // sumFields receives every configured item, including items that have no column in
                // the data; the loop below skips those.
                sumFields.add(realField);
            }
        }
        List<Field> groupFields = Lists.newArrayListWithExpectedSize(fields.length);
        Map<String, Field> sumFieldMap = Maps.newLinkedHashMapWithExpectedSize(fields.length);

        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];
            String realField = fieldMap.get(field.getName());
            // Columns that match a configured item are treated as amounts; all other columns are
            // kept as grouping columns.
            if (realField != null) {
                sumFieldMap.put(realField, field);
            } else {
                groupFields.add(field);
            }
        }

        String[] newFields = new String[fields.length];
        DataType[] dataTypes = new DataType[fields.length];

        int index = 0;
        for (Field groupField : groupFields) {
            newFields[index] = groupField.getName();
            dataTypes[index++] = groupField.getDataType();
        }
        // The renamed columns follow the grouping columns in configured item order, not in their
        // order in the source data.
        for (String sumField : sumFields) {
            Field field = sumFieldMap.get(sumField);
            if (field == null) {
                continue;
            }
            newFields[index] = sumField;
            dataTypes[index++] = field.getDataType();
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(newFields, dataTypes);

        List<Object[]> data = Lists.newLinkedList();
        while (dealDataSet.hasNext()) {
            Row row = dealDataSet.next();
            // The array has fields.length slots, but fewer are filled when renamed columns are
            // missing from sumFieldMap; the unfilled slots stay null past the row meta width.
            Object[] item = new Object[fields.length];
            data.add(item);

            for (int ind = 0; ind < newFields.length; ind++) {
                // The new names are looked up in sumFieldMap: a renamed column reads its value
                // from the old column name, and any other column is read under its own name.
                Field field = sumFieldMap.get(newFields[ind]);
                if (field == null) {
                    item[ind] = row.get(newFields[ind]);
                } else {
                    item[ind] = row.get(field.getName());
                }
            }
        }
        // Each in-memory set built in this class uses its own Algo name, formed from the class
        // name and a different digit suffix.
        return Algo.create(this.getClass().getName() + 1).createDataSet(data, rowMeta);
    }

    /**
     * Adds a text column labelling each row by its change code: code 4 gets the deleted label,
     * code 2 the added label, and anything else a single space.
     */
    public DataSet addChangeFlagField(DataSet dataSet, SalaryRptQueryInfo queryInfo) {
        // 对dataSet轨迹进行计算
        String add = ResManager.loadKDString("新增", "SalaryDiffQueryRpt_2", "swc-hsas-report", new Object[0]);
        String del = ResManager.loadKDString("减少", "SalaryDiffQueryRpt_3", "swc-hsas-report", new Object[0]);

        // 新增一列
        dataSet = dataSet.addField(
                "case when changeFlagCode = 4 then '" + del + "' when changeFlagCode = 2 then '" + add + "' else ' ' end",
                "changeflag");

        SchemeAdvanceInfo schemeAdvanceInfo = queryInfo.getCustomPara("schemeAdvanceInfo", SchemeAdvanceInfo.class);
        // When the scheme does not show change records separately, every row's change code is set
        // to 1. The label column has already been computed from the original codes by then.
        if (!schemeAdvanceInfo.isChngRecShowDiv()) {
            dataSet = dataSet.updateField("changeFlagCode", "1");
        }
        return dataSet;
    }

    /**
     * Reads the query info stored by the previous query to learn how many batches it cached, then
     * removes each batch's Algo cache and group map, followed by the shared totals and item list.
     */
    protected void removeCache(ReportQueryParam queryParam) {
        Map<String, Object> param = queryParam.getCustomParam();
        String pageId = MapUtils.getString(param, "pageid");
        SWCPageCache pageCache = new SWCPageCache(pageId);
        pageCache.remove("report_isLoadAll");

        // The load-all flag has already been removed by this point. If no earlier query info is
        // stored, nothing else is cleared.
        String queryInfoStr = pageCache.get("queryInfo", String.class);
        if (SWCStringUtils.isEmpty(queryInfoStr)) {
            return;
        }
        // The old query info has to be read before its key is removed, because its batch count
        // decides how many dimMap and Algo cache entries exist.
        SalaryRptQueryInfo queryInfo = (SalaryRptQueryInfo) SerializationUtils.deSerializeFromBase64(queryInfoStr);

        int totalBatch = queryInfo.getTotalBatch();
        String cacheId = pageId + "_batch_";
        for (int index = 0; index < totalBatch; index++) {
            Algo.removeCacheDataSet(cacheId + index);
            pageCache.remove("dimMap_" + index);
        }
        pageCache.remove("queryInfo");
        pageCache.remove("allTotalData");
        pageCache.remove("allItemFields");
        pageCache.saveChanges();
    }

    /**
     * Stores one batch of groups under the next free index and writes back the query info with the
     * raised batch count and completion flag. Pollers in query() see a batch only after this
     * write.
     */
    private void cacheSalaryDiffGroup(Map<String, SalaryDiffGroup> salaryDiffGroup, SalaryRptQueryInfo queryInfo, boolean complete) {
        String pageId = queryInfo.getPageId();
        SWCPageCache pageCache = new SWCPageCache(pageId);

        queryInfo.setBatchByComplete(complete);

        if (salaryDiffGroup == null) {
            salaryDiffGroup = Maps.newHashMap();
        }

        // The index equals the batch count before the increment, so batches are numbered 0, 1, 2
        // in the order they are cached. query() treats an index as ready once it is below the
        // count.
        int currentIndex = queryInfo.getTotalBatch();
        queryInfo.setTotalBatch(currentIndex + 1);

        // seq counts the cached groups in batch order, so it runs on across batches without gaps.
        if (currentIndex == 0) {
            // The first batch of a query resets the counter, so seq starts again at 1 even though
            // the same plugin instance may have served an earlier query.
            cachedGroupCount = 0;
        }
        for (Map.Entry<String, SalaryDiffGroup> entry : salaryDiffGroup.entrySet()) {
            entry.getValue().setSeq(++cachedGroupCount);
            // Each group's person count is frozen before serialization, so the cached form holds
            // the count instead of the person ids.
            entry.getValue().freezePersonNum();
        }

        // The map is stored serialized under dimMap_ plus the index, which is the key that
        // fetchSalaryDiffGroup reads and removeCache deletes.
        pageCache.put("dimMap_" + currentIndex, SerializationUtils.serializeToBase64(salaryDiffGroup));
        pageCache.put("queryInfo", SerializationUtils.serializeToBase64(queryInfo));
        pageCache.saveChanges();
    }

    /**
     * Copies the entries into a LinkedHashMap so that the sorted order is kept both when seq is
     * assigned and when the map is serialized.
     */
    private void cacheSalaryDiffGroupBatch(List<Map.Entry<String, SalaryDiffGroup>> list, SalaryRptQueryInfo queryInfo, boolean complete) {
        Map<String, SalaryDiffGroup> diffGroupMapTemp = Maps.newLinkedHashMapWithExpectedSize(list.size());
        for (Map.Entry<String, SalaryDiffGroup> entry : list) {
            diffGroupMapTemp.put(entry.getKey(), entry.getValue());
        }
        cacheSalaryDiffGroup(diffGroupMapTemp, queryInfo, complete);
    }

    /**
     * Returns the cached groups for one batch index, or an empty map if nothing is stored under
     * that key.
     */
    private Map<String, SalaryDiffGroup> fetchSalaryDiffGroup(SalaryRptQueryInfo queryInfo, int index) {
        String pageId = queryInfo.getPageId();
        SWCPageCache pageCache = new SWCPageCache(pageId);
        String dimMapStr = pageCache.get("dimMap_" + index, String.class);

        if (dimMapStr == null) {
            return new HashMap<>(0);
        }

        return (Map<String, SalaryDiffGroup>) SerializationUtils.deSerializeFromBase64(dimMapStr);
    }

    /**
     * Adds difference and rate columns to one batch and folds the batch's amounts into running
     * totals kept in the page cache. On the last batch, when totals are shown, it also appends a
     * total row.
     */
    public DataSet cacheTotalData(DataSet dataSet, SalaryRptQueryInfo queryInfo, int index,
                                  Map<String, SalaryDiffGroup> groupOfBatch) {
        String pageId = queryInfo.getPageId();
        SWCPageCache pageCache = new SWCPageCache(pageId);

        List<String> itemFields = Lists.newArrayListWithExpectedSize(60);
        // itemFields is filled by this call, either with a new list on the first batch or with the
        // list saved by earlier batches, so every batch uses the same column order.
        Map<String, BigDecimal> allTotalData = fetchAllTotalData(queryInfo, itemFields, pageCache, index);

        // An empty totals map means the totals were never set up for this query, so the batch is
        // returned without difference columns.
        if (CollectionUtils.isEmpty(allTotalData)) {
            return dataSet;
        }

        List<Object[]> valuesNew = new ArrayList<>(queryInfo.getBatchSize());
        RowMeta metaNew = genNewRowMeta(dataSet, itemFields, allTotalData, valuesNew);

        // The total row needs totals switched on, batching finished and this to be the last index.
        // It also needs more than one batch or rows in this one, so a single empty batch gets no
        // total row.
        if (queryInfo.isShowTotal() && queryInfo.isBatchByComplete() &&
                index == queryInfo.getTotalBatch() - 1 &&
                !allTotalData.isEmpty() &&
                (queryInfo.getTotalBatch() > 1 || !CollectionUtils.isEmpty(groupOfBatch))) {
            // 最后一个批次查询完成，显示总计信息
            String[] fieldNames = metaNew.getFieldNames();
            Object[] item = new Object[fieldNames.length];
            valuesNew.add(item);
            for (int i = 0; i < fieldNames.length; i++) {
                // Columns with no entry in the totals, such as the dimension values and the
                // _diffRate columns, start as null in the total row.
                BigDecimal value = allTotalData.get(fieldNames[i]);
                item[i] = value;
            }
            for (String field : itemFields) {
                String srcField = field + "_src";
                String rateField = field + "_diffRate";

                BigDecimal difValue = allTotalData.get(field);
                BigDecimal srcValue = allTotalData.get(srcField);
                // The rate is recomputed from the summed amounts instead of combining row rates. A
                // target total of 120 against a source total of 100 gives 20 * 100 / 100 =
                // "20.00%", and a source total of zero gives "-".
                item[metaNew.getFieldIndex(rateField)] = BigDecimal.ZERO.compareTo(srcValue) == 0 ? "-" :
                        difValue.multiply(new BigDecimal(100)).divide(srcValue, 2, RoundingMode.HALF_UP) + "%";
            }
            String totalLabel = ResManager.loadKDString("总计",
                    "SalaryDiffQueryRpt_4", "swc-hsas-report", new Object[0]);
            // The total row carries its label in the seq column and is marked as row type 3.
            item[metaNew.getFieldIndex("seq")] = totalLabel;
            // 标记为总计行
            item[metaNew.getFieldIndex("rowtype")] = "3";
            item[metaNew.getFieldIndex("hsas_calpayrolltask.payrollgroupv.currency")] = queryInfo.getCustomPara("currency", Long.class);
        }

        // The updated totals are written back after every batch. Each call adds its batch's rows
        // once, so the final total row covers all batches read before it.
        pageCache.put("allTotalData", SerializationUtils.serializeToBase64(allTotalData));
        return Algo.create(this.getClass().getName() + 2).createDataSet(valuesNew, metaNew);
    }

    /**
     * Consumes the input set and returns the layout for the new rows: the old columns, then
     * rowtype, then a difference column and a rate column for each item. The rows are filled into
     * valuesNew, and the totals are updated as it goes.
     */
    private RowMeta genNewRowMeta(DataSet dataSet, List<String> itemFields, Map<String, BigDecimal> allTotalData, List<Object[]> valuesNew) {
        RowMeta oldMeta = dataSet.getRowMeta();
        Field[] fields = oldMeta.getFields();

        // Two new columns per item plus rowtype: with 10 old columns and 3 items that makes 10 + 6
        // + 1 = 17 slots.
        int newSize = fields.length + itemFields.size() * 2 + 1;
        List<String> columns = new ArrayList<>(newSize);
        List<DataType> types = new ArrayList<>(newSize);
        for (Field field : fields) {
            columns.add(field.getName());
            types.add(field.getDataType());
        }

        // 标记批次的信息是总计还是显示行， 1. 正常行， 3：总计行
        columns.add("rowtype");
        types.add(DataType.StringType);

        BigDecimal base = new BigDecimal(100);

        while (dataSet.hasNext()) {
            Object[] items = new Object[newSize];
            valuesNew.add(items);
            Row next = dataSet.next();
            for (int i = 0; i < fields.length; i++) {
                items[i] = next.get(fields[i].getName());
            }
            BigDecimal personNum = next.getBigDecimal("personNum");
            // The group's person count is added to the running total under the key personNum,
            // which fetchAllTotalData sets to zero on the first batch.
            allTotalData.put("personNum", allTotalData.get("personNum").add(personNum));

            int i = fields.length;
            items[i++] = "1";
            for (String field : itemFields) {
                String tarField = field + "_tar";
                String srcField = field + "_src";

                BigDecimal tarValue = next.getBigDecimal(tarField);
                BigDecimal srcValue = next.getBigDecimal(srcField);
                // Missing target or source sums count as zero. A group present only on the target
                // side with 50 therefore shows a difference of 50 and a rate of "-".
                tarValue = tarValue == null ? BigDecimal.ZERO : tarValue;
                srcValue = srcValue == null ? BigDecimal.ZERO : srcValue;
                BigDecimal difValue = tarValue.subtract(srcValue);
                items[i++] = difValue;
                // The rate is the difference divided by the source, rounded half up to two places.
                // For a target of 80 and a source of 100 this gives -20 * 100 / 100 = "-20.00%".
                items[i++] = BigDecimal.ZERO.compareTo(srcValue) == 0 ? "-" :
                        difValue.multiply(base).divide(srcValue, 2, RoundingMode.HALF_UP) + "%";

                allTotalData.put(tarField, allTotalData.get(tarField).add(tarValue));
                allTotalData.put(srcField, allTotalData.get(srcField).add(srcValue));
                allTotalData.put(field, allTotalData.get(field).add(difValue));
            }
        }

        // The columns are appended in the same order the row loop writes them, and each difference
        // column takes the data type of its _tar column.
        for (String field : itemFields) {
            columns.add(field);
            types.add(oldMeta.getField(field + "_tar").getDataType());

            columns.add(field + "_diffRate");
            types.add(DataType.StringType);
        }
        return RowMetaFactory.createRowMeta(columns.toArray(new String[0]), types.toArray(new DataType[0]));
    }

    /**
     * Loads the running totals and item field order for a query, creating them with zeros when
     * batch 0 finds none stored. A later batch that finds no stored totals gets an empty map.
     */
    private Map<String, BigDecimal> fetchAllTotalData(SalaryRptQueryInfo queryInfo, List<String> itemFields, SWCPageCache pageCache, int index) {
        Map<String, BigDecimal> allTotalData;
        String dimMapStr = pageCache.get("allTotalData", String.class);
        if (dimMapStr == null) {
            allTotalData = new HashMap<>(0);
            // Only batch 0 may set up the totals. Any other index that finds none returns an empty
            // map, and cacheTotalData then leaves that batch without difference columns.
            if (index != 0) {
                return allTotalData;
            }
            for (Entry<String, List<Long>> entry : queryInfo.getItemTypeToIdMap().entrySet()) {
                SalaryRptItemTypeEnum itemEnum = SalaryRptItemTypeEnum.getEnumByCode(entry.getKey());
                for (Long itemId : entry.getValue()) {
                    String field = itemEnum.getCode() + "_" + itemId;
                    itemFields.add(field);

                    String tarField = field + "_tar";
                    String srcField = field + "_src";

                    allTotalData.put(field, BigDecimal.ZERO);
                    allTotalData.put(tarField, BigDecimal.ZERO);
                    allTotalData.put(srcField, BigDecimal.ZERO);
                }
            }
            allTotalData.put("personNum", BigDecimal.ZERO);
            // The item order is saved so that later batches can restore it, because from then on
            // the totals map alone does not keep that order.
            pageCache.put("allItemFields", SerializationUtils.serializeToBase64(itemFields));
        } else {
            allTotalData = (Map<String, BigDecimal>) SerializationUtils.deSerializeFromBase64(dimMapStr);
            String itemFieldsStr = pageCache.get("allItemFields", String.class);
            if (itemFieldsStr != null) {
                @SuppressWarnings("unchecked")
                List<String> itemTemp = (List<String>) SerializationUtils.deSerializeFromBase64(itemFieldsStr);
                itemFields.addAll(itemTemp);
            }
        }
        return allTotalData;
    }

    /**
     * Polls until the requested batch index has been cached, checking the batch count before each
     * one-second sleep, so a batch that is already cached returns 0 at once.
     */
    private int waitBatchComplete(int index, SalaryRptQueryInfo queryInfo) {

        for (int i = 0; i < 300; i++) {
            if (index < queryInfo.getTotalBatch()) {
                return i;
            }
            // 这里等待
            if (queryInfo.isBatchByComplete()) {
                // Batching has finished and the index is still at or beyond the batch count, so
                // that batch will never appear.
                return -2;
            }
            try {
                TimeUnit.SECONDS.sleep(1L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            // The query info is reloaded from the page cache after each sleep and stored in the
            // field as well. That is how query() picks up the batch count written by the caching
            // thread.
            this.queryInfo = queryInfo = getCacheQueryInfo(queryInfo.getPageId());
        }

        LOGGER.info("SalaryDiffQueryRpt.waitBatchComplete fail {} of {}", index, queryInfo.getTotalBatch());

        return -1;
    }

    /**
     * Turns the cached groups into rows of dimension values, person count, change code and seq,
     * followed by the related fields. For groups with a main id, the related fields are refreshed
     * from the query entity.
     */
    private DataSet buildQueryBasicDataSet(Map<String, SalaryDiffGroup> diffGroupMap, SalaryRptQueryInfo queryInfo) {

        RowMeta rowMeta = queryInfo.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();

        List<String> relateFields = queryInfo.getRelateFields();
        // Each row has room for the columns in the cached row meta plus one slot per related
        // field. The related values are written after the dimension values and the three fixed
        // columns.
        int newSize = fieldNames.length + (CollectionUtils.isEmpty(relateFields) ? 0 : relateFields.size());

        diffGroupMap = diffGroupMap == null ? Maps.newHashMap() : diffGroupMap;

        Map<Long, Integer> indexOfMainId = Maps.newHashMapWithExpectedSize(diffGroupMap.size());
        List<Object[]> values = Lists.newArrayListWithExpectedSize(diffGroupMap.size());

        for (Entry<String, SalaryDiffGroup> entry : diffGroupMap.entrySet()) {
            SalaryDiffGroup group = entry.getValue();
            Object[] dimValues = group.getDimValues();
            // copyOf pads the array with nulls up to the full row width, so the person count,
            // change code, seq and related slots can be filled by position.
            Object[] val = Arrays.copyOf(dimValues, newSize);
            val[dimValues.length] = group.getPersonNum();
            val[dimValues.length + 1] = group.changeFlagCode();
            // seq is stored as text, which lets the total row later put its label in the same
            // column.
            val[dimValues.length + 2] = group.getSeq() + "";

            Object[] relateValues = group.getRelateValues();
            if (relateValues != null && relateValues.length > 0) {
                int startIndex = dimValues.length + 3;
                for (int index = 0; index < relateValues.length; index++) {
                    val[startIndex + index] = group.relateValue(index);
                }
            }
            // A main id of 0 marks a group without a source record, so it keeps only the related
            // values it already carries.
            if (group.getMainId() != 0) {
                indexOfMainId.put(group.getMainId(), values.size());
            }
            values.add(val);
        }

        List<String> fields = new ArrayList<>(newSize);
        List<DataType> dataTypes = new ArrayList<>(newSize);
        fields.addAll(Arrays.asList(fieldNames));
        dataTypes.addAll(Arrays.asList(rowMeta.getDataTypes()));

        if (!CollectionUtils.isEmpty(relateFields)) {
            fields.addAll(relateFields);
            QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(
                    queryInfo.getQueryEntityCode());
            String selectFields = Joiner.on(',').join(relateFields) + ",id";
            try (DataSet relateSet = HRQueryEntityHelper.getInstance().getQueryDataSet(queryEntityType,
                    selectFields, new QFilter[]{new QFilter("id", "in", indexOfMainId.keySet())},
                    null)) {
                RowMeta meta = relateSet.getRowMeta();

                for (String field : relateFields) {
                    dataTypes.add(meta.getField(field).getDataType());
                }

                while (relateSet.hasNext()) {
                    Row row = relateSet.next();
                    Long id = row.getLong("id");

                    // Each row returned by the related query is matched to its group row by id,
                    // and its related values overwrite the trailing slots.
                    Object[] item = values.get(indexOfMainId.get(id));

                    int startIndex = item.length - relateFields.size();
                    for (int i = 0; i < relateFields.size(); i++) {
                        item[startIndex + i] = row.get(relateFields.get(i));
                    }
                }
            }
        }

        // An empty batch gets no item columns from mergeDetailSet, so the _tar and _src columns
        // are added here with no rows. genNewRowMeta can then still find each item's _tar column.
        if (CollectionUtils.isEmpty(diffGroupMap)) {
            for (Entry<String, List<Long>> entry : queryInfo.getItemTypeToIdMap().entrySet()) {
                SalaryRptItemTypeEnum itemEnum = SalaryRptItemTypeEnum.getEnumByCode(entry.getKey());
                for (Long itemId : entry.getValue()) {
                    String field = itemEnum.getCode() + "_" + itemId;

                    fields.add(field + "_tar");
                    dataTypes.add(DataType.BigDecimalType);

                    fields.add(field + "_src");
                    dataTypes.add(DataType.BigDecimalType);
                }
            }
        }
        RowMeta meta = RowMetaFactory.createRowMeta(fields.toArray(new String[0]),
                dataTypes.toArray(new DataType[0]));
        return Algo.create(this.getClass().getName() + 3).createDataSet(values, meta);
    }

    /**
     * Returns one placeholder row per batch, with one report row counted per batch, so the report
     * asks query() once for each batch index.
     */
    private DataSet buildBatchByDataSet(ReportQueryParam queryParam,
                                        SalaryRptQueryInfo queryInfo, boolean complete) {
        IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
        byBatchInfo.setCountPerBatch(1);

        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{"id"}, new DataType[]{
                DataType.IntegerType});
        // Only a finished batching is marked here: in async mode the pool thread shares this
        // query info and may already have marked it complete.
        if (complete) {
            queryInfo.setBatchByComplete(true);
        }
        // When batching is not finished the report is given 10000 placeholder batches;
        // resolveBatchBy corrects the count once the pool thread has cached the last batch.
        int batchNum = complete ? queryInfo.getTotalBatch() : 10000;
        List<Object[]> values = Lists.newArrayListWithExpectedSize(batchNum);
        for (int index = 0; index < batchNum; index++) {
            values.add(new Object[]{0});
        }
        return Algo.create(this.getClass().getName() + 4).createDataSet(values, rowMeta);
    }

    /**
     * Returns a set with the same single id column as the batch placeholder but no rows; it is
     * used whenever a query is stopped.
     */
    private DataSet emptyDataSet() {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{"id"}, new DataType[]{
                DataType.IntegerType});

        List<Object[]> values = Lists.newArrayListWithExpectedSize(0);
        return Algo.create(this.getClass().getName() + 5).createDataSet(values, rowMeta);
    }
}
