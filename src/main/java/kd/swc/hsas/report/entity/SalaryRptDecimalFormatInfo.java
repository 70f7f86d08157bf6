/*
 * Adds a decimal scale to the data type kept by SalaryRptFormatInfo. Both values are set in the
 * constructor and are only read afterwards.
 */
package kd.swc.hsas.report.entity;

import java.io.Serializable;

/**
 * 薪酬报表数值格式信息
 */
public class SalaryRptDecimalFormatInfo extends SalaryRptFormatInfo implements Serializable {
    private static final long serialVersionUID = 4259350041532811522L;

    private int scale;

    public SalaryRptDecimalFormatInfo(String dataType, int scale) {
        super(dataType);
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }
}
