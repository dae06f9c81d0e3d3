/*
 * Starts the app as the launcher would and follows each screen it opens until the home screen is
 * ready, printing each screen's texts and lists. launch resolves the launcher intent and builds
 * that activity. It then polls until the screen starts another one, or until a HomeActivity passes
 * the caller's predicate, and moves on to the started intent. Sellers are created beforehand by
 * direct backend requests through signIn, seller and post, so the home list has data. texts and
 * lists walk the view tree for what is visible.
 */
package com.zentano.sutang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.protobuf.GeneratedMessageV3;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcSms;
import com.zentano.pcuser.PcUserManager;
import com.zentano.sutang.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;


import standin.backend.StandIn;

/**
 * The app's start as Android makes it: the launcher intent resolved by the package manager, then
 * each screen that the app starts, created in turn. Prints every screen reached and what it shows.
 * README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void visitorStartsToHomeWithTheListedSellers() {
        // Two phone numbers give two separate users, and their nicknames are what the home list
        // must show.
        PcLogin.SigninResponse seller1 = seller("13800000001", "小糖");
        PcLogin.SigninResponse seller2 = seller("13800000002", "小酥");

        // The predicate only runs once the screen is a HomeActivity, and 2 matches the two sellers
        // created above.
        Activity home = launch(h -> {
            // the home screen's lists come from the backend
            List<RecyclerView> lists = lists(h.getWindow().getDecorView(), new ArrayList<RecyclerView>());
            return !lists.isEmpty() && lists.get(0).getAdapter().getItemCount() == 2;
        });

        // 5 is the state that ShellTestSupport.visitor waits for after signing out, so the app
        // reached home without signing in.
        assertEquals(5, PcUserManager.getInstance().getCurrentUser().loginState);
        RecyclerView sellers = lists(home.getWindow().getDecorView(), new ArrayList<RecyclerView>()).get(0);
        assertEquals(2, sellers.getAdapter().getItemCount());
        List<String> texts = texts(home.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.contains("小糖") && texts.contains("小酥"));
        assertTrue(seller1.getUser().getUserId() != seller2.getUser().getUserId());
    }

    /** Starts the app from its launcher intent and follows it to HomeActivity, printing each screen once it is shown. */
    static Activity launch(final Predicate<Activity> shown) {
        final Application app = RuntimeEnvironment.getApplication();
        // Null when the package has no launcher activity; the loop then never runs and launch
        // returns null.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        long start = System.currentTimeMillis();
        while (intent != null) {
            // The intent is passed to the activity so it sees the same extras the previous screen
            // set.
            screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            final Activity current = screen;
            // A one-slot array lets the anonymous callable hand the started intent back out.
            final Intent[] next = new Intent[1];
            boolean home = screen instanceof HomeActivity;
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The wait ends on the first started intent; any further intents stay queued
                    // for later calls.
                    next[0] = shadowOf(app).getNextStartedActivity();
                    return next[0] != null || current instanceof HomeActivity && shown.test(current);
                }
            });
            print(screen, System.currentTimeMillis() - start);
            // On HomeActivity the chain stops, even if home itself started another screen.
            intent = home ? null : next[0];
        }
        return screen;
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // asSubclass throws ClassCastException if the started component is not an Activity.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(Activity screen, long millis) {
        // The finished marker flags screens that closed themselves after starting the next one.
        System.out.println("== screen " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : "")
                + " after " + millis + " ms");
        View root = screen.getWindow().getDecorView();
        System.out.println("   texts: " + texts(root, new ArrayList<String>()));
        for (RecyclerView list : lists(root, new ArrayList<RecyclerView>())) {
            System.out.println("   list " + list.getResources().getResourceEntryName(list.getId()) + ": "
                    + list.getAdapter().getItemCount() + " items");
        }
    }

    /** The texts of the TextViews shown, in view order. */
    static List<String> texts(View view, List<String> out) {
        // A hidden or gone view drops its whole subtree, even children that are themselves
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty TextViews are skipped, so the printed list holds only text a user would see.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The lists shown, in view order. */
    static List<RecyclerView> lists(View view, List<RecyclerView> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Only lists with an adapter are taken, since callers read getAdapter().getItemCount().
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            out.add((RecyclerView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Runs the main looper, its clock moving with real time so the app's delayed posts run, until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) {
        // A 20 ms step per round, matching the 20 ms sleep in ShellTestSupport.waitUntil, keeps
        // the looper's clock close to real time.
        ShellTestSupport.waitUntil(Duration.ofMillis(20), condition);
    }

    /** A user signed in by phone on another device, as that device's app would do it. */
    static PcLogin.SigninResponse signIn(String phone) {
        // The device id comes from the phone, so each such user is its own device; no user id or
        // token exists yet.
        PcBase.BaseRequest base = PcBase.BaseRequest.newBuilder().setDeviceId("device-" + phone).build();
        post("sendcode", PcSms.SendCodeRequest.newBuilder().setBaseRequest(base).setPhone(phone).build(), PcSms.SendCodeResponse.class);
        // The code is the one the backend made for the sendcode just above, so the two calls must
        // stay in this order.
        post("compareverificationcode", PcSms.CompareVerificationCodeRequest.newBuilder().setBaseRequest(base).setPhone(phone)
                .setCode(StandIn.smsCode(phone)).build(), PcSms.CompareVerificationCodeResponse.class);
        return post("signin", PcLogin.SigninRequest.newBuilder().setBaseRequest(base).setPhone(phone).build(), PcLogin.SigninResponse.class);
    }

    /** A seller with a nickname, as the seller's own app would make it. */
    static PcLogin.SigninResponse seller(String phone, String nickname) {
        PcLogin.SigninResponse user = signIn(phone);
        // This base request now carries the new user's id and token, so the next calls act as that
        // user.
        PcBase.BaseRequest base = PcBase.BaseRequest.newBuilder().setDeviceId("device-" + phone)
                .setUserId(user.getUser().getUserId()).setToken(user.getToken()).build();
        post("setnickname", PcProfile.SetNicknameRequest.newBuilder().setBaseRequest(base).setNickname(nickname).build(), PcProfile.SetNicknameResponse.class);
        post("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder().setBaseRequest(base).build(), PcProfile.ApplyBeSellerResponse.class);
        return user;
    }

    private static <T extends GeneratedMessageV3> T post(String name, GeneratedMessageV3 request, Class<T> cls) {
        try {
            // Called before every request so the backend is up even when this runs ahead of the
            // app's start; ShellTestSupport.backend calls it repeatedly in the same way.
            StandIn.launch();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // otherClient fails the test unless the response code is 0.
        return ShellTestSupport.otherClient(name, request, cls);
    }
}
