/*
 * Converts coin amounts, stored as integers scaled by 10^reservedNumber (hundredths by default),
 * to display strings and back. numberConvertToStr splits the value into integer and zero-padded
 * fractional digits. numberConvertToIntStr drops the fraction. numStrToLong parses a decimal
 * string into hundredths, cutting off extra digits. The float helpers round first and then format
 * as hundredths.
 */
package com.zentano.pccommon.utils;

import android.support.annotation.IntRange;
import android.text.TextUtils;

import com.zentano.pclogger.Logger;

/**
 * 金币大小转换工具类
 */
public class CoinUtil {

    /**
     * 默认小数点保留2位
     */
    public static String numberConvertToIntStr(long coin) {
        return numberConvertToIntStr(coin, 2);
    }

    public static String numberConvertToIntStr(long coin, @IntRange(from = 0) int reservedNumber) {
        // Integer division truncates toward zero: 12345 with 2 gives "123", and -150 gives "-1".
        return (coin / ((int) Math.pow(10, reservedNumber))) + "";
    }

    public static String numberConvertToStr(long coin) {
        return numberConvertToStr(coin, 2);
    }

    public static String numberConvertToStr(long coin, @IntRange(from = 0) int reservedNumber) {
        if (coin < 0) {
            // Negative values format the absolute value and add a sign: -5 gives "-0.05".
            return "-" + numberConvertToStr(Math.abs(coin), reservedNumber);
        }
        if (reservedNumber == 0) {
            return coin + "";
        } else if (coin <= 0) {
            // Reached only when coin is 0: with 2 places this gives "0.00".
            StringBuilder textBuilder = new StringBuilder();
            for (int i = 0; i < reservedNumber; i++) {
                textBuilder.append(0);
            }
            return "0." + textBuilder.toString();
        }

        int[] array = new int[reservedNumber];
        // For example, 12305 with 2 places gives leftNumber 5 and intValue 123.
        long leftNumber = (long) (coin % (Math.pow(10, reservedNumber)));
        long intValue = (long) (coin / Math.pow(10, reservedNumber));

        // Digits are stored lowest first and read back in reverse, which keeps leading zeros: 5
        // becomes [5,0], giving "05" and so "123.05".
        for (int i = 0; i < reservedNumber; i++) {
            array[i] = (int) (leftNumber % 10);
            leftNumber /= 10;
        }

        StringBuilder textBuilder = new StringBuilder();
        for (int i = reservedNumber - 1; i >= 0; i--) {
            textBuilder.append(array[i]);
        }

        return intValue + "." + textBuilder.toString();
    }

    /**
     * 金额字符串转换为放大100倍的整数，解析失败返回0
     */
    public static long numStrToLong(String coinStr) {
        if (TextUtils.isEmpty(coinStr)) {
            return 0;
        }
        try {
            long result = 0;
            if (!coinStr.contains(".")) {
                // With no decimal point the value is scaled directly: "12" gives 1200.
                return Long.parseLong(coinStr) * 100;
            }

            String[] array = coinStr.split("\\.");
            // split drops a trailing empty part, so "12." also gives 1200.
            if (array.length == 1) {
                return Long.parseLong(array[0]) * 100;
            }

            result = Long.parseLong(array[0]) * 100;

            long fraction;
            // A single fraction digit counts as tenths: "1.5" gives 150. More than two digits are
            // truncated: "1.239" gives 123.
            if (array[1].length() == 1) {
                fraction = Long.parseLong(array[1]) * 10;
            } else {
                fraction = Long.parseLong(array[1].substring(0, 2));
            }
            // The integer part alone does not carry the sign into the fraction, so a leading "-"
            // subtracts it: "-1.25" gives -125, and "-0.5" gives 0 - 50 = -50.
            result += coinStr.startsWith("-") ? -fraction : fraction;
            return result;
        } catch (Exception e) {
            // Any parse failure returns 0, the same as empty input.
            Logger.i("CoinUtil numStrToLong string = " + coinStr + "   exception = " + e.toString());
        }
        return 0;
    }

    public static String floatCeilToString(float target) {
        // Rounds up to a whole number of hundredths: 123.2f becomes 124 and then "1.24".
        long longNumber = (long) Math.ceil(target);
        return CoinUtil.numberConvertToStr(longNumber);
    }

    public static String floatFloorToString(float target) {
        long longNumber = (long) Math.floor(target);
        return CoinUtil.numberConvertToStr(longNumber);
    }

    public static String unitTransfromStr(int unit) {
        // 0 means hours and 1 means minutes; any other value means seconds.
        if (unit == 0) {
            return "小时";
        }
        if (unit == 1) {
            return "分钟";
        }
        return "秒";
    }
}
