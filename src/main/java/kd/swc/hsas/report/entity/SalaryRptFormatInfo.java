/*
 * Carries a report column's data type, which is set at construction and only read afterwards;
 * SalaryRptDecimalFormatInfo extends it with a scale.
 */
package kd.swc.hsas.report.entity;

import java.io.Serializable;

/**
 * 薪酬报表列格式信息
 */
public class SalaryRptFormatInfo implements Serializable {
    private static final long serialVersionUID = 4259350041532811521L;

    private String dataType;

    public SalaryRptFormatInfo(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }
}
