/*
 * Draws a loading spinner of twelve small rounded bars arranged around the view's centre, each
 * tinted along a grey gradient, and moves the whole pattern one bar further on each frame.
 * onLayout fixes one bar rectangle at the top centre, and onDraw rotates the canvas about the
 * centre between bars. While running, each draw posts the next redraw 100 ms later. The animation
 * therefore runs from start until stop lets the chain of redraws lapse after the frame already
 * pending.
 */
package com.zentano.sutang.msgdetail;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class LoadingView extends View {
    private static final float STROKE_WIDTH = 1.3f;
    private static final float RECT_HEIGHT = 3.5f;
    /**
     * Rotation step of the next frame, from 0 to mMaxCount - 1; onDraw advances it once per draw
     * and wraps it back to 0.
     */
    private int count = 0;
    private Paint paint;
    private RectF rectF;
    private int radius;
    /**
     * Degrees between neighbouring bars, set in init: 360 / 12 = 30.
     */
    private float mAngle;
    private int mMaxCount = 12;
    private float mRectWidth;
    private float mRectHeight;
    /**
     * Sized from mMaxCount at field initialisation; initialisers run in declaration order, so
     * mMaxCount is already 12 here.
     */
    private int[] colors = new int[mMaxCount];
    private boolean run = false;

    /**
     * The next frame's redraw. Only one is ever pending, so a redraw from elsewhere, or a stop
     * and start before the frame, adds no second chain of frames.
     */
    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        radius = getWidth() / 2;
        if (rectF == null) {
            rectF = new RectF();
        }
        // The bar spans the horizontal centre from the top edge down mRectHeight pixels; rotating
        // the canvas about (radius, radius) places each of the other bars.
        rectF.set(radius - mRectWidth / 2, 0, radius + mRectWidth / 2, mRectHeight);
    }

    private void init() {
        mRectWidth = dp2Px(STROKE_WIDTH);
        mRectHeight = dp2Px(RECT_HEIGHT);
        mAngle = 360f / mMaxCount;
        initColors();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
    }

    private void initColors() {
        ArgbEvaluator evaluator = new ArgbEvaluator();
        for (int i = 0; i < mMaxCount; i++) {
            // The gradient fraction sits at the middle of each 30° slot: bar 0 gets 15/360 ≈ 0.04,
            // almost the first grey, and bar 11 gets 345/360 ≈ 0.96, almost the second.
            colors[i] = (int) evaluator.evaluate((i * 30 + 15) * 1.0f / 360, 0xFF81818E, 0xFF3C3C46);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius <= 0) {
            radius = getWidth() / 2;
        }
        // Offsetting the first bar by count steps makes the fixed gradient appear to turn; with
        // count 3, drawing starts at 90°.
        canvas.rotate(count * mAngle, radius, radius);
        for (int i = 0; i < mMaxCount; i++) {
            paint.setColor(colors[i]);
            canvas.drawRoundRect(rectF, mRectWidth / 2, mRectWidth / 2, paint);
            canvas.rotate(mAngle, radius, radius);
        }
        count++;
        if (count >= mMaxCount) {
            count = 0;
        }
        // After stop, the frame already posted still draws once but posts no further one, so the
        // spinner halts on that frame.
        if (run) {
            removeCallbacks(mNextFrame);
            postDelayed(mNextFrame, 100);
        }
    }

    public void start() {
        if (!run) {
            removeCallbacks(mNextFrame);
            postDelayed(mNextFrame, 100);
        }
        run = true;
    }

    public void stop() {
        run = false;
    }

    public float dp2Px(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adds 0.5 to the scaled value and returns a float: at density 2.0, 1.3 dp gives 2.6 + 0.5
        // = 3.1 px.
        return density * dp + 0.5f;
    }
}
