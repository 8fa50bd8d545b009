/*
 * Pins the JVM default zone to Asia/Shanghai around each test, then checks that DateUtils reads
 * local screen times and writes them as UTC server strings and back, accepts unpadded input, and
 * derives yesterday and the zone offset.
 */
package com.teldaria.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DateUtilsTest {

    private TimeZone saved;

    @Before
    public void setZone() {
        saved = TimeZone.getDefault();
        // Shanghai keeps UTC+8 all year, with no daylight saving, and every expected string below
        // depends on that offset.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void restoreZone() {
        // TimeZone.setDefault is JVM-wide, so skipping this would leak Shanghai time into later
        // tests.
        TimeZone.setDefault(saved);
    }

    @Test
    public void localScreenTimesBecomeUtcServerTimesAndBack() {
        long millis = DateUtils.parseToMillis("2024-01-05 09:05:00", "yyyy-MM-dd HH:mm:ss");
        // 09:05 local minus 8 hours gives 01:05 UTC.
        assertEquals("2024/01/05 01:05:00", DateUtils.formatMillis(millis));
        // the date picker leaves out seconds and padding
        assertEquals(millis, DateUtils.parseToMillis("2024-1-5 9:5", "yyyy-MM-dd HH:mm:ss"));
        // The 59 seconds are dropped, so this gives the same instant as 09:05:00.
        assertEquals(millis, DateUtils.parseToMillisShort("2024-01-05 09:05:59"));
        assertEquals("2024-01-05 09:05:00", DateUtils.formatDate(new Date(millis)));
        assertEquals("2024-01-04 09:05:00", DateUtils.getYesterday("2024-01-05 09:05:00"));
        // The source is read as UTC and written locally: 01:05 plus 8 hours is 09:05.
        assertEquals("01-05-2024 09:05:00",
                DateUtils.convertTimeZone("2024/01/05 01:05:00", "yyyy/MM/dd HH:mm:ss", "MM-dd-yyyy HH:mm:ss"));
        assertEquals(8, DateUtils.getTimeZoneOffsetHours());
    }
}
