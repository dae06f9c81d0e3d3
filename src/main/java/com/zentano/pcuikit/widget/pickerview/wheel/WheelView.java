/*
 * Draws a vertical wheel of adapter item views and turns touch into item changes. onDraw paints
 * the rows around currentItem, shifted by scrollingOffset. onTouchEvent feeds drag distances to
 * scrollBy, which turns whole row heights into setCurrentItem calls and keeps the rest as offset.
 * On release the wheel snaps to the nearest row, and a tap without a drag selects the row under
 * the finger. Changed listeners hear each index change, scroll listeners the start and end of a
 * drag, and click listeners a tapped row.
 */
package com.zentano.pcuikit.widget.pickerview.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zentano.pcuikit.widget.pickerview.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of adapter items; the middle row is the current item. Dragging moves the items
 * and settles on the nearest one; tapping a row selects it.
 */
public class WheelView extends View {
    private static final int DEFAULT_VISIBLE_ITEMS = 5;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private int itemHeight;
    /**
     * Pixels the rows are drawn below their rest positions. It is positive while dragging down,
     * which brings earlier items toward the middle.
     */
    private int scrollingOffset;
    private float lastTouchY;
    private float downY;
    private boolean isScrollingPerformed;
    /**
     * The last view the adapter returned, handed back to it as the view to reuse for the next row
     * drawn.
     */
    private View itemView;
    private final Paint linePaint = new Paint();
    private final int touchSlop;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each row is 44dp high. touchSlop is how far a finger may move before a gesture stops
        // counting as a tap.
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        linePaint.setColor(0xFFDDDDDD);
        linePaint.setStrokeWidth(2);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        // The reused view came from the old adapter, so it is dropped along with the position and
        // offset.
        itemView = null;
        scrollingOffset = 0;
        currentItem = 0;
        requestLayout();
        invalidate();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Out-of-range indexes are clamped to the items there are.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, count - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // Changing the item re-centres it; scrollBy sets its leftover offset back after
            // calling this.
            scrollingOffset = 0;
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an exact height the wheel asks for visibleItems rows, 5 × 44dp = 220dp by
        // default.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : itemHeight * visibleItems;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        int width = getWidth();
        int center = getHeight() / 2;
        // One extra row on each side, so rows only partly on screen are drawn too.
        int half = center / itemHeight + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                continue;
            }
            View view = viewAdapter.getItem(index, itemView, null);
            if (view == null) {
                continue;
            }
            itemView = view;
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, itemHeight);
            int top = center - itemHeight / 2 + i * itemHeight + scrollingOffset;
            canvas.save();
            canvas.translate(0, top);
            view.draw(canvas);
            canvas.restore();
        }
        canvas.drawLine(0, center - itemHeight / 2f, width, center - itemHeight / 2f, linePaint);
        canvas.drawLine(0, center + itemHeight / 2f, width, center + itemHeight / 2f, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastTouchY = event.getY();
                // Keeps a scrolling parent from taking the gesture away while the wheel is
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Until the finger is more than touchSlop from the down point, moves are ignored
                // and the gesture may still end as a tap.
                if (!isScrollingPerformed && Math.abs(event.getY() - downY) > touchSlop) {
                    isScrollingPerformed = true;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                if (isScrollingPerformed) {
                    scrollBy((int) (event.getY() - lastTouchY));
                }
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isScrollingPerformed) {
                    // settle on the item nearest to the middle
                    if (Math.abs(scrollingOffset) > itemHeight / 2) {
                        // Makes the offset a full row so scrollBy steps one more item. With 100px
                        // rows and offset 60, scrollBy(40) gives offset 100, moves to the previous
                        // item and leaves offset 0. Offsets of half a row or less are dropped by
                        // the next line, keeping the current item.
                        scrollBy(scrollingOffset > 0 ? itemHeight - scrollingOffset : -itemHeight - scrollingOffset);
                    }
                    scrollingOffset = 0;
                    isScrollingPerformed = false;
                    invalidate();
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Rounds the distance from the middle to whole rows, with halves going away
                    // from zero. With 100px rows, height 500 and a tap at y 380: distance 130,
                    // shift (130 + 50) / 100 = 1, the next item. Click listeners hear the index
                    // before it becomes current.
                    int distance = (int) event.getY() - getHeight() / 2;
                    int shift = (distance + (distance > 0 ? itemHeight / 2 : -itemHeight / 2)) / itemHeight;
                    int index = currentItem + shift;
                    if (index >= 0 && index < getItemsCount()) {
                        for (OnWheelClickedListener listener : clickingListeners) {
                            listener.onItemClicked(this, index);
                        }
                        setCurrentItem(index);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Moves the items by dy pixels; each whole item passed changes the current item.
     */
    private void scrollBy(int dy) {
        scrollingOffset += dy;
        int count = getItemsCount();
        // Integer division drops the part row, so the target is the item passed in whole rows,
        // clamped to the list, and the offset keeps the rest. With 100px rows, item 5 and offset
        // 250: target 3, offset 250 − 200 = 50.
        int target = Math.max(0, Math.min(currentItem - scrollingOffset / itemHeight, count - 1));
        int offset = scrollingOffset - (currentItem - target) * itemHeight;
        // At either end the rows can be pulled at most half a row past the edge item.
        if (target == 0) {
            offset = Math.min(offset, itemHeight / 2);
        }
        if (target == count - 1) {
            offset = Math.max(offset, -itemHeight / 2);
        }
        // Must come before the assignment below, since setCurrentItem resets the offset to zero.
        setCurrentItem(target);
        scrollingOffset = offset;
        invalidate();
    }
}
