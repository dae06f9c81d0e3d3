/*
 * Same presenter wiring as BasePresenterActivity, but built on BaseActivity with no header layout;
 * BaseBottomActionActivity extends it.
 */
package com.zentano.pcuikit.activity;

import android.os.Bundle;

import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.mvp.IBaseView;
import com.trello.rxlifecycle2.LifecycleTransformer;

public abstract class BasePresenterWithoutUiActivity<P extends BasePresenter<V>, V extends IBaseView>
        extends BaseActivity implements IBaseView {
    protected V view;
    protected P presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so subclasses whose onCreate calls initData can already
        // use the presenter.
        presenter = initPresenter();
        view = createView();
        if (presenter != null && view != null) {
            presenter.onAttachView(view);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The presenter is detached and set to null before the superclass tears down the activity.
        if (presenter != null) {
            presenter.onDetachView();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public LifecycleTransformer bindLifecycle() {
        return this.bindToLifecycle();
    }

    @Override
    public void showDialog() {
    }

    @Override
    public void dismissDialog() {
    }

    protected abstract V createView();

    protected abstract P initPresenter();
}
