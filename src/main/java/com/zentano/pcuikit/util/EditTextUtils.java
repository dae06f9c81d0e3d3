/*
 * Attaches input filters to an EditText and trims over-long text. Each filter setter appends its
 * filters after the ones the field already has, so earlier filters such as length limits keep
 * working. Calling a setter twice adds its filters twice.
 */
package com.zentano.pcuikit.util;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

public class EditTextUtils {
    /**
     * Characters accepted by the ID-card filter: the digits plus lower and upper case x.
     */
    private static String[] IDCARD = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "x", "X"};

    /**
     * 初始化不允许输入空格和换行
     */
    public static void setEditTextInputSpace(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Rejects an insertion only when the whole inserted text is a single space or a
                // single newline. A paste such as "a b" passes, because the comparison is against
                // the entire source. Returning "" drops the insertion, and null accepts it
                // unchanged.
                if (TextUtils.equals(source, " ") || source.toString().contentEquals("\n")) {
                    return "";
                }
                return null;
            }
        };
        // Builds a new array one slot longer, because setFilters replaces the whole set.
        InputFilter[] inputFilters = editText.getFilters();
        if (inputFilters != null && inputFilters.length > 0) {
            InputFilter[] newInputFilters = new InputFilter[inputFilters.length + 1];
            for (int i = 0; i < inputFilters.length; i++) {
                newInputFilters[i] = inputFilters[i];
            }
            newInputFilters[inputFilters.length] = filter;
            editText.setFilters(newInputFilters);
        } else {
            editText.setFilters(new InputFilter[]{filter});
        }
    }

    /**
     * 初始化身份证输入过滤：只允许数字，第18位允许x/X，最长18位
     */
    public static void setIdCardInputFilter(EditText editText) {
        final List idCardsAll = Arrays.asList(IDCARD);
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // One disallowed character rejects the entire insertion, not just that character.
                for (int i = 0; i < source.toString().length(); i++) {
                    if (!idCardsAll.contains(String.valueOf(source.charAt(i)))) {
                        return "";
                    }
                    // While the field already holds fewer than 17 characters, x and X are refused.
                    // They can only be accepted once 17 characters exist, so that x or X becomes
                    // the 18th. The check uses the current text length, not the insertion position
                    // dstart.
                    if (editText.getText().toString().length() < 17) {
                        if ("x".equals(String.valueOf(source.charAt(i))) || "X".equals(String.valueOf(source.charAt(i)))) {
                            return "";
                        }
                    }
                }
                return null;
            }
        };

        // The character filter sits before this 18-character limit in the array.
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(18);
        InputFilter[] inputFilters = editText.getFilters();
        if (inputFilters != null && inputFilters.length > 0) {
            InputFilter[] newInputFilters = new InputFilter[inputFilters.length + 2];
            for (int i = 0; i < inputFilters.length; i++) {
                newInputFilters[i] = inputFilters[i];
            }
            newInputFilters[inputFilters.length] = inputFilter;
            newInputFilters[inputFilters.length + 1] = lengthFilter;
            editText.setFilters(newInputFilters);
        } else {
            editText.setFilters(new InputFilter[]{inputFilter, lengthFilter});
        }
    }

    /**
     * 截取内容
     */
    public static void maybeCutText(EditText editText, CharSequence s, int maxLength) {
        if (editText == null || s == null) {
            return ;
        }

        // Compares s against maxLength but cuts the field's own text. For example, with maxLength
        // 10 and 12 characters, the text is cut to the first 10.
        if (s.length() > maxLength) {
            Editable edt = editText.getText();
            // Reads the cursor first, because setText replaces the content and resets the
            // selection.
            int editEnd = Selection.getSelectionEnd(edt);
            editText.setText(edt.toString().substring(0, maxLength));
            // Fetches the Editable again, since setText installed a new one. If the cursor was at
            // 12, it is clamped to the new length, 10.
            edt = editText.getText();
            int newLen = edt.length();
            if (editEnd > newLen) {
                editEnd = edt.length();
            }
            Selection.setSelection(edt, editEnd);
        }
    }

}
