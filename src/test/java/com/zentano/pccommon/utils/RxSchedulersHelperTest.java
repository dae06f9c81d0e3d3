/*
 * Checks that io2main runs the callable's work off the main thread and delivers its result on the
 * main looper's thread. Each thread is caught in an AtomicReference, written on one thread and
 * read from the test thread after waiting.
 */
package com.zentano.pccommon.utils;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class RxSchedulersHelperTest {

    @Test
    public void requestRunsInBackgroundAndAnswersOnMainThread() throws Exception {
        final AtomicReference<Thread> worker = new AtomicReference<>();
        final AtomicReference<Thread> receiver = new AtomicReference<>();
        Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() {
                worker.set(Thread.currentThread());
                return 1;
            }
        }).compose(RxSchedulersHelper.<Integer>io2main()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer value) {
                receiver.set(Thread.currentThread());
            }
        });
        // Delivery is asynchronous, so the test polls until the consumer has run. The worker
        // reference is set before the value is emitted, so it is filled by then too.
        waitUntil(() -> receiver.get() != null);
        assertNotSame(Looper.getMainLooper().getThread(), worker.get());
        assertSame(Looper.getMainLooper().getThread(), receiver.get());
    }
}
