/*
 * Draws three bars side by side, growing up from the bottom edge, whose heights swing back and
 * forth through an endless reversing ValueAnimator. Each animation frame recomputes the three
 * rectangles from the view height and the animated fraction, then invalidates; onDraw only turns
 * the stored rectangles into a rounded path. Start and pause save the current play time and seek
 * back to it, so the bars resume where they stopped. Attach and detach hooks remove and re-add the
 * update listener and start or pause the animation.
 */
package com.zentano.sutang.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.sutang.R;

/**
 * 三个高度来回变化的矩形条动画
 */
public class CustomAnimationView extends View implements ValueAnimator.AnimatorUpdateListener {

    private static final String TAG = "CustomAnimationView";
    // 画笔
    private Paint mPaint;
    // 矩形动画
    private ValueAnimator mAnimator;
    // 矩形颜色
    private int mRectColor;
    // 矩形高度
    private float[] mRectHeights;
    // 变化的矩形高度
    private float[] mChangedHeights;
    // 矩形宽度
    private int mRectWidth;
    // 矩形间隔
    private int mRectSpacing;
    // 左矩形
    private RectF mLeftRect;
    // 中间矩形
    private RectF mCenterRect;
    // 右矩形
    private RectF mRightRect;
    // 视图宽度
    private int mWidth;
    // 视图高度
    private int mHeight;
    // 动画是否已开始
    private boolean mStart;
    // 路径
    private Path mPath;
    // 插值器
    private Interpolator mInterpolator;
    // 是否自动播放动画
    private boolean mAutoPlay = true;
    // 矩形圆角半径
    private float[] mRadiusArr;
    // 动画是否已暂停
    private boolean mPause;
    // 暂停时的动画时间
    private long mPausePlayTime;

    public CustomAnimationView(Context context) {
        super(context);
        init(context, null, -1);
    }

    public CustomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1);
    }

    public CustomAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Fraction attributes are read with base 1, so a value such as 64% in XML becomes 0.64.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomAnimationView);

        mRectHeights = new float[3];
        mChangedHeights = new float[3];
        mRadiusArr = new float[8];

        /** Set Config of bar */
        mRectColor = typedArray.getColor(R.styleable.CustomAnimationView_rectColor,
                context.getResources().getColor(R.color.color_white));
        mRectSpacing = typedArray.getDimensionPixelSize(R.styleable.CustomAnimationView_rectSpacing, ScreenUtils.dp2Px(2));
        mRectWidth = typedArray.getDimensionPixelSize(R.styleable.CustomAnimationView_rectWidth, 0);

        mRectHeights[0] = typedArray.getFraction(R.styleable.CustomAnimationView_leftOriHeight, 1, 1, 0.64f);
        mRectHeights[1] = typedArray.getFraction(R.styleable.CustomAnimationView_centerOriHeight, 1, 1, 0.36f);
        mRectHeights[2] = typedArray.getFraction(R.styleable.CustomAnimationView_rightOriHeight, 1, 1, 0.78f);

        mChangedHeights[0] = typedArray.getFraction(R.styleable.CustomAnimationView_leftChangedHeight, 1, 1, -0.24f);
        mChangedHeights[1] = typedArray.getFraction(R.styleable.CustomAnimationView_centerChangeHeight, 1, 1, 0.64f);
        mChangedHeights[2] = typedArray.getFraction(R.styleable.CustomAnimationView_rightChangedHeight, 1, 1, -0.25f);

        mAutoPlay = typedArray.getBoolean(R.styleable.CustomAnimationView_autoPlay, true);

        mPaint = new Paint();
        mPaint.setColor(mRectColor);
        mPaint.setStyle(Paint.Style.FILL);

        mLeftRect = new RectF();
        mCenterRect = new RectF();
        mRightRect = new RectF();
        mInterpolator = new LinearInterpolator();

        // Fraction runs from 0 to 1 in 350 ms, then back to 0 in reverse, repeating forever.
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(350);
        mAnimator.addUpdateListener(this);
        mAnimator.setInterpolator(mInterpolator);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // Without autoPlay, mStart and mPause both stay false.
        if (mAutoPlay) {
            mStart = true;
            mAnimator.start();
        }

        mPath = new Path();

        typedArray.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;

        // Radii come in corner pairs in Path's corner order: the first two corners get a radius of
        // a quarter of the bar width, and the last two get none. For example, a bar width of 8
        // gives a radius of 2.
        mRadiusArr = new float[]{
                0.25f * mRectWidth, 0.25f * mRectWidth,
                0.25f * mRectWidth, 0.25f * mRectWidth,
                0f, 0f, 0f, 0f
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPath.reset();
        // All three bars go into one path, so they are filled with a single draw call.
        mPath.addRoundRect(mLeftRect, mRadiusArr, Path.Direction.CW);
        mPath.addRoundRect(mCenterRect, mRadiusArr, Path.Direction.CW);
        mPath.addRoundRect(mRightRect, mRadiusArr, Path.Direction.CW);

        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Bars start at x = 0 and are placed left to right, each mRectWidth wide with mRectSpacing
        // between them.
        mLeftRect.left = 0;
        mLeftRect.right = mLeftRect.left + mRectWidth;
        mLeftRect.top = mHeight;
        // Bar height is (base + change × fraction) × view height, measured up from the bottom.
        // With height 100 and the default fractions, the left bar goes 64→40, the center 36→100
        // and the right 78→53 as the fraction goes 0→1.
        mLeftRect.bottom = mLeftRect.top - (mRectHeights[0] * mHeight + mChangedHeights[0] * mHeight * animation.getAnimatedFraction());

        mCenterRect.left = mLeftRect.right + mRectSpacing;
        mCenterRect.right = mCenterRect.left + mRectWidth;
        mCenterRect.top = mHeight;
        mCenterRect.bottom = mCenterRect.top - (mRectHeights[1] * mHeight + mChangedHeights[1] * mHeight * animation.getAnimatedFraction());

        mRightRect.left = mCenterRect.right + mRectSpacing;
        mRightRect.right = mRightRect.left + mRectWidth;
        mRightRect.top = mHeight;
        mRightRect.bottom = mRightRect.top - (mRectHeights[2] * mHeight + mChangedHeights[2] * mHeight * animation.getAnimatedFraction());

        // Until the first animation frame, the rectangles are empty, so nothing visible is drawn.
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The update listener is re-added here because onDetachedFromWindow removed every
        // listener.
        if (getVisibility() != GONE && !mStart && mAnimator != null) {
            Logger.d(TAG + "::onAttachedToWindow");
            mAnimator.addUpdateListener(this);
            onStart();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.d(TAG + "::onDetachedFromWindow");
        // Pausing saves the current play time before the listeners are removed, so a later start
        // can resume from it.
        if (mStart)
            onPause();
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.removeAllUpdateListeners();
        }
    }

    public void onPause() {
        mStart = false;
        pause();
    }

    private void pause() {
        if (mAnimator != null && !mPause) {
            // The play time is saved before cancel, which ends the animator.
            mPausePlayTime = mAnimator.getCurrentPlayTime();
            mAnimator.cancel();
            // mPause guards against a second pause overwriting the saved time.
            mPause = true;
        }
    }

    public void onStart() {
        mStart = true;
        start();
    }

    private void start() {
        // Only resumes a paused animator. If pause was never called, this does nothing.
        if (mAnimator != null && mPause) {
            mAnimator.start();
            // Seeks back to the saved time, so the bars continue from the same fraction instead of
            // 0.
            mAnimator.setCurrentPlayTime(mPausePlayTime);
            mPause = false;
        }
    }
}
