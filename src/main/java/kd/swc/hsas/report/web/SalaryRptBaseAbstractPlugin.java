package kd.swc.hsas.report.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsas.business.salaryrpt.SalaryRptDateLogger;
import kd.swc.hsas.business.salaryrpt.entity.SchemeAdvanceInfo;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptAmountFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptComboFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptDecimalFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 *<p>工资表通用插件</p>
 */
public abstract class SalaryRptBaseAbstractPlugin extends AbstractReportListDataPlugin {

    /**
     * 时间记录
     */
    protected SalaryRptDateLogger timeLog = new SalaryRptDateLogger(SalaryRptBaseAbstractPlugin.class);

    /**
     * 查询的参数对象
     */
    protected SalaryRptQueryInfo queryInfo;

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        timeLog.logStart("SalaryRptBaseAbstractPlugin queryBatchBy ");
        SalaryRptParamHandler rptQueryParamHandler = getRptQueryParamHandler();
        timeLog.logStart("SalaryRptBaseAbstractPlugin queryBatchBy handleRptQueryParam ");
        queryInfo = rptQueryParamHandler.handleRptQueryParam(queryParam);
        timeLog.logEnd("SalaryRptBaseAbstractPlugin queryBatchBy handleRptQueryParam ");

        // Runs after queryInfo is set so subclasses and getColumns see the parsed query; caching
        // comes after the batch query so flags it sets, such as loadAll, are stored too.
        DataSet dataSet = queryBatchBy(queryParam, queryInfo);

        // A null queryInfo from the handler is skipped here, but the batch query above has already
        // received it, so subclass batch queries must accept null.
        cacheQueryInfo(queryInfo);
        timeLog.logEnd("SalaryRptBaseAbstractPlugin queryBatchBy ");
        return dataSet;
    }

    /**
     * 获取参数处理类，不同报表有不同的处理类，子类实现此方法
     * 
     * @return SalaryRptParamHandler 报表参数处理类
     */
    protected abstract SalaryRptParamHandler getRptQueryParamHandler();

    /**
     * 查询方法，从页面缓存取出查询信息后执行查询
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object param) throws Throwable {
        timeLog.logStart("SalaryRptBaseAbstractPlugin query");
        String pageId = getPageId(reportQueryParam);
        // Returns null if this page never cached a query; the subclass query then receives null.
        queryInfo = getCacheQueryInfo(pageId);

        DataSet query = query(reportQueryParam, param, queryInfo);

        // 缓存查询信息
        cacheQueryInfo(queryInfo);
        timeLog.logEnd("SalaryRptBaseAbstractPlugin query");
        return query;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // Before any query has run there is nothing to build from, so no columns are added, not
        // even the ones passed in.
        if (queryInfo == null) {
            return Lists.newArrayList();
        }

        List<SalaryRptColumnInfo> salaryRptColumnInfoList = queryInfo.getSalaryRptColumnInfoList();
        SchemeAdvanceInfo schemeAdvanceInfo = queryInfo.getCustomPara("schemeAdvanceInfo", SchemeAdvanceInfo.class);
        // Holds every group created in this call, keyed by its header chain, so columns sharing
        // the parent headers land in the same group.
        Map<String, ReportColumnGroup> groupMap = new HashMap<>(salaryRptColumnInfoList.size());
        Set<String> needCellStyleRuleCols = Sets.newHashSetWithExpectedSize(columns.size());
        for (SalaryRptColumnInfo columnInfo : salaryRptColumnInfoList) {
            if (!columnInfo.isBuildColumn()) {
                continue;
            }

            // 由子类决定哪些字段需要设置前端规则
            if (schemeAdvanceInfo != null && schemeAdvanceInfo.isDiffValShowDiv() && needCellStyleRule(columnInfo)) {
                needCellStyleRuleCols.add(columnInfo.getFieldCode());
            }

            AbstractReportColumn column = createReportColumn(columnInfo);
            List<String> parentHeaders = columnInfo.getParentHeaders();
            // A null group means the column has no parent headers and sits at the top level.
            ReportColumnGroup group = getReportColumnGroup(parentHeaders, groupMap, columns);
            if (group != null) {
                group.getChildren().add(column);
            } else {
                columns.add(column);
            }
        }

        // Hook that runs after all configured columns are placed, so subclasses can reorder or add
        // columns.
        decorateAfterGetColumns(columns, queryInfo);

        // 缓存需要设置前端单元格规则的字段
        cacheCellStyleRules(needCellStyleRuleCols, schemeAdvanceInfo);
        return columns;
    }

    /**
     * 判断字段是否需要设置前端规则
     * 
     * @param columnInfo 字段信息类
     * @return boolean
     */
    protected boolean needCellStyleRule(SalaryRptColumnInfo columnInfo) {

        return false;
    }

    /**
     * 获取字段后置处理
     * 
     * @param columns 字段列表
     * @param queryInfo 查询信息
     */
    protected void decorateAfterGetColumns(List<AbstractReportColumn> columns, SalaryRptQueryInfo queryInfo) {

    }

    /**
     * 创建字段分组
     * 
     * @param parentHeaders 父标题
     * @param groupMap 分组
     * @param columns 列字段
     * @return ReportColumnGroup
     */
    protected ReportColumnGroup getReportColumnGroup(List<String> parentHeaders,
        Map<String, ReportColumnGroup> groupMap, List<AbstractReportColumn> columns) {

        // Walks the headers from outermost to innermost, creating any missing level, and returns
        // the innermost group.
        ReportColumnGroup group = null;
        // No headers means the column goes directly into the top-level list.
        if (CollectionUtils.isEmpty(parentHeaders)) {
            return null;
        }

        String groupKey = null;
        for (int i = 0; i < parentHeaders.size(); i++) {
            String parentHeader = parentHeaders.get(i);
            // Groups are keyed by the header chain down to this level, so the same text under
            // different parents gives separate groups.
            String parentKey = groupKey;
            groupKey = String.join("\u0001", parentHeaders.subList(0, i + 1));
            group = groupMap.get(groupKey);
            if (group == null) {
                group = new ReportColumnGroup();
                group.setCaption(new LocaleString(parentHeader));
                group.setFieldKey(parentHeader);
                groupMap.put(groupKey, group);
                int lastIndex = i - 1;
                // The first header becomes a top-level group; each deeper one is attached to the
                // group of the chain just before it, which always exists because earlier levels
                // are created first.
                if (lastIndex < 0) {
                    columns.add(group);
                } else {
                    ReportColumnGroup parentGroup = groupMap.get(parentKey);
                    parentGroup.getChildren().add(group);
                }
            }
        }
        return group;
    }

    /**
     * 创建报表列
     * 
     * @param columnInfo 列字段信息
     * @return AbstractReportColumn
     */
    protected AbstractReportColumn createReportColumn(SalaryRptColumnInfo columnInfo) {

        ReportColumn reportColumn = new ReportColumn();
        String dataType = columnInfo.getDataType();
        SalaryRptFormatInfo formatInfo = columnInfo.getFormatInfo();
        // A null dataType makes the switch throw NullPointerException; unknown types fall back to
        // text.
        switch (dataType) {
            // The plain ReportColumn is replaced below for decimal and combo types so their
            // specific setters are available.
            case "amount":
                reportColumn.setFieldType("amount");
                // 默认显示零值
                reportColumn.setZeroShow(true);
                if (formatInfo != null) {
                    // The cast assumes an amount column always carries amount format info; any
                    // other format type throws ClassCastException.
                    reportColumn.setCurrencyField(((SalaryRptAmountFormatInfo)formatInfo).getCurrencyFieldCode());
                }
                break;
            case "decimal":
                reportColumn = new DecimalReportColumn();
                reportColumn.setFieldType("decimal");
                // 默认显示零值
                reportColumn.setZeroShow(true);
                if (formatInfo != null) {
                    reportColumn.setScale(((SalaryRptDecimalFormatInfo)formatInfo).getScale());
                }
                // 薪酬项目显示零值，其他字段不显示零值
                if (columnInfo.isItem()) {
                    reportColumn.setZeroShow(true);
                } else {
                    reportColumn.setZeroShow(false);
                }
                break;
            case "integer":
                reportColumn.setFieldType("integer");
                // 薪酬项目显示零值，其他字段不显示零值
                if (columnInfo.isItem()) {
                    reportColumn.setZeroShow(true);
                } else {
                    reportColumn.setZeroShow(false);
                }
                break;
            case "date":
                reportColumn.setFieldType("date");
                break;
            case "combofield":
                reportColumn = new ComboReportColumn();
                reportColumn.setFieldType("combofield");
                if (formatInfo != null) {
                    ((ComboReportColumn)reportColumn)
                        .setComboItems(((SalaryRptComboFormatInfo)formatInfo).getValueMapItemList());
                }
                break;
            case "boolean":
                reportColumn.setFieldType("boolean");
                break;
            case "currency":
                reportColumn.setFieldType("currency");
                reportColumn.setEntityId("bd_currency");
                break;
            default:
                reportColumn.setFieldType("text");
        }

        reportColumn.setCaption(new LocaleString(columnInfo.getCaption()));
        reportColumn.setFieldKey(columnInfo.getFieldCode());
        reportColumn.setHideSingleColumnRow(false);
        // Width is passed as text, so a width of 120 becomes "120".
        reportColumn.setWidth(new LocaleString(String.valueOf(columnInfo.getColumnWidth())));

        reportColumn.setFreeze(columnInfo.isFreeze());
        reportColumn.setHide(columnInfo.isHide());

        String tipStr = columnInfo.getTip();
        if (!StringUtils.isEmpty(tipStr)) {
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipStr));
            reportColumn.setCtlTips(tips);
        }

        // Every column gets a style, even when the alignment is null.
        ColumnStyle style = new ColumnStyle();
        style.setTextAlign(columnInfo.getAlignment());
        reportColumn.setStyle(style);
        return reportColumn;
    }

    /**
     * 查询分批数据集的主逻辑，提供默认实现
     * 
     * @param queryParam 查询参数
     * @param queryInfo 查询对象
     * @return DataSet
     */
    protected DataSet queryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo) {
        // The default returns no data; subclasses override it to supply batch results.
        return null;
    }

    /**
     * 查询数据集的主逻辑抽象方法，子类必须实现
     * 
     * @param reportQueryParam 查询参数
     * @param param 其他参数
     * @param queryInfo 查询对象
     * @return DataSet
     */
    protected abstract DataSet query(ReportQueryParam reportQueryParam, Object param, SalaryRptQueryInfo queryInfo);

    /**
     * 获取报表界面pageid
     * 
     * @param queryParam 查询参数
     * @return pageId
     */
    protected String getPageId(ReportQueryParam queryParam) {

        Object pageid = queryParam.getCustomParam().get("pageid");
        if (pageid == null) {
            // Without a page id the cache cannot be located, so querying stops here.
            throw new KDBizException("pageid can not null when query data ");
        }
        return (String)pageid;
    }

    /**
     * 缓存查询信息，报表参数
     * 
     * @param queryInfo 查询信息
     */
    protected void cacheQueryInfo(SalaryRptQueryInfo queryInfo) {

        if (queryInfo == null) {
            return;
        }
        String pageId = queryInfo.getPageId();

        // The whole query object is stored as a Base64 string of Java serialization, so
        // SalaryRptQueryInfo and everything it holds must be Serializable.
        SWCPageCache pageCache = new SWCPageCache(pageId);
        pageCache.put("queryInfo", toSerializedString(queryInfo));
        pageCache.saveChanges();
    }

    /**
     * 缓存需要设置前端规则的字段
     * 
     * @param needCellStyleRuleCols 需要设置前端规则的字段
     * @param schemeAdvanceInfo 方案高级设置信息
     */
    protected void cacheCellStyleRules(Set<String> needCellStyleRuleCols, SchemeAdvanceInfo schemeAdvanceInfo) {
        // Reads the field, not a parameter, so it relies on getColumns having confirmed queryInfo
        // is non-null.
        String pageId = queryInfo.getPageId();

        SWCPageCache pageCache = new SWCPageCache(pageId);
        pageCache.put("needCellStyleRuleCols", needCellStyleRuleCols);
        if (schemeAdvanceInfo != null) {
            // Stored as "1" or "0"; with no advanced scheme info, any earlier value on this page
            // stays in place.
            pageCache.put("isChngRecShowDiv", schemeAdvanceInfo.isChngRecShowDiv() ? "1" : "0");
        }
        pageCache.saveChanges();
    }

    /**
     * 从页面缓存中获取查询参数信息
     * 
     * @param pageId 页面id
     * @return SalaryRptQueryInfo
     */
    protected SalaryRptQueryInfo getCacheQueryInfo(String pageId) {

        SWCPageCache pageCache = new SWCPageCache(pageId);
        String salaryReportQueryInfo = pageCache.get("queryInfo", String.class);
        if (salaryReportQueryInfo == null) {
            return null;
        }
        SalaryRptQueryInfo queryInfo = (SalaryRptQueryInfo)fromSerializedString(salaryReportQueryInfo);

        // 分批数据已全部加载时，从缓存同步加载状态和总批次
        if (!queryInfo.isLoadAll()) {
            Boolean isLoadAll = pageCache.get("report_isLoadAll", Boolean.class);
            if (null != isLoadAll && isLoadAll) {
                Integer totalBatch = pageCache.get("report_totalBatch", Integer.class);
                queryInfo.setLoadAll(true);
                // If the total-batch key is missing, unboxing the null total throws.
                queryInfo.setTotalBatch(totalBatch);
            }
        }

        return queryInfo;
    }

    /**
     * 任意类型对象转字符串
     * 
     * @param obj 对象
     * @return String
     */
    private String toSerializedString(Object obj) {

        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(out)) {

            os.writeObject(obj);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception ex) {
            // Serialization failures are rethrown unchecked, which aborts the query.
            throw new RuntimeException(ex);
        }
    }

    /**
     * 字符串转任意类型对象
     * 
     * @param serialized 序列化的字符串
     * @return Object 对象
     */
    private Object fromSerializedString(String serialized) {

        try (ByteArrayInputStream byteIn = new ByteArrayInputStream(Base64.getDecoder().decode(serialized));
            ObjectInputStream objIn = new ObjectInputStream(byteIn)) {

            return objIn.readObject();
        } catch (Exception ex) {
            // Corrupt or incompatible cached data raises an unchecked exception instead of
            // returning null.
            throw new RuntimeException(ex);
        }
    }

}
