/*
 * Base activity for the kit that sets up swipe-back, locks the screen to portrait and offers hooks
 * for subclasses. In onCreate, beforeSetContentView runs first, before the superclass creates the
 * window. parseIntent runs last. When the activity is rebuilt from saved state, it removes the
 * restored fragments, launches the splash action in a new, cleared task and turns off permission
 * requests. Subclasses override exitActivity to animate closing, and they use showKeyboard and
 * isOutsideView for input and tap-outside handling.
 */
package com.zentano.pcuikit.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zentano.pcuikit.view.swipebacklayout.SwipeBackActivityHelper;
import com.zentano.pcuikit.view.swipebacklayout.SwipeBackLayout;
import com.zentano.pcuikit.view.swipebacklayout.Utils;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import java.util.List;

public abstract class BaseActivity extends RxAppCompatActivity implements SwipeBackActivityBase {
    /**
     * Uses the runtime class, so each subclass logs under its own simple name.
     */
    protected final String TAG = this.getClass().getSimpleName();
    protected Context mContext;
    private SwipeBackActivityHelper mHelper;
    /**
     * Set to false only when the activity is restored from saved state, because the task is then
     * being restarted at the splash screen.
     */
    public boolean mCanRequestPermission = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate, so a theme set here with setTheme applies when the window is
        // created.
        beforeSetContentView();
        // A non-null bundle means the activity is being recreated. Restored fragments are dropped,
        // and FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TASK restarts the app from the
        // splash action in a fresh task.
        if (savedInstanceState != null) {
            clearFragmentManagerInsideFragments(this);
            Intent intent = new Intent();
            intent.setAction("com.zentano.sutang.SPLASH");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            mCanRequestPermission = false;
        }
        super.onCreate(savedInstanceState);
        // Every swipe-back method below goes through mHelper, so none of them can be used until
        // this line has run.
        mHelper = new SwipeBackActivityHelper(this);
        mHelper.onActivityCreate();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = this;

        parseIntent();
    }

    /**
     * 设置setContentView之前的一些操作，例如theme
     */
    protected void beforeSetContentView() {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The helper's post-create step runs after the content view exists.
        mHelper.onPostCreate();
    }

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        return mHelper.getSwipeBackLayout();
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        getSwipeBackLayout().setEnableGesture(enable);
    }

    @Override
    public void scrollToFinishActivity() {
        // The window is made translucent first, then the layout scrolls the content away and
        // finishes the activity.
        Utils.convertActivityToTranslucent(this);
        getSwipeBackLayout().scrollToFinishActivity();
    }

    /**
     * Removes every fragment the support FragmentManager currently holds, each in its own
     * committed transaction. An activity that is not a FragmentActivity is left untouched.
     */
    public void clearFragmentManagerInsideFragments(Activity activity) {
        if (activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            List<Fragment> fragmentList = fragmentManager.getFragments();
            int size = fragmentList.size();
            for (Fragment fragment : fragmentList) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        }
    }

    /**
     * The isFinishing check keeps repeated exit requests from calling finish twice.
     */
    protected void exitActivity() {
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * 主动调用弹出键盘 isShowed true弹 反之收
     */
    protected void showKeyboard(boolean isShowed) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        // With no focused view the keyboard is toggled (SHOW_FORCED to show, HIDE_NOT_ALWAYS to
        // hide). Otherwise the call targets the focused view or its window token.
        if (isShowed) {
            if (getCurrentFocus() == null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                imm.showSoftInput(getCurrentFocus(), 0);
            }
        } else {
            if (getCurrentFocus() == null) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    // 解析Intent
    protected void parseIntent() {
    }

    /**
     * 判断触摸事件是否落在View之外
     */
    protected boolean isOutsideView(View view, MotionEvent event) {
        // Compares event coordinates with the view's window rectangle using strict bounds, so a
        // point on an edge counts as outside. Example: a view at (100,200) sized 50x40 gives
        // x=120, y=220 as inside (false) and x=100 as outside (true). A null view returns false.
        if (view != null) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + view.getHeight(), right = left + view.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
