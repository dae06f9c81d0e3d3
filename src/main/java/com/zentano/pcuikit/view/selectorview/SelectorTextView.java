/*
 * A text view that dims while touched and tells an optional listener when a touch starts and ends.
 * Each constructor calls init to read the two alphas from styled attributes. dispatchTouchEvent
 * applies them and calls the listener before handing the event to AppCompatTextView. The listener
 * is called whether or not the view is enabled; the alpha changes only while it is enabled.
 */
package com.zentano.pcuikit.view.selectorview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zentano.pcuikit.R;
import com.zentano.pcuikit.util.Const;

public class SelectorTextView extends AppCompatTextView {

    /**
     * Null until setStateListener is called; while null, touches only change alpha.
     */
    private SelectorStateListener stateListener;

    /**
     * Protected, so subclasses can read or change them after init fills them from the stv_
     * attributes.
     */
    protected float unpressedAlpha;
    protected float pressedAlpha;

    public SelectorTextView(Context context) {
        super(context);
        init(context, null);
    }

    public SelectorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SelectorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SelectorTextView);
        unpressedAlpha = a.getFloat(R.styleable.SelectorTextView_stv_unpressed_alpha, 1.0f);
        pressedAlpha = a.getFloat(R.styleable.SelectorTextView_stv_pressed_alpha, Const.PRESSED_ALPHA);
        a.recycle();
    }

    /**
     * Overriding dispatch rather than onTouchEvent means these steps run before any
     * OnTouchListener or the view's own handling, even if one of those consumes the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Called before the enabled check, so the listener also hears touches on a
                // disabled view.
                if (stateListener != null) {
                    stateListener.pressed();
                }
                if (isEnabled()) {
                    setAlpha(pressedAlpha);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (stateListener != null) {
                    stateListener.unpressed();
                }
                if (isEnabled()) {
                    setAlpha(unpressedAlpha);
                }
                break;
            }
        }
        // The superclass result is returned unchanged, so whether the event is consumed stays the
        // same.
        return super.dispatchTouchEvent(event);
    }

    public void setStateListener(SelectorStateListener stateListener) {
        this.stateListener = stateListener;
    }
}
