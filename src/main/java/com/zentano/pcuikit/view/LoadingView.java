/*
 * A spinner of 12 rounded bars drawn around the pivot (radius, radius), with alpha rising from
 * faint to opaque across the bars. Each onDraw first turns the canvas by count steps of 30
 * degrees, so the bright end appears to move round the circle. start posts mNextFrame; while run
 * is true each draw posts the next frame 100 ms later, and stop only clears run, so the chain ends
 * after the next draw.
 */
package com.zentano.pcuikit.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class LoadingView extends View {

    // 记录通过多少次的invalidate，用于计算当前旋转角度
    private int count = 0;
    // 一圈动画中格子的个数
    private int mMaxCount = 12;
    // 圆角矩形
    private RectF rectF;
    // 圆心点位置
    private int radius;

    // 圆角矩形宽高
    private float mRectWidth;
    private float mRectHeight;
    // 每次偏移角度
    private float mAngle;
    // 画笔
    private Paint paint;
    // 控制动画开始和停止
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

    // 每个格子的渐变色
    private int[] colors = new int[mMaxCount];

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        radius = getWidth() / 2;
        if (rectF == null) {
            // The bar sits at the top edge, centred on x = radius; every other bar comes from
            // rotating this one rectangle.
            rectF = new RectF(
                radius - mRectWidth / 2, 0,
                radius + mRectWidth / 2, mRectHeight
            );
        }
    }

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

    private void init() {
        mRectWidth = dp2Px(3);
        mRectHeight = dp2Px(8);
        mAngle = 360f / mMaxCount;
        initColors();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
    }

    /**
     * 计算渐变色
     */
    private void initColors() {
        ArgbEvaluator evaluator = new ArgbEvaluator();
        for (int i = 0; i < mMaxCount; i++) {
            // Fractions run from 15/360 (about 0.04) for bar 0 to 345/360 (about 0.96) for bar 11;
            // the 30 matches mAngle only while mMaxCount is 12.
            float fraction = 1f * (i * 30 + 15) / 360;
            // Only alpha changes between the two ends, so every bar keeps the same RGB.
            int value = (int) evaluator.evaluate(fraction, 0x00F4F0FF, 0xFFF4F0FF);

            colors[i] = value;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Falls back to the current width when onLayout has not yet set radius.
        if (radius <= 0){
            radius = getWidth() / 2;
        }

        canvas.rotate(count * mAngle, radius, radius);

        for (int i = 0; i < mMaxCount; i++) {
            paint.setColor(colors[i]);
            canvas.drawRoundRect(rectF, mRectWidth / 2, mRectWidth / 2, paint);
            //旋转画布
            canvas.rotate(mAngle, radius, radius);
        }

        // count cycles 0 to 11, so the starting rotation stays below 360 degrees.
        count++;
        if (count >= mMaxCount) {
            count = 0;
        }
        if (run) {
            removeCallbacks(mNextFrame);
            postDelayed(mNextFrame, 100);
        }

    }

    public void start() {
        if (!run) {
            removeCallbacks(mNextFrame);
            postDelayed(mNextFrame, 100);
            run = true;
        }
    }

    /**
     * A frame already posted still runs once, but that draw sees run false and posts nothing
     * further.
     */
    public void stop() {
        run = false;
    }

    public float dp2Px(float value) {
        float density = this.getResources().getDisplayMetrics().density;
        // The 0.5 is added to the float result, e.g. density 2 and 3 dp give 6.5 px.
        return density * value + 0.5F;
    }


}
