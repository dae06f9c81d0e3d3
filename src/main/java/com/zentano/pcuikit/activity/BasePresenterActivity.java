/*
 * MVP base activity on top of the header-and-container UI. The presenter and view are created and
 * attached before super.onCreate, so they are ready when BaseUiActivity.onCreate calls initData.
 * On destroy the presenter is detached and released. Loading-dialog callbacks are no-ops here.
 */
package com.zentano.pcuikit.activity;

import android.os.Bundle;
import android.view.View;

import com.jakewharton.rxbinding3.view.RxView;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcuikit.util.Const;
import com.trello.rxlifecycle2.LifecycleTransformer;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public abstract class BasePresenterActivity<P extends BasePresenter<V>, V extends IBaseView>
        extends BaseUiActivity implements IBaseView {
    protected V view;
    protected P presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        presenter = initPresenter();
        view = createView();
        // The presenter is attached only when both initPresenter and createView return non-null.
        if (presenter != null && view != null) {
            presenter.onAttachView(view);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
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


    /**
     * Lets the first click through and drops further clicks for Const.CLICK_THROTTLE_TIME ms. The
     * stream ends with the activity lifecycle through bindLifecycle.
     */
    public Observable getClickObservable(View view) {
        return RxView.clicks(view)
                .throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(this.bindLifecycle());
    }
}
