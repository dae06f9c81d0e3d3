/*
 * Overlay used during audio recording: it paints a colour over its whole area, then cuts a rounded
 * hole around an anchor view and grows that hole in the direction set by a constant. A centred tip
 * TextView and a larger seconds counter above it are added as children. Callers set the direction,
 * the expand size and the shadow inset before setAnchor, which computes the hole in rectF and
 * calls update; onDraw then paints from rectF. All touches are intercepted and consumed, and
 * startCountDown counts the remaining seconds down and vibrates when it ends.
 */
package com.zentano.sutang.view.recordpanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentano.pccommon.utils.VibratorUtils;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.sutang.R;
import com.zentano.sutang.util.Constants;

/**
 * description：录音按钮拓展布局 可以在此添加提示语和当前录音时间
 */

public class AudioRecordLayout extends RelativeLayout {

    private Path mPath = new Path();
    private Path mPath2 = new Path();
    /**
     * Cuts the hole: with DST_OUT, pixels already drawn are removed where this paint covers them,
     * in proportion to its alpha.
     */
    private Paint mPaint;
    /**
     * Fills the whole view before the hole is cut; setBackgroundColor changes its colour.
     */
    private Paint mPaint2;
    private int mViewWidth = 0;          //目标view的宽
    private int mViewHeight = 0;         //目标view的高
    /**
     * Target hole size in px, including the shadow inset on both sides; update receives it from
     * setAnchor and setShadowLayerRadius.
     */
    private  int expandWidth = 0;  //拓展的宽
    private int expandHeight = 0;  //拓展的高
    /**
     * Inset in px applied on every side of the anchor bounds, so the hole is 2 *
     * mShadowLayerRadius smaller than the anchor.
     */
    private float mShadowLayerRadius;  //阴影大小px
    /**
     * Corner radius in px of the hole, 24 dp by default.
     */
    private int mRadius = ScreenUtils.dp2Px(24);
    /**
     * Hole bounds in screen coordinates; null until setAnchor runs.
     */
    private RectF rectF;
    private TextView vRecordTip;  //显示提示语
    private TextView vRecordTime; //显示计时
    private CountDownTimer timer;
    /**
     * update compares this with RecordConstants values; any other value leaves rectF at the inset
     * anchor bounds.
     */
    private int mDirection;

    public AudioRecordLayout(@NonNull Context context) {
        this(context, null);
    }

    public AudioRecordLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.transparent_background));
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        mPaint.setXfermode(xfermode);

        mPaint2 = new Paint();
        mPaint2.setAntiAlias(true);
        mPaint2.setColor(ContextCompat.getColor(getContext(), R.color.transparent_background));
        // ViewGroups skip onDraw unless this flag is cleared, and both the background and the hole
        // are drawn there.
        setWillNotDraw(false);
        // addTip must run before addTime, whose ABOVE rule uses the tip's id.
        addTip();
        addTime();

        setClickable(true); //阻止事件向下传递
        setFocusable(true);//为获得焦点做准备
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //这里什么都不做，将点击事件吃掉
            }
        });
    }

    public void setRadius(int radius) {
        // Takes dp; the new radius shows on the next redraw, since nothing is invalidated here.
        this.mRadius = ScreenUtils.dp2Px(radius);
    }

    public void setExpandSize(int width, int height) {
        // Not applied until setAnchor or setShadowLayerRadius calls update.
        this.expandWidth = width;
        this.expandHeight = height;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends every touch to this layout's own onTouchEvent, so the tip and time
        // views never receive touches.
        return true; //拦截子view的触摸事件
    }

    private void addTip() {
        vRecordTip = new TextView(getContext());
        vRecordTip.setId(R.id.vRecordTip);
        vRecordTip.setTextColor(ContextCompat.getColor(getContext(), R.color.record_line_text_color));
        vRecordTip.setTextSize(14); //SP
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        vRecordTip.setLayoutParams(layoutParams);
        addView(vRecordTip);
    }

    public void changeTipLocation(int margin) {
        if (vRecordTip != null) {
            // Bottom padding makes the centred tip taller, which moves its text and the time view
            // above it upwards.
            vRecordTip.setPadding(0, 0, 0, margin);
        }
    }

    private void addTime() {
        vRecordTime = new TextView(getContext());
        vRecordTime.setId(R.id.vRecordTime);
        vRecordTime.setTextColor(ContextCompat.getColor(getContext(), R.color.record_line_text_color));
        vRecordTime.setTextSize(26); //SP
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ABOVE, vRecordTip.getId());
        vRecordTime.setLayoutParams(layoutParams);
        addView(vRecordTime);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPath2.reset();
        // The background goes down first over the full view, then the hole is cut out of it.
        mPath2.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CCW);
        canvas.drawPath(mPath2, mPaint2);
        // rectF is only created by setAnchor, so the anchor must be set before this view draws.
        // mPath is rebuilt on every draw so that only the current hole is drawn.
        mPath.reset();
        // rectF holds screen coordinates while drawing uses view coordinates, so the hole lines up
        // with the anchor only when this layout's top-left sits at the screen origin.
        mPath.addRoundRect(rectF, mRadius, mRadius, Path.Direction.CW);
        canvas.drawPath(mPath, mPaint);
    }

    public void setShadowLayerRadius(float radius) {
        // Takes dp; zero or a negative value clears the inset. It re-runs update but not the
        // anchor inset, so call it before setAnchor for the inset to apply to all four sides.
        if (radius > 0) {
            mShadowLayerRadius = ScreenUtils.dp2Px(radius);
        } else {
            mShadowLayerRadius = 0;
        }
        update(expandWidth, expandHeight);
    }

    public void setAnchor(View targetView) {
        int[] location = new int[2];
        targetView.getLocationOnScreen(location);
        if (rectF == null) {
            rectF = new RectF();
        }
        mViewWidth = targetView.getWidth();
        mViewHeight = targetView.getHeight();
        // Example: an anchor at (100, 500) sized 200 x 80 px with inset 10 gives left 110, top
        // 510, right 290, bottom 570.
        rectF.left = location[0] + mShadowLayerRadius;
        rectF.top = location[1] + mShadowLayerRadius;
        rectF.right = rectF.left + mViewWidth - mShadowLayerRadius * 2f;
        rectF.bottom = rectF.top + mViewHeight - mShadowLayerRadius * 2f;
        // update then resizes this rect using the current expand size and direction, so both must
        // be set beforehand.
        update(expandWidth, expandHeight);
    }

    public void changeAnchor(View targetView) {
        mPath.reset();
        // Reuses the existing rectF and recomputes it from the new anchor's position and size.
        setAnchor(targetView);
    }


    /**
     * The bottom edge stays fixed in every branch; width and height include the inset on both
     * sides, so the hole ends up width - 2 * inset wide.
     */
    public void update(float width, float height) {
        if (rectF != null) {
            if (mDirection == RecordConstants.DIRECTION_QUADRANT_LEFT_TOP) {//向左展开
                // Grows left and up from the fixed bottom-right corner. Example: right 290, bottom
                // 570, inset 10, size 300 x 200 gives left = 290 - 300 + 20 = 10 and top = 570 -
                // 200 + 20 = 390.
                rectF.left = rectF.right - width + mShadowLayerRadius * 2f;
                rectF.top = rectF.bottom - height + mShadowLayerRadius * 2f;
            } else if (mDirection == RecordConstants.DIRECTION_QUADRANT_RIGHT_TOP) {//向右展开
                // Grows right and up from the fixed bottom-left corner.
                rectF.right = rectF.left + width - mShadowLayerRadius * 2f;
                rectF.top = rectF.bottom - height + mShadowLayerRadius * 2f;
            } else if (mDirection == RecordConstants.DIRECTION_QUADRANT_TOP) {//向两边展开
                // A target narrower than the anchor keeps the anchor's width, and only the top
                // moves.
                if (mViewWidth < width) {
                    // With width 300, a view width of 200 and no shadow, each side moves out by
                    // 50. The centre of the current rectF is kept.
                    float centerX = (rectF.left + rectF.right) / 2f;
                    rectF.left = centerX - width / 2f + mShadowLayerRadius;
                    rectF.right = centerX + width / 2f - mShadowLayerRadius;
                }
                rectF.top = rectF.bottom - height + mShadowLayerRadius * 2f;
            }
            // postInvalidate lets this run off the UI thread.
            postInvalidate();
        }
    }

    //设置提示语
    public void setRecordTip(@StringRes int tip) {
        if (vRecordTip != null) {
            vRecordTip.setText(tip);
        }
    }

    public void setRecordTime(int time) {
        if (vRecordTime != null) {
            // Example: 5 gives 5s with end 1 and 15 gives 15s with end 2; the digits draw at 70
            // dp, while the s keeps the 26 sp size.
            SpannableString spannableString = new SpannableString(time + "s");
            int end = time / 10 > 0 ? 2 : 1;
            spannableString.setSpan(new AbsoluteSizeSpan(70, true), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            vRecordTime.setText(spannableString);
        }
    }

    public void setRecordTipColor(@ColorRes int color) {
        if (vRecordTip != null) {
            vRecordTip.setTextColor(ContextCompat.getColor(getContext(), color));
        }
    }

    public void stopCountDown() {
        // Cancelling first stops pending ticks from writing a time back after the text is cleared.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (vRecordTime != null) {
            vRecordTime.setText("");
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Does not call super, so the view's own background is untouched; the colour fills only
        // the layer drawn in onDraw and shows on the next redraw.
        mPaint2.setColor(color);
    }

    public void resetBg(){
        mPath.reset();
        invalidate();
    }

    /**
     * 录音时间提示
     */
    public void startCountDown(int duration) {
        int[] location = new int[2];
        vRecordTime.getLocationOnScreen(location);
        // The full duration is shown at once, before the first tick.
        setRecordTime(duration);
        // Any running timer is cancelled, so two countdowns never update the text at once.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Example: duration 10 runs 11000 ms with 1000 ms ticks; each tick shows the whole seconds
        // left, truncated, while that is above 0, and onFinish clears the text and vibrates.
        timer = new CountDownTimer((duration + 1) * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int second = (int) (millisUntilFinished / 1000);
                if (second > 0) {
                    setRecordTime(second);
                }
            }

            @Override
            public void onFinish() {
                stopCountDown();
                VibratorUtils.getInstance().vibrator(getContext(), Constants.VIBRATE_TIME); //震动反馈
            }
        };
        timer.start();
    }

    public void setDirection(int direction) {
        // Read only by update, so set it before setAnchor.
        mDirection = direction;
    }

}
