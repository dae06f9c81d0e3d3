/*
 * Drives the gift presenter with an in-test gift source and view, recording which thread ran the
 * request, which thread delivered the result and the list the view received. The first test uses
 * the real scheduler provider and polls until the view has gifts before checking both threads. The
 * second test detaches the view before requesting, with schedulers that run inline. The three
 * fields are state written by the inner classes and read by the tests.
 */
package com.zentano.pcuikit.mvp;

import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Looper;

import com.trello.rxlifecycle2.LifecycleTransformer;
import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcrtc.base.IGiftInterface;
import com.zentano.pcrtc.gift.GiftFragmentContract;
import com.zentano.pcrtc.gift.GiftFragmentPresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuikit.schedulers.SchedulerTestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * A presenter on pcuikit's MVP base: the request runs off the main thread and its result reaches
 * the attached view on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class BasePresenterTest {
    /**
     * Written inside the source's callable, so it holds the thread that actually subscribed, not
     * the one that called getGiftListConfig.
     */
    private Thread requestThread;
    private Thread resultThread;
    /**
     * Stays null until showGiftListConfig runs; the first test polls on it and the detach test
     * asserts it never changes.
     */
    private List<PcTypes.Gift> shownGifts;

    @Test
    public void requestResultReachesTheViewOnTheMainThread() throws Exception {
        GiftFragmentPresenter presenter = new GiftFragmentPresenter(new GiftSource(), new SchedulerProvider());
        presenter.onAttachView(new GiftView());

        presenter.getGiftListConfig();
        // Polling is needed because the real schedulers deliver asynchronously, so the view is not
        // yet called when getGiftListConfig returns.
        waitUntil(() -> shownGifts != null);
        // GiftSource builds exactly one gift with this name, so the first element proves the view
        // got the list from that response.
        assertEquals("小心心", shownGifts.get(0).getName());
        assertSame(Looper.getMainLooper().getThread(), resultThread);
        assertNotSame(Looper.getMainLooper().getThread(), requestThread);
    }

    @Test
    public void detachedViewGetsNoResult() {
        // immediate schedulers: the request has run and answered when the call returns
        GiftFragmentPresenter presenter = new GiftFragmentPresenter(new GiftSource(), new SchedulerTestProvider());
        presenter.onAttachView(new GiftView());
        presenter.onDetachView();

        presenter.getGiftListConfig();

        // With inline schedulers the callable runs on the calling thread, which under Robolectric
        // is the main looper's thread; this proves the request was made although the view was
        // detached.
        assertSame(Looper.getMainLooper().getThread(), requestThread);
        // Because the request did run, a null list shows the result was dropped after detaching,
        // not that nothing was requested.
        assertNull(shownGifts);
    }

    /**
     * Only asyncGetGifts emits a value; the other two methods return empty observables that
     * complete without emitting.
     */
    private class GiftSource implements IGiftInterface {
        @Override
        public Observable<PcCfg.GetGiftsResponse> asyncGetGifts() {
            // fromCallable defers the body until subscription, so requestThread names the
            // scheduler's thread rather than the caller's.
            return Observable.fromCallable(new Callable<PcCfg.GetGiftsResponse>() {
                @Override
                public PcCfg.GetGiftsResponse call() {
                    requestThread = Thread.currentThread();
                    return PcCfg.GetGiftsResponse.newBuilder()
                            .addGifts(PcTypes.Gift.newBuilder().setName("小心心").setDiamonds(180)).build();
                }
            });
        }

        @Override
        public Observable<Integer> asyncTradeDiamonds(String channelName, long giftId, long diamonds, int number, long toId) {
            return Observable.empty();
        }

        @Override
        public Observable<PcCoins.CheckBalanceResponse> asyncCheckBalance() {
            return Observable.empty();
        }
    }

    /**
     * Records only the gift list and the thread it arrives on; every other callback ignores its
     * input.
     */
    private class GiftView implements GiftFragmentContract.IView {
        @Override
        public void showGiftListConfig(List<PcTypes.Gift> gifts) {
            resultThread = Thread.currentThread();
            shownGifts = gifts;
        }

        @Override
        public void showDiamondShort() {
        }

        @Override
        public void giftGiftFailed(int errCode) {
        }

        @Override
        public void showCoins(long coins) {
        }

        @Override
        public void getCoinsFailed(int code) {
        }

        @Override
        public void getGiftListConfigFailed(int errorCode) {
        }

        @Override
        public void showGiftGiftSuccess(PcTypes.Gift gift) {
        }

        @Override
        public void showDialog() {
        }

        @Override
        public void dismissDialog() {
        }

        @Override
        public LifecycleTransformer bindLifecycle() {
            return null;
        }
    }
}
