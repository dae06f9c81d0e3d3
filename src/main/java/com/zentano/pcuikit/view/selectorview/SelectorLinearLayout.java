/*
 * A LinearLayout that dims itself while pressed. init reads the pressed and unpressed alpha from
 * styled attributes, with defaults of 1.0 and Const.PRESSED_ALPHA. onTouchEvent switches between
 * them on down and on up or cancel, but only while the layout is enabled. setEnabled reuses the
 * pressed alpha as the disabled look.
 */
package com.zentano.pcuikit.view.selectorview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.zentano.pcuikit.R;
import com.zentano.pcuikit.util.Const;

public class SelectorLinearLayout extends LinearLayout {
    /**
     * 按钮正常状态的透明度
     */
    private float unpressedAlpha;
    /**
     * 按钮按下状态的透明度
     */
    private float pressedAlpha;
    /**
     * 控件的Enable属性作用时是否改变控件透明度
     */
    private boolean mChangedAlphaWhenSetEnabled = true;

    /**
     * The other two constructors chain here, so init runs once per instance, after LinearLayout is
     * built.
     */
    public SelectorLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public SelectorLinearLayout(Context context) {
        this(context, null);
    }

    public SelectorLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        // With null attrs, as from the one-argument constructor, no attribute is found and both
        // defaults apply.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SelectorLinearLayout);
        unpressedAlpha = a.getFloat(R.styleable.SelectorLinearLayout_sll_unpressed_alpha, 1.0f);
        pressedAlpha = a.getFloat(R.styleable.SelectorLinearLayout_sll_pressed_alpha, Const.PRESSED_ALPHA);
        // Both values are read before the array is recycled; it must not be used after this call.
        a.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down, up and cancel change alpha and moves leave it as is; the event always reaches
        // LinearLayout afterwards, so normal click handling is kept.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A disabled layout keeps the alpha that setEnabled gave it instead of flickering
                // on touch.
                if (isEnabled()) {
                    setAlpha(pressedAlpha);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (isEnabled()) {
                    setAlpha(unpressedAlpha);
                }
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling applies pressedAlpha, so a disabled layout looks the same as a pressed one.
        if (mChangedAlphaWhenSetEnabled) {
            if (enabled) {
                setAlpha(unpressedAlpha);
            } else {
                setAlpha(pressedAlpha);
            }
        }
    }

}
