/*
 * Draws its text as one line, centered both ways, filled with a top-to-bottom LinearGradient. The
 * colors come from a comma-separated hex list in the styled attributes, which init parses once.
 * onDraw builds the shader from gradientColors. setEnabled swaps those colors for one flat color
 * while disabled, restores the saved list on enable, and sets changeEnable so onDraw rebuilds the
 * shader.
 */
package com.zentano.sutang.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zentano.sutang.R;

public class GradientTextView extends AppCompatTextView {

    private LinearGradient mLinearGradient;
    private Paint mPaint;
    private int mViewWidth = 0;
    private Rect mTextBound = new Rect();
    private int mOldViewHeight = -1;
    /**
     * Colors from before the first disable, kept so that enabling again restores them.
     */
    private int[] oldColors;
    private boolean oldEnable = true;
    /**
     * Set by setEnabled when the enabled state flips; onDraw consumes it to rebuild the shader
     * with the new colors.
     */
    private boolean changeEnable = false;
    private int[] gradientColors;

    public GradientTextView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public GradientTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientTextView);
        if (a != null) {
            String colors = a.getString(0);
            if (!TextUtils.isEmpty(colors)) {
                colors = colors.trim();
                String[] cs = colors.split(",");

                // LinearGradient needs at least two colors, so a single entry is repeated:
                // "ff0000" gives cs length 1 and two stops, both read from cs[0].
                gradientColors = new int[Math.max(cs.length, 2)];
                for (int i = 0; i < gradientColors.length; i++) {
                    gradientColors[i] = stringToColor(cs[Math.min(i, cs.length - 1)]);
                }
            }
            a.recycle();
        }
    }

    /**
     * Only the last six characters are read as RRGGBB hex, and alpha is forced opaque, so a "0x"
     * or "#" prefix and leading spaces are ignored; a string shorter than six characters makes
     * substring throw.
     */
    private int stringToColor(String str) {
        int length = str.length();
        return Integer.parseInt(str.substring(length - 6, length), 16) | 0xff000000;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //获得控件宽度
        mViewWidth = getMeasuredWidth();
        mPaint = getPaint();
        //获取文字内容
        String copy = getText().toString();
        mPaint.setTextAlign(Paint.Align.LEFT);
        //获得文字宽高
        mPaint.getTextBounds(copy, 0, copy.length(), mTextBound);
        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
        // Baseline that centers the font box vertically: with height 100, top -28 and bottom 8, y
        // = 50 + 18 - 8 = 60.
        int y = (int) (getMeasuredHeight() / 2 + fontTotalHeight / 2 - fontMetrics.bottom);
        mPaint.getTextBounds(copy, 0, copy.length(), mTextBound);
        boolean needCreate = false;
        // The shader spans the measured height, so it is rebuilt when it is absent or when the
        // height differs from mOldViewHeight.
        if (mLinearGradient == null || getMeasuredHeight() != mOldViewHeight) {
            needCreate = true;
        }
        if (changeEnable || (needCreate && gradientColors != null)) {
            changeEnable = false;
            mLinearGradient = new LinearGradient(0, 0, 0, getMeasuredHeight(), gradientColors, null, Shader.TileMode.CLAMP);
        }
        mPaint.setShader(mLinearGradient);

        // super.onDraw is not called, so this single drawText, centered on the text bound width,
        // is all that gets painted.
        canvas.drawText(copy, getMeasuredWidth() / 2 - mTextBound.width() / 2, y, mPaint);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        changeEnable = oldEnable == enabled ? false : true;
        oldEnable = enabled;
        if (enabled) {
            if (oldColors != null) {
                gradientColors = oldColors;
            }
        } else {
            if (oldColors == null) {
                oldColors = gradientColors;
            }
            gradientColors = new int[2];
            gradientColors[0] = stringToColor("0x4f4d5c");
            gradientColors[1] = stringToColor("0x4f4d5c");
        }
        postInvalidate();
    }
}
