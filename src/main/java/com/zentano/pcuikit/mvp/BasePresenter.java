package com.zentano.pcuikit.mvp;

import com.zentano.pcuikit.schedulers.BaseSchedulerProvider;

/**
 * Holds the attached view and the schedulers that subclasses compose their requests with. The view
 * is null while detached, so callbacks check it.
 */
public class BasePresenter<V extends IBaseView> implements IBasePresenter<V> {
    protected V view;
    protected BaseSchedulerProvider schedulerProvider;

    @Override
    public void onAttachView(V view) {
        this.view = view;
    }

    @Override
    public void onDetachView() {
        this.view = null;
    }
}
