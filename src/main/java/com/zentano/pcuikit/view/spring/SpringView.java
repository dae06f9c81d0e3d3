/*
 * Wraps SwipeRefreshLayout. The constructor installs one refresh listener that forwards to
 * mListener. setGive turns the pull gesture on or off, and onFinishFreshAndLoad hides the spinner
 * once the caller's refresh is done.
 */
package com.zentano.pcuikit.view.spring;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh around one scrolling child. Pulling down from the top calls
 * OnFreshListener.onRefresh when the top is given (TOP or BOTH); onFinishFreshAndLoad ends it.
 */
public class SpringView extends SwipeRefreshLayout {

    public enum Give {
        BOTH, TOP, BOTTOM, NONE
    }

    private OnFreshListener mListener;

    public SpringView(Context context) {
        this(context, null);
    }

    public SpringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installed once; setListener only swaps mListener, so changing listeners needs no
        // re-registration.
        super.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mListener != null) {
                    mListener.onRefresh();
                } else {
                    // With no listener, the spinner is hidden at once rather than left spinning.
                    setRefreshing(false);
                }
            }
        });
    }

    public void setGive(Give give) {
        // BOTTOM and NONE both disable the pull, since SwipeRefreshLayout offers only the top
        // gesture.
        setEnabled(give == Give.TOP || give == Give.BOTH);
    }

    public void setListener(OnFreshListener listener) {
        mListener = listener;
    }

    public void onFinishFreshAndLoad() {
        setRefreshing(false);
    }

    public interface OnFreshListener {
        void onRefresh();

        void onLoadmore();
    }
}
