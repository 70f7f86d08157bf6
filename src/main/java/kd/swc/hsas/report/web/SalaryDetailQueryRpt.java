/*
 * Builds a salary detail report that is loaded in numbered batches. doQueryBatchBy fetches record
 * ids from the query entity, splits them into batches and caches each batch's ids as a data set
 * under the page id and a zero-based index. doQuery later reads one cached batch by that index and
 * turns it into detail rows. With sum-type sign "1" batches are cut by row count; any other sign
 * cuts only between employee numbers, so each person's rows stay in one batch, and "0" and "2"
 * also produce person subtotal rows. Sequence numbers, the batch counter, the last split employee
 * number and the running grand totals are kept as custom parameters on the shared
 * SalaryRptQueryInfo, so batches must be processed in order, and the grand total row is appended
 * only to the final batch once loading is complete.
 */
package kd.swc.hsas.report.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.CalPersonQueryHelper;
import kd.swc.hsas.report.helper.SalaryRptAlgoHelper;
import kd.swc.hsas.report.impl.SalaryDetailRptParamHandler;

/**
 * 薪资明细查询报表，按批次分页查询
 */
public class SalaryDetailQueryRpt extends SalaryRptPageAbstractPlugin{
    private final Log LOGGER = LogFactory.getLog(SalaryDetailQueryRpt.class);
    /**
     * Custom-parameter key for the employee number whose rows were moved whole into the last batch
     * of the first pass.
     */
    private final String CACHEKEY_LASTBATCHENDEMPNUMBER = "lastBatchEndEmpNumber";
    /**
     * Key in the totals map for the person count, which the total row shows in its empnumber
     * column.
     */
    private final String CACHEKEY_COUNT = "count";
    /**
     * Custom-parameter key for the totals map that is accumulated across batches.
     */
    private final String CACHEKEY_TOTALMAP = "totalMap";

    /**
     * Runs in two passes. With isLoadAll false it fetches at most queryByBatchSize id rows,
     * batches them and returns one placeholder row per batch. With isLoadAll true it fetches the
     * remaining rows without a limit and appends their batches after the existing ones. It then
     * returns null, because buildBatchDataSet yields null for the empty list.
     */
    @Override
    protected DataSet doQueryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo, boolean isLoadAll) {
        // 分批大小
        int queryByBatchSize = queryInfo.getQueryByBatchSize();
        int batchSize = queryInfo.getBatchSize();
        String selectFields = getSelectFields(queryInfo);
        // Copied so that the empnumber filter added on the second pass does not change the list
        // held by queryInfo.
        List<QFilter> filters = Lists.newArrayList(queryInfo.getFilters());
        LOGGER.info("SalaryDetailQueryRpt doQueryBatchBy filters:{}", filters);
        DynamicObjectCollection idCollection;
        timeLog.logStart("SalaryDetailQueryRpt doQueryBatchBy queryId");
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryInfo.getQueryEntityCode());
        if (!isLoadAll) {
            // 首次查询
            idCollection = HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType, selectFields,
            filters.toArray(new QFilter[0]), queryInfo.getOrderByStr(), 0, queryByBatchSize);
        } else {
            // 不是首次查询的话，需要加上上批次最后一个人员编码的过滤条件
            addEndPersonNumFilter(queryInfo, filters);
            // No row limit here. This pass must collect everything not yet batched: in person mode
            // the empnumber filter excludes rows already batched, and in mode "1"
            // collectionBatchBy skips the first queryByBatchSize rows instead.
            idCollection = HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType, selectFields,
            filters.toArray(new QFilter[0]), queryInfo.getOrderByStr());
        }
        timeLog.logEnd("SalaryDetailQueryRpt doQueryBatchBy queryId");
        // A null result is treated as no rows, so the batching and the size check below still run.
        if (idCollection == null) {
            LOGGER.info("SalaryDetailQueryRpt doQueryBatchBy idCollection is null...");
            idCollection = new DynamicObjectCollection();
        }
        logger.info("SalaryDetailQueryRpt doQueryBatchBy idCollection size：" + idCollection.size());

        // Keeps batch numbers in insertion order. Keys are 1-based and continue from the
        // totalBatch already stored on queryInfo.
        Map<Integer, List<Long>> batchIdMap = Maps.newLinkedHashMapWithExpectedSize(16);

        int totalBatch = countTotalBatch(idCollection, queryInfo, batchIdMap, queryByBatchSize, batchSize, selectFields,
                isLoadAll);

        logger.info("SalaryDetailQueryRpt doQueryBatchBy totalBatch ：" + totalBatch);
        queryInfo.setTotalBatch(totalBatch);
        // 首次查询结果小于分批大小，表示结果全部查询完，否则以首次查询为主
        if (!isLoadAll && idCollection.size() < queryByBatchSize) {
            // 将查询完标识设置为true
            queryInfo.setLoadAll(true);
            cacheIsLoadAll(queryInfo);
        } else {
            // Otherwise the flag follows the pass: false after a full first page, so a second pass
            // is still needed, and true after the second pass.
            queryInfo.setLoadAll(isLoadAll);
        }
        cacheBatchIds(queryInfo, batchIdMap);

        // One row per batch, so each placeholder row corresponds to one cached id batch.
        queryParam.byBatchInfo().setCountPerBatch(1);

        // 为了让MAP循环执行，创建一个size为 totalBatch 的list
        List<Long> queryByIds = Lists.newArrayListWithCapacity(0);
        if (!isLoadAll) {
            // Only the row count matters; every row holds 0. Example: 5 batches give 6 rows. On
            // the second pass the list stays empty.
            queryByIds = rebuildBatchIds(totalBatch + 1);
        }
        return buildBatchDataSet(queryByIds);
    }

    /**
     * Handles one batch. It reads the batch's cached ids, loads the detail rows, sorts and numbers
     * them, and adds subtotals according to the sum type. On the last batch it also appends the
     * grand total. detailDataSet is closed inside addTotalDataSet, after the subtotal step has
     * taken its own copy.
     */
    @Override
    protected DataSet doQuery(ReportQueryParam reportQueryParam, Object param, SalaryRptQueryInfo queryInfo) {
        // 当前批次
        int currentBatchIndex = reportQueryParam.byBatchInfo().getCurrentBatchIndex();
        List<Long> idList = getCurrentBatchInfo(currentBatchIndex, queryInfo);
        LOGGER.info("SalaryDetailQueryRpt doQuery currentBatchIndex:{}", currentBatchIndex);
        // A missing cache entry or an empty batch yields an empty data set with the report's row
        // meta instead of null.
        if (idList == null || idList.isEmpty()) {
            LOGGER.info("SalaryDetailQueryRpt doQuery currentBatchIndex:{} idList is null or empty, return null.", currentBatchIndex);
            return SalaryRptAlgoHelper.buildDataSet(queryInfo.getRowMeta(), null, this.getClass().getName());
        }
        timeLog.logStart("SalaryDetailQueryRpt doQuery queryDetail");
        CalPersonQueryHelper calPersonQueryHelper = new CalPersonQueryHelper();

        // 查询结果集
        DataSet detailDataSet = calPersonQueryHelper.buildDetailDataSet(queryInfo.getQueryEntityCode(), idList,
                queryInfo.getMainSelectFields(), queryInfo.getItemTypeToIdMap(), queryInfo.getDataTypeMap(),
                queryInfo.getStatisticsTagRelMap());
        timeLog.logEnd("SalaryDetailQueryRpt doQuery queryDetail");
        // Rowtype 1 marks detail rows; subtotal rows use 2 and the total row uses 3, and
        // getOrderBy can sort on this column.
        detailDataSet = detailDataSet.addField("1", "rowtype");
        String[] orderBy = getOrderBy(queryInfo);
        if (orderBy != null) {
            detailDataSet = detailDataSet.orderBy(orderBy);
        }
        //添加序号
        detailDataSet = addSeq(queryInfo, detailDataSet, idList.size());

        // A copy is passed because buildSubTotalDataSet closes its input, while detailDataSet is
        // still needed for the totals.
        DataSet resultSet = addSubTotalDataSet(queryInfo, detailDataSet.copy(), orderBy);

        return addTotalDataSet(resultSet, detailDataSet, queryInfo, currentBatchIndex);
    }

    /**
     * Sign "1" splits by row count and any other sign splits by person. Both return the last
     * 1-based batch number reached.
     */
    private int countTotalBatch(DynamicObjectCollection idCollection, SalaryRptQueryInfo queryInfo,
            Map<Integer, List<Long>> batchIdMap, int queryByBatchSize, int batchSize, String selectFields,
            boolean isLoadAll) {
        int totalBatch;
        if (queryInfo.getSumTypeSign().equals("1")) {
            totalBatch = collectionBatchBy(idCollection, queryInfo, batchIdMap, queryByBatchSize, batchSize, isLoadAll);
        } else {
            totalBatch = collectionPersonBatchBy(idCollection, queryInfo, batchIdMap, batchSize, isLoadAll,
                    selectFields);
        }
        return totalBatch;
    }

    /**
     * Numbers rows continuously across batches. A constant 1 column is turned into a running
     * balance (1, 2, 3...) and offset by lastSeq. Example: lastSeq 200 with 50 ids gives seq "201"
     * to "250" and stores 250 for the next batch. The stored offset advances by the batch's id
     * count.
     */
    private DataSet addSeq(SalaryRptQueryInfo queryInfo, DataSet detailDataSet, int size) {
        //序号处理
        Integer lastSeq = queryInfo.getCustomPara("lastSeq", Integer.class);
        if(lastSeq==null) {
            lastSeq = 0;
        }
        queryInfo.addCustomPara("lastSeq", size + lastSeq);
        detailDataSet = detailDataSet.addField("1", "seqnumber").addBalanceField("seqnumber", "seqbalance");
        detailDataSet = detailDataSet.addField("seqbalance + " + lastSeq, "balance");
        detailDataSet = detailDataSet.addField("cast(balance as string)", "seq");
        detailDataSet = detailDataSet.removeFields(new String[] { "seqnumber", "seqbalance" });
        return detailDataSet.removeFields(new String[] { "balance" });
    }

    /**
     * Cuts ids into consecutive batches of exactly batchSize; the last batch may be shorter. On
     * the second pass it starts at index queryByBatchSize, because mode "1" adds no filter and the
     * query returns the rows the first pass already batched. Example: with queryByBatchSize 1000,
     * batchSize 200 and 2500 rows, the first pass makes batches 1 to 5, and the second starts at
     * row 1000 and makes batches 6 to 13.
     */
    private int collectionBatchBy(DynamicObjectCollection idCollection, SalaryRptQueryInfo queryInfo,
            Map<Integer, List<Long>> batchIdMap, int queryByBatchSize, int batchSize, boolean isLoadAll) {
        List<Long> batchIds = Lists.newArrayListWithExpectedSize(batchSize);
        int totalBatch = queryInfo.getTotalBatch();

        for (int i = isLoadAll ? queryByBatchSize : 0; i < idCollection.size(); i++) {
            // A new batch opens at the first processed row or when the current batch holds
            // batchSize ids.
            if (i == (isLoadAll ? queryByBatchSize : 0) || batchIds.size() == batchSize) {
                totalBatch++;
                batchIds = Lists.newArrayListWithExpectedSize(batchSize);
                batchIdMap.put(totalBatch, batchIds);
            }
            batchIds.add(idCollection.get(i).getLong("id"));
        }
        return totalBatch;
    }

    /**
     * Opens a new batch only where the employee number changes and the current batch already holds
     * batchSize or more ids, so a batch can grow past batchSize to keep one person's rows
     * together. Example with batchSize 2 and numbers A,A,A,B,C,C: batch 1 gets the three A rows
     * and batch 2 gets B,C,C. Only adjacent rows with the same number stay together, so rows must
     * arrive sorted by empnumber.
     */
    private int collectionPersonBatchBy(DynamicObjectCollection idCollection, SalaryRptQueryInfo queryInfo,
            Map<Integer, List<Long>> batchIdMap, int batchSize, boolean isLoadAll, String selectFields) {
        String lastEmpNumber = "";
        //存放当前最后一个人员编码对应的id，因为会出现人员编码相同，id不同的情况
        Set<Long> lastEmpNumberIds = Sets.newHashSetWithExpectedSize(16);

        List<Long> batchIds = Lists.newArrayListWithExpectedSize(batchSize);
        int totalBatch = queryInfo.getTotalBatch();

        for (int i = 0; i < idCollection.size(); i++) {
            // 一个批次，不能把同一个人员切分到不同的批次，所以要判断人员编码是否相同
            DynamicObject dyn = idCollection.get(i);
            String currEmpNumber = dyn.getString("empnumber");
            if (i == 0 || !lastEmpNumber.equals(currEmpNumber)) {
                // Restarts tracking for the new employee number. After the loop the set holds the
                // ids of the trailing person only.
                lastEmpNumberIds = Sets.newHashSetWithExpectedSize(16);
                // 与上一人员编码不相同，当前批次已满，开启下一个批次
                if (i == 0 || batchIds.size() >= batchSize) {
                    totalBatch++;
                    batchIds = Lists.newArrayListWithExpectedSize(batchSize);
                    batchIdMap.put(totalBatch, batchIds);
                }
            }
            Long id = dyn.getLong("id");
            batchIds.add(id);
            lastEmpNumberIds.add(id);
            lastEmpNumber = currEmpNumber;
        }
        //为了防止某一人员的工资记录在多个批次，将上一批次中当前人员编码去掉，在下一批次中加上，保证一个人员是在一个批次
        if(!isLoadAll && idCollection.size() >= queryInfo.getQueryByBatchSize() && !CollectionUtils.isEmpty(batchIds)) {
            // The first page was cut at queryByBatchSize, so the trailing person may have more
            // rows beyond it. Their partial ids are removed from the last batch, and all of their
            // rows are re-queried and appended.
            batchIds.removeAll(lastEmpNumberIds);
            addPersonData(queryInfo, batchIds, lastEmpNumber, selectFields);
            // Saved so that the second pass filters out this person and every number before them,
            // through addEndPersonNumFilter.
            queryInfo.addCustomPara(CACHEKEY_LASTBATCHENDEMPNUMBER, lastEmpNumber);
        }

        return totalBatch;
    }

    /**
     * Sign "1" returns the details unchanged, "0" returns subtotal rows only, and "2" returns the
     * details plus the subtotals. The last two results are re-sorted with getOrderBy, which for
     * "2" includes rowtype as its third key.
     */
    private DataSet addSubTotalDataSet(SalaryRptQueryInfo queryInfo, DataSet detailDataSet, String[] orderBy) {
        DataSet subTotalDataSet;
        DataSet resultSet = null;
        switch (queryInfo.getSumTypeSign()) {
            case "1":
                return detailDataSet;
            case "0":
                resultSet = buildSubTotalDataSet(detailDataSet,queryInfo);
                break;
            case "2":
                // A copy is passed because building the subtotals closes its input.
                subTotalDataSet = buildSubTotalDataSet(detailDataSet.copy(), queryInfo);
                resultSet = detailDataSet.union(subTotalDataSet);
                break;
            default:
                break;
        }
        if (orderBy != null && resultSet != null) {
            resultSet = resultSet.orderBy(orderBy);
        }
        return resultSet;
    }

    /**
     * Returns null when no order string is set, so callers skip sorting. For sign "2" it inserts
     * "rowtype" as the third key and caches the result; example: "a,b,c" becomes "a,b,rowtype,c".
     * In that case the order string must hold at least two keys.
     */
    private String[] getOrderBy(SalaryRptQueryInfo queryInfo) {
        String orderByStr = queryInfo.getOrderByStr();
        if(StringUtils.isEmpty(orderByStr)) {
            return null;
        }
        String[] orderBy = orderByStr.split(",");
        if (queryInfo.getSumTypeSign().equals("2")) {
            String[] newOrderBy = queryInfo.getCustomPara("newOrderBy", String[].class);
            if (newOrderBy == null) {
                newOrderBy = new String[orderBy.length + 1];
                for(int i=0;i<newOrderBy.length;i++) {
                    if(i < 2) {
                        newOrderBy[i] = orderBy[i];
                    } else if( i == 2) {
                        newOrderBy[i] = "rowtype";
                    } else {
                        newOrderBy[i] = orderBy[i-1];
                    }
                }
                queryInfo.addCustomPara("newOrderBy", newOrderBy);
            }
            return newOrderBy;
        }
        return orderBy;
    }

    /**
     * Reads the batch that cacheBatchIds stored under pageId_batch_index. Any failure to fetch it
     * is logged and returned as null, which doQuery treats as an empty batch.
     */
    private List<Long> getCurrentBatchInfo(int currentBatchIndex, SalaryRptQueryInfo queryInfo) {
        String cacheId = queryInfo.getPageId() + "_batch_" + currentBatchIndex;
        CachedDataSet idDataSet;
        try {
            idDataSet = Algo.getCacheDataSet(cacheId);
        } catch(Exception exception) {
            LOGGER.info("SalaryDetailQueryRpt getCurrentBatchInfo getCacheDataSet(cacheId:{}) error : ", cacheId,
                    exception);
            return null;
        }
        List<Row> list = idDataSet.getList(0, idDataSet.getRowCount());
        List<Long> idList = Lists.newArrayListWithExpectedSize(idDataSet.getRowCount());
        list.forEach(obj-> {
            idList.add(obj.getLong("id"));
        });
        return idList;
    }

    private DataSet addTotalDataSet(DataSet resultSet, DataSet detailDataSet, SalaryRptQueryInfo queryInfo,
            int currentBatchIndex) {
        // detailDataSet is closed in every case, even when totals are off. Totals accumulate on
        // every batch, but the total row is unioned only onto the batch whose zero-based index is
        // totalBatch - 1, and only once loading is complete. Example: with 8 batches, that is
        // index 7.
        try {
            // 不需要处理总计时，直接return
            if (!queryInfo.isShowTotal()) {
                return resultSet;
            }
            Map<String, Object> totalRowInfoMap = cacheTotalRowInfo(detailDataSet, queryInfo);
            // 处理总计
            // 最后一批，并且是已经加载完
            if (currentBatchIndex == queryInfo.getTotalBatch() - 1 && queryInfo.isLoadAll()) {
                DataSet totalDataSet = buildTotalDataSet(detailDataSet, totalRowInfoMap);
                resultSet = resultSet.union(totalDataSet);
            }
        } finally {
            if (detailDataSet != null) {
                detailDataSet.close();
            }
        }
        return resultSet;
    }

    /**
     * 总计数据集
     * @param dataSet
     * @param totalRowInfoMap
     * @return DataSet
     */

    private DataSet buildTotalDataSet(DataSet dataSet, Map<String, Object> totalRowInfoMap) {
        // Builds one select expression per column so the total row matches the detail layout. seq
        // becomes the total label, empnumber shows the accumulated person count with its unit, and
        // rowtype is 3. Fields with accumulated values become constants, and all other columns are
        // null.
        String totalStr = ResManager.loadKDString("总计", "SalaryDetailQueryRpt_1", "swc-hsas-report");
        String personStr = ResManager.loadKDString("人次", "SalaryDetailQueryRpt_2", "swc-hsas-report");
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        String[] totalFieldNames = new String[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            Object itemValue = totalRowInfoMap.get(fieldName);
            if (fieldName.equals("seq")) {
                fieldName = "'" + totalStr + "' " + "seq";
            } else if (fieldName.equals("empnumber")) {
                fieldName = "'" + totalRowInfoMap.get(CACHEKEY_COUNT) + personStr + "' as " + "empnumber";
            } else if (fieldName.equals("rowtype")) {
                fieldName = "3" + " rowtype";
            } else if(itemValue != null){
                // toPlainString writes the sum without exponent notation; for example, a value
                // held as 1E+3 is written as 1000.
                if(itemValue instanceof BigDecimal) {
                    itemValue = ((BigDecimal)itemValue).toPlainString();
                }
                fieldName = itemValue + " " + fieldName;
            } else {
                fieldName = "null " + fieldName;
            }
            totalFieldNames[i] = fieldName;
        }
        // Grouping with no keys reduces the rows, so the constant select yields a single total row
        // rather than one per detail row.
        dataSet = dataSet.groupBy().finish();
        return dataSet.select(totalFieldNames);
    }

    /**
     * 累计当前批次的总计行信息并缓存
     * @param detailDataSet
     * @param queryInfo
     * @return
     */
    private Map<String, Object> cacheTotalRowInfo(DataSet detailDataSet, SalaryRptQueryInfo queryInfo) {
        // The map lives on the query info across batches. If it is empty, it is replaced by a new
        // map sized for one slot per sum field plus the count.
        Map<String, Object> totalRowInfoMap = queryInfo.getCustomPara(CACHEKEY_TOTALMAP, Map.class);
        /**
         * 总计行的信息：金额型字段的总值和人次的值
         */
        if (CollectionUtils.isEmpty(totalRowInfoMap)) {
            totalRowInfoMap = Maps.newLinkedHashMapWithExpectedSize(queryInfo.getSumFieldCodes().size() + 1);
            queryInfo.addCustomPara(CACHEKEY_TOTALMAP, totalRowInfoMap);
        }
        // Each counter gets its own copy because both close their input.
        itemValueCount(detailDataSet.copy(), queryInfo, totalRowInfoMap);
        fileNumberCount(detailDataSet.copy(), queryInfo, totalRowInfoMap);
        return totalRowInfoMap;
    }
    /**
     * 金额型字段合计
     * @param detailDataSet
     */

    private void itemValueCount(DataSet detailDataSet, SalaryRptQueryInfo queryInfo,
            Map<String, Object> totalRowInfoMap) {
        // Sums each sum field per currency and adds the result to the running value, treating
        // missing values as zero; example: 100 from earlier batches plus 50 here stores 150. Sums
        // from every currency group go into the same key, and the currency entry keeps the
        // currency of the last group visited.
        try {
            Set<String> sumFieldCodes = queryInfo.getSumFieldCodes();
            GroupbyDataSet groupbyDataSet = detailDataSet.groupBy(new String[]{"hsas_calpayrolltask.payrollgroupv.currency"});
            if (!CollectionUtils.isEmpty(sumFieldCodes)) {
                sumFieldCodes.forEach(groupbyDataSet::sum);
            }
            DataSet totalDataSet = groupbyDataSet.finish();
            for (Row row : totalDataSet) {
                for (String sumFieldCode : sumFieldCodes) {
                    Object oldValue = totalRowInfoMap.get(sumFieldCode);
                    if (oldValue == null) {
                        oldValue = new BigDecimal(0);
                    }
                    BigDecimal currentValue = row.getBigDecimal(sumFieldCode) == null ? new BigDecimal(0)
                            : row.getBigDecimal(sumFieldCode);
                    currentValue = currentValue.add((BigDecimal) oldValue);
                    totalRowInfoMap.put(sumFieldCode, currentValue);
                }

                totalRowInfoMap.put("hsas_calpayrolltask.payrollgroupv.currency", row.get("hsas_calpayrolltask.payrollgroupv.currency"));
            }
        } finally {
            if (detailDataSet != null) {
                detailDataSet.close();
            }
        }
    }


    /**
     * 人次合计
     * @param detailDataSet
     */
    private void fileNumberCount(DataSet detailDataSet, SalaryRptQueryInfo queryInfo,
            Map<String, Object> totalRowInfoMap) {
        // In mode "1" one person may span batches, so their numbers are kept in a set cached
        // across batches; example: A,B in batch 1 and B,C in batch 2 give 3. In person mode each
        // person sits in one batch, so the distinct numbers of each batch are added to the stored
        // count.
        try {
            int empNumberCount;
            // 明细方式下，人员编码需缓存后去重计数；其他方式按每个批次的人数相加即可
            if (queryInfo.getSumTypeSign().equals("1")) {
                Set<String> empNumberSet = queryInfo.getCustomPara("empNumberSet", Set.class);
                if (empNumberSet == null) {
                    empNumberSet = Sets.newHashSetWithExpectedSize(16);
                    queryInfo.addCustomPara("empNumberSet", empNumberSet);
                }
                collectEmpNum(detailDataSet, empNumberSet);
                empNumberCount = empNumberSet.size();
            } else {
                Set<String> currPageEmpNumberSet = Sets.newHashSetWithExpectedSize(16);
                collectEmpNum(detailDataSet, currPageEmpNumberSet);
                Object oldPersonCount = totalRowInfoMap.get(CACHEKEY_COUNT) == null ? 0
                        : totalRowInfoMap.get(CACHEKEY_COUNT);
                empNumberCount = currPageEmpNumberSet.size() + (int) oldPersonCount;
            }
            totalRowInfoMap.put(CACHEKEY_COUNT, empNumberCount);
        } finally {
            if (detailDataSet != null) {
                detailDataSet.close();
            }
        }
    }

    /**
     * Null or empty employee numbers are skipped, so they add nothing to the person count.
     */
    private void collectEmpNum(DataSet detailDataSet, Set<String> empNumberSet) {
        if (detailDataSet == null || empNumberSet == null) {
            return;
        }
        for (Row row : detailDataSet) {
            String empNumber = row.getString("empnumber");
            if (StringUtils.isEmpty(empNumber)) {
                continue;
            }
            empNumberSet.add(empNumber);
        }
    }

    /**
     * 在数据查出来后，补充小计行数据
     * @param detailDataSet
     * @param queryInfo
     * @return
     */
    private DataSet buildSubTotalDataSet(DataSet detailDataSet, SalaryRptQueryInfo queryInfo) {
        // Groups by employee number, employee id and currency and sums every sum field. It then
        // projects the result onto the detail columns in their order so it can be unioned with
        // detail rows. seq gets the subtotal label and rowtype is 2; group keys, name and sums
        // keep their values, and all other columns are null. The input is closed, so callers pass
        // a copy.
        try {
            Set<String> sumFieldCodes = queryInfo.getSumFieldCodes();
            // The resource text carries its own quotes, so it acts as a string literal in the
            // select.
            String subTotalStr = ResManager.loadKDString("'小计'", "MonthlyDeptSalaryQueryRpt_1", "swc-hsas-report");

            GroupbyDataSet subTotalGroupBy = detailDataSet
                    .groupBy(new String[]{"empnumber", "hsas_employee.id", "hsas_calpayrolltask.payrollgroupv.currency"});
            if (!CollectionUtils.isEmpty(sumFieldCodes)) {
                sumFieldCodes.forEach(subTotalGroupBy::sum);
            }
            subTotalGroupBy.maxP("hsas_calpayrolltask.payrollgroupv.currency", "name", "name");
            DataSet subTotalDataSet = subTotalGroupBy.finish();
            String[] fieldNames = detailDataSet.getRowMeta().getFieldNames();
            String[] subTotalFieldNames = new String[fieldNames.length];
            for (int i = 0; i < fieldNames.length; i++) {
                String fieldName = fieldNames[i];
                if(fieldName.equals("seq")) {
                    fieldName = subTotalStr + " " + "seq";
                } else if (fieldName.equals("rowtype")) {
                    fieldName = "2" + " rowtype";
                } else if (!sumFieldCodes.contains(fieldName) && !fieldName.equals("empnumber") && !fieldName.equals("hsas_calpayrolltask.payrollgroupv.currency") && !fieldName.equals("name") && !fieldName.equals("hsas_employee.id")) {
                    fieldName = "null " + fieldName;
                }
                subTotalFieldNames[i] = fieldName;
            }
            return subTotalDataSet.select(subTotalFieldNames);
        } finally {
            if (detailDataSet != null) {
                detailDataSet.close();
            }
        }
    }

    /**
     * 按上批次最后一个人员编码过滤查询
     * @param queryInfo
     * @param filters
     */

    private void addEndPersonNumFilter(SalaryRptQueryInfo queryInfo, List<QFilter> filters) {
        // Applies only outside mode "1" and only when a number was saved. It excludes every number
        // up to and including the one moved in collectionPersonBatchBy, using > for ascending
        // empnumber order and < otherwise. The order map must contain an empnumber entry.
        String lastBatchEndEmpNumber = queryInfo.getCustomPara(CACHEKEY_LASTBATCHENDEMPNUMBER, String.class);
        if (!queryInfo.getSumTypeSign().equals("1") && !StringUtils.isEmpty(lastBatchEndEmpNumber)) {
            Map<String, String> orderByFieldMap = queryInfo.getOrderByFieldMap();
            String employeeSortType = orderByFieldMap.get("empnumber");
            String comparator = employeeSortType.equals("ASC") ? ">" : "<";
            filters.add(new QFilter("empnumber", comparator, lastBatchEndEmpNumber));
        }
    }

    /**
     * 按最后一个人员编码查询其全部数据并补充到当前批次，保证同一人员在同一批次
     * @param queryInfo
     * @param batchIds
     * @param lastEmpNumber
     * @param selectFields
     */
    private void addPersonData(SalaryRptQueryInfo queryInfo, List<Long> batchIds, String lastEmpNumber, String selectFields) {
        // Re-queries every row of that employee with the report filters and no row limit, so the
        // person's full set of ids lands in the current last batch.
        List<QFilter> filters = Lists.newArrayList(queryInfo.getFilters());
        filters.add(new QFilter("empnumber", "=", lastEmpNumber));
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryInfo.getQueryEntityCode());
        DynamicObjectCollection idCollection = HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType, selectFields,
                filters.toArray(new QFilter[0]), queryInfo.getOrderByStr());
        for (DynamicObject obj : idCollection) {
            batchIds.add(obj.getLong("id"));
        }
    }

    /**
     * 将已分批的ID，逐一缓存
     * @param batchIdMap
     */
    private void cacheBatchIds(SalaryRptQueryInfo queryInfo, Map<Integer, List<Long>> batchIdMap) {
        // A page id is required because every cache id is built from it.
        String pageId = queryInfo.getPageId();
        if(StringUtils.isEmpty(pageId)) {
            throw new KDBizException("SalaryDetailQueryRpt cacheBatchIds : pageId can not null when cache idDataSet.");
        }
        if(CollectionUtils.isEmpty(batchIdMap)) {
            return;
        }
        for(Map.Entry<Integer, List<Long>> batchEntry : batchIdMap.entrySet()) {
            DataSet idDataSet = buildBatchDataSet(batchEntry.getValue());
            if (idDataSet == null) {
                continue;
            }
            CacheHint cacheHint = CacheHint.getDefault();
            // Batch keys start at 1 and cache ids at 0, so key 1 is stored as pageId_batch_0, the
            // index doQuery reads first.
            cacheHint.setCacheId(pageId + "_batch_" + (batchEntry.getKey()-1));
            idDataSet.cache(cacheHint);
            logger.info("SalaryDetailQueryRpt cacheBatchIds cacheHint："+cacheHint.getCacheId());
        }
    }

    /**
     * 为了让MAP循环执行，创建一个size为 totalBatch 的list
     * @param totalBatch
     * @return
     */
    private List<Long> rebuildBatchIds(int totalBatch) {
        // Placeholder rows; every value is 0.
        List<Long> queryByIds = Lists.newArrayListWithCapacity(totalBatch);
        for(int i =0; i < totalBatch; i++) {
            queryByIds.add(0L);
        }
        return queryByIds;
    }

    private String getSelectFields(SalaryRptQueryInfo queryInfo) {
        // Cached so that the id queries of both passes select the same fields: id, empnumber,
        // employee id and every order-by key, which the sorting and the person split need.
        String batchBySelectFields = queryInfo.getCustomPara("batchBySelectFields", String.class);
        if(batchBySelectFields == null) {
            Set<String> selectFields = Sets.newHashSet("id","empnumber","hsas_employee.id");
            Map<String, String> orderByFieldMap = queryInfo.getOrderByFieldMap();
            if(orderByFieldMap != null) {
                orderByFieldMap.entrySet().forEach(obj -> selectFields.add(obj.getKey()));
            }
            batchBySelectFields = String.join(",", selectFields);
            queryInfo.addCustomPara("batchBySelectFields", batchBySelectFields);
        }
        return batchBySelectFields;
    }

    private DataSet buildBatchDataSet(List<Long> ids) {
        // Returns null for an empty list. cacheBatchIds skips that result, and the second pass of
        // doQueryBatchBy returns it.
        if(CollectionUtils.isEmpty(ids)) {
            return null;
        }
        logger.info("SalaryDetailQueryRpt buildBatchDataSet ids："+ids.size());
        // A single Long id column, which getCurrentBatchInfo reads back by name.
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("id", DataType.LongType)});
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for (Object id : ids) {
            dataSetBuilder.append(new Object[] {id});
        }
        return dataSetBuilder.build();
    }

    @Override
    protected SalaryRptParamHandler getRptQueryParamHandler() {
        return new SalaryDetailRptParamHandler();
    }
}
