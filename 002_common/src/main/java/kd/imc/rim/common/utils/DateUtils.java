/*
 * Formats, parses and shifts java.util.Date values and works out day, week, month and year
 * boundaries in the JVM default time zone. Parsing without a pattern tries PARSE_PATTERNS in order
 * through parseExactly, which accepts a pattern only when it consumes the whole trimmed string.
 * getStandardDate chains that parse into format to rewrite a string as yyyy-MM-dd. The boundary
 * methods build on one another: getDayStart clears the time, the month methods start from it, and
 * the range helpers feed addMonth results into getFirstDateOfMonth. Every method taking a Date
 * returns null for a null date, except isOverdue, which returns false.
 */
package kd.imc.rim.common.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：格式化、解析、加减及日/周/月/年的起止时间
 */
public class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    // 不带格式解析时依次尝试的格式，整串匹配
    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy年MM月dd日", "yyyy-MM", "yyyyMM"};

    /**
     * Uses DEFAULT_PATTERN, so the result carries no time of day.
     */
    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat on each call, because instances hold mutable state and are not
        // thread-safe, so no formatter is shared between callers.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按常见格式解析日期字符串，空或无法解析时返回 null
     */
    public static Date stringToDate(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }
        // Trimmed once so every pattern sees the same text. For example, " 2023-05-06 10:20 "
        // fails both seconds patterns and matches yyyy-MM-dd HH:mm on the third try.
        String value = dateStr.trim();
        for (String pattern : PARSE_PATTERNS) {
            Date date = parseExactly(value, pattern);
            if (date != null) {
                return date;
            }
        }
        // Also null when a pattern matches only a prefix, e.g. "2023-05-06abc".
        return null;
    }

    /**
     * 按指定格式解析，空或无法解析时返回 null
     */
    public static Date stringToDate(String dateStr, String pattern) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Non-lenient, so an out-of-range field such as "2023-02-30" throws ParseException and
            // gives null instead of rolling into March. Characters after the matched part are
            // ignored here, unlike in the one-argument overload, because DateFormat.parse(String)
            // needs only a prefix to match.
            format.setLenient(false);
            return format.parse(dateStr.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 统一为 yyyy-MM-dd；空返回原值，无法识别的格式原样返回
     */
    public static String getStandardDate(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            // Null and blank input come back unchanged, not trimmed.
            return dateStr;
        }
        Date date = stringToDate(dateStr);
        // E.g. "2023/05/06" parses with yyyy/MM/dd and comes back as "2023-05-06"; an unrecognised
        // string is returned as given.
        return date == null ? dateStr : format(date);
    }

    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        // Calendar.add clamps the day to the target month, so January 31 plus one month gives the
        // last day of February.
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * 截到当天 00:00:00
     */
    public static Date trunc(Date date) {
        return getDayStart(date);
    }

    public static Date getDayStart(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 当天 23:59:59
     */
    public static Date getDayEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // Starting from the day start leaves milliseconds at 0, so the result is 23:59:59.000.
        calendar.setTime(getDayStart(date));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }

    public static Date getDayEnd(Date date) {
        return getDayEndTime(date);
    }

    /**
     * 当月第一天 00:00:00
     */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDayStart(date));
        // Day 1 exists in every month, so setting it never rolls over.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 当月最后一天 23:59:59
     */
    public static Date getLastDateOfMonth(Date date) {
        return getDayEndTime(getLastDateOfMonthZero(date));
    }

    /**
     * 当月最后一天 00:00:00
     */
    public static Date getLastDateOfMonthZero(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // Going through the first of the month avoids clamping: 2024-02-10 becomes 2024-02-01,
        // then 2024-03-01, then 2024-02-29. Starting from January 31 instead, adding a month would
        // clamp to February 29, and subtracting a day would give February 28.
        calendar.setTime(getFirstDateOfMonth(date));
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /**
     * 当年1月1日 00:00:00
     */
    public static Date getFirstDateOfYear(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getFirstDateOfMonth(date));
        // The day is already 1, so switching to January is valid whatever the current month.
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        return calendar.getTime();
    }

    /**
     * 近3个月（含当月）的第一天
     */
    public static Date getFirstDateOfThreeMonth(Date date) {
        // E.g. 2024-05-20 minus two months is 2024-03-20, giving 2024-03-01, so March, April and
        // May are covered. The half-year and one-year variants use -5 and -11 the same way.
        return getFirstDateOfMonth(addMonth(date, -2));
    }

    /**
     * 近半年（含当月）的第一天
     */
    public static Date getFirstDateOfHalfYear(Date date) {
        return getFirstDateOfMonth(addMonth(date, -5));
    }

    /**
     * 近一年（含当月）的第一天
     */
    public static Date getFirstDateOfOneYear(Date date) {
        return getFirstDateOfMonth(addMonth(date, -11));
    }

    /**
     * 本周一 00:00:00
     */
    public static Date getFirstDayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        // Uses the current time rather than an argument, and computes the offset itself, so the
        // result does not depend on the locale's first day of the week.
        calendar.setTime(getDayStart(new Date()));
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // 周日算作一周的最后一天
        int offset = dayOfWeek == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dayOfWeek;
        // Calendar numbers SUNDAY as 1 through SATURDAY as 7. A Wednesday (4) gives MONDAY (2)
        // minus 4 = -2, and a Sunday goes back six days to the Monday before it.
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return calendar.getTime();
    }

    /**
     * 本周日 23:59:59
     */
    public static Date getLastDayOfWeek() {
        // Monday plus six days is the Sunday of the same week, moved to 23:59:59.
        return getDayEndTime(addDay(getFirstDayOfWeek(), 6));
    }

    /**
     * 所属期是否已过：date 所在月份早于 compareDate 所在月份
     */
    public static boolean isOverdue(Date date, Date compareDate) {
        if (date == null || compareDate == null) {
            return false;
        }
        // Only months are compared: 2024-04-30 against 2024-05-01 gives true, and two dates in the
        // same month give false.
        return getFirstDateOfMonth(date).before(getFirstDateOfMonth(compareDate));
    }

    /**
     * Shared by addHour, addDay, addMonth and addYear. Overflow carries into larger fields, e.g.
     * 23:00 plus 2 hours gives 01:00 on the next day.
     */
    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    private static Date parseExactly(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        // The ParsePosition overload returns null instead of throwing. On failure the index stays
        // 0, which never equals the length of the non-empty values that stringToDate passes in.
        Date date = format.parse(value, position);
        // 整串都被解析才算匹配
        return position.getIndex() == value.length() ? date : null;
    }
}
