// Stand-in for FloatingView's FloatingViewManager (jp.co.recruit_lifestyle.android.floatingview),
// which no registry serves: adds views to the WindowManager as overlays that can be dragged, and
// removes them again.
package jp.co.recruit_lifestyle.android.floatingview;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds each view as an overlay window, drags it once the finger has moved more than 8 pixels, and
 * reports where it was dropped. No trash is drawn here, so the listener's onFinishFloatingView is
 * never called and isFinishing is always false. A dropped view stays where it was let go, whereas
 * the library by default moves it on to a screen edge.
 */
public class FloatingViewManager {
    private final FloatingViewListener mListener;
    private final WindowManager mWindowManager;
    private final List<View> mViews = new ArrayList<>();
    private final Rect mSafeInsetRect = new Rect();
    private boolean mTrashViewEnabled = true;

    public static class Options {
        /** Width over height of the view; kept as given. */
        public float shape = 1.0f;
        public int floatingViewX = 0;
        public int floatingViewY = 0;
    }

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        mListener = listener;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The display cutout's safe insets of the activity's window, or an empty rect.
     */
    public static Rect findCutoutSafeArea(Activity activity) {
        Rect rect = new Rect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                rect.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            }
        }
        return rect;
    }

    /** This stand-in draws no trash, so the flag is only kept. */
    public void setTrashViewEnabled(boolean enabled) {
        mTrashViewEnabled = enabled;
    }

    public void setSafeInsetRect(Rect safeInsetRect) {
        if (safeInsetRect == null) {
            mSafeInsetRect.setEmpty();
        } else {
            mSafeInsetRect.set(safeInsetRect);
        }
    }

    public void addViewToWindow(final View view, Options options) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = options.floatingViewX + mSafeInsetRect.left;
        params.y = options.floatingViewY + mSafeInsetRect.top;
        view.setOnTouchListener(new View.OnTouchListener() {
            private float mDownX, mDownY;
            private int mStartX, mStartY;
            private boolean mMoved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = event.getRawX();
                        mDownY = event.getRawY();
                        mStartX = params.x;
                        mStartY = params.y;
                        mMoved = false;
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (event.getRawX() - mDownX);
                        int dy = (int) (event.getRawY() - mDownY);
                        if (Math.abs(dx) + Math.abs(dy) > 8) {
                            mMoved = true;
                        }
                        if (mMoved) {
                            params.x = mStartX + dx;
                            params.y = mStartY + dy;
                            mWindowManager.updateViewLayout(v, params);
                        }
                        return mMoved;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (mMoved) {
                            mListener.onTouchFinished(false, params.x, params.y);
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            }
        });
        mWindowManager.addView(view, params);
        mViews.add(view);
    }

    public void removeAllViewToWindow() {
        for (View view : mViews) {
            mWindowManager.removeViewImmediate(view);
        }
        mViews.clear();
    }
}
