/*
 * Reads the salary reports' settings: the report type row for a form id, a display scheme by id,
 * the scheme's advanced flags and the display names of query entity fields. Each instance is tied
 * to one form id. The first getFieldAliasAtt call looks up the report type, loads that query
 * entity's properties and keeps them for later calls.
 */
package kd.swc.hsas.business.salaryrpt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryrpt.entity.SchemeAdvanceInfo;
import kd.swc.hsbp.business.report.RptShowNodeVo;
import kd.swc.hsbp.business.report.RptTypeVo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬报表服务：报表类型、显示方案及其高级设置、查询实体字段名称。
 */
public class SalaryRptService {

    private static final String RPT_TYPE_ENTITY = "hsas_salaryrpttype";

    private final String formId;

    private Map<String, DynamicProperty> queryEntityPropMap;

    public SalaryRptService(String formId) {
        this.formId = formId;
    }

    /**
     * 按报表表单标识读取报表类型：查询实体与权限实体
     */
    public static RptTypeVo getRptTypeVo(String pageId, String formId) {
        // Looks up hsas_salaryrpttype by number equal to the form id; pageId is not used. With
        // several matches the first row is taken, and with none a KDBizException names the form
        // id.
        DynamicObjectCollection rptTypes = new SWCDataServiceHelper(RPT_TYPE_ENTITY).queryOriginalCollection(
            "queryentity,permentity", new QFilter[] {new QFilter("number", "=", formId)});
        if (rptTypes.isEmpty()) {
            throw new KDBizException("reportType(" + formId + ") is not exist.");
        }
        RptTypeVo rptTypeVo = new RptTypeVo();
        rptTypeVo.setQueryEntityNum(rptTypes.get(0).getString("queryentity"));
        rptTypeVo.setPermEntityNum(rptTypes.get(0).getString("permentity"));
        return rptTypeVo;
    }

    /**
     * 读取显示方案（含分录），不存在时返回空
     */
    public static DynamicObject queryRptDisplaySchemeObj(String schemeEntity, long schemeId) {
        return new SWCDataServiceHelper(schemeEntity).queryOne(schemeId);
    }

    /**
     * 方案自身字段中的高级设置，未设置的字段取默认值
     */
    public static SchemeAdvanceInfo getSchemeAdvanceInfo(DynamicObject reportScheme) {
        // Starts from the defaults held by SchemeAdvanceInfo and overrides each flag only where
        // the scheme holds a non-null value. Both name fields are copied as they are, null
        // included.
        SchemeAdvanceInfo info = new SchemeAdvanceInfo();
        info.setShowUnChng(flag(reportScheme, "showunchng", info.isShowUnChng()));
        info.setShowAdd(flag(reportScheme, "showadd", info.isShowAdd()));
        info.setShowDel(flag(reportScheme, "showdel", info.isShowDel()));
        info.setDiffValShow(flag(reportScheme, "diffvalshow", info.isDiffValShow()));
        info.setDiffValShowName(reportScheme.getString("diffvalshowname"));
        info.setDiffRateShow(flag(reportScheme, "diffrateshow", info.isDiffRateShow()));
        info.setDiffRateShowName(reportScheme.getString("diffrateshowname"));
        info.setDiffValShowDiv(flag(reportScheme, "diffvalshowdiv", info.isDiffValShowDiv()));
        info.setChngRecShowDiv(flag(reportScheme, "chngrecshowdiv", info.isChngRecShowDiv()));
        return info;
    }

    private static boolean flag(DynamicObject reportScheme, String key, boolean defaultValue) {
        // A null value keeps the default, so an unset showadd stays true and an unset diffrateshow
        // stays false.
        return reportScheme.get(key) == null ? defaultValue : reportScheme.getBoolean(key);
    }

    /**
     * 报表查询实体中字段的名称
     */
    public RptShowNodeVo getFieldAliasAtt(String fieldAlias) {
        // The property map is built on first use and then reused for the life of this instance;
        // later changes to the report type are not seen.
        if (queryEntityPropMap == null) {
            String queryEntity = getRptTypeVo(null, formId).getQueryEntityNum();
            queryEntityPropMap = RptQueryEntityHelper.getQueryEntityDynPropMap(queryEntity);
        }
        // The lookup ignores case through the helper's map. A field missing from the entity, or
        // one with an empty display name, gives null rather than a node.
        DynamicProperty property = queryEntityPropMap.get(fieldAlias);
        if (property == null || StringUtils.isEmpty(property.getDisplayName())) {
            return null;
        }
        return new RptShowNodeVo(property.getDisplayName());
    }

    /**
     * 项目数据类型与报表列数据类型的对应关系
     */
    public static Map<String, Object> getRlsMap() {
        // Maps item data type num to column type decimal and amount to amount; any other type has
        // no entry, so get returns null for it.
        Map<String, Object> rlsMap = new HashMap<>(4);
        rlsMap.put("num", "decimal");
        rlsMap.put("amount", "amount");
        return rlsMap;
    }
}
