// Stand-in for the HR base library's date utility.
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class SWCDateTimeUtils {

    private SWCDateTimeUtils() {
    }

    /** start1 <= end2 && start2 < end1 (the first range's end is exclusive); false if any is null. */
    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        if (start1 == null || end1 == null || start2 == null || end2 == null) {
            return false;
        }
        return !start1.after(end2) && start2.before(end1);
    }

    /** date plus months (calendar months, day clamped to the month's end); null stays null. */
    public static Date addMonth(Date date, int months) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /** null gives null. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
