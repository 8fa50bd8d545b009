/*
 * Date helpers. The server sends and receives times as "yyyy/MM/dd HH:mm:ss" in UTC:
 * convertTimeZone turns such a time into the device's zone in another pattern, and formatMillis
 * writes request times in that form. Screens show and parse local times as "yyyy-MM-dd HH:mm:ss"
 * (formatDate, getYesterday, parseToMillis); the date picker gives "yyyy-MM-dd H:m" without
 * seconds, which parseToMillis and parseToMillisShort also accept. Unparsable text gives 0 (or
 * the text unchanged for convertTimeZone).
 */
package com.teldaria.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private static final String LOCAL_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String SHORT_PATTERN = "yyyy-MM-dd HH:mm";

    private static final String SERVER_PATTERN = "yyyy/MM/dd HH:mm:ss";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static String convertTimeZone(String time, String fromPattern, String toPattern) {
        try {
            SimpleDateFormat from = new SimpleDateFormat(fromPattern, Locale.US);
            from.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new SimpleDateFormat(toPattern, Locale.US).format(from.parse(time));
        } catch (Exception e) {
            return time;
        }
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(LOCAL_PATTERN, Locale.US).format(date);
    }

    public static String getYesterday(String date) {
        long millis = parseToMillis(date, LOCAL_PATTERN);
        return formatDate(new Date(millis - DAY_MILLIS));
    }

    public static long parseToMillis(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (Exception e) {
            return parseToMillisShort(text);
        }
    }

    public static long parseToMillisShort(String text) {
        try {
            return new SimpleDateFormat(SHORT_PATTERN, Locale.US).parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String formatMillis(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public static int getTimeZoneOffsetHours() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }
}
