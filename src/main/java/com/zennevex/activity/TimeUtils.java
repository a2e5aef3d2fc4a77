/*
 * Converts between Date, millisecond timestamps and formatted date strings.
 */
package com.zennevex.activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// 时间戳单位为毫秒
public class TimeUtils {
    public static long DateToTimestamp(Date date) {
        return date.getTime();
    }

    public static Date TimestampToDate(long timestamp) {
        return new Date(timestamp);
    }

    public static long DateStrToTimestamp(String text, String pattern) {
        try {
            // A new formatter with the default locale is built on each call. Text that does not
            // match the pattern, such as "abc" with "yyyy-MM-dd", returns the current time instead
            // of throwing.
            return new SimpleDateFormat(pattern).parse(text).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return System.currentTimeMillis();
        }
    }
}
