/*
 * Plays a buyer and a seller in a video call. The app acts as one party, and the test acts as the
 * other through direct backend requests and a second RtcEngine, whose handler records what it sees
 * into atomic fields. Buyer flows go through dial, which calls PcRtcManager.videoInviteUser.
 * Seller flows use buyerCalls to create the channel and incoming to deliver the call as a push
 * would. Each test starts from RtcTestSupport.launch. The controller field keeps the last call
 * screen so tearDown can finish it, destroy the shared AgoraManager engine and clear
 * PcRtcManager.createSuccess before the next test.
 */
package com.zentano.pcrtc;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zentano.pccommon.bean.CallItem;
import com.zentano.pccommon.bean.VideoCallItem;
import com.zentano.pcchat.PcChatManager;
import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcRtc;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcrtc.floatingview.ChatHeadService;
import com.zentano.pcrtc.gift.GiftActivity;
import com.zentano.pcrtc.p2pvideocall.P2PVideoCallActivity;
import com.zentano.pcrtc.p2pvideocall.P2PVideoCallPresenter;
import com.zentano.pcrtc.rtc.AgoraManager;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcyinboentity.entity.UserEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.reactivex.disposables.Disposable;

import static com.zentano.pcrtc.RtcTestSupport.Account;
import static com.zentano.pcrtc.RtcTestSupport.actAs;
import static com.zentano.pcrtc.RtcTestSupport.coins;
import static com.zentano.pcrtc.RtcTestSupport.diamonds;
import static com.zentano.pcrtc.RtcTestSupport.post;
import static com.zentano.pcrtc.RtcTestSupport.user;
import static com.zentano.pcrtc.RtcTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A buyer and a seller in a video call: the app is one side, the test the other. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    /**
     * The test's own engines and the incoming calls use this id, while dial takes the app's id
     * from the video_call_appid string resource.
     */
    private static final String APP_ID = "test-app-id";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; tearDown destroys the activity if it is still alive, and the float test drives
     * its lifecycle directly.
     */
    private ActivityController<P2PVideoCallActivity> controller;

    /** The other side's RTC engine in the same channel. */
    private final AtomicInteger otherSeen = new AtomicInteger();
    /**
     * Set once the app's user leaves the channel; otherSeen stays 0 until a remote user joins.
     */
    private final AtomicBoolean otherLeft = new AtomicBoolean();
    /**
     * Stays -1 until a video mute event arrives, then holds 1 for muted and 0 for unmuted.
     */
    private final AtomicInteger otherMuted = new AtomicInteger(-1);
    /**
     * Passed to every engine that join creates, so all three fields describe the app's user as the
     * test's engine sees them.
     */
    private final IRtcEngineEventHandler otherHandler = new IRtcEngineEventHandler() {
        @Override
        public void onUserJoined(int uid, int elapsed) {
            otherSeen.set(uid);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            otherLeft.set(true);
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            otherMuted.set(muted ? 1 : 0);
        }
    };

    @Before
    public void setUp() throws Exception {
        RtcTestSupport.launch();
    }

    @After
    public void tearDown() {
        // A screen the test has already destroyed is not taken through the lifecycle again.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The engine singleton and the static creation flag would otherwise carry over into the
        // next test.
        AgoraManager.getInstance().destroy();
        PcRtcManager.createSuccess = false;
    }

    @Test
    public void buyerDialsSellerAndHangsUp() throws Exception {
        Account seller = user(true, 0);
        // A balance of 100000 is enough for the dial's price check to pass.
        Account buyer = user(false, 100000);
        UserEntity me = actAs(buyer, false);
        P2PVideoCallActivity call = dial(me, seller.entity(true));
        // The channel name stays null until the presenter has created the channel, so polling it
        // shows that the dial went through.
        waitFor("the channel", () -> presenter(call).getChannelName() != null);
        String channel = presenter(call).getChannelName();

        // the seller answers and joins
        post(PcRtc.AnswerRtcChannelRequest.newBuilder().setBaseRequest(seller.base()).setChannelName(channel).build(),
                PcRtc.AnswerRtcChannelResponse.parser());
        RtcEngine other = join(seller, channel);
        // The buyer's chronometer appears only once the call is answered and the seller is in the
        // channel.
        waitFor("the answered call", () -> call.findViewById(R.id.vBuyerChronometer).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, call.findViewById(R.id.vControlPanel).getVisibility());

        call.findViewById(R.id.vBuyerClose).performClick();
        // The hang-up must reach the seller's engine as onUserOffline before the screen closes.
        waitFor("the seller to see the hang-up", otherLeft::get);
        waitFor("the call screen to close", call::isFinishing);
        other.leaveChannel();
    }

    @Test
    public void shortBalanceStopsTheDialAndOffersRecharge() throws Exception {
        Account seller = user(true, 0);
        Account buyer = user(false, 0);
        // With a zero balance, the price check fails before any channel is created.
        P2PVideoCallActivity call = dial(actAs(buyer, false), seller.entity(true));
        waitFor("the recharge dialog", () -> call.getSupportFragmentManager().findFragmentByTag("recharge") != null);
        // The channel name still being null shows that no channel was created.
        assertEquals(null, presenter(call).getChannelName());
        View ok = call.getSupportFragmentManager().findFragmentByTag("recharge").getView().findViewById(com.zentano.pcuikit.R.id.vOk);
        ok.performClick();
        // The fast-recharge start is recorded on the application's shadow, not on the call
        // screen's.
        assertEquals("com.zentano.sutang.FAST_RECHARGE", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void buyerRunningShortInTheCallIsPromptedAndGoesToRecharge() throws Exception {
        Account seller = user(true, 0);
        Account buyer = user(false, 1000);
        // A balance of 1000 is small enough for the low-balance tip to appear during the call.
        P2PVideoCallActivity call = answeredBuyerCall(buyer, seller);

        // the balance buys less than a minute: the tip shows the time left and leads to recharge
        waitFor("the low-balance tip", () -> call.findViewById(R.id.vBuyerRechargeTipsLayout).isShown());
        call.findViewById(R.id.vRecharge).performClick();
        assertEquals("com.zentano.sutang.FAST_RECHARGE", shadowOf(call).getNextStartedActivity().getAction());
        // Cancelling the recharge leaves the balance unchanged, so the call keeps spending it.
        shadowOf(call).receiveResult(new Intent("com.zentano.sutang.FAST_RECHARGE"), android.app.Activity.RESULT_CANCELED, null);

        // once it is spent, the call stops and the recharge dialog offers the recharge center
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // After 31 simulated seconds the balance is gone and the dialog tagged recharge must
        // appear again.
        waitFor("the recharge dialog", () -> call.getSupportFragmentManager().findFragmentByTag("recharge") != null);
        call.getSupportFragmentManager().findFragmentByTag("recharge").getView().findViewById(com.zentano.pcuikit.R.id.vOk).performClick();
        // This time the dialog's confirm leads to the recharge center, recorded on the call
        // screen's shadow.
        assertEquals("com.zentano.sutang.RECHARGE_CENTER", shadowOf(call).getNextStartedActivity().getAction());
    }

    @Test
    public void sellerAnswersAndDurationReportsChargeTheBuyer() throws Exception {
        Account seller = user(true, 0);
        Account buyer = user(false, 100000);
        // Reading the price from the backend first lets the expected charge follow from it rather
        // than be fixed in the test.
        PcRtc.GetPriceAndBalanceResponse price = post(PcRtc.GetPriceAndBalanceRequest.newBuilder().setBaseRequest(buyer.base())
                .setToUid(seller.id()).build(), PcRtc.GetPriceAndBalanceResponse.parser());
        // The buyer's channel is created directly on the backend, without the app dialing.
        String channel = buyerCalls(buyer, seller);
        // incoming switches the app to the seller, so from here the app is the callee.
        P2PVideoCallActivity call = incoming(seller, buyer, channel, price.getPrice().getPrice());

        call.findViewById(R.id.vAnswerLayout).performClick();
        // The manager's engine is non-null once the answer tap has created it.
        waitFor("the seller in the channel", () -> AgoraManager.getInstance().getRtcEngine() != null);
        RtcEngine other = join(buyer, channel);
        waitFor("the answered call", () -> call.findViewById(R.id.vSellerTimerLayout).getVisibility() == View.VISIBLE);
        // A non-zero uid shows that the test's engine saw the seller join.
        assertTrue(otherSeen.get() != 0);

        // 61 seconds in: two started minutes are charged at the price
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Each poll re-reads the buyer's balance. With a price of 100, for example, it must reach
        // 100000 - 2*100 = 99800.
        waitFor("the charge", () -> coinsOf(buyer) == 100000 - 2L * price.getPrice().getPrice());

        // When the buyer leaves the channel, the seller's screen must close.
        other.leaveChannel();
        waitFor("the call screen to close", call::isFinishing);
    }

    @Test
    public void cancelBeforeAnswerEndsTheCalleeScreen() throws Exception {
        Account seller = user(true, 0);
        Account buyer = user(false, 100000);
        String channel = buyerCalls(buyer, seller);
        // The price of 100 only goes into the CallItem, because this call is cancelled before any
        // charge.
        P2PVideoCallActivity call = incoming(seller, buyer, channel, 100);

        // The cancel is recorded on the backend first, and the app is then told the same thing
        // that push would tell it.
        post(PcRtc.CancelRtcChannelRequest.newBuilder().setBaseRequest(buyer.base()).setChannelName(channel)
                .setType(PcRtc.RtcCancelType.CancelTypeCancel).build(), PcRtc.CancelRtcChannelResponse.parser());
        // what the app does on the cancel-dial push
        PcRtcManager.getInstance().cancelDial(app, buyer.entity(false), channel);
        // Each poll idles 200 ms of main-looper time so delayed closing work can run.
        waitFor("the call screen to close", () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return call.isFinishing();
        });
    }

    @Test
    public void buyerInTheCallMutesTurnsTheCameraOffAndSendsAGift() throws Exception {
        Account seller = user(true, 0);
        Account buyer = user(false, 100000);
        // Buys 100 diamonds, which the final check accounts for in full.
        diamonds(buyer, 100);
        P2PVideoCallActivity call = answeredBuyerCall(buyer, seller);

        View mute = call.findViewById(R.id.vBuyerMuteIcon);
        mute.performClick();
        // The mute icon's selected state follows the microphone, and the wait lets the toggle
        // finish.
        waitFor("the muted microphone", mute::isSelected);
        call.findViewById(R.id.vMuteCameraIcon).performClick();
        // Each camera toggle must reach the seller's engine as onUserMuteVideo: first muted, then
        // unmuted.
        waitFor("the seller to see the camera off", () -> otherMuted.get() == 1);
        call.findViewById(R.id.vMuteCameraIcon).performClick();
        waitFor("the seller to see the camera on", () -> otherMuted.get() == 0);

        // the gift page lists the backend's gifts; sending one moves its diamonds
        call.findViewById(R.id.vGiftIcon).performClick();
        // The gift page was started for a result, so the test builds it from that recorded intent.
        ShadowActivity.IntentForResult forResult = shadowOf(call).getNextStartedActivityForResult();
        ActivityController<GiftActivity> page = Robolectric.buildActivity(GiftActivity.class, forResult.intent).setup();
        RecyclerView list = page.get().findViewById(R.id.vRecycler);
        // the balance beside 去充值: each gift in the list has a vDiamondCount too, and the list comes first
        TextView balance = ((View) page.get().findViewById(R.id.vRecharge).getParent()).findViewById(R.id.vDiamondCount);
        // Both conditions are polled together, so the list and the balance must both be loaded
        // before any tap.
        waitFor("the gift list and the balance", () -> list.getAdapter().getItemCount() > 0 && balance.getText().toString().equals(app.getString(R.string.diamond_count, "1")));
        // Plain ints act as UNSPECIFIED MeasureSpecs, and the layout creates the cells so that
        // child 0 exists to tap.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        page.get().findViewById(R.id.vGift).performClick();
        // The page finishes once the send has gone through.
        waitFor("the sent gift", page.get()::isFinishing);
        PcCoins.CheckBalanceResponse after = post(PcCoins.CheckBalanceRequest.newBuilder().setBaseRequest(buyer.base()).build(),
                PcCoins.CheckBalanceResponse.parser());
        PcCoins.CheckBalanceResponse income = post(PcCoins.CheckBalanceRequest.newBuilder().setBaseRequest(seller.base()).build(),
                PcCoins.CheckBalanceResponse.parser());
        // Diamonds are conserved: if the gift cost 10, the buyer keeps 90 and the seller earns 10,
        // which adds up to the 100 bought.
        assertEquals(100, after.getDiamondRecharge() + income.getDiamondIncome());
        // A positive income shows that a gift was actually sent and not just left unspent.
        assertTrue(income.getDiamondIncome() > 0);
    }

    @Test
    public void sellerSwitchesTheCameraAndSeesAReceivedGift() throws Exception {
        Account seller = user(true, 0);
        Account buyer = user(false, 100000);
        diamonds(buyer, 100);
        String channel = buyerCalls(buyer, seller);
        P2PVideoCallActivity call = incoming(seller, buyer, channel, 10);
        // Connects the chat layer to the TCP server named by the sutang.tcp.host and
        // sutang.tcp.port properties, before answering and before the gift below is sent.
        PcChatManager.getInstance().getChatInterface().initTcp(System.getProperty("sutang.tcp.host"), Integer.getInteger("sutang.tcp.port"));
        call.findViewById(R.id.vAnswerLayout).performClick();
        RtcEngine other = join(buyer, channel);
        waitFor("the answered call", () -> call.findViewById(R.id.vSellerTimerLayout).getVisibility() == View.VISIBLE);

        View switchCamera = call.findViewById(R.id.vSwitchCameraIcon);
        // The state before the switch is saved; the wait needs the selected flag to flip and the
        // icon to be enabled again.
        boolean front = switchCamera.isSelected();
        switchCamera.performClick();
        waitFor("the switched camera", () -> switchCamera.isSelected() != front && switchCamera.isEnabled());

        // The test sends the first configured gift as the buyer, directly through the backend,
        // while the app is the seller.
        PcTypes.Gift gift = post(PcCfg.GetGiftsRequest.newBuilder().setBaseRequest(buyer.base()).build(), PcCfg.GetGiftsResponse.parser()).getGifts(0);
        post(PcCoins.TradeDiamondsRequest.newBuilder().setBaseRequest(buyer.base()).setChannelName(channel).setGiftId(gift.getId())
                .setDiamonds(gift.getDiamonds()).setNumber(1).setToUserId(seller.id()).build(), PcCoins.TradeDiamondsResponse.parser());
        RecyclerView history = call.findViewById(R.id.vGiftList);
        // the card with the sender's avatar plays its animations, then the gift joins the list
        waitFor("the received gift in the list", () -> {
            // Each poll idles 500 ms so the received-gift card's animations can finish and add the
            // gift to the list.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return history.getAdapter().getItemCount() > 0;
        });
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, call.findViewById(R.id.vReceiveGiftText).getVisibility());
        other.leaveChannel();
    }

    @Test
    public void theCallFloatsIntoTheBubbleAndBack() throws Exception {
        Account seller = user(true, 0);
        Account buyer = user(false, 100000);
        // Clearing the started services makes the next started service the one the answered call
        // starts.
        shadowOf(app).clearStartedServices(); // the app's start started its music service
        P2PVideoCallActivity call = answeredBuyerCall(buyer, seller);

        // the answer started the bubble's service hidden; floating shows it
        Intent answered = shadowOf(app).getNextStartedService();
        // Builds the service from that recorded intent and delivers it as start id 1, leaving the
        // bubble hidden.
        ServiceController<ChatHeadService> service = Robolectric.buildService(ChatHeadService.class, answered).create().startCommand(0, 1);
        // floatingView is private, so reflection gets the bubble view whose visibility is checked.
        Field head = ChatHeadService.class.getDeclaredField("floatingView");
        head.setAccessible(true);
        View floating = (View) head.get(service.get());
        assertEquals(View.GONE, floating.getVisibility());
        // without the overlay permission the tap asks for it; back with it granted, the call floats
        call.findViewById(R.id.vFloatMode).performClick();
        // Runs the click's posted work before the overlay-permission request is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(call).getNextStartedActivityForResult().intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Cycling the screen out and back in, with the permission now granted, is the return path
        // on which the call floats.
        controller.pause().stop().restart().resume();
        Intent floated = shadowOf(app).getNextStartedService();
        assertTrue("the call floats on the way back", floated != null);
        // The float intent is delivered to the same service as start id 2, and it must show the
        // bubble.
        service.withIntent(floated).startCommand(0, 2);
        assertEquals(View.VISIBLE, floating.getVisibility());
        assertTrue(call.findViewById(R.id.vFloatMode).isEnabled());

        // Tapping the bubble reopens the call screen, and the service stops itself.
        floating.performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(P2PVideoCallActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** The buyer's call, answered by the seller (the test); the seller's engine watches the buyer's video. */
    private P2PVideoCallActivity answeredBuyerCall(Account buyer, Account seller) throws Exception {
        // Afterwards the app is the buyer, and the test's engine is in the channel as the seller.
        P2PVideoCallActivity call = dial(actAs(buyer, false), seller.entity(true));
        waitFor("the channel", () -> presenter(call).getChannelName() != null);
        String channel = presenter(call).getChannelName();
        post(PcRtc.AnswerRtcChannelRequest.newBuilder().setBaseRequest(seller.base()).setChannelName(channel).build(),
                PcRtc.AnswerRtcChannelResponse.parser());
        // The engine is not kept; tearDown destroys only the app's engine.
        join(seller, channel);
        waitFor("the answered call", () -> call.findViewById(R.id.vBuyerChronometer).getVisibility() == View.VISIBLE);
        return call;
    }

    /** The app's user dials from a screen as the callers do; returns the ringing call screen. */
    private P2PVideoCallActivity dial(UserEntity me, UserEntity to) throws Exception {
        AtomicBoolean result = new AtomicBoolean();
        // The context is a new plain Activity, and the app id comes from the app's resources.
        VideoCallItem item = VideoCallItem.newBuilder().setContext(Robolectric.setupActivity(android.app.Activity.class)).setAppId(app.getString(R.string.video_call_appid))
                .setCurrentUser(me).setToUser(to).setPageName("test").build();
        // The invite runs asynchronously: callResult(true) marks a passed price and balance check,
        // and disposables are ignored.
        PcRtcManager.getInstance().videoInviteUser(item, new PcRtcManager.IRtcListener() {
            @Override
            public void dispose(Disposable disposable) {
            }

            @Override
            public void callResult(boolean success) {
                result.set(success);
            }
        });
        // A false result never satisfies this wait, so a failed check ends the test with a
        // timeout.
        waitFor("the price and balance", result::get);
        // The call screen's start is recorded on the application's shadow and opened from there.
        return open(shadowOf(app).getNextStartedActivity());
    }

    /** The seller's app on the new-dial push, as the home screen passes it on. */
    private P2PVideoCallActivity incoming(Account seller, Account buyer, String channel, int price) throws Exception {
        UserEntity me = actAs(seller, true);
        UserEntity from = buyer.entity(false);
        // The buyer's current balance is fetched from the backend and packed into the CallItem
        // with the given price and channel.
        VideoCallItem item = VideoCallItem.newBuilder().setCallItem(new CallItem(price, 1, coins(buyer), channel))
                .setContext(Robolectric.setupActivity(android.app.Activity.class)).setAppId(APP_ID).setIsInvited(true).setCurrentUser(me)
                .setToUser(from).setPageName("被呼叫").build();
        PcRtcManager.getInstance().videoCallUser(item);
        // Peeking first leaves the intent queued until it has arrived, and the next line takes it.
        waitFor("the incoming call screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // is_answer set to true marks this screen as the callee's.
        assertTrue(intent.getBooleanExtra("is_answer", false));
        P2PVideoCallActivity call = open(intent);
        assertEquals(View.VISIBLE, call.findViewById(R.id.vAnswerLayout).getVisibility());
        return call;
    }

    private String buyerCalls(Account buyer, Account seller) throws Exception {
        return post(PcRtc.CreateRtcChannelRequest.newBuilder().setBaseRequest(buyer.base()).setToUid(seller.id()).build(),
                PcRtc.CreateRtcChannelResponse.parser()).getChannelName();
    }

    private P2PVideoCallActivity open(Intent intent) {
        // Kept in the field so tearDown and the float test can drive this screen's lifecycle.
        controller = Robolectric.buildActivity(P2PVideoCallActivity.class, intent).setup();
        return controller.get();
    }

    private RtcEngine join(Account a, String channel) throws Exception {
        // The token is issued for the given account and channel, so the test's engine joins as
        // that user.
        PcRtc.GetRtcTokenResponse token = post(PcRtc.GetRtcTokenRequest.newBuilder().setBaseRequest(a.base())
                .setChannelName(channel).build(), PcRtc.GetRtcTokenResponse.parser());
        RtcEngine engine = RtcEngine.create(app, APP_ID, otherHandler);
        engine.enableVideo();
        // The account id is cast to int for the uid, and a return of 0 means joinChannel accepted
        // the request.
        assertEquals(0, engine.joinChannel(token.getToken(), channel, "", (int) a.id()));
        return engine;
    }

    /**
     * Wraps the checked exception so the balance can be read inside a waitFor lambda.
     */
    private long coinsOf(Account a) {
        try {
            return coins(a);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static P2PVideoCallPresenter presenter(P2PVideoCallActivity activity) {
        try {
            // The presenter is a private field of BasePresenterActivity, so it is read by
            // reflection and cast to the call presenter.
            Field f = BasePresenterActivity.class.getDeclaredField("presenter");
            f.setAccessible(true);
            return (P2PVideoCallPresenter) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
