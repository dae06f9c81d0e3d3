/*
 * Builds an auto-playing, one-page-at-a-time carousel. The constructor puts a RecyclerView with a
 * horizontal LinearLayoutManager and a PagerSnapHelper into this frame, and subclasses supply the
 * adapter. initBannerImageView stores the list and listener, installs the adapter and schedules
 * mPlayTask on the main-thread handler. The task moves one page forward and posts itself again.
 * Attach and detach start and stop that loop.
 */
package com.zentano.pcuikit.view.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal banner over a list of image URLs: one page at a time, snapping, turning to the next
 * page every AUTO_PLAY_MS while attached and holding more than one page.
 */
public abstract class RecyclerViewBannerBase extends FrameLayout {
    private static final long AUTO_PLAY_MS = 4000;

    protected RecyclerView mRecyclerView;
    protected List<String> mData = new ArrayList<>();
    protected OnBannerItemClickListener onBannerItemClickListener;
    /**
     * Main-looper handler, so the play task scrolls on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinearLayoutManager mLayoutManager;
    /**
     * Last page the play task scrolled to. It is the fallback base when no page is fully visible.
     */
    private int mCurrentIndex;

    private final Runnable mPlayTask = new Runnable() {
        @Override
        public void run() {
            if (mData.size() > 1) {
                // Returns -1 while a scroll is under way, so the stored index is used instead.
                // With 3 pages and page 2 showing, (2 + 1) % 3 wraps to page 0.
                int current = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                mCurrentIndex = ((current < 0 ? mCurrentIndex : current) + 1) % mData.size();
                mRecyclerView.smoothScrollToPosition(mCurrentIndex);
                // Reposting keeps the loop going. A list of one page or none stops it, because the
                // task then does nothing.
                mHandler.postDelayed(this, AUTO_PLAY_MS);
            }
        }
    };

    public RecyclerViewBannerBase(Context context) {
        this(context, null);
    }

    public RecyclerViewBannerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        new PagerSnapHelper().attachToRecyclerView(mRecyclerView);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Adapter showing the pages of mData; clicks go to onBannerItemClickListener.
     */
    protected abstract RecyclerView.Adapter getAdapter();

    public void initBannerImageView(List<String> urls, OnBannerItemClickListener listener) {
        onBannerItemClickListener = listener;
        // A null list becomes empty, so size checks never see null. The given list is held as is,
        // not copied.
        mData = urls == null ? new ArrayList<String>() : urls;
        mCurrentIndex = 0;
        mRecyclerView.setAdapter(getAdapter());
        startPlay();
    }

    private void startPlay() {
        // Removing first leaves at most one pending task, so repeated calls from init and attach
        // don't speed up the turns.
        mHandler.removeCallbacks(mPlayTask);
        // Before attach nothing is posted; onAttachedToWindow calls this again.
        if (mData.size() > 1 && isAttachedToWindow()) {
            mHandler.postDelayed(mPlayTask, AUTO_PLAY_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending turn, so a detached banner stops scrolling itself.
        mHandler.removeCallbacks(mPlayTask);
        super.onDetachedFromWindow();
    }

    public interface OnBannerItemClickListener {
        void onItemClick(int position);
    }
}
