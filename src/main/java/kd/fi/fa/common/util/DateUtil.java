/*
 * Date helpers of the fixed-asset plug-ins: a date's day in the default time zone, comparing two
 * dates by day only, formatting a date as yyyy-MM-dd, adding months and counting the days between
 * two dates.
 */
package kd.fi.fa.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * 按天比较两个日期，忽略时分秒：前者早于后者为负，相同为 0，晚于为正。
     */
    public static int compareShortDate(Date a, Date b) {
        return toLocalDate(a).compareTo(toLocalDate(b));
    }

    public static String formatToString(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /**
     * 两个日期相差的天数（后者减前者）。
     */
    public static int getDiffDays(Date from, Date to) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    /**
     * 日期所在的日（默认时区），也适用于 java.sql.Date
     */
    public static LocalDate toLocalDate(Date date) {
        return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
