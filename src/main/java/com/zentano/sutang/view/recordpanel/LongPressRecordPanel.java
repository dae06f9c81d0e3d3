/*
 * Press-and-hold voice recording panel. On touch down it pauses music, starts MediaRecordManager,
 * grows the anchor button from its source size to its destination size, and attaches a full-screen
 * AudioRecordLayout overlay through WindowManager. While the finger moves, leaving the anchor's
 * on-screen bounds switches the tip to cancel mode. Release shrinks the button, stops the recorder
 * and removes the overlay. Recorder callbacks run on the main thread: they track elapsed time,
 * start a countdown, auto-stop at the maximum, and on finish either delete the file (cancelled or
 * too short) or pass its path and duration to Callback.
 */
package com.zentano.sutang.view.recordpanel;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.zentano.pcmusicplayer.client.MusicManager;
import com.zentano.pcmusicplayer.service.MusicService;
import com.zentano.pcuikit.util.FileUtils;
import com.zentano.pcuikit.util.MainThreadRunner;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.sutang.R;
import com.zentano.sutang.util.Constants;
import com.zentano.sutang.util.MediaRecordManager;

/**
 * Describe :  长按录音控件实现
 */

public class LongPressRecordPanel {

    public static final int MIN_RECORD_TIME_S = 2;
    /**
     * Default minimum length, used by recordUp against mRecordTime and by onFinished against
     * mDuration scaled by 1000.
     */
    public final float MIN_RECORD_TIME_DEFAULT = 0.5f;

    /**
     * Overlay shown while recording; clearDarkView sets it to null after each gesture, so
     * recordPress builds a fresh one.
     */
    private AudioRecordLayout mDarkView;
    private FragmentActivity mContext;
    private WindowManager mWindowManager;
    private View vAnchorView;
    private float mRecordTime;
    /**
     * True only between addView in recordPress and removal in clearDarkView; it prevents removing
     * a detached view and gates the shrink animation in recordUp.
     */
    private boolean mIsDarkInvoked = false;
    private ValueAnimator recordBtnAnimator;
    private Callback mCallback;
    /**
     * Pixel sizes of the anchor at rest (src) and fully pressed (dest), index 0 width and 1
     * height; both stay 0 until setSize is called.
     */
    private int[] mSizeSrc;
    private int[] mSizeDest;
    private int mKeyBoardHeight;
    private float mShadowLayerRadius;
    private ScaleAnimation mScaleAnimation;
    /**
     * Whether the current take is discarded; onFinished deletes the file when it is true.
     */
    private boolean mCancelled;
    private long mDuration;
    /**
     * Makes the countdown start at most once per gesture; reset in clearDarkView.
     */
    private boolean showedCountdown = false;
    /**
     * Anchor's last known screen position, read by isCancelled for hit-testing and refreshed on
     * every resize frame.
     */
    private int[] mAnchorViewLocation = new int[2];
    private int mDirection = RecordConstants.DIRECTION_QUADRANT_RIGHT_TOP;

    // audio record manager type
    private int mRecordManagerType = RecordConstants.TYPE_MEDIA_RECORD_MANAGER;
    // animator duration
    private int mAnimDuration = 100;
    private float mMinRecordTime = MIN_RECORD_TIME_DEFAULT;

    public LongPressRecordPanel(FragmentActivity context, View anchorView) {
        this.mContext = context;
        this.vAnchorView = anchorView;

        init();
    }

    public void setAnimDuration(int animDuration) {
        mAnimDuration = animDuration;
    }

    public void setRecordManagerType(int type) {
        mRecordManagerType = type;
    }

    public void setMinRecordTime(float minTime) {
        mMinRecordTime = minTime;
    }

    public void updateTipLocation(int keyBoardHeight) {
        if (mDarkView == null) {
            return;
        }
        mDarkView.resetBg();
        // Deferred by 100 ms, then re-anchors the overlay and refreshes the cached position;
        // mDarkView is checked again because clearDarkView may have nulled it in the meantime.
        mDarkView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (vAnchorView == null) {
                    return;
                }
                if (mDarkView != null) {
                    mDarkView.changeAnchor(vAnchorView);
                }
                vAnchorView.getLocationOnScreen(mAnchorViewLocation);
            }
        }, 100);
        mDarkView.changeTipLocation(keyBoardHeight);
    }

    public void setKeyBoardHeight(int keyBoardHeight) {
        mKeyBoardHeight = keyBoardHeight;
    }

    public void setShadowLayerRadius(float radius) {
        this.mShadowLayerRadius = radius;
        if (mDarkView != null) {
            mDarkView.setShadowLayerRadius(mShadowLayerRadius);
        }
    }

    private void init() {
        mSizeSrc = new int[2];
        mSizeDest = new int[2];

        mWindowManager = (WindowManager) mContext.getSystemService("window");
        mDarkView = new AudioRecordLayout(mContext);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mDarkView.setLayoutParams(layoutParams);
    }

    /**
     * Converts dp to px; for example (48, 48, 96, 96) makes the button twice as wide and tall
     * while pressed, and the dest size also sets the overlay's expand size.
     */
    public void setSize(int widthSrcDp, int heightSrcDp, int widthDstDp, int heightDstDp) {
        if (mSizeSrc == null) {
            mSizeSrc = new int[2];
        }
        mSizeSrc[0] = ScreenUtils.dp2Px(widthSrcDp);
        mSizeSrc[1] = ScreenUtils.dp2Px(heightSrcDp);

        if (mSizeDest == null) {
            mSizeDest = new int[2];
        }
        mSizeDest[0] = ScreenUtils.dp2Px(widthDstDp);
        mSizeDest[1] = ScreenUtils.dp2Px(heightDstDp);
    }

    public void setAnchorView(View view) {
        vAnchorView = view;
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    /**
     * whether is record task cancelled
     */
    private boolean isCancelled(View viewPressed, MotionEvent event) {

        // Hit-tests against the cached anchor position plus the pressed view's size: with the
        // anchor at x=100 and width 80, rawX 190 lies past 180 and counts as cancelled.
        if (event.getRawX() < mAnchorViewLocation[0]
                || event.getRawX() > mAnchorViewLocation[0] + viewPressed.getWidth()
                || event.getRawY() < mAnchorViewLocation[1]
                || event.getRawY() > mAnchorViewLocation[1] + viewPressed.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Starts a gesture: clears the cancel flag, caches the anchor position, starts the recorder,
     * animates the button open and shows the overlay with the release-to-cancel tip.
     */
    public void recordPress() {
        mCancelled = false;
        vAnchorView.getLocationOnScreen(mAnchorViewLocation);
        changeState(false, false);

        if (RecordConstants.TYPE_MEDIA_RECORD_MANAGER == mRecordManagerType) {
            MediaRecordManager.getInstance().startRecord(recordCallback);
        }

        // Animates from 0 to 100 percent, that is, from the source size to the destination size.
        changeBtnHeight(0, 100);

        // clearDarkView nulls the overlay after every gesture, so it is rebuilt here with the same
        // setup as init.
        if (mDarkView == null) {
            mWindowManager = (WindowManager) mContext.getSystemService("window");
            mDarkView = new AudioRecordLayout(mContext);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mDarkView.setLayoutParams(layoutParams);
        }

        if (mDarkView != null) {
            if (mKeyBoardHeight > 0) {
                mDarkView.changeTipLocation(mKeyBoardHeight);
            }
            mDarkView.setShadowLayerRadius(mShadowLayerRadius);
            mDarkView.setExpandSize(mSizeDest[0], mSizeDest[1]);
            mDarkView.setDirection(mDirection);

            mDarkView.setAnchor(vAnchorView);

            // Gives the overlay the anchor's window token and a full-screen size.
            WindowManager.LayoutParams layoutParams = createDarkLayout(vAnchorView.getWindowToken());
            layoutParams.windowAnimations = R.style.DarkAnimation;
            mWindowManager.addView(mDarkView, layoutParams);
            mIsDarkInvoked = true;
        }

        if (mDarkView != null) {
            mDarkView.setRecordTip(R.string.record_tip_cancel);
        }

    }

    private WindowManager.LayoutParams createDarkLayout(IBinder token) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = 8388659;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = -3;// 透明背景
        params.type = 1999;
        params.token = token;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        return params;
    }

    /**
     * UI teardown for the auto-stop at maximum length; it skips the hit-test and recorder stop
     * because the caller in onTime has already stopped recording.
     */
    private void uiRecordUp(boolean cancel) {
        changeState(true, cancel);
        changeBtnHeight(100, 0);

        clearDarkView();
    }

    /**
     * Ends a gesture: decides cancel from where the finger was lifted, shrinks the button only if
     * the overlay was shown, stops the recorder and removes the overlay.
     */
    public void recordUp(View viewPressed, MotionEvent event) {
        boolean cancel = isCancelled(viewPressed, event);
        changeState(true, cancel);
        if (mIsDarkInvoked) {
            changeBtnHeight(100, 0);
        }

        // A release inside the button that is too short, for example 0.3 against the 0.5 default,
        // shows a warning and sets the flag so onFinished deletes the file.
        if (!cancel && mRecordTime < mMinRecordTime) {
            ToastUtils.toastNormal("说话时间太短");
            mCancelled = true;
        }
        onEndAudioRecord(cancel);
        clearDarkView();
    }

    /**
     * Teardown runs only while the overlay is attached, so repeated calls do nothing; it also
     * stops the countdown and resets its flag for the next gesture.
     */
    private void clearDarkView() {
        if (mDarkView != null && mIsDarkInvoked) {
            mWindowManager.removeViewImmediate(mDarkView);
            mIsDarkInvoked = false;
            mDarkView.stopCountDown();
            showedCountdown = false;
            mDarkView = null;
        }
    }

    /**
     * Runs on press, release and reset; every call sends the force-pause action, and a press sends
     * it twice.
     */
    private void changeState(boolean end, boolean cancel) {
        // 停止播放音乐
        Bundle data = new Bundle();
        MusicManager.getInstance().sendCustomAction(MusicService.CUSTOM_ACTION_FORCE_PAUSE_ALL, data);
        if (!end) {
            MusicManager.getInstance().sendCustomAction(MusicService.CUSTOM_ACTION_FORCE_PAUSE_ALL, data);
        }
    }

    /**
     * Drives the anchor size from 'from' to 'to' percent over mAnimDuration ms by interpolating
     * between mSizeSrc and mSizeDest.
     */
    private void changeBtnHeight(int from, int to) {
        // Detaching the listeners and cancelling a running animator keeps an unfinished grow from
        // writing sizes after the shrink has begun.
        if (recordBtnAnimator != null) {
            recordBtnAnimator.removeAllUpdateListeners();
            if (recordBtnAnimator.isRunning()) {
                recordBtnAnimator.cancel();
            }
        }
        recordBtnAnimator = ValueAnimator.ofInt(from, to);
        recordBtnAnimator.setDuration(mAnimDuration);
        recordBtnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                final int value = (int) animation.getAnimatedValue();
                // With src width 100 px, dest width 200 px and value 50, the ratio is 0.5 and the
                // width is (200 - 100) * 0.5 + 100 = 150.
                float ratio = 1.0f * value / 100;
                int width = (int) ((mSizeDest[0] - mSizeSrc[0]) * ratio + mSizeSrc[0]);
                int height = (int) ((mSizeDest[1] - mSizeSrc[1]) * ratio + mSizeSrc[1]);
                vAnchorView.getLayoutParams().width = width;
                vAnchorView.getLayoutParams().height = height;
                vAnchorView.requestLayout();
                // Keeps the hit-test bounds in step with the resized button.
                vAnchorView.getLocationOnScreen(mAnchorViewLocation);
            }
        });
        recordBtnAnimator.start();
    }

    private void onEndAudioRecord(boolean cancel) {
        MediaRecordManager.getInstance().stopRecord();
    }

    /**
     * Called on moves; it acts only when the inside/outside state flips, swapping the tip text and
     * storing the new state in mCancelled.
     */
    public void updateTimerTip(View viewPressed, MotionEvent event) {
        boolean cancel = isCancelled(viewPressed, event);
        if (mCancelled == cancel) {
            return;
        }
        mCancelled = cancel;

        if (cancel) {
            if (mDarkView != null) {
                mDarkView.setRecordTip(R.string.record_cancel);
            }
        } else {
            if (mDarkView != null) {
                mDarkView.setRecordTip(R.string.record_tip_cancel);
            }
        }

        // The listener is told only once more than 0.1 of recording time has been reported.
        if (mCallback != null && mRecordTime > 0.1f) {
            mCallback.onIsCancelChanged(cancel);
        }
    }

    /**
     * Recorder events; each handler except onDuration and the empty onStop posts its work to the
     * main thread through MainThreadRunner.
     */
    MediaRecordManager.OnRecordCallback recordCallback = new MediaRecordManager.OnRecordCallback() {

        @Override
        public void onRecord() {
            MainThreadRunner.run(new Runnable() {
                @Override
                public void run() {
                    mRecordTime = 0;
                    mDuration = 0;
                    if (mCallback != null) {
                        mCallback.onRecord();
                    }
                }
            });

        }

        @Override
        public void onTime(final float time) {

            MainThreadRunner.run(new Runnable() {
                @Override
                public void run() {

                    mRecordTime = time;
                    // At SHOW_COUNT_DOWN_DIALOG_TIME the overlay begins a COUNT_DOWN_TIME
                    // countdown, once per gesture.
                    if (!showedCountdown && mRecordTime >= Constants.SHOW_COUNT_DOWN_DIALOG_TIME) {
                        showedCountdown = true;
                        if (mDarkView != null) {
                            mDarkView.startCountDown(Constants.COUNT_DOWN_TIME);
                        }

                    }

                    // At MAX_RECORD_TIME the take is stopped and the UI torn down as a normal,
                    // non-cancelled release.
                    if (mRecordTime >= Constants.MAX_RECORD_TIME) {
                        if (mDarkView != null) {
                            mDarkView.stopCountDown();
                        }

                        MediaRecordManager.getInstance().stopRecord();
                        uiRecordUp(false);
                    }
                }
            });
        }

        @Override
        public void onFinished(final String path) {

            MainThreadRunner.run(new Runnable() {
                @Override
                public void run() {
                    // A take flagged during the gesture is deleted; otherwise a duration below
                    // mMinRecordTime seconds is also rejected and deleted.
                    if (mCancelled) {
                        FileUtils.delete(path);
                    } else {
                        // mDuration is compared in thousandths, so the 0.5 default needs at least
                        // 500.
                        if (mDuration < mMinRecordTime * 1000) {
                            ToastUtils.toastNormal("说话时间太短");
                            FileUtils.delete(path);
                            mCancelled = true;
                            return;
                        }

                        if (mCallback != null) {
                            // The ext argument is always passed as an empty string here.
                            mCallback.onFinished(path, "", mDuration);
                        }
                    }
                }
            });
        }

        @Override
        public void onDuration(long duration) {
            mDuration = duration;
        }

        @Override
        public void onStop() {

        }
    };

    /**
     * Stops and releases the shared recorder and drops the callback.
     */
    public void release() {
        MediaRecordManager.getInstance().stopRecord();
        MediaRecordManager.getInstance().release();

        recordCallback = null;
    }

    /**
     * Forces a cancelled stop so onFinished deletes the file, then snaps the anchor back to its
     * source size without animation and removes the overlay.
     */
    public void stopAndReset() {
        changeState(true, true);
        mCancelled = true;
        onEndAudioRecord(true);
        vAnchorView.getLayoutParams().width = mSizeSrc[0];
        vAnchorView.getLayoutParams().height = mSizeSrc[1];
        vAnchorView.requestLayout();
        vAnchorView.getLocationOnScreen(mAnchorViewLocation);

        clearDarkView();
    }


    /**
     * Dispatches touch events: down starts recording, up or cancel ends it, and move updates the
     * cancel tip.
     */
    public void onTouch(View viewPressed, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            if (vAnchorView != null) {
                // Keeps the parent from intercepting later events of this gesture, so the move and
                // up events reach this panel.
                vAnchorView.getParent().requestDisallowInterceptTouchEvent(true);
            } else {
                viewPressed.getParent().requestDisallowInterceptTouchEvent(true);
            }

            recordPress();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            recordUp(viewPressed, event);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            updateTimerTip(viewPressed, event);
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Receives recording events: onRecord when a take starts, onIsCancelChanged when the finger
     * crosses the button edge, and onFinished with the kept file's path and duration.
     */
    public interface Callback {
        void onIsCancelChanged(boolean isCancelChanged);

        void onRecord();

        void onFinished(String path, String ext, long duration);

    }
}
