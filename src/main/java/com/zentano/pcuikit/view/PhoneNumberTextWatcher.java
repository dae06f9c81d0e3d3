/*
 * An abstract TextWatcher that rewrites the digits in an EditText into 3-4-4 groups split by
 * spaces. On each change it detaches itself, rewrites the text, reattaches, then moves the cursor
 * by comparing the space-free length with the one saved in mLastLength. afterTextChanged is left
 * to subclasses.
 */
package com.zentano.pcuikit.view;

import android.text.TextWatcher;
import android.widget.EditText;

import com.zentano.pclogger.Logger;

public abstract class PhoneNumberTextWatcher implements TextWatcher {
    private EditText mEditText;
    private int mLastLength = 0;

    public PhoneNumberTextWatcher(EditText mEditText) {
        this.mEditText = mEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Detaching keeps the setText calls in phoneAddSpace from re-entering this method.
        mEditText.removeTextChangedListener(this);
        phoneAddSpace(s, count);
        mEditText.addTextChangedListener(this);
        String noSpace = mEditText.getText().toString().replace(" ", "");
        setSelection(start, count, noSpace.length());
        // Saved for the next call so setSelection can tell typing from deleting; it starts at 0.
        mLastLength = noSpace.length();
    }

    /**
     * 按 3-4-4 的格式在号码中插入空格，并写回输入框
     *
     * @param text  当前输入的内容
     * @param count 本次变化新增的字符数
     */
    private String phoneAddSpace(CharSequence text, int count) {
        String formatPhone = "";
        String noSpace = text.toString().replace(" ", "");
        if (count >= 0) {
            // Up to 3 digits with a trailing space are written back without the space.
            if (noSpace.length() <= 3 && text.toString().length() ==  4) {
                formatPhone = noSpace;
                mEditText.setText(formatPhone);
            } else if (noSpace.length() > 3 && noSpace.length() < 8) {
                // E.g. "1381234" becomes "138 1234".
                formatPhone = noSpace.substring(0, 3) + " " + noSpace.substring(3);
                mEditText.setText(formatPhone);
            } else if (noSpace.length() > 7) {
                // E.g. "13812345678" becomes "138 1234 5678"; three or fewer digits without a
                // trailing space are left unchanged.
                formatPhone = noSpace.substring(0, 3) + " " + noSpace.substring(3, 7) + " "
                    + noSpace.substring(7);
                mEditText.setText(formatPhone);
            }
        }

        return formatPhone;
    }

    /**
     * 设置cursor的位置，输入空格的位置跳过
     *
     * @param start  本次变化的起始位置
     * @param count  本次变化新增的字符数
     * @param remain 删除输入框特殊字符后的带处理的字符长度
     */
    private void setSelection(int start, int count, int remain) {
        int baseNum = 0;
        // Shrinking moves the cursor back by count, growing moves it forward by count.
        if (mLastLength > remain) {
            baseNum = count;
            start = start - baseNum;
        } else if (mLastLength < remain) {
            baseNum = count;
            start = start + baseNum;
        }

        // Positions 4 and 9 are right after a space, so the cursor steps past it; e.g. typing an
        // 8th digit at start 8 gives 9, then 10, after "138 1234 5".
        if (start == 4 || start == 9) {
            if (mLastLength > remain) {
                start--;
            } else if (mLastLength < remain) {
                start++;
            }
        }

        try {
            // Negative positions are clamped to 0; a position beyond the text makes setSelection
            // throw, which is logged and ignored.
            start = start >= 0 ? start : 0;
            mEditText.setSelection(start);
        } catch (Exception e) {
            Logger.e("setSelection exception " + e.toString());
        }
    }

}
