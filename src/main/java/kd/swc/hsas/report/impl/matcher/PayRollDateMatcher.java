/*
 * Restricts report rows by their belongperiod date, using one chosen payroll date. toQFilter
 * derives start and end bounds from payRollDate, builds the database filter from them and keeps
 * them in fields. match reuses those fields for rows already loaded, so toQFilter must run before
 * match. The nested Supplier creates a separate matcher for the target side and for the source
 * side, each reading its own filter date.
 */
package kd.swc.hsas.report.impl.matcher;

import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.report.api.RowDataMatcher;
import kd.swc.hsas.report.api.RowDataMatcherSupplier;
import kd.swc.hsas.report.common.SalaryRptUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 按薪资发放过滤
 */
public class PayRollDateMatcher implements RowDataMatcher {

    /**
     * 薪资发放器条件
     */
    private Date payRollDate;

    /**
     * 薪资发放器条件 - 当月1日
     */
    private Date payRollStartDay;

    /**
     * 薪资发放条件 - 下月1日
     */
    private Date payRollEndDay;

    @Override
    public boolean match(Row row) {
        Date belongDate = row.getDate("belongperiod");
        // The row's date is passed as both ends of a range, so this asks whether that single day
        // falls within the stored bounds.
        return SWCDateTimeUtils.isDateRangeOverlap(payRollStartDay, payRollEndDay, belongDate, belongDate);
    }

    @Override
    public QFilter toQFilter() {
        // Both bounds come from the same payRollDate, with offsets 0 and 1, and the filter below
        // keeps the lower bound and excludes the upper one.
        payRollStartDay = SalaryRptUtils.getMonthFirstDay(payRollDate, 0);
        payRollEndDay = SalaryRptUtils.getMonthFirstDay(payRollDate, 1);
        QFilter qFilter = new QFilter("belongperiod", ">=", payRollStartDay);
        qFilter.and("belongperiod", "<", payRollEndDay);
        return qFilter;
    }

    @Override
    public String filterField() {
        return "belongperiod";
    }

    /**
     * 按发放期过滤
     */
    public static class Supplier implements RowDataMatcherSupplier {

        @Override
        public RowDataMatcher tarMatcher(FilterInfo filterInfo) {
            PayRollDateMatcher matcher = new PayRollDateMatcher();
            matcher.payRollDate = filterInfo.getDate("payrolldatetar");
            return matcher;
        }

        @Override
        public RowDataMatcher srcMatcher(FilterInfo filterInfo) {
            PayRollDateMatcher matcher = new PayRollDateMatcher();
            matcher.payRollDate = filterInfo.getDate("payrolldatesrc");
            return matcher;
        }
    }
}
