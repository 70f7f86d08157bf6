/*
 * Holds the option list of a drop-down report field next to the data type kept by its parent
 * format info; the constructor and setter store the given list reference as is and do not check it
 * for null.
 */
package kd.swc.hsas.report.entity;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * 薪酬报表-下拉框格式化信息
 */
public class SalaryRptComboFormatInfo extends SalaryRptFormatInfo implements Serializable {

	private static final long serialVersionUID = 4259350041532811523L;

	private List<ValueMapItem> valueMapItemList;

	public SalaryRptComboFormatInfo(String dataType, List<ValueMapItem> valueMapItemList) {
		super(dataType);
		this.valueMapItemList = valueMapItemList;
	}

	public List<ValueMapItem> getValueMapItemList() {
		return valueMapItemList;
	}

	public void setValueMapItemList(List<ValueMapItem> valueMapItemList) {
		this.valueMapItemList = valueMapItemList;
	}

}
