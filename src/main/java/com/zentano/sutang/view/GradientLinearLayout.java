/*
 * A LinearLayoutCompat that draws, behind its children, a rounded rectangle filled with a diagonal
 * linear gradient and optionally casting a shadow. Colors, corner radius and stroke width come
 * from XML attributes. onDraw rebuilds the gradient when it has been cleared or the height has
 * changed, then insets the rectangle by half the stroke plus the shadow radius. setEnabled
 * switches between the original gradient and a flat two-stop mask color. The original colors are
 * stored in oldColors on the first disable and restored on enable.
 */
package com.zentano.sutang.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.sutang.R;

/**
 * 背景为渐变的LinearLayout
 */

public class GradientLinearLayout extends LinearLayoutCompat {

    private Paint mPaint;

    private LinearGradient mLinearGradient;

    /**
     * Written on each draw but not read anywhere in this class.
     */
    private int mViewWidth = 0;

    /**
     * Starts at -1, so the first draw always builds the gradient.
     */
    private int mOldViewHeight = -1;

    private RectF roundRectF;
    // 圆角
    private float cornerWidth = 1;
    // 边框宽度
    private float strokeWidth = 1;
    // 渐变色
    private int[] gradientColors;
    /**
     * Holds the XML gradient while disabled. It is set only on the first disable, so later
     * disables cannot replace it with the mask colors.
     */
    private int[] oldColors;

    // 是否显示阴影效果
    private boolean showShadow = true;
    // 是否需要重新创建渐变
    private boolean changeEnable = false;
    // 阴影的颜色
    private int shadowColor;
    // 阴影半径
    private float mShadowLayerRadius;

    public GradientLinearLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public GradientLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public GradientLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyle) {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.RED);

        // 绘制阴影时，需要关闭硬件加速
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        // A ViewGroup skips onDraw by default; this turns drawing back on so the background gets
        // painted.
        setWillNotDraw(false);
        shadowColor = stringToColor("0xCCC6B8F0");

        roundRectF = new RectF();

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.GradientLinearLayout);
        if (null != a) {
            final String colors = a.getString(R.styleable.GradientLinearLayout_colors_arr);
            if (!TextUtils.isEmpty(colors)) {
                // Each comma-separated entry must be a color string that Color.parseColor accepts,
                // or construction fails. With no colors, onDraw draws nothing.
                final String[] colorA = colors.trim().split(",");
                gradientColors = new int[colorA.length];
                for (int i = 0; i < colorA.length; i++) {
                    gradientColors[i] = Color.parseColor(colorA[i]);
                }
            }
            cornerWidth = a.getDimension(R.styleable.GradientLinearLayout_corner_width, 0);

            strokeWidth = a.getDimension(R.styleable.GradientLinearLayout_stroke_width, 0);

            mPaint.setStrokeWidth(strokeWidth);

            a.recycle();
        }
    }

    /**
     * 显示阴影半径
     */
    public void showShadowLayerRadius(boolean show) {
        // Only the radius is stored. It takes effect on the next draw and does not request one.
        if (show) {
            mShadowLayerRadius = ScreenUtils.dp2Px(2);
        } else {
            mShadowLayerRadius = 0;
        }
    }

    /**
     * 取颜色串的最后6位作为RGB值，透明度固定为不透明
     *
     * @param str 原始颜色码，例如0xCCC6B8F0
     */
    private int stringToColor(String str) {
        int len = str.length();
        // Worked example: "0xCCC6B8F0" keeps its last six digits "C6B8F0" and becomes 0xFFC6B8F0.
        // Strings shorter than six characters throw.
        return Integer.parseInt(str.substring(len - 6, len), 16) | 0xff000000;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A negative stroke, or no colors, skips the background and leaves only the children
        // drawn.
        if (strokeWidth < 0 || gradientColors == null || gradientColors.length == 0) {
            return;
        }
        mViewWidth = getMeasuredWidth();
        if (mLinearGradient == null || getMeasuredHeight() != mOldViewHeight) {
            if (gradientColors != null) {
                changeEnable = true;
            }
        }
        if(changeEnable) {
            // The gradient runs from the top-left to the bottom-right corner of the measured size,
            // with the colors spread evenly.
            mLinearGradient = new LinearGradient(0, 0, getMeasuredWidth(), getMeasuredHeight(), gradientColors, null, Shader.TileMode.CLAMP);
            changeEnable = false;
        }
        mPaint.setShader(mLinearGradient);
        // With a radius of 0, which is the default until showShadowLayerRadius(true), Paint
        // removes the shadow layer, so no shadow is drawn.
        if(showShadow)
            mPaint.setShadowLayer(mShadowLayerRadius, 0, 0, shadowColor);
        else
            mPaint.clearShadowLayer();
        mOldViewHeight = getMeasuredHeight();
        // The rectangle is inset by half the stroke plus the shadow radius so the shadow stays
        // inside the view. For example, at 200×100 with stroke 2 and radius 4, the rectangle is
        // (5,5)-(195,95).
        roundRectF.set(strokeWidth / 2 + mShadowLayerRadius, strokeWidth / 2 + mShadowLayerRadius,
                getMeasuredWidth() - strokeWidth / 2 - mShadowLayerRadius, getMeasuredHeight() - strokeWidth / 2 - mShadowLayerRadius);
        canvas.drawRoundRect(roundRectF, cornerWidth, cornerWidth, mPaint);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // 置空渐变，下次绘制时重新创建
        mLinearGradient = null;
        // mLinearGradient is cleared just above, so onDraw rebuilds the gradient on the next draw
        // whatever this flag holds.
        changeEnable = showShadow != enabled;
        showShadow = enabled;
        if(enabled) {
            shadowColor = stringToColor("0x3c3b48");
            if(oldColors != null) {
                gradientColors = oldColors;
            }
        } else {
            shadowColor = stringToColor("0xCCC6B8F0");
            if(oldColors == null) {
                oldColors = gradientColors;
            }
            final int maskColor = Color.parseColor("#1AB1B1D0");
            // While disabled, both gradient stops use the same mask color, giving a flat fill.
            gradientColors = new int[2];
            gradientColors[0] = maskColor;
            gradientColors[1] = maskColor;
        }
        // postInvalidate can be called from any thread, not just the UI thread.
        postInvalidate();
    }

}
