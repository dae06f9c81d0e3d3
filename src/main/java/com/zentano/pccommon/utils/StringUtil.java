/*
 * Formats a millisecond duration as minutes:seconds with two-digit padding, for example 65000 ms
 * gives 01:05. Minutes are not capped, so 3600000 ms gives 60:00.
 */
package com.zentano.pccommon.utils;

public class StringUtil {
    /**
     * 将时间转换成“00:00”的格式
     *
     * @param time 毫秒数
     */
    public static String getTextByTime(long time) {
        // Zero or negative durations return 00:00.
        if (time <= 0) {
            return "00:00";
        }
        String minuteText = "00";
        String secondText = "00";
        long second = time / 1000;
        long minute = second / 60;
        if (minute >= 10) {
            minuteText = minute + "";
        } else if (minute >= 0) {
            minuteText = "0" + minute;
        }
        long leavingSecond = second % 60;
        if (leavingSecond >= 10) {
            secondText = leavingSecond + "";
        } else if (minute >= 0) {
            secondText = "0" + leavingSecond;
        }
        return minuteText + ":" + secondText;
    }
}
