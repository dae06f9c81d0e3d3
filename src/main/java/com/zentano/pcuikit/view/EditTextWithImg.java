/*
 * An EditText that shows a clear icon at its right end only while it is focused, enabled and holds
 * text; a tap on that icon empties the field and asks for the soft keyboard. init takes the right
 * compound drawable set by the layout, or a default delete drawable, gives it bounds, then hooks a
 * text watcher and itself as focus listener so setClearIconVisible reruns after every text or
 * focus change. onTouchEvent decides on ACTION_UP whether the tap fell inside the icon region.
 */
package com.zentano.pcuikit.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zentano.pcuikit.R;
import com.zentano.pcuikit.util.ScreenUtils;

public class EditTextWithImg extends AppCompatEditText implements View.OnFocusChangeListener {

    private static final String TAG = "EditTextWithCustom";

    private Drawable mClearDrawable;
    /**
     * Starts true so the icon appears for preset text before any focus event arrives.
     */
    private boolean mFocus = true;
    private int mDrawablePadding = 0;
    private int mTextDrawablePadding = 0;
    private Context mContext;


    public EditTextWithImg(Context context) {
        this(context, null);
    }

    public EditTextWithImg(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.editTextStyle);
    }

    public EditTextWithImg(Context context, AttributeSet attributeSet, int styleId) {
        super(context, attributeSet, styleId);
        mContext = context;
        init();
    }

    private void init() {
        mDrawablePadding = ScreenUtils.dp2Px(3);
        mTextDrawablePadding = ScreenUtils.dp2Px(16);
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            mClearDrawable = mContext.getResources().getDrawable(R.drawable.common_btn_delete);
        }

        // setCompoundDrawables draws with the drawable's own bounds, so without this the icon
        // would have empty bounds.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setClearIconVisible();
            }
        });
        // The icon follows focus only while this view is its own focus listener; replacing the
        // listener elsewhere stops that.
        setOnFocusChangeListener(this);
        setClearIconVisible();
        // 设置在editText中的内部间距
        setCompoundDrawablePadding(mTextDrawablePadding);
        // 设置内容垂直居中
        setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    public void onFocusChange(View view, boolean focus) {
        mFocus = focus;
        setClearIconVisible();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (mClearDrawable != null && event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();

            // The hit zone starts 13 dp (16 dp text gap minus 3 dp) right of where the total right
            // padding begins; e.g. with density 1, width 300 and total right padding 60, x must be
            // between 253 and 300.
            boolean isInnerWidth = x > getWidth() - getTotalPaddingRight() + (mTextDrawablePadding - mDrawablePadding)
                    && x < getWidth();

            if (isInnerWidth) {
                requestFocus();
                this.setText("");
                // 调用系统键盘
                InputMethodManager manager = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.showSoftInput(this, 0);
                }

            }
        }
        // The event still reaches the superclass, so normal cursor and focus handling runs after a
        // clear.
        return super.onTouchEvent(event);
    }

    private void setClearIconVisible() {
        Drawable right = mFocus && length() > 0 && isEnabled() ? mClearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right,
                getCompoundDrawables()[3]);
    }


}
