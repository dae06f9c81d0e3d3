/*
 * Fades the top and/or bottom 24dp of its children to transparent. The gradient paints are built
 * once, on the first measure, from the measured size. They use DST_IN, so drawing them after the
 * children scales the children's alpha by the gradient. The software layer keeps that blend within
 * this view's own pixels. setDrawShadow chooses which edges fade.
 */
package com.zentano.pcrtc.p2pvideocall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.util.ScreenUtils;

public class CustomMaskLayout extends FrameLayout {
    private static final String TAG = "CustomLayout";

    /**
     * Set after the first initPaint; the gradients then stay tied to the first measured size, even
     * if the view is resized later.
     */
    private boolean mHasInit = false;
    private boolean mDrawTopShadow = false;
    private boolean mDrawBottomShadow = false;

    private Paint mTopShadowPaint;
    private Paint mBottomShadowPaint;

    public CustomMaskLayout(Context context) {
        super(context);
    }

    public CustomMaskLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMaskLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        initPaint();
    }

    private void initPaint() {
        if (mHasInit) {
            return;
        }

        // Vertical gradient from y 0 to 24dp, alpha 0 at the top rising to full, so under DST_IN
        // the children fade out toward the top edge.
        LinearGradient topLinearGradient = new LinearGradient(getMeasuredWidth(), 0, getMeasuredWidth(), ScreenUtils.dp2Px(24), 0x00ffffff,
                0xffffffff, Shader.TileMode.CLAMP);
        mTopShadowPaint = new Paint();
        mTopShadowPaint.setShader(topLinearGradient);
        mTopShadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mTopShadowPaint.setAntiAlias(true);

        mBottomShadowPaint = new Paint();
        // Mirror of the top gradient: alpha 0 at the bottom edge, full alpha 24dp above it.
        LinearGradient bottomLinearGradient = new LinearGradient(getMeasuredWidth(), getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight() -
                ScreenUtils.dp2Px(24), 0x00ffffff, 0xffffffff, Shader.TileMode.CLAMP);
        mBottomShadowPaint.setShader(bottomLinearGradient);
        mBottomShadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mBottomShadowPaint.setAntiAlias(true);

        setWillNotDraw(false);
        // The view draws into its own layer, so DST_IN erases only this view's content and not
        // what lies behind it.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mHasInit = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The rectangles use fixed sizes: 200dp wide, with the bottom one spanning 176 to 200dp.
        // That matches the bottom gradient only when the view is 200dp high.
        if (mDrawTopShadow) {
            canvas.drawRect(new RectF(0, 0, ScreenUtils.dp2Px(200), ScreenUtils.dp2Px(24)), mTopShadowPaint);
        }
        if (mDrawBottomShadow) {
            canvas.drawRect(new RectF(0, ScreenUtils.dp2Px(176), ScreenUtils.dp2Px(200), ScreenUtils.dp2Px(200)), mBottomShadowPaint);
        }
    }

    public void setDrawShadow(boolean drawTopShadow, boolean drawBottomShadow) {
        Logger.i(TAG + "::setDrawShadow drawTopShadow = " + drawTopShadow + " drawBottomShadow = " + drawBottomShadow);
        // Invalidates only when a flag actually changes, so repeated calls with the same values
        // cost no redraw.
        if (mDrawTopShadow != drawTopShadow || mDrawBottomShadow != drawBottomShadow) {
            mDrawTopShadow = drawTopShadow;
            mDrawBottomShadow = drawBottomShadow;
            invalidate();
        }
    }
}
