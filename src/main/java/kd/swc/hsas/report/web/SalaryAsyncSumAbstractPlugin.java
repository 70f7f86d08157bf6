package kd.swc.hsas.report.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.CalPersonQueryHelper;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 支持分页求和的子类基类
 */
public abstract class SalaryAsyncSumAbstractPlugin extends SalaryRptBaseAbstractPlugin{

    private static final Log log = LogFactory.getLog(SalaryAsyncSumAbstractPlugin.class);

    public Integer totalCount; // 总个数
    public Integer alreadyCount; // 已经完成个数
    public boolean isLoadAllData; // 标记是否前端查询已经完毕

    public Set<String> dimDataSet; // 查询全量的维度数据集合，包含同一维度下 - （用于计算合计行的人数）

    public DataSet preDataSet; // 预计算数据集合
    public DataSet personDataSet; // 合计行的人数的临时数据集合
    public boolean isShowTotal = true; // 是否显示合计行
    // 人员
    public static final String FIELD_PERSON = "hsas_employee.id";
    // 人数
    public static final String FIELD_PERSONNUM = "personnum";
    // 分组序号
    public static final String FIELD_SEQ = "seq";

    // 每一页的数量
    public static final int PAGESIZE = 1000;
    // 薪酬核算人员id集合
    protected List<Object> calPersonIds;

    // 查询维度最大数量限制
    public static final int DIMQUERYLIMIT = 10000;

    // 查询维度数量限制
    public static final int DIMCOUNTLIMIT = 10000;

    @Override
    protected DataSet query(ReportQueryParam reportQueryParam, Object selectObj, SalaryRptQueryInfo queryInfo) {
        // 先给定一个进度值
        this.setProgress(0);
        this.queryInfo = queryInfo;

        // Counters, the page loop's end flag and the running data sets are reset on every query so
        // a previous run on the same instance does not carry over.
        totalCount = 0;
        alreadyCount = 0;
        isLoadAllData = false;
        preDataSet = null;
        personDataSet = null;
        isShowTotal = queryInfo.isShowTotal();
        calPersonIds = new ArrayList<>(10);

        timeLog.logStart("SalaryAsyncSumAbstractPlugin query beforeQuery");
        // 1.1 执行前置操作
        beforeQuery(reportQueryParam, selectObj, queryInfo);
        timeLog.logEnd("SalaryAsyncSumAbstractPlugin query beforeQuery");


        timeLog.logStart("SalaryAsyncSumAbstractPlugin query buildTotalCount");
        // 1.2 初始化总量
        buildTotalCount();
        timeLog.logEnd("SalaryAsyncSumAbstractPlugin query buildTotalCount");
        log.info("SalaryAsyncSumAbstractPlugin totalCount {}", totalCount);

        timeLog.logStart("SalaryAsyncSumAbstractPlugin query buildData");
        // 1.3 构造数据源
        DataSet resultDataSet = buildData(reportQueryParam, selectObj, queryInfo);
        timeLog.logEnd("SalaryAsyncSumAbstractPlugin query buildData");

        return resultDataSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        columns = super.getColumns(columns);
        // 计算完毕设置进度
        this.setProgress(100);
        return columns;
    }

    /**
     * 执行前置操作
     */
    protected void beforeQuery(ReportQueryParam reportQueryParam, Object selectObj, SalaryRptQueryInfo queryInfo) {
        initDetailMainSelectFields(queryInfo); // 初始化探查范围字段
    }

    /**
     * 初始化探查范围字段
     */
    private void initDetailMainSelectFields(SalaryRptQueryInfo queryInfo) {
        List<String> detailSelectProperties = queryInfo.getMainSelectFields();
        // 探查范围带上人员字段
        if (!detailSelectProperties.contains(FIELD_PERSON)) {
            detailSelectProperties.add(FIELD_PERSON);
        }
        // 单据id
        if (!detailSelectProperties.contains("id")) {
            detailSelectProperties.add("id");
        }
    }

    /**
     *  构建总的数据量
     */
    protected void buildTotalCount() {
        // 构建fliter
        List<QFilter> qFilters = new ArrayList<>(queryInfo.getFilters());
        // 查询数据实体类型
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(queryInfo.getQueryEntityCode());
        // 查询
         List<Object> list = HRQueryEntityHelper.getInstance().queryAllPkByKSql(queryEntityType, qFilters.toArray(new QFilter[0]), null);
         if (list != null) {
             // Primary keys are normalised to Long through their string form, so a non-numeric key
             // throws here.
             calPersonIds = list.stream().map(obj -> Long.parseLong(obj.toString())).collect(Collectors.toList());
             totalCount = calPersonIds.size();
         }
    }

    /**
     *  根据页码 分批获取部分薪酬核算人员id
     *  pageIndex 页码
     */
    protected List<Object> getCalPersonIds(Integer currPageIndex) {
        // Pages are fixed slices of PAGESIZE, for example page 2 covers indexes 2000 to 2999, and
        // the last page is cut to the list size.
        int startIndex = currPageIndex * PAGESIZE;
        if (calPersonIds != null && calPersonIds.size() > startIndex) {
            int endIndex = (currPageIndex + 1) * PAGESIZE;
            endIndex = calPersonIds.size() >= endIndex ? endIndex : calPersonIds.size();
            // subList returns a view over calPersonIds, not a copy.
            return calPersonIds.subList(startIndex, endIndex);
        }
        return new ArrayList<>(0);
    }

    /**
     *  构建数据集合
     */
    protected DataSet buildData(ReportQueryParam reportQueryParam, Object selectObj, SalaryRptQueryInfo queryInfo) {
        // 如果查询出来的总数为0 则没有数据
        if (totalCount == 0) {
            this.setProgress(99);
            return createEmptyDataSet();
        }

        try {
            // Stops before paging when the dimension count goes over DIMCOUNTLIMIT, and returns an
            // empty result with a message.
            if (!buildDimDataSet(reportQueryParam)) {
                this.setProgress(99);
                return createEmptyDataSet();
            };
            // 分页查询数据
            int currPageIndex = 0;
            // The loop ends only when buildPageData gets an empty page and sets isLoadAllData.
            while (!isLoadAllData) {
                timeLog.logStart("SalaryAsyncSumAbstractPlugin buildPageData");
                // 构造每一页的数据
                buildPageData(currPageIndex);
                currPageIndex += 1;
                timeLog.logEnd("SalaryAsyncSumAbstractPlugin buildPageData");
                log.info("SalaryAsyncSumAbstractPlugin alreadyCount {}", alreadyCount);
            }
            // 把最终的结果进行组装并返回
            return buildResultData();
        } finally {
            // Intermediate datasets are closed even on failure, so buildResultData and
            // addPersonNumField have to read them before this block runs.
            if (preDataSet != null) {
                preDataSet.close();
            }
            if(personDataSet != null) {
                personDataSet.close();
            }
            // 手动把进度设置到99
            this.setProgress(99);
        }
    }

    /**
     * 构建维度集合，用于统计合计行的人数
     */
    protected boolean buildDimDataSet(ReportQueryParam reportQueryParam) {
        // 分组列
        List<String> groupByFields = queryInfo.getGroupByFields();
        List<String> mainSelectFields = queryInfo.getMainSelectFields();
        // 需要查询的维度列
        List<String> selectFields = new ArrayList<>(10);
        Map<String, List<Long>> itemIdMap = new HashMap<>(16);

        for (String field : groupByFields) {
            if(mainSelectFields.contains(field)) {
                selectFields.add(field);
            } else if(field.startsWith("item")) {
                // Group fields named item<type>_<id> are split at the first underscore into a type
                // code and a numeric id, for example itemA_123 gives itemA and 123; a field
                // without an underscore throws.
                String itemTypeCode = field.substring(0,field.indexOf('_'));
                String itemId = field.substring(field.indexOf('_')+1);
                if(itemIdMap.get(itemTypeCode)==null) {
                    itemIdMap.put(itemTypeCode, new ArrayList<>(10));
                }
                itemIdMap.get(itemTypeCode).add(Long.valueOf(itemId));
            }
        }

        if(!selectFields.contains("id")) {
            selectFields.add("id");
        }

        CalPersonQueryHelper queryHelper = new CalPersonQueryHelper();
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(queryInfo.getQueryEntityCode());

        // 分批查询
        List<List<Object>> subCalPersonIds = ListUtils.partition(calPersonIds, DIMQUERYLIMIT);

        dimDataSet = new HashSet<>(16);

        for (List<Object> subIds : subCalPersonIds) {
            DataSet detailDataSet = queryHelper.buildDetailDataSet(queryEntityType, subIds,
                selectFields, itemIdMap, queryInfo.getDataTypeMap(), queryInfo.getStatisticsTagRelMap());
            try {
                if (detailDataSet != null) {
                    for (Row row : detailDataSet) {
                        dimDataSet.add(getDimStr(selectFields, row));
                    }
                } else {
                    log.error("SalaryAsyncSumAbstractPlugin buildDetailDataSet error");
                }
            } finally {
                if(detailDataSet != null) {
                    detailDataSet.close();
                }
            }

            // 查询数量超过上限，提示重新查询
            if (dimDataSet.size() > DIMCOUNTLIMIT) {
                String message =
                    ResManager.loadKDString("查询维度数据过大，请减少查询维度或查询数据范围后重新查询。", "SalaryAsyncSumAbstractPlugin_0",
                        "swc-hsas-report", new Object[0]);
                reportQueryParam.setMessage(message);

                return false;
            }
        }
        return true;
    }

    /**
     * 构造维度组合字符串
     */
    @NotNull
    private String getDimStr(List<String> selectFields, Row row) {
        StringBuilder dimStringBuilder = new StringBuilder();
        for (String selectField : selectFields) {
            // The id is left out so that rows with the same dimension values collapse into one
            // key.
            if (selectField.equals("id")) {
                continue;
            }
            // Values are joined with a separator, so different combinations with the same
            // concatenation stay apart.
            dimStringBuilder.append(row.getString(selectField)).append('\u0001');
        }
        return dimStringBuilder.toString();
    }

    /**
     * 构造每一页的数据
     */
    private void buildPageData(int currPageIndex) {
        timeLog.logStart("SalaryAsyncSumAbstractPlugin buildPageData queryId");
        // 获取需要的数据id
        List<Object> pkList = getCalPersonIds(currPageIndex);
        // 如果没有数据直接跳出循环，最后再统一处理
        if (pkList == null || pkList.size() == 0) {
            isLoadAllData = true;
            setProgress(getCurrentPercent());
            return ;
        }
        timeLog.logEnd("SalaryAsyncSumAbstractPlugin buildPageData queryId");


        timeLog.logStart("SalaryAsyncSumAbstractPlugin buildPageData queryDetail");
        CalPersonQueryHelper queryHelper = new CalPersonQueryHelper();
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(queryInfo.getQueryEntityCode());

        DataSet detailDataSet = queryHelper.buildDetailDataSet(queryEntityType, pkList, queryInfo.getMainSelectFields(),
                queryInfo.getItemTypeToIdMap(), queryInfo.getDataTypeMap(), queryInfo.getStatisticsTagRelMap());
        try {
            timeLog.logEnd("SalaryAsyncSumAbstractPlugin buildPageData queryDetail");

            timeLog.logStart("SalaryAsyncSumAbstractPlugin buildPageData buildPreDataSet");
            if (detailDataSet != null) {
                // 预计算
                buildPreDataSet(detailDataSet);
            } else {
                log.error("SalaryAsyncSumAbstractPlugin buildDetailDataSet error");
            }
            timeLog.logEnd("SalaryAsyncSumAbstractPlugin buildPageData buildPreDataSet");
        } finally {
            if(detailDataSet != null) {
                detailDataSet.close();
            }
        }

        // 最后处理已经完成的数量
        alreadyCount += pkList.size();
        setProgress(getCurrentPercent());
    }

    /**
     * 预计算
     */
    protected void buildPreDataSet(DataSet detailDataSet) {
        if ("1".equals(queryInfo.getCustomPara("countStructure", String.class))) {
            // Copies the org id into the adminorg.id name and drops the source column, so grouping
            // by adminorg.id works when structure counting is on.
            detailDataSet = detailDataSet.addField("hsas_empposorgrelhr.adminorg.id", "adminorg.id");
            detailDataSet = detailDataSet.removeFields("hsas_empposorgrelhr.adminorg.id");
        }

        // 1. 构建人数临时的DataSet
        buildPersonGroupDataSet(detailDataSet);
        // 2. 构建其他字段的 预计算DataSet
        buildGroupDataSet(detailDataSet);
    }

    /**
     * 构建预计算DataSet
     * 1. 分组
     * 2. 求和
     */
    protected void buildGroupDataSet(DataSet detailDataSet) {
        // 1.1 获取分组字段集合
        List<String> groupByFields = new ArrayList<>(queryInfo.getGroupByFields());
        List<String> fieldNameList = new ArrayList<>(groupByFields);
        // 1.2 获取求和字段集合
        Set<String> sumFieldCodes = Sets.newLinkedHashSet(queryInfo.getSumFieldCodes());
        // 1.3 根据分页数据集中的字段进行字段过滤，避免求和时找不到字段
        sumFieldCodes.retainAll(Lists.newArrayList(detailDataSet.getRowMeta().getFieldNames()));
        fieldNameList.addAll(sumFieldCodes);
        String[] fieldNames = fieldNameList.toArray(new String[0]);

        // 1.4 不是第一页，则合并之后再分组
        if (preDataSet != null) {
            // The page is trimmed to the same column order as preDataSet so the union lines up,
            // then grouped again to fold the running totals.
            detailDataSet = detailDataSet.copy().select(fieldNames).union(preDataSet);
        }
        // 2. 分组
        GroupbyDataSet groupByDataSet = detailDataSet.groupBy(groupByFields.toArray(new String[0]));
        // 3. 求和
        for (String sumField : sumFieldCodes) {
            // Nulls become 0 inside the sum, so a null value does not spread through the group
            // total.
            groupByDataSet = groupByDataSet.sum("case when " + sumField + " is null then 0 else " + sumField + " end ", sumField);
        }
        preDataSet = groupByDataSet.finish();
        preDataSet = preDataSet.select(fieldNameList.toArray(new String[0]));
    }

    /**
     * 把最终的结果进行组装
     */
    protected DataSet buildResultData() {
        // 合计行的人数在每个子类的addPersonNumField方法中加
        return preDataSet.select(queryInfo.getRowMeta().getFieldNames());
    }


    /**
     * 合计行增加人员数
     */
    public DataSet addPersonNumField(DataSet dataSet) {
        DataSet personSumDataSet = null;
        try {
            // 合并人数，统计人数，把人数添加到结果中
            StringBuilder joinStringBuilder = new StringBuilder("' '" +
                " + ");
            for (String field : queryInfo.getGroupByFields()) {
                joinStringBuilder.append(field).append("+'\u0001'+");
            }
            String joinStr = joinStringBuilder.substring(0, joinStringBuilder.length() - 1);
            dataSet = dataSet.addField(joinStr, "joinstr");

            GroupbyDataSet personGroupByDataSet = personDataSet.groupBy(queryInfo.getGroupByFields().toArray(new String[0]));
            // Distinct person ids per group, so someone who appears on several pages is counted
            // once.
            personGroupByDataSet = personGroupByDataSet.countDistinct(new String[] {FIELD_PERSON}, FIELD_PERSONNUM);
            personSumDataSet = personGroupByDataSet.finish();
            personSumDataSet = personSumDataSet.addField(joinStr, "joinstr");
            personSumDataSet = personSumDataSet.removeFields(queryInfo.getGroupByFields().toArray(new String[0]));
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            // Replaces the last column, assumed to be the placeholder count column, with the
            // person count taken from the join.
            fieldNames[fieldNames.length -1] = FIELD_PERSONNUM;
            dataSet = dataSet.join(personSumDataSet).on("joinstr", "joinstr")
                .select(fieldNames).finish();
            dataSet = addCustomFieldWhenAddPersonNumField(dataSet);
        } finally {
            if (personSumDataSet != null) {
                personSumDataSet.close();
            }
        }
        return dataSet;
    }

    /**
     * 合计行增加人员时，子类自定义字段，用不到时暂无需处理，直接返回即可
     * 该字段用于排序
     */
    protected DataSet addCustomFieldWhenAddPersonNumField(DataSet dataSet) {
        return dataSet;
    }

    /**
     * 构建seq数据集合
     */
    public DataSet buildSeqDataSet(DataSet dataSet) {
        // 用常量1的累计值生成序号
        dataSet = dataSet.addField("1","seq_str").addBalanceField("seq_str","seq_balance");
        dataSet = dataSet.addField("cast(seq_balance as string)","seq");
        dataSet = dataSet.removeFields("seq_str").removeFields("seq_balance");
        return dataSet;
    }

    /**
     * 构造空的dataSet
     */
    public DataSet createEmptyDataSet() {
        CollectionInput inputs = new CollectionInput(queryInfo.getRowMeta(), new ArrayList<>());
        return Algo.create(this.getClass().getName()).createDataSet(inputs);
    }

    /**
     * 预计算计算出来的dataset
     */
    private void buildPersonGroupDataSet(DataSet detailDataSet) {
        List<String> groupByPersonFields = new ArrayList<>(queryInfo.getGroupByFields());
        if (!groupByPersonFields.contains(FIELD_PERSON)) {
            groupByPersonFields.add(FIELD_PERSON);
        }

        DataSet currPersonDataSet = null;
        try {
            // 选择用于计算人数所需要的字段
            currPersonDataSet = detailDataSet.copy().select(groupByPersonFields.toArray(new String[0]));
            // 2. 合并第一页DataSet,分组
            if (personDataSet != null) {
                // Merged with the running set and grouped again, so each group and person pair is
                // kept once across pages.
                personDataSet = currPersonDataSet.union(personDataSet)
                    .groupBy(groupByPersonFields.toArray(new String[0])).finish();
            } else {
                // 1. 第一页，直接分组
                personDataSet = currPersonDataSet.groupBy(groupByPersonFields.toArray(new String[0])).finish();
            }
        } finally{
            if(currPersonDataSet != null) {
                currPersonDataSet.close();
            }
        }
    }

    /**
     * 计算对外发布的进度，最后一页除外
     */
    private int getCurrentPercent() {
        int percent = 0;
        if (isLoadAllData) {
            percent = 99;
        } else {
            // The done share is rounded down to 4 places and scaled to 99, for example 1500 of
            // 4000 gives 0.375 and 37; it is capped at 99 so 100 is left for getColumns.
            percent = new BigDecimal(alreadyCount).divide(new BigDecimal(totalCount), 4, BigDecimal.ROUND_DOWN)
                .multiply(new BigDecimal("99")).intValue();
            percent = percent > 99 ? 99 : percent;
        }
        log.info("SalaryAsyncSumAbstractPlugin percent {}", percent);
        return percent;
    }
}
