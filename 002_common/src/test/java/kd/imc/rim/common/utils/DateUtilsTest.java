package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * 所属期、报表区间依赖的日期运算
 */
class DateUtilsTest {

    private static Date at(String value) {
        return DateUtils.stringToDate(value, "yyyy-MM-dd HH:mm:ss");
    }

    private static String text(Date date) {
        return DateUtils.format(date, "yyyy-MM-dd HH:mm:ss");
    }

    @Test
    void monthStartAndEnd() {
        assertEquals("2024-03-01 00:00:00", text(DateUtils.getFirstDateOfMonth(at("2024-03-31 15:20:01"))));
        // 闰年、平年二月及年末
        assertEquals("2024-02-29 23:59:59", text(DateUtils.getLastDateOfMonth(at("2024-02-01 00:00:00"))));
        assertEquals("2023-02-28 23:59:59", text(DateUtils.getLastDateOfMonth(at("2023-02-15 08:00:00"))));
        assertEquals("2023-12-31 23:59:59", text(DateUtils.getLastDateOfMonth(at("2023-12-31 23:59:59"))));
        assertEquals("2023-12-31 00:00:00", text(DateUtils.getLastDateOfMonthZero(at("2023-12-05 10:00:00"))));
        assertEquals("2023-01-01 00:00:00", text(DateUtils.getFirstDateOfYear(at("2023-08-05 10:00:00"))));
        assertEquals("2023-11-01 00:00:00", text(DateUtils.getFirstDateOfThreeMonth(at("2024-01-10 10:00:00"))));
    }

    @Test
    void addAcrossYearAndMonthEnd() {
        assertEquals("2024-01-15 09:00:00", text(DateUtils.addMonth(at("2023-12-15 09:00:00"), 1)));
        assertEquals("2023-11-30 09:00:00", text(DateUtils.addMonth(at("2024-01-31 09:00:00"), -2)));
        assertEquals("2024-02-29 09:00:00", text(DateUtils.addMonth(at("2024-01-31 09:00:00"), 1)));
        assertEquals("2024-01-01 09:00:00", text(DateUtils.addDay(at("2023-12-31 09:00:00"), 1)));
        assertEquals("2023-12-31 23:59:59", text(DateUtils.getDayEndTime(DateUtils.trunc(at("2023-12-31 09:30:00")))));
    }

    @Test
    void parseTaxPeriodAndOverdue() {
        Date period = DateUtils.stringToDate("202311", "yyyyMM");
        assertEquals("2023-11-01", DateUtils.format(period));
        assertTrue(DateUtils.isOverdue(period, at("2023-12-01 00:00:00")));
        assertFalse(DateUtils.isOverdue(period, at("2023-11-30 10:00:00")));
        assertNull(DateUtils.stringToDate("", "yyyyMM"));
        // 不带格式时按常见格式整串匹配
        assertEquals("2019-08-12 00:00:00", text(DateUtils.stringToDate("20190812")));
        assertEquals("2019-08-12 10:05:00", text(DateUtils.stringToDate("2019-08-12 10:05:00")));
        assertNull(DateUtils.stringToDate("2019-08-12x"));
        assertEquals("2019-08-12", DateUtils.getStandardDate("20190812101500"));
    }
}
