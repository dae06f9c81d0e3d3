/*
 * Lets the user swipe vTipLayout upward to dismiss it. A ViewDragHelper captures only that view,
 * keeps it at its laid-out left and lets it move up but never below its laid-out top. On release,
 * the view is hidden if it went high enough; otherwise it animates back, driven by computeScroll.
 * onLayout records the laid-out positions that the clamp and the settle use. Touches are
 * intercepted when the helper asks for them or when they land on a visible leave tip.
 */
package com.zentano.pcrtc.p2pvideocall;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zentano.pcrtc.R;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;

/**
 * Custom layout for ui dragging
 *
 * @see android.support.v4.widget.ViewDragHelper
 */

public class DragLayout extends ConstraintLayout {
    private static final String TAG = "DragLayout";

    private ViewDragHelper mDragHelper;

    private View vTipLayout;
    private View vBuyerRechargeTipsLayout;
    private View vRecharge;
    private View vSellerRechargeTips;
    private View vLeaveTip;

    private int vBuyerRechargeTipsOriginLeft;
    private int vBuyerRechargeTipsOriginTop;

    private int vSellerRechargeTipsOriginLeft;
    private int vSellerRechargeTipsOriginTop;

    private int vLeaveTipOriginLeft;
    private int vLeaveTipOriginTop;

    private int mTipLayoutOriginLeft;
    private int mTipLayoutOriginTop;

    /**
     * A released view whose bottom is at or above this y is dismissed; for example, a 72px status
     * bar plus 10dp at density 3 (30px) gives 102.
     */
    private int mMinBottomPos;

    public DragLayout(Context context) {
        super(context);
        init();
    }

    public DragLayout(Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragLayout(Context context, @NonNull AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mMinBottomPos = StatusBarUtils.getStatusBarHeight(getContext()) + ScreenUtils.dp2Px(10);

        mDragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(@NonNull View child, int pointerId) {
                // Only vTipLayout is ever captured; the other tip views cannot be dragged.
                return child == vTipLayout;
            }

            @Override
            public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
                // Caps the top at the laid-out top. With an origin of 300, a drag to 340 returns
                // 300 and a drag to 120 returns 120, so the view moves only upward.
                if (top >= getOriginTopByView(child)) {
                    return getOriginTopByView(child);
                } else {
                    return top;
                }
            }

            @Override
            public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
                // Horizontal movement is locked to the stored origin.
                return getOriginLeftByView(child);
            }

            @Override
            public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
                // getBottom is in this layout's coordinates. Once the view is GONE, nothing in
                // this class shows it again.
                if (releasedChild.getBottom() <= mMinBottomPos) {
                    // Dragged up far enough: dismiss
                    releasedChild.setVisibility(View.GONE);
                } else {
                    if (releasedChild == vTipLayout || releasedChild == vBuyerRechargeTipsLayout || releasedChild == vSellerRechargeTips || releasedChild == vLeaveTip) {
                        // Starts the settle animation; invalidate leads to computeScroll, which
                        // advances it frame by frame.
                        mDragHelper.settleCapturedViewAt(getOriginLeftByView(releasedChild), getOriginTopByView(releasedChild));
                        invalidate();
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only intercept touch event in tips ui and DragHelper
        return mDragHelper.shouldInterceptTouchEvent(ev) || touchInLeaveTipUi(ev);
    }


    /**
     * Compares raw screen coordinates with the view's on-screen rectangle, built from its measured
     * size; points on the edges count as inside. A null view or event yields false.
     */
    private boolean isTouchPointInView(View view, MotionEvent ev) {
        if (view == null || ev == null) {
            return false;
        }
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        return y >= top && y <= bottom && x >= left && x <= right;
    }

    /**
     * Returning true consumes every event that reaches this layout, so the helper keeps getting
     * the rest of the gesture (moves and the up event).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch event in DragLayout will call drag helper
        mDragHelper.processTouchEvent(event);
        return true;
    }

    /**
     * Runs during drawing; it keeps invalidating while the helper still has settle frames left.
     */
    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            invalidate();
        }
    }

    /**
     * onLayout reads four of these views and touchInLeaveTipUi reads vLeaveTip, so their ids must
     * exist in the inflated children.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        vTipLayout = findViewById(R.id.vTipLayout);
        vBuyerRechargeTipsLayout = findViewById(R.id.vBuyerRechargeTipsLayout);
        vRecharge = findViewById(R.id.vRecharge);
        vSellerRechargeTips = findViewById(R.id.vSellerRechargeTips);
        vLeaveTip = findViewById(R.id.vLeaveTip);
    }

    /**
     * The origins are read again on every layout pass, so the settle target follows layout
     * changes.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        vBuyerRechargeTipsOriginLeft = vBuyerRechargeTipsLayout.getLeft();
        vBuyerRechargeTipsOriginTop = vBuyerRechargeTipsLayout.getTop();

        vSellerRechargeTipsOriginLeft = vSellerRechargeTips.getLeft();
        vSellerRechargeTipsOriginTop = vSellerRechargeTips.getTop();

        vLeaveTipOriginLeft = vLeaveTip.getLeft();
        vLeaveTipOriginTop = vLeaveTip.getTop();

        mTipLayoutOriginLeft = vTipLayout.getLeft();
        mTipLayoutOriginTop = vTipLayout.getTop();
    }

    private int getOriginLeftByView(@NonNull View view) {
        int originLeft = 0;
        // Keep the tip layout at its laid-out horizontal position
        if (view == vTipLayout) {
            originLeft = mTipLayoutOriginLeft;
        }
        return originLeft;
    }

    /**
     * Only a VISIBLE leave tip counts; when it is GONE or INVISIBLE, the touch is left to the
     * helper alone.
     */
    private boolean touchInLeaveTipUi(MotionEvent ev) {
        if (vLeaveTip.getVisibility() == VISIBLE) {
            return isTouchPointInView(vLeaveTip, ev);
        }
        return false;
    }

    /**
     * Returns 0 for any view other than vTipLayout, just as getOriginLeftByView does.
     */
    private int getOriginTopByView(@NonNull View view) {
        int originTop = 0;
        if (view == vTipLayout) {
            originTop = mTipLayoutOriginTop;
        }
        return originTop;
    }
}
