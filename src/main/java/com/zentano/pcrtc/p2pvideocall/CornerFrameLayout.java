/*
 * Allocates one Path and one RectF in init and reuses them for every frame. Each draw rebuilds the
 * rounded path from the current width and height and clips the canvas before the default drawing
 * runs, so size changes need no extra handling.
 */
package com.zentano.pcrtc.p2pvideocall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zentano.pcuikit.util.ScreenUtils;

/**
 * Clips its drawing, background and children included, to a rounded rectangle with a 25dp corner
 * radius.
 */
public class CornerFrameLayout extends FrameLayout {

    private Path clipPath;
    private RectF rect;

    public CornerFrameLayout(Context context) {
        super(context);
        init();
    }

    public CornerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CornerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        clipPath = new Path();
        rect = new RectF();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @RequiresApi
    @Override
    public void draw(Canvas canvas) {
        // save and restore bracket the clip so it does not affect anything the parent draws after
        // this view.
        canvas.save();
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        // The same 25dp goes to both radii, giving circular corners at any size.
        clipPath.addRoundRect(rect, ScreenUtils.dp2Px(25), ScreenUtils.dp2Px(25), Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restore();
    }
}
