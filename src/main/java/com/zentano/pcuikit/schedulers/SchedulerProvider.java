/*
 * Production BaseSchedulerProvider that maps computation and io to RxJava's shared schedulers and
 * ui to the Android main thread.
 */
package com.zentano.pcuikit.schedulers;

import android.support.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Work runs on the io scheduler and results arrive on the main thread.
 */
public class SchedulerProvider implements BaseSchedulerProvider {

    /**
     * Not used by applySchedulers; callers pick it directly.
     */
    @NonNull
    @Override
    public Scheduler computation() {
        return Schedulers.computation();
    }

    @NonNull
    @Override
    public Scheduler io() {
        return Schedulers.io();
    }

    @NonNull
    @Override
    public Scheduler ui() {
        return AndroidSchedulers.mainThread();
    }

    @NonNull
    @Override
    public <T> ObservableTransformer<T, T> applySchedulers() {
        // A new transformer per call, meant for compose: subscribeOn(io) moves the upstream
        // subscription to the io scheduler, and observeOn(ui) delivers every downstream signal on
        // the main looper.
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.subscribeOn(io()).observeOn(ui());
            }
        };
    }
}
