/*
 * Keeps a Path matching the view's size and shape mode, rebuilt on each size change or
 * setShapeMode, and clips the image drawing to it; the stroke paint then outlines the same path.
 */
package com.zentano.pcuikit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView drawn inside a shape, as avatars are shown: a circle (mode 2, the default) or a rounded
 * square (mode 1), with an optional stroke round it.
 */
public class ShapedImageView extends AppCompatImageView {
    private final Path mPath = new Path();
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only 1 selects the rounded square; any other value gives a circle.
     */
    private int mShapeMode = 2;

    public ShapedImageView(Context context) {
        super(context);
    }

    public ShapedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShapedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShapeMode(int shapeMode) {
        mShapeMode = shapeMode;
        updatePath(getWidth(), getHeight());
        invalidate();
    }

    public void setStrokeColor(int color) {
        mStrokePaint.setColor(color);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2dp wide, so at a density of 3 it is 6 pixels.
        mStrokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePath(w, h);
    }

    private void updatePath(int w, int h) {
        mPath.reset();
        if (mShapeMode == 1) {
            // The corner radius is an eighth of the shorter side, so a 200x160 view gets 20-pixel
            // corners.
            float r = Math.min(w, h) / 8f;
            mPath.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
        } else {
            // The circle's diameter is the shorter side and it is centered, so in a non-square
            // view the rest of the area stays undrawn.
            mPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        // Until updatePath has added a shape, the path is empty and the image is drawn unclipped.
        if (!mPath.isEmpty()) {
            canvas.clipPath(mPath);
        }
        super.onDraw(canvas);
        // The clip is restored before the stroke, so the outline is not cut down to the inside of
        // the shape.
        canvas.restoreToCount(save);
        if (mStrokePaint.getColor() != 0 && !mPath.isEmpty()) {
            canvas.drawPath(mPath, mStrokePaint);
        }
    }
}
