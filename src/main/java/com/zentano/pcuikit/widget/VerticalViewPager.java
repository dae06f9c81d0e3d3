/*
 * Makes ViewPager page vertically in two steps. The page transformer cancels each page's
 * horizontal placement and stacks pages by height instead. Each touch event has its coordinates
 * swapped and rescaled before ViewPager sees it, so a vertical finger motion reads as a horizontal
 * swipe.
 */
package com.zentano.pcuikit.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that pages up and down: pages are laid over each other by the transformer and the
 * touch axes are swapped, so a vertical swipe turns the page.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Cancels the pager's own horizontal offset and moves the page position × height
                // down. Position 1 sits one full height below, and -1 one height above.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Y is scaled to the width range and X to the height range, so a full-height swipe maps to
        // a full-width one. On 1080x1920, y 960 becomes x 540. Before layout the sizes are 0 and
        // the axis is left unchanged.
        float newX = height > 0 ? ev.getY() / height * width : ev.getX();
        float newY = width > 0 ? ev.getX() / width * height : ev.getY();
        // The event is changed in place, not copied.
        ev.setLocation(newX, newY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // A second swap restores the original coordinates, because the same event is then
        // dispatched to the children.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
