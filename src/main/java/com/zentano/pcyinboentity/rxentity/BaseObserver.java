package com.zentano.pcyinboentity.rxentity;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.error.BaseError;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer for the presenters' requests: a failed request is logged and ends the view's progress
 * dialog. The view may be null.
 */
public abstract class BaseObserver<T> implements Observer<T> {
    private static final String TAG = "BaseObserver";

    protected IBaseView mView;

    public BaseObserver(IBaseView view) {
        mView = view;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof BaseError) {
            BaseError error = (BaseError) e;
            Logger.e(TAG + " onError code = " + error.code + " message = " + error.message);
        } else {
            Logger.e(TAG + " onError", e);
        }
        if (mView != null) {
            mView.dismissDialog();
        }
    }

    @Override
    public void onComplete() {
    }
}
