/*
 * Parses date-time text into epoch milliseconds with a lazily created, shared formatter in the
 * default locale, then shifts the result forward by a fixed eight hours.
 */
package com.zentano.pcossloader.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static SimpleDateFormat dateFormat;

    public static long getDateFromString(String dateStr) {
        // Empty or null input returns 0 with no offset. Text that fails to parse returns only the
        // offset, 28,800,000.
        if (TextUtils.isEmpty(dateStr)) {
            return 0;
        }
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        }
        long time = 0;
        try {
            // A 'T' separator becomes a space, so text with a 'T' between date and time still fits
            // the pattern.
            dateStr = dateStr.replace('T', ' ');
            time = dateFormat.parse(dateStr).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //多8 小时
        return time + 8 * 60 * 60 * 1000;
    }
}
