/*
 * Serializable description of one report column, covering both what is sent to the front end and
 * what is queried. It says how the column is shown (caption, width, alignment, freezing, hiding,
 * tip, parent headers), how it is queried and sorted, and whether it is a dimension, a relate
 * field or a salary item. It holds no logic beyond storing values through its constructors,
 * getters and setters.
 */
package kd.swc.hsas.report.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 薪酬统一报表列信息（包括返回给前端及实际查询的列信息）
 */
public class SalaryRptColumnInfo implements Serializable {

    /**
     * The explicit id means adding or removing fields does not by itself change the class's serial
     * identity.
     */
    private static final long serialVersionUID = 4259350041532811645L;
    /**
     * 字段编码
     */
    private String fieldCode;
    /**
     * 展示文案
     */
    private String caption;

    /**
     * 数据库字段编码
     */
    private String dbFieldCode;
    /**
     * 是否冻结
     */
    private boolean isFreeze = false;
    /**
     * 列宽
     */
    private int columnWidth;
    /**
     * 对齐方式
     */
    private String alignment = "default";
    /**
     * 排序顺序
     */
    private int sort = 0;
    /**
     * 排序字段类型
     */
    private String sortType;
    /**
     * 是否维度字段
     */
    private boolean isGroupBy = false;
    /**
     * 是否关联字段
     */
    private boolean isRelate = false;

    /**
     * 数据类型
     */
    private String dataType;
    /**
     * 格式信息
     */
    private SalaryRptFormatInfo formatInfo;


    /**
     * 是否薪酬项目
     */
    private boolean isItem = false;
    /**
     * 薪酬项目ID
     */
    private long itemId;
    /**
     * 薪酬项目类型
     */
    private String itemType;

    /**
     * 薪酬项目值所对应的字段
     */
    private String itemValueField;
    /**
     * 是否隐藏
     */
    private boolean isHide;

    /**
     * 能否查询
     */
    private boolean isQuery = true;
    /**
     * 是否构建列
     */
    private boolean isBuildColumn = true;
    /**
     * 展示提示信息
     */
    private String tip;
    /**
     * 父级表头名称
     */
    private List<String> parentHeaders;

    /**
     * Leaves codes, caption, dataType and formatInfo null and width 0; isQuery and isBuildColumn
     * start true, and alignment starts as default.
     */
    public SalaryRptColumnInfo() {
    }

    /**
     * Sets the display and query basics only. alignment stays default, sort stays 0, isBuildColumn
     * stays true, and the freeze, group, relate and item flags stay false.
     */
    public SalaryRptColumnInfo(String fieldCode, String caption, int columnWidth, String dataType, boolean isQuery, boolean isHide) {
        this.fieldCode = fieldCode;
        this.caption = caption;
        this.columnWidth = columnWidth;
        this.dataType = dataType;
        this.isQuery = isQuery;
        this.isHide = isHide;
    }

    /**
     * Same as the six-argument form, but also sets whether the column is frozen.
     */
    public SalaryRptColumnInfo(String fieldCode, String caption, int columnWidth, String dataType, boolean isQuery, boolean isHide, boolean isFreeze) {
        this.fieldCode = fieldCode;
        this.caption = caption;
        this.columnWidth = columnWidth;
        this.dataType = dataType;
        this.isQuery = isQuery;
        this.isHide = isHide;
        this.isFreeze = isFreeze;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDbFieldCode() {
        return dbFieldCode;
    }

    public void setDbFieldCode(String dbFieldCode) {
        this.dbFieldCode = dbFieldCode;
    }

    /**
     * Boolean setters take the name without the is prefix; e.g. setFreeze(true) sets isFreeze.
     */
    public boolean isFreeze() {
        return isFreeze;
    }

    public void setFreeze(boolean freeze) {
        isFreeze = freeze;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    /**
     * Starts at 0 unless set.
     */
    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    /**
     * Set independently of isRelate; nothing here keeps the two flags exclusive.
     */
    public boolean isGroupBy() {
        return isGroupBy;
    }

    public void setGroupBy(boolean groupBy) {
        isGroupBy = groupBy;
    }

    public boolean isRelate() {
        return isRelate;
    }

    public void setRelate(boolean relate) {
        isRelate = relate;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * May hold a subclass such as SalaryRptAmountFormatInfo, which also carries the currency field
     * code.
     */
    public SalaryRptFormatInfo getFormatInfo() {
        return formatInfo;
    }

    public void setFormatInfo(SalaryRptFormatInfo formatInfo) {
        this.formatInfo = formatInfo;
    }

    public boolean isItem() {
        return isItem;
    }

    public void setItem(boolean item) {
        isItem = item;
    }

    /**
     * Stays 0 until set, including for columns that are not salary items.
     */
    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemValueField() {
        return itemValueField;
    }

    public void setItemValueField(String itemValueField) {
        this.itemValueField = itemValueField;
    }

    public boolean isHide() {
        return isHide;
    }

    public void setHide(boolean hide) {
        isHide = hide;
    }

    public boolean isQuery() {
        return isQuery;
    }

    public void setQuery(boolean query) {
        isQuery = query;
    }

    /**
     * Defaults to true, independently of isQuery and isHide.
     */
    public boolean isBuildColumn() {
        return isBuildColumn;
    }

    public void setBuildColumn(boolean buildColumn) {
        isBuildColumn = buildColumn;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public List<String> getParentHeaders() {
        return parentHeaders;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through
     * getParentHeaders.
     */
    public void setParentHeaders(List<String> parentHeaders) {
        this.parentHeaders = parentHeaders;
    }
}
