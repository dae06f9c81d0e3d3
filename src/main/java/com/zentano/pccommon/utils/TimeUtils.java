/*
 * Formats epoch-millisecond timestamps as a full date-time or a year-month string in the default
 * zone and locale. It also renders a second count as a Chinese minutes-and-seconds label. Each
 * thread gets its own SimpleDateFormat through ThreadLocal, because the formatter keeps mutable
 * state while formatting.
 */
package com.zentano.pccommon.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    private static final ThreadLocal<SimpleDateFormat> dateFormater =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                }
            };

    private static final ThreadLocal<SimpleDateFormat> dateFormater2 =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM");
                }
            };

    public static String getDetailTime(long time) {
        return dateFormater.get().format(new Date(time));
    }

    public static String getYearMonth(long time) {
        return dateFormater2.get().format(new Date(time));
    }

    public static String second2minute(int second) {
        StringBuilder time = new StringBuilder();
        // Minutes wrap at 60, so hours are dropped. For example, 3725 seconds gives minute 2 and
        // sec 5, which prints "2 分 05 秒". 120 gives "2 分钟 ", 45 gives "45 秒" and 0 gives "0 分钟 ".
        Integer minute = second / 60 % 60;
        Integer sec = second % 60;
        if (minute > 0 || sec == 0) {
            time.append(minute);
        }
        if (sec > 0) {
            if (minute > 0) {
                time.append(" 分 ");
            }
            if (sec < 10) {
                time.append("0");
            }
            time.append(sec);
            time.append(" 秒");
        } else {
            time.append(" 分钟 ");
        }
        return time.toString();
    }
}
