/*
 * Format info for amount columns that also names the field holding the currency. By default that
 * is the payroll group currency reached through the calculation task.
 */
package kd.swc.hsas.report.entity;

import java.io.Serializable;

/**
 * 对比分析报表金额格式信息
 */
public class SalaryRptAmountFormatInfo extends SalaryRptFormatInfo implements Serializable {
    private static final long serialVersionUID = 4259350041532811524L;

    public SalaryRptAmountFormatInfo(String dataType) {
        super(dataType);
    }

    private String currencyFieldCode = "hsas_calpayrolltask.payrollgroupv.currency";

    public String getCurrencyFieldCode() {
        return currencyFieldCode;
    }

    public void setCurrencyFieldCode(String currencyFieldCode) {
        this.currencyFieldCode = currencyFieldCode;
    }
}
