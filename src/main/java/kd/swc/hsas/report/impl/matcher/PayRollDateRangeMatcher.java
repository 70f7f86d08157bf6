/*
 * Restricts report rows by belongperiod to a span given by a start and an end payroll date.
 * toQFilter turns the start date (offset 0) and the end date (offset 1) into bounds. It filters
 * with the lower bound included and the upper bound excluded, and stores both bounds. match
 * compares loaded rows against the stored bounds, so it needs toQFilter to have run first. The
 * Supplier fills one matcher from the target filter dates and another from the source ones.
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
 * 按发薪开始日期和结束日期范围过滤
 */
public class PayRollDateRangeMatcher implements RowDataMatcher {

    /**
     * 发薪日期开始
     */
    private Date payRollDateStart;

    /**
     * 发薪日期结束
     */
    private Date payRollDateEnd;

    /**
     * 薪资发放器条件
     */
    private Date payRollStartDay;

    /**
     * 薪资发放条件 - 下月1日
     */
    private Date payRollEndDay;

    @Override
    public boolean match(Row row) {
        Date belongDate = row.getDate("belongperiod");

        // Both bounds are still null until toQFilter has run on this instance.
        return SWCDateTimeUtils.isDateRangeOverlap(payRollStartDay, payRollEndDay, belongDate, belongDate);
    }

    @Override
    public QFilter toQFilter() {
        payRollStartDay = SalaryRptUtils.getMonthFirstDay(payRollDateStart, 0);
        // Unlike the single-date matcher, the upper bound is taken from the end date rather than
        // the start date, so the range widens as the two chosen dates move apart.
        payRollEndDay = SalaryRptUtils.getMonthFirstDay(payRollDateEnd, 1);
        QFilter qFilter = new QFilter("belongperiod", ">=", payRollStartDay);
        qFilter.and("belongperiod", "<", payRollEndDay);
        return qFilter;
    }

    @Override
    public String filterField() {
        return "belongperiod";
    }

    /**
     * 按发薪期过滤Supplier
     */
    public static class Supplier implements RowDataMatcherSupplier {

        @Override
        public RowDataMatcher tarMatcher(FilterInfo filterInfo) {
            PayRollDateRangeMatcher matcher = new PayRollDateRangeMatcher();
            matcher.payRollDateStart = filterInfo.getDate("startpayrolldatetar");
            matcher.payRollDateEnd = filterInfo.getDate("endpayrolldatetar");
            return matcher;
        }

        @Override
        public RowDataMatcher srcMatcher(FilterInfo filterInfo) {
            PayRollDateRangeMatcher matcher = new PayRollDateRangeMatcher();
            matcher.payRollDateStart = filterInfo.getDate("startpayrolldatesrc");
            matcher.payRollDateEnd = filterInfo.getDate("endpayrolldatesrc");
            return matcher;
        }
    }
}
