package kd.swc.hsas.report.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.CalPersonQueryHelper;
import kd.swc.hsas.report.impl.SalaryDptMonthSumRptParamHandler;
import kd.swc.hsbp.business.report.AdminOrgHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

public class SalaryDptMonthSumQueryRpt extends SalaryAsyncSumAbstractPlugin {
    private boolean isIncludeLower;
    private Long adminOrgId;
    private String adminOrgLongNumber;
    private Integer adminOrgLevel;
    private List<Map<String, Object>> adminOrgList;
    private Map<Long, String> adminOrgLongNumberMap;
    private int lastLevel;

    private static final String KEY_ISSHOWLOWER = "isshowlower";
    private static final String FIELD_ORGLONGNUMBER = "structlongnumber";
    private static final String FIELD_BELONGPERIODSTR = "periodstr";
    private static final String FIELD_ADMINORGNUMBER = "adminorg.number";
    private static final String FIELD_ADMINORGID = "adminorg.id";
    private static final String FIELD_ADMINORGLEVEL = "level";

    @Override
    protected void beforeQuery(ReportQueryParam reportQueryParam, Object selectObj, SalaryRptQueryInfo salaryRptQueryInfo) {
        super.beforeQuery(reportQueryParam, selectObj, salaryRptQueryInfo);
        //是否包含下级组织
        this.isIncludeLower = reportQueryParam.getFilter().getBoolean(KEY_ISSHOWLOWER);
        this.lastLevel = reportQueryParam.getFilter().getInt("lastlevel");
        this.adminOrgId = salaryRptQueryInfo.getCustomPara("adminOrgId", Long.class);
        this.adminOrgLongNumber = salaryRptQueryInfo.getCustomPara("adminOrgLongNumber", String.class);
        this.adminOrgLevel = salaryRptQueryInfo.getCustomPara("adminOrgLevel", Integer.class);
        timeLog.logStart("SalaryDptMonthSumQueryRpt beforeQuery initAllOrgData");
        Set<Long> adminOrgIds = this.initAllOrgData();
        timeLog.logEnd("SalaryDptMonthSumQueryRpt beforeQuery initAllOrgData");
        // Limits detail rows to the permitted orgs collected above. The field to filter on comes
        // from the query parameters.
        salaryRptQueryInfo.getFilters().add(new QFilter(salaryRptQueryInfo.getCustomPara("filterFieldCode", String.class), "in", adminOrgIds));
    }

    @Override
    protected boolean buildDimDataSet(ReportQueryParam reportQueryParam) {
        List<String> groupByFields = queryInfo.getGroupByFields();
        List<String> mainSelectFields = queryInfo.getMainSelectFields();
        List<String> selectFields = new ArrayList<>(10);
        Map<String, List<Long>> itemIdMap = new HashMap<>(16);
        for (String groupByField : groupByFields) {
            if (mainSelectFields.contains(groupByField)) {
                selectFields.add(groupByField);
            } else if (FIELD_ADMINORGID.equals(groupByField) && mainSelectFields.contains("hsas_empposorgrelhr.adminorg.id")) {
                selectFields.add("hsas_empposorgrelhr.adminorg.id");
            } else if (FIELD_BELONGPERIODSTR.equals(groupByField) && mainSelectFields.contains("belongperiod")) {
                selectFields.add("belongPeriod");
            } else if (groupByField.startsWith("item")) {
                // Item group fields are assumed to look like "<typecode>_<id>" with a numeric id.
                // A field with no '_' would fail at substring.
                String itemTypeCode = groupByField.substring(0, groupByField.indexOf('_'));
                String itemId = groupByField.substring(groupByField.indexOf('_') + 1);
                if (itemIdMap.get(itemTypeCode) == null) {
                    itemIdMap.put(itemTypeCode, new ArrayList<>(10));
                }
                itemIdMap.get(itemTypeCode).add(Long.valueOf(itemId));
            }
        }
        if (!selectFields.contains("id")) {
            selectFields.add("id");
        }
        // Persons are fetched in chunks of 10000 ids. The distinct-dimension check runs after each
        // chunk so an oversized query stops early.
        List<List<Object>> subCalPersonIds = ListUtils.partition(calPersonIds, DIMQUERYLIMIT);
        this.dimDataSet = new HashSet<>(16);
        CalPersonQueryHelper queryHelper = new CalPersonQueryHelper();
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(this.queryInfo.getQueryEntityCode());
        for (List<Object> subIds : subCalPersonIds) {
            try (DataSet detailDataSet = queryHelper.buildDetailDataSet(queryEntityType, subIds, selectFields, itemIdMap, this.queryInfo.getDataTypeMap(), this.queryInfo.getStatisticsTagRelMap())) {
                for (Row row : detailDataSet) {
                    this.dimDataSet.add(getDimStr(selectFields, row));
                }
            }
            if (this.dimDataSet.size() > DIMCOUNTLIMIT) {
                String message = ResManager.loadKDString("查询维度数据过大，请减少查询维度或查询数据范围后重新查询。",
                        "SalaryAsyncSumAbstractPlugin_0", "swc-hsas-report",
                        new Object[0]);
                reportQueryParam.setMessage(message);
                return false;
            }
        }
        return true;
    }

    @NotNull
    private String getDimStr(List<String> selectFields, Row row) {
        StringBuilder dimStringBuilder = new StringBuilder();
        for (String selectField : selectFields) {
            if (FIELD_ADMINORGID.equals(selectField)
                    || "hsas_empposorgrelhr.adminorg.id".equals(selectField)) {
                Long adminOrgId = row.getLong(selectField);
                String longNumber = adminOrgLongNumberMap.get(adminOrgId);
                // Org ids are reduced to the ancestor number at lastLevel, so dimensions are
                // counted at the depth the report shows.
                String tmpLongNumber = AdminOrgHelper.getAdminOrgNumberByLevel(longNumber, lastLevel);
                dimStringBuilder.append(tmpLongNumber);
            } else if ("belongPeriod".equals(selectField)) {
                Date belongPeriod = row.getDate(selectField);
                String belongPeriodStr = "";
                if (belongPeriod != null) {
                    belongPeriodStr = SWCDateTimeUtils.format(belongPeriod, "yyyy-MM");
                }
                dimStringBuilder.append(belongPeriodStr);
            } else {
                dimStringBuilder.append(row.getString(selectField));
            }
            // A separator after each value keeps combinations with the same concatenation apart.
            dimStringBuilder.append('\u0001');
        }
        return dimStringBuilder.toString();
    }

    @Override
    protected void buildPreDataSet(DataSet detailDataSet) {
        // Adds a "yyyy-MM" period string to group detail rows by month.
        detailDataSet = detailDataSet.addField("to_char(belongperiod, 'yyyy-MM')", FIELD_BELONGPERIODSTR);
        super.buildPreDataSet(detailDataSet);
    }

    @Override
    protected DataSet buildResultData() {
        timeLog.logStart("SalaryDptMonthSumQueryRpt buildResultData");
        DataSet orgDataSet = null;
        DataSet dptMonthSumDataSet = null;
        DataSet totalDataSet = null;
        DataSet resultDataSet = null;
        try {
            timeLog.logStart("SalaryDptMonthSumQueryRpt buildAdminOrgDataSet");
            orgDataSet = buildAdminOrgDataSet();
            timeLog.logEnd("SalaryDptMonthSumQueryRpt buildAdminOrgDataSet");
            timeLog.logStart("SalaryDptMonthSumQueryRpt buildDptMonthSumDataSet");
            dptMonthSumDataSet = buildDptMonthSumDataSet(preDataSet, orgDataSet);
            timeLog.logEnd("SalaryDptMonthSumQueryRpt buildDptMonthSumDataSet");
            if (isShowTotal) {
                timeLog.logStart("SalaryDptMonthSumQueryRpt buildTotalDataSet");
                // The totals are computed from a copy taken before the upward roll-up, so amounts
                // are counted once per detail org rather than again at each ancestor level.
                totalDataSet = buildTotalDataSet(dptMonthSumDataSet.copy());
                timeLog.logEnd("SalaryDptMonthSumQueryRpt buildTotalDataSet");
            }
            if (this.isIncludeLower) {
                timeLog.logStart("SalaryDptMonthSumQueryRpt buildDptMonthUpSumDataSet");
                dptMonthSumDataSet = buildDptMonthUpSumDataSet(dptMonthSumDataSet);
                timeLog.logEnd("SalaryDptMonthSumQueryRpt buildDptMonthUpSumDataSet");
            }
            timeLog.logStart("SalaryDptMonthSumQueryRpt buildSortDptMonthSumDataSet");
            dptMonthSumDataSet = buildSortDptMonthSumDataSet(dptMonthSumDataSet);
            timeLog.logEnd("SalaryDptMonthSumQueryRpt buildSortDptMonthSumDataSet");
            String[] fieldNames = this.queryInfo.getRowMeta().getFieldNames();
            // Sum type "0" shows only per-department subtotals, "1" shows only per-month rows, and
            // any other value interleaves both. Sorting by long number and then rowtype puts each
            // subtotal after its month rows.
            if ("0".equals(queryInfo.getSumTypeSign())) {
                timeLog.logStart("SalaryDptMonthSumQueryRpt buildDptSumDataSet1");
                try (DataSet dptSumDataSet = buildDptSumDataSet(dptMonthSumDataSet)) {
                    resultDataSet = dptSumDataSet.select(fieldNames)
                            .orderBy(new String[]{"structlongnumber asc"})
                            .select(fieldNames);
                }
                timeLog.logEnd("SalaryDptMonthSumQueryRpt buildDptSumDataSet1");
            } else if ("1".equals(queryInfo.getSumTypeSign())) {
                resultDataSet = dptMonthSumDataSet.select(fieldNames)
                        .orderBy(new String[]{"structlongnumber asc"})
                        .select(fieldNames);
            } else {
                timeLog.logStart("SalaryDptMonthSumQueryRpt buildDptSumDataSet2");
                // A copy is used because dptMonthSumDataSet is consumed again in the union below.
                try (DataSet dptSumDataSet = buildDptSumDataSet(dptMonthSumDataSet.copy())) {
                    resultDataSet = dptMonthSumDataSet.select(fieldNames)
                            .union(dptSumDataSet.select(fieldNames))
                            .orderBy(new String[]{"structlongnumber asc", "rowtype asc"})
                            .select(fieldNames);
                }
                timeLog.logEnd("SalaryDptMonthSumQueryRpt buildDptSumDataSet2");
            }
            if (isShowTotal) {
                // Grand total rows are appended after sorting so they stay at the end. Copies are
                // unioned because the finally block closes resultDataSet and totalDataSet.
                return resultDataSet.copy().union(totalDataSet.copy());
            } else {
                // A copy is returned because the finally block closes resultDataSet.
                return resultDataSet.copy();
            }
        } finally {
            if (dptMonthSumDataSet != null) {
                dptMonthSumDataSet.close();
            }
            if (totalDataSet != null) {
                totalDataSet.close();
            }
            if (resultDataSet != null) {
                resultDataSet.close();
            }
            if (orgDataSet != null) {
                orgDataSet.close();
            }
            timeLog.logEnd("SalaryDptMonthSumQueryRpt buildResultData");
        }
    }

    private Set<Long> initAllOrgData() {
        timeLog.logStart("SalaryDptMonthSumQueryRpt getAllSubOrg");
        List<Map<String, Object>> tmpAdminOrgList = getAllSubOrg();
        timeLog.logEnd("SalaryDptMonthSumQueryRpt getAllSubOrg");
        this.adminOrgList = new ArrayList<>(10);
        this.adminOrgLongNumberMap = new HashMap<>(16);
        Set<Long> adminOrgIds = new HashSet<>(adminOrgList.size());
        timeLog.logStart("SalaryDptMonthSumQueryRpt getAdminOrgSetByPermItem");
        Set<Long> adminOrgPermIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", "hsas_monthdeptsalsumrptquery", "47150e89000000ac", "adminorg");
        timeLog.logEnd("SalaryDptMonthSumQueryRpt getAdminOrgSetByPermItem");
        timeLog.logStart("SalaryDptMonthSumQueryRpt buildOrgSet");
        for (Map<String, Object> tmpOrgMap : tmpAdminOrgList) {
            Long tmpOrgId = MapUtils.getLong(tmpOrgMap, "orgId");
            String tmpLongNumber = MapUtils.getString(tmpOrgMap, "structLongNumber");
            int tmpLevel = AdminOrgHelper.getAdminOrgLevel(tmpLongNumber);
            //不包含下级组织时排除层级低于lastLevel的组织
            boolean isExcluded = !isIncludeLower && tmpLevel > this.lastLevel;
            // A null permission set is treated as no restriction; otherwise orgs not in the set
            // are skipped.
            boolean hasNoPerm = adminOrgPermIds != null && !adminOrgPermIds.contains(tmpOrgId);
            if (!isExcluded && !hasNoPerm) {
                Map<String, Object> tmpAdminOrgMap = new HashMap<>(16);
                tmpAdminOrgMap.put("orgId", tmpOrgId);
                tmpAdminOrgMap.put("orgName", tmpOrgMap.get("orgName"));
                tmpAdminOrgMap.put("orgNumber", tmpOrgMap.get("orgNumber"));
                tmpAdminOrgMap.put("orgLevel", tmpLevel);
                tmpAdminOrgMap.put("structLongNumber", tmpLongNumber);
                adminOrgList.add(tmpAdminOrgMap);
                this.adminOrgLongNumberMap.put(tmpOrgId, tmpLongNumber);
                adminOrgIds.add(tmpOrgId);
            }
        }
        timeLog.logEnd("SalaryDptMonthSumQueryRpt buildOrgSet");
        return adminOrgIds;
    }

    private List<Map<String, Object>> getAllSubOrg() {
        return AdminOrgHelper.getAllSubAdminOrg(this.adminOrgId);
    }

    private DataSet buildTotalDataSet(DataSet dataSet) {
        GroupbyDataSet groupByDataSet = dataSet.groupBy(new String[]{"hsas_calpayrolltask.payrollgroupv.currency"});
        for (String sumField : this.queryInfo.getSumFieldCodes()) {
            groupByDataSet = groupByDataSet.sum(sumField, sumField);
        }
        DataSet totalDataSet = groupByDataSet.finish();

        for (String groupByField : this.queryInfo.getGroupByFields()) {
            if ("hsas_calpayrolltask.payrollgroupv.currency".equals(groupByField)) {
                continue;
            }
            totalDataSet = totalDataSet.addNullField(groupByField);
        }
        totalDataSet = totalDataSet.addNullField("personnum");
        totalDataSet = totalDataSet.addNullField(FIELD_ORGLONGNUMBER);
        totalDataSet = totalDataSet.addNullField(FIELD_ADMINORGNUMBER);
        // Fills the org name columns with nulls so the grand total rows match the report row meta
        // before the select below.
        for (int i = this.adminOrgLevel; i <= lastLevel; i++) {
            totalDataSet = totalDataSet.addNullField(getOrgField(i));
        }
        // The text is wrapped in single quotes because addField takes an expression, and the
        // quotes make it a string literal.
        String title = "'".concat(ResManager.loadKDString("总计", "SalaryDptMonthSumQueryRpt_2", "swc-hsas-report",
                new Object[0])).concat("'");
        totalDataSet = totalDataSet.addField(title, "seq");
        // rowtype 3 marks grand total rows; 1 is department-month detail and 2 is department
        // subtotal. The union in buildResultData sorts on these.
        totalDataSet = totalDataSet.addField("3", "rowtype");
        String[] totalSelProps = this.queryInfo.getRowMeta().getFieldNames();
        totalDataSet = totalDataSet.select(totalSelProps);
        return totalDataSet;
    }

    private DataSet buildSortDptMonthSumDataSet(DataSet dataSet) {
        dataSet = dataSet.addField("1", "rowtype");
        dataSet = dataSet.orderBy(new String[]{"structlongnumber asc"});
        dataSet = buildSeqDataSet(dataSet);
        return dataSet;
    }

    private DataSet buildDptSumDataSet(DataSet dataSet) {
        String[] groupByFields = this.queryInfo.getCustomPara("adminOrgFieldArr", String[].class);
        //按组织横向汇总
        groupByFields = (String[]) SWCArrayUtils.concatAll(groupByFields, new String[][]{{FIELD_ADMINORGNUMBER, FIELD_ORGLONGNUMBER, "hsas_calpayrolltask.payrollgroupv.currency"}});
        GroupbyDataSet orgGroupByDataSet = dataSet.groupBy(groupByFields);
        for (String sumField : this.queryInfo.getSumFieldCodes()) {
            orgGroupByDataSet = orgGroupByDataSet.sum(sumField, sumField);
        }
        DataSet orgSumDataSet = orgGroupByDataSet.finish();
        orgSumDataSet = orgSumDataSet.addNullField(new String[]{FIELD_BELONGPERIODSTR, "personnum"});
        orgSumDataSet = orgSumDataSet.addField("2", "rowtype");
        String title = ResManager.loadKDString("小计", "SalaryDptMonthSumQueryRpt_1", "swc-hsas-report",
                new Object[0]);
        orgSumDataSet = orgSumDataSet.addField("'".concat(title).concat("'"), "seq");
        return orgSumDataSet;
    }

    private DataSet buildDptMonthSumDataSet(DataSet dataSet, DataSet orgDataSet) {
        GroupbyDataSet groupByDataSet = dataSet.groupBy(this.queryInfo.getGroupByFields().toArray(new String[0]));
        for (String sumField : this.queryInfo.getSumFieldCodes()) {
            groupByDataSet = groupByDataSet.sum(sumField, sumField);
        }
        DataSet dptMonthSumDataSet = groupByDataSet.finish();
        dptMonthSumDataSet = addPersonNumField(dptMonthSumDataSet);
        //组织排列字段
        String[] selectProperties = buildDptMonthSelectProperties();

        dptMonthSumDataSet = orgDataSet.join(dptMonthSumDataSet)
                .on(FIELD_ADMINORGID, FIELD_ADMINORGID)
                .select(selectProperties).finish();
        return dptMonthSumDataSet;
    }

    private String[] buildDptMonthSelectProperties() {
        String[] fieldNames = this.queryInfo.getRowMeta().getFieldNames();
        // Drops the leading columns and the last column of the report row meta, leaving the
        // non-org fields. The skip count is 1 plus the number of levels from adminOrgLevel to
        // lastLevel, e.g. levels 2..4 skip 4 columns. The org columns are then prepended in the
        // order buildAdminOrgRowMeta uses.
        fieldNames = Arrays.copyOfRange(fieldNames, 1 + this.lastLevel - this.adminOrgLevel + 1, fieldNames.length - 1);
        List<String> orgFieldLists = new ArrayList<>(10);
        for (int i = this.adminOrgLevel; i <= lastLevel; i++) {
            orgFieldLists.add(getOrgField(i));

            if (this.isIncludeLower) {
                orgFieldLists.add(getOrgNumberField(i));
                orgFieldLists.add(getOrgLongNumberField(i));
            }
        }
        fieldNames = (String[]) SWCArrayUtils.concatAll(orgFieldLists.toArray(new String[0]), new String[][]{fieldNames});
        return fieldNames;
    }

    private DataSet buildDptMonthUpSumDataSet(DataSet periodSumDataSet) {
        String[] fieldNames = this.queryInfo.getRowMeta().getFieldNames();
        // Keeps every report field except the first and the last, which are added per row type
        // later ("seq" is added after this step).
        fieldNames = Arrays.copyOfRange(fieldNames, 1, fieldNames.length - 1);
        DataSet dptPeriodUpSumDataSet = null;

        // One pass per level: each pass sums all detail rows under every org at level i, so a
        // parent row includes its descendants' amounts. The passes are unioned into one data set.
        for (int i = this.adminOrgLevel; i <= this.lastLevel; i++) {
            List<String> groupByFields = new ArrayList<>(10);
            for (int j = this.adminOrgLevel; j <= i; j++) {
                groupByFields.add(getOrgField(j));
            }
            groupByFields.add(getOrgNumberField(i));
            groupByFields.add(getOrgLongNumberField(i));
            groupByFields.add("hsas_calpayrolltask.payrollgroupv.currency");
            groupByFields.add(FIELD_BELONGPERIODSTR);

            GroupbyDataSet orgGroupByDataSet = periodSumDataSet.copy()
                    .where(getOrgNumberField(i).concat(" <> ' '"))
                    .groupBy(groupByFields.toArray(new String[0]));
            for (String sumField : this.queryInfo.getSumFieldCodes()) {
                orgGroupByDataSet = orgGroupByDataSet.sum(sumField, sumField);
            }
            // The return value is discarded, so personnum is only summed if GroupbyDataSet.sum
            // mutates the builder in place.
            orgGroupByDataSet.sum("personnum", "personnum");
            DataSet orgSumDataSet = null;
            try {
                orgSumDataSet = orgGroupByDataSet.finish();
                orgSumDataSet = orgSumDataSet.addField(getOrgNumberField(i), FIELD_ADMINORGNUMBER);
                orgSumDataSet = orgSumDataSet.addField(getOrgLongNumberField(i), FIELD_ORGLONGNUMBER);
                // Columns deeper than level i are nulled so a level-i subtotal does not carry a
                // child org's name.
                for (int k = i + 1; k <= this.lastLevel; k++) {
                    orgSumDataSet = orgSumDataSet.addNullField(getOrgField(k));
                }
                if (dptPeriodUpSumDataSet == null) {
                    dptPeriodUpSumDataSet = orgSumDataSet.select(fieldNames);
                } else {
                    dptPeriodUpSumDataSet = dptPeriodUpSumDataSet.union(orgSumDataSet.select(fieldNames));
                }
            } finally {
                if (orgSumDataSet != null) {
                    orgSumDataSet.close();
                }
            }
        }
        // Stays null when adminOrgLevel is greater than lastLevel, because no pass runs.
        return dptPeriodUpSumDataSet;
    }

    private String getOrgField(int index) {
        String format = "org_%d";
        return String.format(Locale.ROOT, format, index);
    }

    private String getOrgNumberField(int index) {
        String format = "orgnumber_%d";
        return String.format(Locale.ROOT, format, index);
    }

    private String getOrgLongNumberField(int index) {
        String format = "orglongnumber_%d";
        return String.format(Locale.ROOT, format, index);
    }

    private DataSet buildAdminOrgDataSet() {
        RowMeta rowMeta = buildAdminOrgRowMeta();
        Collection<Object[]> coll = buildAdminOrgData(rowMeta);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(getClass().getName()).createDataSet(new Input[]{inputs});
    }

    private Map<String, Map<String, Object>> buildAdminOrgMap() {
        Map<String, Map<String, Object>> adminOrgMap = new HashMap<>(this.adminOrgList.size());
        for (Map<String, Object> adminOrgDataMap : adminOrgList) {
            String structlongnumber = MapUtils.getString(adminOrgDataMap, "structLongNumber");
            int level = MapUtils.getInteger(adminOrgDataMap, "orgLevel");
            // Only orgs at or above lastLevel are lookup targets for the org name columns.
            if (level <= this.lastLevel) {
                adminOrgMap.put(structlongnumber, adminOrgDataMap);
            }
        }
        return adminOrgMap;
    }

    private Collection<Object[]> buildAdminOrgData(RowMeta rowMeta) {
        Map<String, Map<String, Object>> adminOrgMap = buildAdminOrgMap();
        Collection<Object[]> coll = new ArrayList<>(this.adminOrgList.size());
        Map<String, Object> tmpAdminOrgMap = null;
        // Index just past the last '!' of the selected org's long number, so substring(startIndex)
        // starts at the selected org's own segment. Example: "A!B!C" gives 4, and a child
        // "A!B!C!D" yields "C!D".
        int startIndex = this.adminOrgLongNumber.lastIndexOf('!') + 1;
        for (Map<String, Object> adminOrgDataMap : this.adminOrgList) {
            Object[] obj = new Object[rowMeta.getFieldNames().length];
            String structLongNumber = MapUtils.getString(adminOrgDataMap, "structLongNumber");
            String tmpCurrLevelLongNumber = structLongNumber.substring(startIndex);
            String[] orgNumberArray = tmpCurrLevelLongNumber.split("!");
            StringBuilder tmpNumberBuilder;
            // When the selected org has ancestors, their prefix (without the trailing '!') seeds
            // the builder so each rebuilt long number matches the structLongNumber keys in
            // adminOrgMap; at the root, startIndex is 0 and the builder starts empty.
            if (startIndex > 1) {
                tmpNumberBuilder = new StringBuilder(structLongNumber.substring(0, startIndex - 1));
            } else {
                tmpNumberBuilder = new StringBuilder();
            }

            int index = 0, levelIndex = this.adminOrgLevel;
            String tmpLongNumber = "";
            for (String orgNumber : orgNumberArray) {
                if (levelIndex > this.lastLevel) {
                    break;
                }
                if (tmpNumberBuilder.length() > 0) {
                    tmpNumberBuilder = tmpNumberBuilder.append('!');
                }
                tmpNumberBuilder = tmpNumberBuilder.append(orgNumber);
                tmpLongNumber = tmpNumberBuilder.toString();
                tmpAdminOrgMap = adminOrgMap.get(tmpLongNumber);
                // Ancestors missing from adminOrgMap (filtered by permission or deeper than
                // lastLevel) get a single space instead of null, and buildDptMonthUpSumDataSet
                // later drops rows whose org number is that space.
                obj[index] = (tmpAdminOrgMap == null ? " " : MapUtils.getString(tmpAdminOrgMap, "orgName"));
                index++;
                if (this.isIncludeLower) {
                    obj[index] = (tmpAdminOrgMap == null ? " " : MapUtils.getString(tmpAdminOrgMap, "orgNumber"));
                    index++;
                    obj[index] = tmpLongNumber;
                    index++;
                }
                levelIndex++;
            }
            // Pads the remaining org columns with a space so every row has the same width; the
            // last four slots are reserved for number, long number, level and id in the order
            // buildAdminOrgRowMeta declares them.
            for (; index < rowMeta.getFieldNames().length - 4; index++) {
                obj[index] = " ";
            }
            obj[index] = MapUtils.getString(adminOrgDataMap, "orgNumber");
            index++;
            // This is the long number truncated at lastLevel, not the org's full long number, so
            // deeper orgs roll up under their lastLevel ancestor when joined and sorted.
            obj[index] = tmpLongNumber;
            index++;
            obj[index] = MapUtils.getString(adminOrgDataMap, "orgLevel");
            index++;
            obj[index] = MapUtils.getLong(adminOrgDataMap, "orgId");

            coll.add(obj);
        }
        return coll;
    }

    private RowMeta buildAdminOrgRowMeta() {
        List<String> fieldNameLists = new ArrayList<>(10);
        List<DataType> dataTypeLists = new ArrayList<>(10);

        for (int i = this.adminOrgLevel; i <= this.lastLevel; i++) {
            fieldNameLists.add(getOrgField(i));
            dataTypeLists.add(DataType.StringType);
            if (this.isIncludeLower) {
                fieldNameLists.add(getOrgNumberField(i));
                dataTypeLists.add(DataType.StringType);
                fieldNameLists.add(getOrgLongNumberField(i));
                dataTypeLists.add(DataType.StringType);
            }
        }
        fieldNameLists.add(FIELD_ADMINORGNUMBER);
        dataTypeLists.add(DataType.StringType);
        fieldNameLists.add(FIELD_ORGLONGNUMBER);
        dataTypeLists.add(DataType.StringType);
        fieldNameLists.add(FIELD_ADMINORGLEVEL);
        dataTypeLists.add(DataType.StringType);
        fieldNameLists.add(FIELD_ADMINORGID);
        dataTypeLists.add(DataType.LongType);
        String[] fieldNames = fieldNameLists.toArray(new String[0]);
        DataType[] dataTypes = dataTypeLists.toArray(new DataType[0]);
        return RowMetaFactory.createRowMeta(fieldNames, dataTypes);
    }

    @Override
    protected SalaryRptParamHandler getRptQueryParamHandler() {
        return new SalaryDptMonthSumRptParamHandler();
    }
}
