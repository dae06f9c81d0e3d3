/*
 * A text view that reports press state to an optional ITouchState listener. A touch down calls
 * pressed, and a release or cancel calls normal, before the usual text view touch handling runs.
 */
package com.zentano.sutang.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PressedCallbackTextView extends AppCompatTextView {

    private ITouchState touchState;

    public void setTouchState(ITouchState touchState) {
        this.touchState = touchState;
    }

    public interface ITouchState {
        void pressed();

        void normal();
    }

    public PressedCallbackTextView(Context context) {
        super(context);
    }

    public PressedCallbackTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressedCallbackTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is compared unmasked, so pointer events from extra fingers match neither
        // case.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (touchState != null) touchState.pressed();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState != null) touchState.normal();
                break;
        }
        // Delegating keeps clicks and the view's own pressed state working, and the returned value
        // still decides whether later events arrive.
        return super.onTouchEvent(event);
    }
}
