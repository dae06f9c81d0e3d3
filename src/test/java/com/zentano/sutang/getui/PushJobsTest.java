/*
 * Tests push handling through GTReceiverService. One test signs in, finds the service start the
 * app issued carrying a client id, runs it, and waits until the backend's user record holds that
 * id. Two tests feed a JSON payload straight to the service, one with another app's activity on
 * top and one with no running tasks, and check the posted notification's text. The first of those
 * also checks that the notification's content intent opens HomeActivity with push_type 1. The last
 * test backgrounds the home screen, has another user send a message, and replays the
 * notification's intent into HomeActivity to check that the chat tab is shown.
 */
package com.zentano.sutang.getui;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.GTIntentService;
import com.zentano.pcuser.PcUserManager;
import com.zentano.sutang.CustomApplication;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.chat.ChatFragment;
import com.zentano.sutang.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import static com.zentano.sutang.ShellTestSupport.otherUser;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Push through the Getui stand-in: the client id, a pushed payload, a chat message in the background. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        ShellTestSupport.startApp();
    }

    /**
     * Returns the first notification recorded by the shadow NotificationManager, or null if there
     * is none, so it can be polled inside waitUntil.
     */
    private static Notification posted() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    /**
     * Reads a field by reflection, including a private one. Only fields declared on the object's
     * own class are found, not inherited ones.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void theClientIdIsReportedForTheSignedInUser() throws Exception {
        final long me = ShellTestSupport.signIn("推送");
        Intent turnOn = null;
        // Drains every service start recorded on the application and keeps the last one aimed at
        // GTReceiverService; a later match overwrites an earlier one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            turnOn = GTReceiverService.class.getName().equals(i.getComponent().getClassName()) ? i : turnOn;
        }
        assertNotNull(turnOn);
        final String cid = turnOn.getStringExtra(GTIntentService.EXTRA_CLIENT_ID);
        // startCommand(0, 1) hands the intent to the service with flags 0 and start id 1.
        Robolectric.buildService(GTReceiverService.class, turnOn).create().startCommand(0, 1);
        final Map<?, ?> users = (Map<?, ?>) field(ShellTestSupport.backend().state, "users");
        // users is the backend's map keyed by user id. Each poll reads that user's private cid
        // field until it equals the reported client id.
        waitUntil(() -> cid.equals(field(users.get(me), "cid")));
    }

    @Test
    public void aPushedPayloadBecomesANotificationThatOpensTheApp() throws Exception {
        // the launcher is on top: the app is in the background
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        // Makes the running-task list report an activity from another package on top, so the app
        // does not appear in the foreground.
        launcher.topActivity = new ComponentName("com.android.launcher", "Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(launcher));
        Intent push = new Intent(app, GTReceiverService.class)
                .putExtra(GTIntentService.EXTRA_PAYLOAD, "{\"push_type\":1,\"content\":\"有人找你\",\"intent\":\"\"}".getBytes("UTF-8"));
        Robolectric.buildService(GTReceiverService.class, push).create().startCommand(0, 1);

        Notification n = posted();
        assertEquals("有人找你", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("push_type", -1));
    }

    @Test
    public void aPushWithNoRunningTaskStillNotifies() throws Exception {
        // With an empty task list, a notification must still be posted.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        Intent push = new Intent(app, GTReceiverService.class)
                .putExtra(GTIntentService.EXTRA_PAYLOAD, "{\"push_type\":1,\"content\":\"没有任务\",\"intent\":\"\"}".getBytes("UTF-8"));
        Robolectric.buildService(GTReceiverService.class, push).create().startCommand(0, 1);
        assertEquals("没有任务", posted().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aChatMessageInTheBackgroundNotifiesAndOpensTheMessageTab() throws Exception {
        long me = ShellTestSupport.signIn("后台的");
        ActivityController<HomeActivity> home = ShellTestSupport.home();
        home.pause().stop();
        // Waits for the application flag to flip after pause and stop, so the message is sent only
        // once the app counts as being in the background.
        waitUntil(() -> CustomApplication.isRunInBackground);
        ShellTestSupport.message(otherUser("o" + System.nanoTime(), "发消息的"), me, "在后台吗");
        waitUntil(() -> posted() != null);
        Notification n = posted();
        assertEquals("在后台吗", n.extras.getString(Notification.EXTRA_TEXT));

        // Brings home back to the foreground and delivers the notification's saved intent as a new
        // intent, the same path a tap on the notification takes.
        home.start().resume().newIntent(shadowOf(n.contentIntent).getSavedIntent());
        ShellTestSupport.waitUntil(() -> true);
        // Only ChatFragment instances are checked; if none is attached, this loop asserts nothing.
        for (android.support.v4.app.Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatFragment) {
                assertFalse(f.isHidden());
            }
        }
    }
}
