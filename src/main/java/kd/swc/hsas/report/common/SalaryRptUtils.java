/*
 * Date helper for month boundaries in the salary reports.
 */
package kd.swc.hsas.report.common;

import java.util.Calendar;
import java.util.Date;

/**
 * 薪酬报表通用工具类
 */
public class SalaryRptUtils {

    /**
     * 返回日期所在月的1日零点，再加上指定的月数；日期为空时返回空。
     *
     * @param date 日期
     * @param months 追加的月数
     * @return 月初日期
     */
    public static Date getMonthFirstDay(Date date, int months) {
        if (date == null) {
            return null;
        }
        // Uses the default time zone and locale. Truncating to the 1st before adding months avoids
        // end-of-month clamping: the 31st at 15:20 with months 1 becomes the 1st of the next month
        // at 00:00, and months -1 gives the 1st of the previous month.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
