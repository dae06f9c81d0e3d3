/*
 * Turns a byte count into short size text such as "1.43MB". The private worker divides by 1024 at
 * each step where the value is still above 900, then picks the number of decimal places from the
 * scaled value. Both public overloads call it with shorter set to false, and the first one fixes
 * the locale to Locale.US.
 */
package com.zentano.sutang.upgrade;

import android.content.Context;

import java.util.Locale;

public class Formatter {

    public static String formatFileSize(Context context, long number) {
        return formatFileSize(context, number, false, Locale.US);
    }

    public static String formatFileSize(Context context, long number, Locale locale) {
        return formatFileSize(context, number, false, locale);
    }

    /**
     * Returns "" for a null context; the context is not read otherwise. Because a step is taken
     * above 900 rather than at 1024, 1000 bytes becomes 1000/1024 = 0.9765625 and prints as
     * "0.98KB".
     */
    private static String formatFileSize(Context context, long number, boolean shorter, Locale locale) {
        if (null == context) {
            return "";
        }
        float result = number;
        String suffix = "B";
        if (result > 900) {
            suffix = "KB";
            result = result / 1024;
        }
        if (result > 900) {
            suffix = "MB";
            result = result / 1024;
        }
        if (result > 900) {
            suffix = "GB";
            result = result / 1024;
        }
        if (result > 900) {
            suffix = "TB";
            result = result / 1024;
        }
        if (result > 900) {
            suffix = "PB";
            result = result / 1024;
        }
        // Trace for 1500000 bytes: it is above 900, so 1464.84 KB; still above 900, so 1.43 MB.
        // That is under 10 and shorter is false, so "%.2f" gives "1.43MB".
        String value;
        if (result < 1) {
            value = String.format(locale, "%.2f", result);
        } else if (result < 10) {
            if (shorter) {
                value = String.format(locale, "%.1f", result);
            } else {
                value = String.format(locale, "%.2f", result);
            }
        } else if (result < 100) {
            if (shorter) {
                value = String.format(locale, "%.0f", result);
            } else {
                value = String.format(locale, "%.2f", result);
            }
        } else {
            value = String.format(locale, "%.0f", result);
        }
        return String.format("%s%s", value, suffix);
    }
}
