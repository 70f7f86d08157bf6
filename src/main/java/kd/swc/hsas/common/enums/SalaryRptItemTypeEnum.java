/*
 * Lists the four item types of the salary reports. Each type ties a short code to the entity that
 * holds its items and to the item field in the calculation result entry. The whole-field methods
 * build dotted paths under hsas_caltableentry for the item id, for the value column chosen by data
 * type and for the proration index. getSelectProperties joins these paths with the person id and
 * task id into one select list. getEnumByCode scans every value and returns null for an unknown or
 * null code.
 */
package kd.swc.hsas.common.enums;

/**
 * 薪酬报表项目类型：项目列的字段编码为"类型编码_项目ID"，所以类型编码不含"_"。
 * 各类型的取值字段来自核算结果实体 hsas_caltable 的分录。
 */
public enum SalaryRptItemTypeEnum {
    ITEM("item", "hsbs_salaryitem", "salaryitem"),
    ITEMTAG("itemtag", "hsbs_statisticstag", "statisticstag"),
    ITEMBC("itembc", "hsbs_bizitem", "bizitem"),
    ITEMBS("itembs", "hsbs_bsitem", "bsitem");

    /**
     * The trailing dot is included, so each path is this prefix followed by a field name.
     */
    private static final String ENTRY = "hsas_caltableentry.";

    private final String code;
    private final String entityCode;
    private final String itemField;

    SalaryRptItemTypeEnum(String code, String entityCode, String itemField) {
        this.code = code;
        this.entityCode = entityCode;
        this.itemField = itemField;
    }

    public String getCode() {
        return code;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public static SalaryRptItemTypeEnum getEnumByCode(String code) {
        for (SalaryRptItemTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public static String getEntityCodeByCode(String code) {
        SalaryRptItemTypeEnum value = getEnumByCode(code);
        return value == null ? null : value.entityCode;
    }

    /**
     * 核算结果中项目ID的字段
     */
    public String getWholeItemFieldCode() {
        return ENTRY + itemField + ".id";
    }

    /**
     * 核算结果中按数据类型存放项目值的字段
     */
    public String getWholeValueFieldCode(String dataType) {
        // amount goes to calamountvalue; decimal, integer and num share calnumvalue; date goes to
        // caldatevalue. Null and any other type, text included, fall back to caltextvalue.
        if (dataType == null) {
            return ENTRY + "caltextvalue";
        }
        switch (dataType) {
            case "amount":
                return ENTRY + "calamountvalue";
            case "decimal":
            case "integer":
            case "num":
                return ENTRY + "calnumvalue";
            case "date":
                return ENTRY + "caldatevalue";
            default:
                return ENTRY + "caltextvalue";
        }
    }

    /**
     * 核算结果中分段序号的字段，0 表示未分段的结果
     */
    public String getWholeProrationIndexCode() {
        return ENTRY + "prorationindex";
    }

    /**
     * 查询核算结果时选择的字段
     */
    public String getSelectProperties() {
        // All four value columns are requested at once, the text one through the default branch,
        // so one query serves items of any data type. For ITEM the item id path is
        // hsas_caltableentry.salaryitem.id.
        return String.join(",", "calpersonid", "caltask.id", getWholeItemFieldCode(),
            getWholeValueFieldCode("amount"), getWholeValueFieldCode("decimal"), getWholeValueFieldCode("text"),
            getWholeValueFieldCode("date"), getWholeProrationIndexCode());
    }
}
