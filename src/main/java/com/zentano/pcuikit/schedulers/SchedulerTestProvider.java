/*
 * Test double for BaseSchedulerProvider whose every method returns Schedulers.trampoline, so code
 * written against the interface can be checked with synchronous tests.
 */
package com.zentano.pcuikit.schedulers;

import android.support.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Every scheduler is immediate, so a request and its result run on the subscribing thread.
 */
public class SchedulerTestProvider implements BaseSchedulerProvider {

    @NonNull
    @Override
    public Scheduler computation() {
        return Schedulers.trampoline();
    }

    @NonNull
    @Override
    public Scheduler io() {
        return Schedulers.trampoline();
    }

    @NonNull
    @Override
    public Scheduler ui() {
        return Schedulers.trampoline();
    }

    @NonNull
    @Override
    public <T> ObservableTransformer<T, T> applySchedulers() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // Same chain as the production provider, but trampoline queues work on the current
                // thread. subscribeOn and observeOn therefore add no thread switch, and a
                // synchronous source emits before subscribe returns.
                return upstream.subscribeOn(io()).observeOn(ui());
            }
        };
    }
}
