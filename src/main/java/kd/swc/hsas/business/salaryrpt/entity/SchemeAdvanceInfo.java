/*
 * Holds a report scheme's advanced display settings as plain fields with getters and setters. The
 * field initialisers are the values used when a scheme leaves a setting unset: unchanged, added
 * and removed records and the difference value are shown, and the difference rate and both
 * split-display options are off. Both names start as null. SalaryRptService.getSchemeAdvanceInfo
 * reads these initial values as its defaults before overriding them, so changing an initialiser
 * changes what an unset scheme field means.
 */
package kd.swc.hsas.business.salaryrpt.entity;

import java.io.Serializable;

/**
 * 报表方案高级设置：显示哪些变动记录、差值与差值率列的显示和名称、分色显示。
 * 未设置时显示无变化、新增、减少的记录和差值，不显示差值率，不分色显示。
 */
public class SchemeAdvanceInfo implements Serializable {
    /**
     * An explicit serial version, so that edits which keep the fields compatible leave the stream
     * identity of serialized copies unchanged.
     */
    private static final long serialVersionUID = 3617284912730186441L;

    private boolean showUnChng = true;
    private boolean showAdd = true;
    private boolean showDel = true;
    private boolean diffValShow = true;
    /**
     * Stays null unless set; getSchemeAdvanceInfo copies the scheme's value even when that value
     * is null.
     */
    private String diffValShowName;
    private boolean diffRateShow;
    private String diffRateShowName;
    private boolean diffValShowDiv;
    private boolean chngRecShowDiv;

    public boolean isShowUnChng() {
        return showUnChng;
    }

    public void setShowUnChng(boolean showUnChng) {
        this.showUnChng = showUnChng;
    }

    public boolean isShowAdd() {
        return showAdd;
    }

    public void setShowAdd(boolean showAdd) {
        this.showAdd = showAdd;
    }

    public boolean isShowDel() {
        return showDel;
    }

    public void setShowDel(boolean showDel) {
        this.showDel = showDel;
    }

    public boolean isDiffValShow() {
        return diffValShow;
    }

    public void setDiffValShow(boolean diffValShow) {
        this.diffValShow = diffValShow;
    }

    public String getDiffValShowName() {
        return diffValShowName;
    }

    public void setDiffValShowName(String diffValShowName) {
        this.diffValShowName = diffValShowName;
    }

    public boolean isDiffRateShow() {
        return diffRateShow;
    }

    public void setDiffRateShow(boolean diffRateShow) {
        this.diffRateShow = diffRateShow;
    }

    public String getDiffRateShowName() {
        return diffRateShowName;
    }

    public void setDiffRateShowName(String diffRateShowName) {
        this.diffRateShowName = diffRateShowName;
    }

    public boolean isDiffValShowDiv() {
        return diffValShowDiv;
    }

    public void setDiffValShowDiv(boolean diffValShowDiv) {
        this.diffValShowDiv = diffValShowDiv;
    }

    public boolean isChngRecShowDiv() {
        return chngRecShowDiv;
    }

    public void setChngRecShowDiv(boolean chngRecShowDiv) {
        this.chngRecShowDiv = chngRecShowDiv;
    }
}
