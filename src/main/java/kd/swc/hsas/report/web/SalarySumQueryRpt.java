/*
 * Builds the rows of the salary summary report. buildResultData groups the inherited preDataSet by
 * the query's group-by fields and sums each sum field. When isShowTotal is set, it also appends
 * grand-total rows grouped by currency. Detail rows get rowtype "1" and total rows get rowtype
 * "3". Both sets are cut down to the row meta's field names, so their union lines up column for
 * column. Two pass-through hooks let subclasses add columns before that final select.
 */
package kd.swc.hsas.report.web;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.impl.SalarySumRptParamHandler;

import org.apache.commons.lang3.StringUtils;

public class SalarySumQueryRpt extends SalaryAsyncSumAbstractPlugin {

  private static final Log log = LogFactory.getLog(SalarySumQueryRpt.class);
  private final String logPrefix = this.getClass().getSimpleName();


  @Override
  protected DataSet buildResultData() {
    log.info("{} buildResultData start", logPrefix);
    DataSet sumDataSet = null;
    DataSet totalDataSet = null;
    try {
      timeLog.logStart(logPrefix + " buildSumDataSet");
      // The grouping reads a copy, so preDataSet itself is left unread.
      sumDataSet = this.buildSumDataSet(preDataSet.copy());
      timeLog.logEnd(logPrefix + " buildSumDataSet");
      timeLog.logStart(logPrefix + " buildResultData");
      if (isShowTotal) {
        // The totals are grouped from a copy, and copies are unioned, because grouping reads
        // sumDataSet through and the finally block closes sumDataSet and totalDataSet.
        totalDataSet = this.buildTotalDataSet(sumDataSet.copy());
        return sumDataSet.copy().union(totalDataSet.copy());
      } else {
        // A copy is returned because the finally block closes sumDataSet before the caller reads
        // the result.
        return sumDataSet.copy();
      }
    } finally {
      // The null checks cover an exception thrown before either set exists, and the hidden-totals
      // path where totalDataSet is never built.
      if (sumDataSet != null) {
        sumDataSet.close();
      }
      if (totalDataSet != null) {
        totalDataSet.close();
      }
      timeLog.logEnd(logPrefix + " buildResultData");
      log.info("{} buildResultData end", logPrefix);
    }
  }

  protected DataSet buildSumDataSet(DataSet dataSet) {
    timeLog.logStart(logPrefix + " buildSumDataSet 1");
    // 根据分组字段进行分组, 合计求和金额字段
    GroupbyDataSet groupByDataSet = dataSet.groupBy(queryInfo.getGroupByFields().toArray(new String[] {}));
    for (String sumField : queryInfo.getSumFieldCodes()) {
      // Each sum field keeps its own code as the output name, so detail and total columns match by
      // name.
      groupByDataSet = groupByDataSet.sum(sumField, sumField);
    }
    DataSet sumDataSet = groupByDataSet.finish();
    timeLog.logEnd(logPrefix + " buildSumDataSet 1");
    // 计算人数
    timeLog.logStart(logPrefix + " buildSumDataSet 2");
    sumDataSet = addPersonNumField(sumDataSet);
    timeLog.logEnd(logPrefix + " buildSumDataSet 2");
    timeLog.logStart(logPrefix + " buildSumDataSet 3");
    // 新增rowtype字段, 用于标记详细数据行
    sumDataSet = sumDataSet.addField("1", "rowtype");

    if (!StringUtils.isEmpty(queryInfo.getOrderByStr())) {
      // The order string is split on commas, so "a,b desc" becomes the two keys "a" and "b desc".
      sumDataSet = sumDataSet.orderBy(queryInfo.getOrderByStr().split(","));
    }
    timeLog.logEnd(logPrefix + " buildSumDataSet 3");
    // 添加序号列
    timeLog.logStart(logPrefix + " buildSumDataSet 4");
    // Sequence numbers are added after sorting, so they follow the sorted row order.
    sumDataSet = this.buildSeqDataSet(sumDataSet);
    timeLog.logEnd(logPrefix + " buildSumDataSet 4");
    // 添加扩展字段数据结果
    timeLog.logStart(logPrefix + " buildSumDataSet 5");
    sumDataSet = this.addFieldWhenBuildSumDataSet(sumDataSet);
    // 匹配字段
    sumDataSet = sumDataSet.select(queryInfo.getRowMeta().getFieldNames());
    timeLog.logEnd(logPrefix + " buildSumDataSet 5");
    return sumDataSet;
  }

  protected DataSet buildTotalDataSet(DataSet dataSet) {
    // 根据币别进行分组, 合计求和金额字段
    GroupbyDataSet groupByDataSet = dataSet.groupBy(new String[] {"hsas_calpayrolltask.payrollgroupv.currency"});
    for (String sumField : queryInfo.getSumFieldCodes()) {
      groupByDataSet = groupByDataSet.sum(sumField, sumField);
    }
    DataSet totalDataSet = groupByDataSet.finish();
    // 人数
    int totalPersonCount = this.buildTotalPersonCount(personDataSet);
    totalDataSet = totalDataSet.addField(String.valueOf(totalPersonCount), "personnum");
    // rowtype
    totalDataSet = totalDataSet.addField("3", "rowtype");
    // 添加空分组字段
    for (String groupByField : queryInfo.getGroupByFields()) {
      // Currency is already the grouping key; every other group field is added as null so the
      // total rows have every column.
      if ("hsas_calpayrolltask.payrollgroupv.currency".equals(groupByField)) {
        continue;
      }
      totalDataSet = totalDataSet.addNullField(groupByField);
    }
    // 添加序号字段, 总计
    String title = "'"
        .concat(ResManager.loadKDString("总计", "SalarySumQueryRpt_1", "swc-hsas-report", new Object[] {}))
        .concat("'");
    // The label is wrapped in single quotes so the expression treats it as a string literal.
    totalDataSet = totalDataSet.addField(title, "seq");
    // 添加扩展字段
    totalDataSet = this.addFieldWhenBuildTotalDataSet(totalDataSet);
    totalDataSet = totalDataSet.select(queryInfo.getRowMeta().getFieldNames());
    return totalDataSet;
  }

  /**
   * This is a pass-through hook; columns added here survive only if the row meta lists them.
   */
  protected DataSet addFieldWhenBuildSumDataSet(DataSet sumDataSet) {
    return sumDataSet;
  }

  protected DataSet addFieldWhenBuildTotalDataSet(DataSet totalDataSet) {
    return totalDataSet;
  }

  protected int buildTotalPersonCount(DataSet dataSet) {
    GroupbyDataSet groupByDataSet = dataSet.copy().groupBy(null);
    groupByDataSet = groupByDataSet.countDistinct(new String[] {"hsas_employee.id"}, "personnum");
    // groupBy(null) forms one group over all rows, so next() reads the single result row, and an
    // employee appearing in several rows counts once.
    return groupByDataSet.finish().next().getInteger("personnum");
  }

  @Override
  protected SalaryRptParamHandler getRptQueryParamHandler() {
    return new SalarySumRptParamHandler();
  }




}
