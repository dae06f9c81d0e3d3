/*
 * Keeps a reference to the hosting activity from attach to detach, and getContext falls back to
 * PcUIKit.getContext() while no activity is attached. onCreateView runs the
 * beforeCreateContentView hook before delegating to the superclass, so subclasses get a step ahead
 * of any layout inflation. Subclasses supply their layout through getLayoutId. A Callbacks
 * listener can be stored, whose methods are declared for back presses and for the page being
 * destroyed.
 */
package com.zentano.pcuikit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentano.pcuikit.PcUIKit;
import com.trello.rxlifecycle2.components.support.RxFragment;

public abstract class BaseFragment extends RxFragment {

    protected AppCompatActivity mActivity;
    protected Callbacks callbacks;

    @Override
    public Context getContext() {
        if (mActivity == null) {
            return PcUIKit.getContext();
        }
        return mActivity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an AppCompatActivity; any other Context throws
        // ClassCastException here.
        mActivity = (AppCompatActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        beforeCreateContentView();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so getContext stops returning an activity the fragment no longer belongs to.
        mActivity = null;
    }

    protected abstract @LayoutRes
    int getLayoutId();

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Empty by default; in subclasses it runs before their content layout is inflated.
     */
    protected void beforeCreateContentView() {

    }

    /**
     * 做一些恢复状态之类的动作
     */
    public interface Callbacks {
        /**
         * 当前fragment返回键按下
         *
         * @param reqCode 发起的requestcode
         */
        void onFragmentBackPressed(int reqCode);

        /**
         * 当前页面销毁
         */
        void onDestroyActivity();
    }
}
