/*
 * Turns a report query request into a SalaryRptQueryInfo that carries the filters, display flags,
 * column list and derived query settings of a salary report. handleRptQueryParam drives a fixed
 * sequence: it builds the base info from the custom parameters, then filters, then show settings,
 * then columns, then the derived field lists. Subclasses supply the report-specific columns
 * through buildColumnInfoList and can widen the result through protected hooks. Items and item
 * tags are looked up in bulk, and tags are expanded into their descendant tags and the numeric or
 * amount salary items linked to them.
 */
package kd.swc.hsas.report.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryrpt.RptQueryEntityHelper;
import kd.swc.hsas.business.salaryrpt.SalaryRptDateLogger;
import kd.swc.hsas.business.salaryrpt.SalaryRptItemService;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptAmountFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptComboFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptDecimalFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.SalaryRptAlgoHelper;
import kd.swc.hsas.report.helper.SalaryRptHelper;
import kd.swc.hsas.report.helper.SalaryRptQueryParamHelper;
import kd.swc.hsbp.business.report.RptShowNodeVo;
import kd.swc.hsbp.business.report.RptTypeVo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class SalaryRptParamBaseHandler implements SalaryRptParamHandler {

    private static final Log LOGGER = LogFactory.getLog(SalaryRptParamBaseHandler.class);

    /**
     * Timer used only to log the start and end of handleRptQueryParam; it belongs to each handler
     * instance.
     */
    private SalaryRptDateLogger timeLog = new SalaryRptDateLogger(LOGGER);

    /**
     * Both pageid and formid are required, and an empty or missing value throws KDBizException
     * before any lookup. The pair resolves the report type, which supplies the permission entity
     * and the query entity codes used by later filter and column steps.
     */
    protected SalaryRptQueryInfo initSalaryReportQueryInfo(ReportQueryParam queryParam) {
        String pageId = (String) queryParam.getCustomParam().get("pageid");
        String formId = (String) queryParam.getCustomParam().get("formid");
        if (StringUtils.isEmpty(pageId)) {
            throw new KDBizException("SalaryDetailQueryRpt initSalaryReportQueryInfo : pageId can not null.");
        }
        if (StringUtils.isEmpty(formId)) {
            throw new KDBizException("SalaryDetailQueryRpt initSalaryReportQueryInfo : formId can not null.");
        }

        RptTypeVo rptTypeVo = SalaryRptService.getRptTypeVo(pageId, formId);

        SalaryRptQueryInfo salaryRptQueryInfo = new SalaryRptQueryInfo();
        salaryRptQueryInfo.setPageId(pageId);
        salaryRptQueryInfo.setReportEntityCode(formId);
        salaryRptQueryInfo.setPermEntityCode(rptTypeVo.getPermEntityNum());
        salaryRptQueryInfo.setQueryEntityCode(rptTypeVo.getQueryEntityNum());

        // The whole custom parameter map is kept so later steps can read extra keys such as
        // queryItemIds and can add isSuperUser.
        salaryRptQueryInfo.setCustomParaMap(queryParam.getCustomParam());
        salaryRptQueryInfo.setQueryTraceId((String) queryParam.getCustomParam().get("queryTraceId"));
        return salaryRptQueryInfo;
    }

    /**
     * Returns the report-specific columns. The list must be mutable, because the base class
     * appends fixed columns to it and may remove item columns that are not in the queried item
     * set.
     */
    protected abstract List<SalaryRptColumnInfo> buildColumnInfoList(FilterInfo filterInfo,
                                                                     SalaryRptQueryInfo salRptQueryInfo);

    @Override
    public SalaryRptQueryInfo handleRptQueryParam(ReportQueryParam queryParam) {
        timeLog.logStart("SalaryRptParamBaseHandler handleRptQueryParam");
        SalaryRptQueryInfo salRptQueryInfo = initSalaryReportQueryInfo(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();

        buildFilters(filterInfo, salRptQueryInfo);
        addExtFilter(queryParam, salRptQueryInfo.getFilters());

        setShowConfig(filterInfo, salRptQueryInfo);
        setColumnInfoList(filterInfo, salRptQueryInfo);
        afterSetColumnInfoList(salRptQueryInfo);
        timeLog.logEnd("SalaryRptParamBaseHandler handleRptQueryParam");
        LOGGER.info("[salrpt] SalaryRptParamBaseHandler handleRptQueryParam Filters:{}", salRptQueryInfo.getFilters());
        return salRptQueryInfo;
    }

    /**
     * Extension hook that adds nothing by default. Subclasses can append to the filter list that
     * buildFilters has already stored on the query info.
     */
    protected void addExtFilter(ReportQueryParam queryParam, List<QFilter> filters) {
        return;
    }

    /**
     * setItemTypeToIdMap must run before supplementColumnOtherInfo, because the latter queries
     * item data using the type-to-id map the former builds. The fixed columns are appended first,
     * so they also go through both steps.
     */
    protected void setColumnInfoList(FilterInfo filterInfo, SalaryRptQueryInfo salRptQueryInfo) {
        List<SalaryRptColumnInfo> columnInfoList = buildColumnInfoList(filterInfo, salRptQueryInfo);
        addCustomColumnInfos(columnInfoList);
        setItemTypeToIdMap(salRptQueryInfo, columnInfoList);
        supplementColumnOtherInfo(salRptQueryInfo, columnInfoList);
        salRptQueryInfo.setSalaryRptColumnInfoList(columnInfoList);
    }

    protected void setShowConfig(FilterInfo filterInfo, SalaryRptQueryInfo salRptQueryInfo) {
        // Copies the summary type sign and the three display flags for the total row, zero columns
        // and null columns straight from the filter panel.
        salRptQueryInfo.setSumTypeSign(filterInfo.getString("sumtypesign"));
        salRptQueryInfo.setShowTotal(filterInfo.getBoolean("isshowtotal"));
        salRptQueryInfo.setShowZeroCol(filterInfo.getBoolean("isshowzero"));
        salRptQueryInfo.setShowNullCol(filterInfo.getBoolean("isshownull"));
    }

    /**
     * A missing openway is treated as "1". In that case the filters are built field by field from
     * the panel, then the common filter and the organisation and data rule filters are added. For
     * "2" or any other value, the filter's own QFilters are used unchanged.
     */
    private void buildFilters(FilterInfo filterInfo, SalaryRptQueryInfo salRptQueryInfo) {
        List<QFilter> filters;
        String openWay = filterInfo.getString("openway");

        if (openWay == null) {
            openWay = "1";
        }
        switch (openWay) {
            case "1":
                filters = parseFilters(filterInfo, salRptQueryInfo);
                // 处理查询面板的其他过滤条件
                QFilter moreFilters = parseMoreFilters(filterInfo, salRptQueryInfo);
                if (moreFilters != null) {
                    // The common filter is stored separately as well, so later steps can reach it
                    // without searching the combined list.
                    filters.add(moreFilters);
                    salRptQueryInfo.setMoreFilter(moreFilters);
                }
                List<QFilter> dataRuleQFilter = buildDataRuleFilter(filterInfo, salRptQueryInfo, filters);
                if (!CollectionUtils.isEmpty(dataRuleQFilter)) {
                    filters.addAll(dataRuleQFilter);
                }
                break;
            case "2":
            default:
                filters = filterInfo.getQFilters();
                break;
        }
        salRptQueryInfo.setOpenWay(openWay);
        salRptQueryInfo.setFilters(filters);
    }

    /**
     * 构建组织过滤条件与数据规则过滤条件
     */
    protected List<QFilter> buildDataRuleFilter(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo,
                                                List<QFilter> pageInfoFilters) {
        // Returns only the extra filters and does not change the page filters passed in. The
        // caller appends the result to its list.
        List<QFilter> filters = Lists.newArrayListWithCapacity(10);

        // 使用薪酬组织字段进行过滤
        QFilter orgFilter = SalaryRptQueryParamHelper.buildOrgFilter(filterInfo, salaryQueryInfo.getPermEntityCode());
        if (orgFilter != null) {
            filters.add(orgFilter);
        }

        // 数据规则过滤条件
        List<QFilter> dataRuleQFilter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                salaryQueryInfo.getPermEntityCode(), "47150e89000000ac");
        if (!CollectionUtils.isEmpty(dataRuleQFilter)) {
            // 过滤掉属性为"1"的条件
            dataRuleQFilter.stream()
                .filter(obj -> !StringUtils.equals(obj.getProperty(), "1"))
                .forEach(filters::add);
        }
        return filters;
    }

    protected List<QFilter> parseFilters(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo) {
        // Each filter is added only when its builder returns one, so an empty panel gives an
        // empty, mutable list that buildFilters can still extend. The super-user flag is recorded
        // in the custom parameters for later steps and does not change the filters built here.
        List<QFilter> filters = Lists.newArrayListWithCapacity(10);
        boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
        salaryQueryInfo.addCustomPara("isSuperUser", isSuperUser);

        // Payroll group and payroll scene filter through the payroll task reference. Employee
        // group filters on its own field.
        QFilter payRollGroupFilter =
            SalaryRptQueryParamHelper.buildBaseDataIdFilter(filterInfo, "payrollgroup",
                "hsas_calpayrolltask.payrollgroup");
        if (payRollGroupFilter != null) {
            filters.add(payRollGroupFilter);
        }
        QFilter payRollSceneFilter =
            SalaryRptQueryParamHelper.buildBaseDataIdFilter(filterInfo, "payrollscene",
                "hsas_calpayrolltask.payrollscene");
        if (payRollSceneFilter != null) {
            filters.add(payRollSceneFilter);
        }
        QFilter empGroupFilter = SalaryRptQueryParamHelper.buildBaseDataIdFilter(filterInfo,
            "empgroup", "empgroup");
        if (empGroupFilter != null) {
            filters.add(empGroupFilter);
        }
        QFilter laborRelTypeFilter = SalaryRptQueryParamHelper.buildLaborRelTypeFilter(filterInfo);
        if (laborRelTypeFilter != null) {
            filters.add(laborRelTypeFilter);
        }

        QFilter currencyFilter = SalaryRptQueryParamHelper.buildCurrencyFilter(filterInfo);
        if (currencyFilter != null) {
            filters.add(currencyFilter);
        }
        QFilter calStatusFilter = SalaryRptQueryParamHelper.buildCalStatusFilter(filterInfo);
        if (calStatusFilter != null) {
            filters.add(calStatusFilter);
        }
        QFilter onholdStatusFilter = SalaryRptQueryParamHelper.buildOnholdStatusFilter(filterInfo);
        if (onholdStatusFilter != null) {
            filters.add(onholdStatusFilter);
        }
        return filters;
    }

    protected QFilter parseMoreFilters(FilterInfo filterInfo, SalaryRptQueryInfo salRptQueryInfo) {
        // Looks up the common filter kept under the query entity code. It gives null when the
        // panel set none for that entity.
        return (QFilter) filterInfo.getCommFilter().get(salRptQueryInfo.getQueryEntityCode());
    }

    /**
     * 追加固定列
     */
    protected List<SalaryRptColumnInfo> addCustomColumnInfos(List<SalaryRptColumnInfo> columnInfos) {
        SalaryRptColumnInfo currencyCol = new SalaryRptColumnInfo(
            "hsas_calpayrolltask.payrollgroupv.currency", SalaryRptHelper.getCurrencyLocal().toString(),
            120, "currency", true, true);
        currencyCol.setGroupBy(true);
        columnInfos.add(currencyCol);

        SalaryRptColumnInfo rowTypeCol = new SalaryRptColumnInfo("rowtype",
            "rowtype", 120, "text", false, true);
        columnInfos.add(rowTypeCol);

        SalaryRptColumnInfo idCol = new SalaryRptColumnInfo("id",
            "id",
            120, "text", true, true);
        idCol.setBuildColumn(false);
        columnInfos.add(idCol);

        return columnInfos;
    }

    /**
     * Walks the final column list once and fills the settings the query engine needs: RowMeta
     * names and types, summable fields, main select fields, group and relate fields, and sort
     * order. It does nothing when the list is null or empty.
     */
    protected void afterSetColumnInfoList(SalaryRptQueryInfo salRptQueryInfo) {
        List<SalaryRptColumnInfo> columnInfoList = salRptQueryInfo.getSalaryRptColumnInfoList();
        if (CollectionUtils.isEmpty(columnInfoList)) {
            return;
        }

        Set<String> sumFieldCodes = Sets.newHashSetWithExpectedSize(columnInfoList.size());
        List<String> fieldNameList = new ArrayList<>(columnInfoList.size());
        List<DataType> algoDataTypeList = new ArrayList<>(columnInfoList.size());
        Map<String, String> dataTypeMap = Maps.newHashMapWithExpectedSize(columnInfoList.size());
        // 主要实体查询字段
        List<String> mainSelectFields = Lists.newArrayListWithCapacity(10);
        // 排序字段根据排序顺序值，放在固定大小为5的数组中 0-4
        String[] orderByFieldArray = new String[5];

        // 按照是否分组字段
        List<String> groupByFields = Lists.newArrayListWithCapacity(10);
        // 按照是否关联字段
        List<String> relateFields = Lists.newArrayListWithCapacity(10);

        for (int i = 0; i < columnInfoList.size(); i++) {
            SalaryRptColumnInfo columnInfo = columnInfoList.get(i);
            String dataType = columnInfo.getDataType();
            String fieldCode = columnInfo.getFieldCode();
            String dbFieldCode = columnInfo.getDbFieldCode();

            // Only build columns enter the RowMeta and the data type map, so the names and types
            // lists stay the same length and in the same order.
            if (columnInfo.isBuildColumn()) {
                fieldNameList.add(fieldCode);
                // 数据类型
                algoDataTypeList.add(SalaryRptAlgoHelper.getAlgoDataType(dataType));
                // 维护数据类型
                dataTypeMap.put(fieldCode, dataType);
            }

            // Item columns are summed when their type is amount, decimal or integer, and they are
            // never added to the main select fields. Non-item query columns select by their
            // database field code and fall back to the field code when it is empty.
            if (columnInfo.isItem()) {
                // 若薪酬项目是金额，数值，整型,就加入到sumFieldCodes中
                if (dataType.equals("amount")
                    || dataType.equals("decimal")
                    || dataType.equals("integer")) {
                    sumFieldCodes.add(fieldCode);
                }
            } else {
                if (columnInfo.isQuery()) {
                    if (!StringUtils.isEmpty(dbFieldCode)) {
                        mainSelectFields.add(dbFieldCode);
                    } else {
                        mainSelectFields.add(fieldCode);
                    }
                }
            }

            // Group-by takes priority: a column flagged both group-by and relate is listed only as
            // group-by.
            if (columnInfo.isGroupBy()) {
                groupByFields.add(fieldCode);
            } else if (columnInfo.isRelate()) {
                relateFields.add(fieldCode);
            }

            int sort = columnInfo.getSort();
            // 排序值大于0的字段按排序值放入数组
            if (sort > 0) {
                // The field and sort type are packed as "field&type". For example, fieldCode
                // empnumber with sortType asc and sort 2 gives slot 1 the value "empnumber&asc".
                String orderField = fieldCode + "&" + columnInfo.getSortType();
                orderByFieldArray[sort - 1] = orderField;
            }
        }
        Map<String, String> orderByFieldMap = Maps.newLinkedHashMapWithExpectedSize(orderByFieldArray.length);
        // Reads the slots in order, so the map keeps sort priority. Each entry is split at the
        // first '&', so "empnumber&asc" becomes the key empnumber with the value asc. Empty slots
        // are skipped.
        Arrays.stream(orderByFieldArray).filter(obj -> !StringUtils.isEmpty(obj))
            .forEach(obj -> orderByFieldMap.put(obj.substring(0, obj.indexOf('&')), obj.substring(obj.indexOf('&') + 1)));
        salRptQueryInfo.setOrderByFieldMap(addCustomOrderByField(salRptQueryInfo, orderByFieldMap));
        salRptQueryInfo.setSumFieldCodes(sumFieldCodes);

        // 设置algo算法需要的RowMeta与数据类型
        salRptQueryInfo.setRowMeta(
            new RowMeta(fieldNameList.toArray(new String[0]), algoDataTypeList.toArray(new DataType[0])));
        // Merges into any data type map already present instead of replacing it, so entries added
        // earlier, such as tag item types from cacheTagItemRelMap, are kept.
        if (salRptQueryInfo.getDataTypeMap() == null) {
            salRptQueryInfo.setDataTypeMap(dataTypeMap);
        } else {
            salRptQueryInfo.getDataTypeMap().putAll(dataTypeMap);
        }

        salRptQueryInfo.setMainSelectFields(mainSelectFields);
        salRptQueryInfo.setGroupByFields(groupByFields);
        salRptQueryInfo.setRelateFields(relateFields);
    }

    /**
     * Extension hook that returns the sort map unchanged by default. Its result is what gets
     * stored, so an override may return a different map.
     */
    protected Map<String, String> addCustomOrderByField(SalaryRptQueryInfo salRptQueryInfo,
                                                        Map<String, String> orderByFieldMap) {
        return orderByFieldMap;
    }

    /**
     * Fills in captions and format info for each column, using item records for item columns and
     * query entity properties for the others. It then expands any item tags into their linked
     * items. Columns whose item record or property cannot be found are logged and left unchanged.
     */
    protected void supplementColumnOtherInfo(SalaryRptQueryInfo queryInfo,
                                             List<SalaryRptColumnInfo> columnInfoList) {
        Map<String, DynamicProperty> fieldPropMap =
            RptQueryEntityHelper.getQueryEntityDynPropMap(queryInfo.getQueryEntityCode());
        Map<String, Map<Long, DynamicObject>> itemTypeToItemDynMap =
            SalaryRptItemService.queryItemMap(queryInfo.getItemTypeToIdMap());
        // Created lazily, only when a non-item column has no caption, so reports whose captions
        // are all supplied never construct it.
        SalaryRptService salaryRptService = null;
        for (SalaryRptColumnInfo columnInfo : columnInfoList) {
            if (columnInfo.isItem()) {
                // 封装项目相关字段信息(字段名称,格式)
                Map<Long, DynamicObject> itemDynMap = itemTypeToItemDynMap.get(columnInfo.getItemType());
                // An item type with no loaded records skips the column silently. A missing single
                // item is logged below.
                if (CollectionUtils.isEmpty(itemDynMap)) {
                    continue;
                }
                long itemId = columnInfo.getItemId();
                DynamicObject itemDyn = itemDynMap.get(itemId);
                if (itemDyn == null) {
                    LOGGER.info("SalaryRptParamBaseHandler supplementColumnOtherInfo itemDyn is null id = {}",
                        itemId);
                    continue;
                }
                String name = itemDyn.getString("name");
                if (StringUtils.isEmpty(columnInfo.getCaption())) {
                    columnInfo.setCaption(name);
                } else {
                    // 替换父名称为当前字段名称
                    List<String> parentHeaders = columnInfo.getParentHeaders();
                    if (!CollectionUtils.isEmpty(parentHeaders)
                        && parentHeaders.remove(String.valueOf(itemId))) {
                        parentHeaders.add(name + " ");
                    }
                }
                initItemDataFormatInfo(columnInfo, itemDyn);
            } else {
                // 当前字段如果没有传入字段名称，根据字段标识获取字段名称
                if (StringUtils.isEmpty(columnInfo.getCaption())) {
                    if (salaryRptService == null) {
                        // 封装字段的相关信息
                        salaryRptService = new SalaryRptService(queryInfo.getReportEntityCode());
                    }
                    RptShowNodeVo fieldAttr = salaryRptService.getFieldAliasAtt(columnInfo.getFieldCode());
                    if (fieldAttr != null) {
                        columnInfo.setCaption(fieldAttr.getName());
                    }
                }
                // 封装字段相关信息(字段类型,格式)
                DynamicProperty dynamicProperty = fieldPropMap.get(columnInfo.getFieldCode());
                if (dynamicProperty == null) {
                    LOGGER.info("SalaryRptParamBaseHandler supplementColumnOtherInfo fieldDyn is null fieldCode = {}",
                        columnInfo.getFieldCode());
                    continue;
                }
                // Hidden non-item columns keep whatever data type and format they already had.
                if (!columnInfo.isHide()) {
                    initFieldDataFormatInfo(columnInfo, dynamicProperty);
                }
            }
        }
        // 设置薪酬项目标签关联的薪酬项目(子父级)
        Map<Long, DynamicObject> tagMap = itemTypeToItemDynMap.get(SalaryRptItemTypeEnum.ITEMTAG.getCode());
        cacheTagItemRelMap(queryInfo, tagMap);
    }

    // 封装薪酬项目字段的列信息
    private void initItemDataFormatInfo(SalaryRptColumnInfo columnInfo, DynamicObject itemDyn) {
        SalaryRptFormatInfo dataFormatInfo = null;
        String dataType = columnInfo.getDataType(); // 字段数据类型
        switch (dataType) {
            case "amount":
                dataFormatInfo = new SalaryRptAmountFormatInfo(dataType);
                break;
            case "decimal":
                String scaleCode =
                    SalaryRptItemService.getItemScaleFieldCode(SalaryRptItemTypeEnum.getEnumByCode(columnInfo.getItemType()).getEntityCode());
                if (!StringUtils.isEmpty(scaleCode)) {
                    dataFormatInfo = new SalaryRptDecimalFormatInfo(dataType, itemDyn.getInt(scaleCode));
                } else {
                    dataFormatInfo = new SalaryRptDecimalFormatInfo(dataType, 10);
                }
                break;
            default:
                break;
        }

        columnInfo.setFormatInfo(dataFormatInfo);
    }

    // 封装字段的列信息
    private void initFieldDataFormatInfo(SalaryRptColumnInfo columnInfo, DynamicProperty property) {
        String dataType = "text";// 默认值
        SalaryRptFormatInfo dataFormatInfo = null;
        if (property instanceof IntegerProp) {
            dataType = "text";
        } else if (property instanceof DecimalProp) {
            dataType = "decimal";
            dataFormatInfo = new SalaryRptDecimalFormatInfo(dataType, ((DecimalProp) property).getScale());
        } else if (property instanceof DateProp || property instanceof DateTimeProp) {
            dataType = "date";
        } else if (property instanceof ComboProp) {
            dataType = "combofield";
            dataFormatInfo = new SalaryRptComboFormatInfo(dataType, ((ComboProp) property).getComboItems());
        } else if (property instanceof BooleanProp) {
            dataType = "combofield";
            dataFormatInfo = new SalaryRptComboFormatInfo(dataType, buildBooleanValueMapItem());
        }

        columnInfo.setDataType(dataType);
        columnInfo.setFormatInfo(dataFormatInfo);
    }

    /**
     * Builds the item type to item id map from columns that are both items and queried. When the
     * base64 queryItemIds parameter is present, non-tag item columns whose id is not in the set
     * for their entity code are removed from the column list itself. For example, item 7 with a
     * set of {5, 9} is dropped, and a missing set drops every item of that type. Tag columns are
     * always kept.
     */
    private void setItemTypeToIdMap(SalaryRptQueryInfo salRptQueryInfo, List<SalaryRptColumnInfo> columnInfoList) {
        if (CollectionUtils.isEmpty(columnInfoList)) {
            return;
        }
        // 取到薪酬项目字段封装到map<type, List<id>>中
        Map<String, Set<Long>> queryItemIdsMap = null;
        // 查询返回项目主键id
        String queryItemIdStr = salRptQueryInfo.getCustomPara("queryItemIds", String.class);
        if (!StringUtils.isEmpty(queryItemIdStr)) {
            queryItemIdsMap = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(queryItemIdStr);
        }

        Map<String, List<Long>> itemIdMap = Maps.newHashMapWithExpectedSize(4);
        Iterator<SalaryRptColumnInfo> iterator = columnInfoList.iterator();
        while (iterator.hasNext()) {
            SalaryRptColumnInfo columnInfo = iterator.next();
            if (columnInfo.isItem() && columnInfo.isQuery()) {
                String itemType = columnInfo.getItemType();
                long itemId = columnInfo.getItemId();
                if (queryItemIdsMap != null) {
                    Set<Long> queryItemIds =
                        queryItemIdsMap.get(SalaryRptItemTypeEnum.getEntityCodeByCode(itemType));
                    if (!SalaryRptItemTypeEnum.ITEMTAG.getCode().equals(itemType)) { // 标签外的项目加入起算条件后需要做过滤处理
                        if (queryItemIds == null || !queryItemIds.contains(itemId)) {
                            iterator.remove();
                            continue;
                        }
                    }
                }
                // Ids are appended in column order. A duplicate item column adds its id again,
                // because the lists are not deduplicated.
                List<Long> itemIds = itemIdMap.computeIfAbsent(columnInfo.getItemType(),
                    key -> Lists.newArrayListWithCapacity(10));
                itemIds.add(columnInfo.getItemId());
            }
        }
        salRptQueryInfo.setItemTypeToIdMap(itemIdMap);
    }

    /**
     * Maps both "1"/"0" and "true"/"false" to the localized yes and no texts, so a boolean column
     * shows the same label whichever form the stored value takes.
     */
    private List<ValueMapItem> buildBooleanValueMapItem() {
        List<ValueMapItem> items = Lists.newArrayListWithExpectedSize(4);
        LocaleString yesStr = new LocaleString(ResManager.loadKDString("是", "SalaryRptParamBaseHandler_0",
            "swc-hsas-report", new Object[0]));

        ValueMapItem yesItem = new ValueMapItem();
        yesItem.setImageKey("1");
        yesItem.setValue("1");
        yesItem.setName(yesStr);
        ValueMapItem trueItem = new ValueMapItem();
        trueItem.setImageKey("true");
        trueItem.setValue("true");
        trueItem.setName(yesStr);

        LocaleString noStr = new LocaleString(ResManager.loadKDString("否", "SalaryRptParamBaseHandler_1",
            "swc-hsas-report", new Object[0]));
        ValueMapItem noItem = new ValueMapItem();
        noItem.setImageKey("0");
        noItem.setValue("0");
        noItem.setName(noStr);
        ValueMapItem falseItem = new ValueMapItem();
        falseItem.setImageKey("false");
        falseItem.setValue("false");
        falseItem.setName(noStr);

        items.add(yesItem);
        items.add(trueItem);
        items.add(noItem);
        items.add(falseItem);
        return items;
    }

    /**
     * 维护标签树与小节点信息的关联关系
     */
    private void cacheTagItemRelMap(SalaryRptQueryInfo salRptQueryInfo, Map<Long,
        DynamicObject> tagMap) {
        LOGGER.info("cacheTagItemRelMap start");
        // 获取当前页面需要展示的标签项目
        Map<String, List<Long>> itemTypeToIdMap = salRptQueryInfo.getItemTypeToIdMap();
        if (itemTypeToIdMap == null || itemTypeToIdMap.size() == 0) {
            return;
        }

        List<Long> tagIdList = itemTypeToIdMap.get(SalaryRptItemTypeEnum.ITEMTAG.getCode());
        if (tagIdList == null || tagIdList.size() == 0) {
            return;
        }

        // 标签信息
        DynamicObjectCollection tagDataList = getStatisticstagData(tagIdList, tagMap);
        // Inverts the parent links of the queried tags into parent id to child ids, which is what
        // the recursive walk reads.
        Map<Long, List<Long>> parentNodeRelMap = new HashMap<>(tagDataList.size());
        // 父节点下有哪些子节点
        for (DynamicObject tag : tagDataList) {
            List<Long> childrenList = parentNodeRelMap.computeIfAbsent(tag.getLong("parent.id"), single -> new ArrayList<>(10));
            childrenList.add(tag.getLong("id")); // 当前标签下有哪些子标签
        }

        // 根据树形结构维护 标签-小节点 关系
        Map<Long, Set<Long>> dataMap = new HashMap<>(16);
        Set<Long> tagIdParamSet = new HashSet<>(tagDataList.size());

        Set<Long> tempSet = null;
        // 查询起算点所有标签,查询与这些标签相关的所有下级标签
        for (Long tagId : tagIdList) {
            tempSet = new HashSet<>(16);
            tempSet.add(tagId);
            handleTagTreeData(tagId, parentNodeRelMap, tempSet);
            dataMap.put(tagId, tempSet);
            // 标签id集合
            tagIdParamSet.addAll(tempSet);
        }

        // 获取小节点薪酬项目，并维护其关系 <标签ID-List<薪酬项目ID>>
        Map<String, String> dataTypeMap = new HashMap<>(16);
        // Fills dataTypeMap as a side effect with each found item's type, keyed the same way as
        // item columns.
        Map<Long, List<Long>> salaryItemMap = getSalaryItemDataMap(tagIdParamSet, dataTypeMap);

        // 最终 标签-薪酬项目 关系结果
        Map<Long, List<Long>> statisticsTagRelMap = Maps.newHashMapWithExpectedSize(16);
        // Every requested tag gets an entry, possibly an empty list when none of its tags has
        // linked items.
        for (Map.Entry<Long, Set<Long>> entry : dataMap.entrySet()) {
            List<Long> itemIdList = statisticsTagRelMap.computeIfAbsent(entry.getKey(), single -> new ArrayList<>(10));
            for (Long tagId : entry.getValue()) {
                List<Long> tempList = salaryItemMap.get(tagId);
                if (tempList != null) {
                    itemIdList.addAll(tempList);
                }
            }
        }

        LOGGER.info("statisticsTagRelMap => {}", statisticsTagRelMap.toString());
        // 小节点薪酬项目与查询项目合并
        // 小节点项目
        Set<Long> itemIdSet = new HashSet<>(16);
        statisticsTagRelMap.values().stream().forEach(obj -> itemIdSet.addAll(obj));
        // 查询起算点已有项目
        List<Long> salaryItemIdList = itemTypeToIdMap.get(SalaryRptItemTypeEnum.ITEM.getCode());
        if (salaryItemIdList == null) {
            salaryItemIdList = new ArrayList<>(10);
        }

        // 合并
        for (Long id : itemIdSet) {
            if (!salaryItemIdList.contains(id)) {
                salaryItemIdList.add(id);
            }
        }

        // 最终参与计算的列表
        itemTypeToIdMap.put(SalaryRptItemTypeEnum.ITEM.getCode(), salaryItemIdList);

        salRptQueryInfo.setItemTypeToIdMap(itemTypeToIdMap);
        // ID，薪酬项目关系维护
        salRptQueryInfo.setStatisticsTagRelMap(statisticsTagRelMap);
        // 最终需要查询的薪酬项目 字段：薪酬项目类型
        if (salRptQueryInfo.getDataTypeMap() == null) {
            salRptQueryInfo.setDataTypeMap(dataTypeMap);
        } else {
            salRptQueryInfo.getDataTypeMap().putAll(dataTypeMap);
        }
        LOGGER.info("cacheTagItemRelMap end");
    }

    /**
     * Loads the salary items that have one of the given tags, whose enable value is not "10", and
     * whose data type is numeric or amount. It returns tag id to item ids.
     */
    private Map<Long, List<Long>> getSalaryItemDataMap(Set<Long> tagIdParamSet, Map<String, String> dataTypeMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,statisticstag.id,datatype.id"; // 薪酬项目id + 标签id + 数据类型
        QFilter filter = new QFilter("statisticstag.id", "in", tagIdParamSet);
        filter.and("enable", "!=", "10");
        // 数据类型为 金额 或 数值
        filter.and("datatype.id", "in", new Long[] {
            Long.valueOf(DataTypeEnum.NUMBERIC.getDbId()), Long.valueOf(DataTypeEnum.AMOUNT.getDbId())
        });
        DynamicObjectCollection dataList = helper.queryOriginalCollection(fields, new QFilter[] {
            filter
        });

        // 标签id-列表薪酬项目id
        Map<Long, List<Long>> salaryItemMap = new HashMap<>(dataList.size());
        String key = null;
        String value = null;
        for (DynamicObject obj : dataList) {
            List<Long> idList = salaryItemMap.computeIfAbsent(obj.getLong("statisticstag.id"), single -> new ArrayList<>(10));
            idList.add(obj.getLong("id"));
            // 一并维护数据类型
            key = SalaryRptItemTypeEnum.ITEM.getCode() + "_" + obj.getLong("id");
            if (DataTypeEnum.NUMBERIC.getDbId() == obj.getLong("datatype.id")) {
                value = (String) SalaryRptService.getRlsMap().get("num");
            } else {
                value = (String) SalaryRptService.getRlsMap().get("amount");
            }
            dataTypeMap.put(key, value);
        }
        return salaryItemMap;
    }

    /**
     * 递归收集所有下级节点
     */
    private void handleTagTreeData(Long tagId, Map<Long, List<Long>> parentNodeRelMap, Set<Long> tempSet) {
        List<Long> childList = parentNodeRelMap.get(tagId);
        if (SWCListUtils.isEmpty(childList)) {
            return;
        }

        for (Long id : childList) {
            tempSet.add(id);
            handleTagTreeData(id, parentNodeRelMap, tempSet);
        }
    }

    /**
     * 标签信息
     */
    private DynamicObjectCollection getStatisticstagData(List<Long> tagIdList, Map<Long, DynamicObject> tagMap) {
        // 查询这些标签及其下的所有子标签
        QFilter filter = new QFilter("id", "in", tagIdList);
        String longNumberValue = null;
        for (DynamicObject obj : tagMap.values()) {
            // A parent id of 0 marks a root tag, whose number starts the long number, so its
            // pattern has no leading wildcard.
            if (obj.getLong("parent.id") == 0L) {
                longNumberValue = obj.getString("number") + ".%";
            } else {
                longNumberValue = "%." + obj.getString("number") + ".%";
            }
            filter.or(new QFilter("longnumber", "like", longNumberValue));
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_statisticstag");
        String fields = "id,number,longnumber,parent.id";
        return helper.queryOriginalCollection(fields, new QFilter[] {
                filter
            }, "longnumber asc");
    }
}
