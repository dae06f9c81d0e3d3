/*
 * Wraps an Observable so that it follows a view's lifecycle transformer when the view supplies
 * one. If there is no view or no transformer, the upstream passes through unchanged, so callers
 * can always compose it.
 */
package com.zentano.pccommon.utils;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.mvp.IBaseView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

public class RxLifeCycleHelper {
    /**
     * 绑定生命周期
     *
     * @param view IBaseView
     * @param <T>  T
     * @return ObservableTransformer
     */
    public static <T> ObservableTransformer<T, T> bindLifecycle(final IBaseView view) {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                if ((view == null) || (view.bindLifecycle() == null)) {
                    return upstream;
                }
                // bindLifecycle() is called again here. If composing throws, the error is logged
                // and the raw upstream is returned, so a faulty binding does not break the stream.
                try {
                    return upstream.compose(view.bindLifecycle());
                } catch (Throwable e) {
                    Logger.e("RxLifeCycleHelper bindLifecycle exception = " + e.toString());
                    return upstream;
                }
            }
        };
    }
}
