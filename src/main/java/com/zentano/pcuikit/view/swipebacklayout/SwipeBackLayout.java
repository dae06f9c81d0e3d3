/*
 * Reparents an activity's content under a ViewDragHelper-driven frame so the page can be dragged
 * right from the left edge. attachToActivity must run after the content is set: it moves the
 * decor's first child into this layout and adds this layout to the decor. While the gesture is
 * enabled, touches go to the helper. On capture the window turns translucent through Utils. On
 * release the helper settles the page fully open or fully closed, and computeScroll steps that
 * animation. Reaching the full width finishes the activity with no exit animation.
 */
package com.zentano.pcuikit.view.swipebacklayout;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the activity's content; dragging it from the left edge past a third of the width, or
 * flinging it right, slides it out and finishes the activity.
 */
public class SwipeBackLayout extends FrameLayout {
    /**
     * Fraction of the width past which a slow release slides the page out. At 1080 px wide, a
     * release beyond 324 px finishes.
     */
    private static final float SCROLL_THRESHOLD = 0.3f;

    private Activity mActivity;
    private View mContentView;
    private ViewDragHelper mDragHelper;
    private boolean mEnable = true;
    /**
     * Current drag offset, reapplied after each layout so a relayout mid-drag doesn't put the page
     * back at 0.
     */
    private int mContentLeft;

    public SwipeBackLayout(Context context) {
        super(context);
        mDragHelper = ViewDragHelper.create(this, new DragCallback());
        // Only left-edge touches are tracked; tryCaptureView then checks for them.
        mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    /**
     * Moves the decor's content into this layout, giving it the theme's window background.
     */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        // 0 when the theme has no windowBackground resource; the content then keeps its own
        // background.
        int background = a.getResourceId(0, 0);
        a.recycle();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        // No content yet, or already attached; returning keeps repeated calls from nesting this
        // layout inside itself.
        if (decorChild == null || decorChild == this) {
            return;
        }
        if (background != 0) {
            // Gives the content the opaque background that SwipeBackActivityHelper takes off the
            // window.
            decorChild.setBackgroundResource(background);
        }
        // The child must leave the decor before addView, since a view can have only one parent.
        decor.removeView(decorChild);
        addView(decorChild);
        mContentView = decorChild;
        decor.addView(this);
    }

    public void scrollToFinishActivity() {
        // With no content to slide, the activity finishes at once.
        if (mContentView == null) {
            finishActivity();
            return;
        }
        // Slides to the full width; onViewPositionChanged then sees left >= width and finishes.
        mDragHelper.smoothSlideViewTo(mContentView, getWidth(), 0);
        invalidate();
    }

    private void finishActivity() {
        // The isFinishing check keeps finish from running twice when the end position is reported
        // more than once.
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finish();
            // No transition, since the slide already moved the page off screen.
            mActivity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mEnable) {
            return false;
        }
        // An ArrayIndexOutOfBoundsException from the helper is treated as not intercepting, so the
        // touch goes on to the children.
        try {
            return mDragHelper.shouldInterceptTouchEvent(event);
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnable) {
            return false;
        }
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Without this, a layout pass during a drag would snap the page back to the left.
        if (mContentView != null && mContentLeft != 0) {
            mContentView.offsetLeftAndRight(mContentLeft);
        }
    }

    @Override
    public void computeScroll() {
        // true means the settle isn't done, so another frame is requested.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Capture needs the gesture enabled, the content view itself, and a pointer that went
            // down on the left edge.
            return mEnable && child == mContentView && mDragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            Utils.convertActivityToTranslucent(mActivity);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Non-zero, so the helper counts horizontal movement when checking touch slop.
            return 1;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Clamps to [0, width], so the page can't go left of its home or past the right edge.
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mContentLeft = left;
            // width > 0 covers the unmeasured case, where left 0 equals width 0 and would finish
            // at once.
            if (left >= getWidth() && getWidth() > 0) {
                finishActivity();
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int width = getWidth();
            // Any rightward fling, or a release past the threshold, slides out; otherwise the page
            // snaps back. At width 1000 with no velocity, a release at 250 returns to 0 and one at
            // 350 goes to 1000.
            int left = xvel > 0 || releasedChild.getLeft() > width * SCROLL_THRESHOLD ? width : 0;
            mDragHelper.settleCapturedViewAt(left, 0);
            invalidate();
        }
    }
}
