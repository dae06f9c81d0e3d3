/*
 * Builds styled text for highlighting search keywords. changeSearchContentStyle colors every
 * occurrence of each keyword in a fixed color. The bold and color helpers style only the first
 * occurrence of one target string.
 */
package com.zentano.pcuikit.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * 搜索结果的关键词特殊展示
 */
public class TextSpanUtils {

    /**
     * 修改包含内容的样式
     * @param originalContent 原来的文本
     * @param searchContent 搜索
     */
    public static SpannableStringBuilder changeSearchContentStyle(String originalContent, String... searchContent) {
        // Each keyword is searched in the whole text, and every occurrence of it is colored.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // Null or empty content, or no keywords, returns the content appended without spans.
        if (TextUtils.isEmpty(originalContent) || searchContent == null || searchContent.length == 0) {
            stringBuilder.append(originalContent);
            return stringBuilder;
        }
        // Spans are placed on the builder, while the plain copy is used only for indexOf. Both
        // hold the same text, so their indexes line up.
        String tempContent = originalContent;
        stringBuilder.append(tempContent);
        for (String string : searchContent) {
            // Skips empty keywords, since indexOf("") would match at every position.
            if (TextUtils.isEmpty(string)) {
                continue;
            }
            //一直找关键词
            int searchIndex = tempContent.indexOf(string);
            while (searchIndex >= 0) {
                // Each span covers exactly one occurrence.
                stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#8859FF")), searchIndex, searchIndex + string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Resumes after the end of the match, so overlapping matches are skipped. For
                // example, "aaa" with "aa" styles only 0 to 2. Matches of different keywords may
                // overlap, and their spans stack.
                searchIndex = tempContent.indexOf(string, searchIndex + string.length());
            }
        }
        return stringBuilder;
    }


    /**
     * 关键词加粗
     */
    public static SpannableString getBoldSpannable(String originText, String destText) {
        // Only the first occurrence is styled. destText is expected to occur in originText, since
        // indexOf returns -1 when it does not.
        int index = originText.indexOf(destText);
        SpannableString spannableString = new SpannableString(originText);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(styleSpan, index, index + destText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 关键字颜色
     */
    public static SpannableString getColorSpannable(String originText, String destText) {
        int index = originText.indexOf(destText);
        SpannableString spannableString = new SpannableString(originText);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#8859FF"));
        spannableString.setSpan(foregroundColorSpan, index, index + destText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Same as the previous method, except the caller passes the color as an ARGB int instead of
     * the fixed color.
     */
    public static SpannableString getColorSpannable(int color, String originText, String destText) {
        int index = originText.indexOf(destText);
        SpannableString spannableString = new SpannableString(originText);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        spannableString.setSpan(foregroundColorSpan, index, index + destText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

}
