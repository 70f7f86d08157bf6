/*
 * Adjusts the common report query-parameter handling for the salary comparison report. It points
 * the scheme entity to the comparison scheme and adds no time filter. Each non-group salary-item
 * column gets current-period and previous-period columns under a shared parent header, and the
 * original column becomes the difference column. loadAdvancedSetting stores a SchemeAdvanceInfo
 * under KEY_SCHEMEADVANCEINFO, and decorateColumnInfo reads it to show or hide the difference and
 * to add a growth-rate column. decorateColumnInfo finds nothing unless loadAdvancedSetting has run
 * on the same query info.
 */
package kd.swc.hsas.report.impl;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.business.salaryrpt.entity.SchemeAdvanceInfo;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 进行工资对比报表查询参数处理。
 *
 */
public class SalaryDiffRptParamHandler extends SalaryRptParamCommonHandler {

    private static final Log LOGGER = LogFactory.getLog(SalaryDiffRptParamHandler.class);

    /**
     * This custom-parameter key links the value written by loadAdvancedSetting to the read in
     * decorateColumnInfo.
     */
    public static final String KEY_SCHEMEADVANCEINFO = "schemeAdvanceInfo";

    @Override
    protected SalaryRptQueryInfo initSalaryReportQueryInfo(ReportQueryParam queryParam) {
        SalaryRptQueryInfo queryInfo = super.initSalaryReportQueryInfo(queryParam);
        // 对比报表方案实体不同
        queryInfo.addCustomPara("schemeEntity", "hsas_sadiffrptdipschm");
        return queryInfo;
    }
    
    @Override
    protected void buildTimeFilter(List<QFilter> filterList, FilterInfo filterInfo) {
        // 不构建时间过滤条件
    }

    @Override
    protected void afterCreateColumnInfo(List<SalaryRptColumnInfo> columnInfos, SalaryRptColumnInfo columnInfo, DynamicObject schemeEntry) {
        super.afterCreateColumnInfo(columnInfos, columnInfo, schemeEntry);
        //变动标识通过两期是否同时存在来判断，不在查询条件中展示
        if ("changeflag".equals(columnInfo.getFieldCode())) {
            columnInfo.setQuery(false);
            //添加tips说明
            columnInfo.setTip(ResManager.loadKDString("根据本期查询到的汇总结果，与往期查询到的汇总结果进行对比，如果某一个维度值，本期有，往期没有，则本期变动标识为“新增”；如果本期没有，往期有，则本期变动标识为“减少”。", "SalaryDiffRptParamHandler_1", "swc-hsas-report", new Object[0]));
        }

        // 在处理对比时，需要将本期和往期数据分开显示
        //分组字段或者非工资项字段，不用拆
        if (columnInfo.isGroupBy() || !columnInfo.isItem()) {
            // Only non-group salary-item columns go on to be split into period columns.
            return;
        }
        String fieldCode = columnInfo.getFieldCode();
        String headerName = columnInfo.getCaption();
        // An empty caption falls back to the item id as header text, and an item id of 0 is only
        // logged, so the header becomes "0". A caption "Pay" becomes the header "Pay " with a
        // trailing space.
        if(StringUtil.isEmptyString(headerName)){
            long itemId = columnInfo.getItemId();
            if(itemId==0){
                LOGGER.info("[difrpt]SalaryDiffRptParamHandler afterCreateColumnInfo itemId is null...  fieldCode:{}", fieldCode);
            }
            headerName = String.valueOf(itemId);
        } else {
            headerName = headerName + " ";
        }

        List<String> headers = columnInfo.getParentHeaders();
        // The list is created and attached when absent, so the period columns below share this
        // same list reference.
        if (headers == null) {
            headers = Lists.newArrayListWithExpectedSize(1);
            columnInfo.setParentHeaders(headers);
        }
        headers.add(headerName);
        // 增加往期、本期的查询列
        String[] suffixes = new String[] { "_tar", "_src" };
        String[] captions = new String[] {
                ResManager.loadKDString("本期", "SalaryDiffRptParamHandler_tar", "swc-hsas-report", new Object[0]),
                ResManager.loadKDString("往期", "SalaryDiffRptParamHandler_src", "swc-hsas-report", new Object[0])  };
        // Each pass sets fieldalias temporarily so createColumnInfo builds a column with a
        // suffixed code. Field "pay" yields "pay_tar" as the current period and "pay_src" as the
        // previous period, both appended to the end of columnInfos.
        for (int i = 0; i < suffixes.length; i++) {
            schemeEntry.set("fieldalias", fieldCode + suffixes[i]);
            SalaryRptColumnInfo column = super.createColumnInfo(schemeEntry);
            column.setQuery(false);
            column.setCaption(captions[i]);
            column.setParentHeaders(columnInfo.getParentHeaders());
            columnInfos.add(column);
        }
        // Restoring the alias keeps the scheme entry unchanged for any later processing.
        schemeEntry.set("fieldalias", fieldCode);//恢复原字段别名
        columnInfo.setCaption(ResManager.loadKDString("差值", "SalaryDiffRptParamHandler_diff", "swc-hsas-report", new Object[0]));
    }


    @Override
    protected void decorateColumnInfo(List<SalaryRptColumnInfo> columnInfos, SalaryRptColumnInfo columnInfo, DynamicObject schemeEntry, SalaryRptQueryInfo salRptQueryInfo) {
        super.decorateColumnInfo(columnInfos, columnInfo, schemeEntry, salRptQueryInfo);
        //分组字段或者非工资项字段，不用处理
        if (columnInfo.isGroupBy() || !columnInfo.isItem()) {
            return;
        }
        // A missing setting leaves the column's visibility and caption as the superclass set them.
        SchemeAdvanceInfo schemeAdvanceInfo = salRptQueryInfo.getCustomPara(KEY_SCHEMEADVANCEINFO, SchemeAdvanceInfo.class);
        if (schemeAdvanceInfo == null) {
            return;
        }
        // When the difference is shown, an optional custom caption replaces the default; otherwise
        // the difference column is hidden.
        if (schemeAdvanceInfo.isDiffValShow()) {
            String diffValShowName = schemeAdvanceInfo.getDiffValShowName();
            if (!SWCStringUtils.isEmpty(diffValShowName)) {
                columnInfo.setCaption(diffValShowName);
            }
            columnInfo.setHide(false);//显示差值
        } else {
            columnInfo.setHide(true);//不显示差值
        }
        if (schemeAdvanceInfo.isDiffRateShow()) {
            //显示差值率则新增一列列表数据
            String diffRateShowName = schemeAdvanceInfo.getDiffRateShowName();
            if (SWCStringUtils.isEmpty(diffRateShowName)) {
                diffRateShowName = ResManager.loadKDString("增长率", "SalaryDiffRptParamHandler_diffRate", "swc-hsas-report", new Object[0]);
            }
            //新建一个字段列
            SalaryRptColumnInfo diffRate = new SalaryRptColumnInfo(columnInfo.getFieldCode() + "_diffRate", diffRateShowName, 60, "text", false, false);
            // Marking it non-item keeps the isItem checks in these hooks from treating it as a
            // salary item.
            diffRate.setItem(false);//不作为工资项列
            diffRate.setAlignment(columnInfo.getAlignment());
            diffRate.setParentHeaders(columnInfo.getParentHeaders());

            columnInfos.add(diffRate);
        }
    }

    /**
     * 增加自定义列信息
     *
     * @param columnInfos
     * @return
     */
    @Override
    protected List<SalaryRptColumnInfo> addCustomColumnInfos(List<SalaryRptColumnInfo> columnInfos) {
        super.addCustomColumnInfos(columnInfos);
        String seqCaption = ResManager.loadKDString("序号", "SalaryDiffRptParamHandler_5", "swc-hsas-report", new Object[0]);
        SalaryRptColumnInfo seqCol = new SalaryRptColumnInfo("seq", seqCaption , 60, "text",
                false, false);
        // The sequence column is frozen and placed first so it stays visible.
        seqCol.setFreeze(true);

        columnInfos.add(0, seqCol);//序号冻结在自定义列首列


        // The change-flag code column is appended after all other custom columns.
        SalaryRptColumnInfo changeFlagCodeCol = new SalaryRptColumnInfo("changeFlagCode", "changeFlagCode" , 60, "text",
                false, true);//变动标识编码列
        columnInfos.add(changeFlagCodeCol);
        return columnInfos;
    }


    @Override
    protected void loadAdvancedSetting(SalaryRptQueryInfo salRptQueryInfo, DynamicObject reportScheme) {
        super.loadAdvancedSetting(salRptQueryInfo, reportScheme);
        // 对比报表需要设置差值、差值率显示
        SchemeAdvanceInfo schemeAdvanceInfo = SalaryRptService.getSchemeAdvanceInfo(reportScheme);
        // A default-constructed SchemeAdvanceInfo replaces a missing one, so the key is always set
        // once this method runs.
        if (schemeAdvanceInfo == null) {
            LOGGER.info("[diffrpt]SalaryDiffRptParamHandler loadAdvancedSetting schemeAdvanceInfo is null.");
            schemeAdvanceInfo = new SchemeAdvanceInfo();
        }
        salRptQueryInfo.addCustomPara(KEY_SCHEMEADVANCEINFO, schemeAdvanceInfo);
    }
}
