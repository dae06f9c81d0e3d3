/*
 * Defers loadData until the fragment both has a created view and has a true user-visible hint.
 * Either onViewCreated or setUserVisibleHint(true) can come second, and whichever does triggers
 * lazyLoad. isDataLoaded is never reset here, so each instance loads once unless a subclass clears
 * it. Other visibility changes go to the onVisibleToUser and onInvisibleToUser hooks.
 */
package com.zentano.pcuikit.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseLazyFragment extends BaseFragment {

    protected boolean isViewVisible = false;
    protected boolean isViewCreated = false;
    protected boolean isDataLoaded = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isViewVisible = true;
            // If the hint arrives before the view exists, isViewCreated is false, so
            // onVisibleToUser runs now and onViewCreated does the load later. After a load,
            // isViewCreated is false, so later hints also take this else branch.
            if (isViewCreated && !isDataLoaded) {
                lazyLoad();
            } else {
                onVisibleToUser();
            }
        } else {
            isViewVisible = false;
            onInvisibleToUser();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isViewCreated = true;
        // Loads once the view exists, provided the fragment is visible to the user.
        lazyLoad();
    }

    private void lazyLoad(){
        // The user-visible hint defaults to true, so a fragment that is never given a hint loads
        // as soon as its view is created.
        if(isViewCreated && getUserVisibleHint() && !isDataLoaded){
            loadData();
            isDataLoaded = true;
            // Clearing isViewCreated sends later true hints to onVisibleToUser instead of back
            // into lazyLoad.
            isViewCreated = false;
            isViewVisible = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // isDataLoaded is left set, so a recreated view does not load its data again.
        isViewCreated = false;
        isViewVisible = false;
    }

    /**
     * Called at most once per load cycle, from lazyLoad, after the view exists and while the hint
     * is true.
     */
    protected abstract void loadData();

    /**
     * fragment/view变为可视的callback, 当setUserVisibleHint(true)且无需加载数据的时候触发
     */
    protected void onVisibleToUser(){

    }

    /**
     * fragment/view不可视，setUserVisibleHint(false)的时候触发
     */
    protected void onInvisibleToUser(){

    }
}
