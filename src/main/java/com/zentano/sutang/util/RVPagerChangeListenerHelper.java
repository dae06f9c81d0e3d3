/*
 * Turns RecyclerView scroll events into page-change callbacks, using a SnapHelper to pick the
 * current page. Every scroll and state event is passed on to the listener. When scrolling goes
 * idle, the snapped view's position is compared with the last reported one, and onPagerSelected
 * fires only when it has changed. The first onScrolled call fakes an idle state, so the starting
 * page is reported without a user scroll.
 */
package com.zentano.sutang.util;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.View;

public class RVPagerChangeListenerHelper extends RecyclerView.OnScrollListener {

    /**
     * -1 matches no adapter position, so the first idle check always reports, for example page 0.
     */
    private int oldPosition = -1;  //之前页面位置
    private SnapHelper mSnapHelper;
    private OnPagerChangeListener mOnPagerChangeListener;
    private boolean mFirstStart = true;

    public RVPagerChangeListenerHelper(SnapHelper snapHelper, OnPagerChangeListener listener) {
        this.mSnapHelper = snapHelper;
        this.mOnPagerChangeListener = listener;
    }


    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if(mOnPagerChangeListener!=null){
            mOnPagerChangeListener.onScrolled(recyclerView, dx, dy);

            // RecyclerView also calls onScrolled after a layout, so this reports the page shown
            // first; the flag is cleared only when a listener is set.
            if(mFirstStart){
                //首次进入执行
                onScrollStateChanged(recyclerView, RecyclerView.SCROLL_STATE_IDLE);
                mFirstStart =false;
            }
        }
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        View snapView = mSnapHelper.findSnapView(layoutManager);
        // With no snapped view, for example an empty list, the page counts as 0.
        int position = 0;
        //找到当前页面位置
        if (snapView != null) {
            position = layoutManager.getPosition(snapView);
        }

        if (mOnPagerChangeListener != null) {
            mOnPagerChangeListener.onScrollStateChanged(recyclerView, newState);

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (oldPosition != position) {
                    oldPosition = position;
                    mOnPagerChangeListener.onPagerSelected(position);
                }
            }
        }


    }

    public interface OnPagerChangeListener {
        void onPagerSelected(int position);//当前页面

        void onScrollStateChanged(RecyclerView recyclerView, int newState);

        void onScrolled(RecyclerView recyclerView, int dx, int dy);
    }
}
