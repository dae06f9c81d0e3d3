/*
 * Reports soft keyboard show and hide events by watching the visible display height of an
 * activity's decor view on every global layout pass. registerListener stores the activity and
 * callback and installs the layout listener. unregister removes it and drops both references.
 * Heights are compared with a stored baseline, and only changes above a threshold are reported.
 */
package com.zentano.pcuikit.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyBoard {
    private static final String TAG = "SoftKeyBoard";

    /**
     * 小于这个值认为键盘没有变化
     */
    private static final int MIN_KEY_BOARD_STATE_CHANGE_HEIGHT = 200;

    private View rootView;//activity的根视图
    /**
     * Zero means no baseline yet. unregister does not reset it, so a later registration starts
     * from the last stored height.
     */
    private int rootViewVisibleHeight;//纪录根视图的显示高度
    private OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener;
    private Activity activity;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;


    /**
     * 注册监听
     */
    public void registerListener(Activity activity, final OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener) {
        this.activity = activity;
        this.onSoftKeyBoardChangeListener = onSoftKeyBoardChangeListener;
        observe();
    }

    /**
     * 监听键盘状态变化
     */
    private void observe() {
        //获取activity的根视图
        rootView = activity.getWindow().getDecorView();
        // unregister removes this listener from the decor view's tree observer.
        // Each registerListener call adds another listener.
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The visible frame shrinks while the keyboard covers part of the window.
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);//获取屏幕可见工作区域
                int visibleHeight = r.height();
                //首次回调时只记录高度
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                //根视图显示高度没有变化，可以看作软键盘显示 隐藏状态没有改变
                if (rootViewVisibleHeight == visibleHeight) {
                    return;
                }
                //软键盘显示时
                if (rootViewVisibleHeight - visibleHeight > MIN_KEY_BOARD_STATE_CHANGE_HEIGHT) {
                    if (onSoftKeyBoardChangeListener != null) {
                        onSoftKeyBoardChangeListener.keyBoardShow(rootViewVisibleHeight - visibleHeight);
                    }
                    // Moves the baseline to the keyboard-open height, so the later hide is
                    // measured from there: 1100 back to 1920 gives keyBoardHide(820).
                    rootViewVisibleHeight = visibleHeight;
                }
                //软键盘被隐藏时
                if (visibleHeight - rootViewVisibleHeight > MIN_KEY_BOARD_STATE_CHANGE_HEIGHT) {
                    if (onSoftKeyBoardChangeListener != null) {
                        onSoftKeyBoardChangeListener.keyBoardHide(visibleHeight - rootViewVisibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * 取消监听并释放资源
     */
    public void unregister() {
        // Does nothing when observe never ran, or when the listener was already removed.
        if (rootView != null && globalLayoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            globalLayoutListener = null;
        }
        // Afterwards the callback holds no reference to the listener or the activity. The stored
        // height is kept.
        onSoftKeyBoardChangeListener = null;
        activity = null;
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

}
