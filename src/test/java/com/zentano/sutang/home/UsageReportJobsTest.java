/*
 * Verifies the reports a signed-in app sends on its own. Once home starts with its base
 * permissions granted, the backend must record a phone-model request and an IMEI request from the
 * user. After five minutes of main-looper time it must also record a used-time request.
 * reports(...) reads the backend state's private reports list by reflection and keeps requests of
 * the given message class whose base_request carries the user's id.
 */
package com.zentano.sutang.home;

import android.os.Looper;

import com.google.protobuf.Message;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcTracking;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the signed-in app reports on its own: phone model, IMEI, and its use time every five minutes. */
@RunWith(RobolectricTestRunner.class)
public class UsageReportJobsTest {
    /** The requests of the user that the stand-in recorded, of the given kind. */
    private static List<Message> reports(long userId, Class<? extends Message> kind) throws Exception {
        Object state = ShellTestSupport.backend().state;
        // The list is a private field, so it is reached by reflection; if the field were renamed,
        // getDeclaredField would throw NoSuchFieldException.
        Field f = state.getClass().getDeclaredField("reports");
        f.setAccessible(true);
        List<Message> found = new ArrayList<>();
        synchronized (state) {
            for (Object m : (List<?>) f.get(state)) {
                Message r = (Message) m;
                // The base_request field is looked up by name on each message's descriptor, so
                // every kind passed in must declare a field with that name.
                if (kind.isInstance(r) && ((PcBase.BaseRequest) r.getField(r.getDescriptorForType().findFieldByName("base_request")))
                        .getUserId() == userId) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    @Test
    public void theSignedInAppReportsItsPhoneItsImeiAndItsUseTime() throws Exception {
        ShellTestSupport.startApp();
        long me = ShellTestSupport.signIn("上报的");
        // the user grants what home asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HomeActivity.basePermissions);
        ShellTestSupport.home();
        waitUntil(() -> !reports(me, PcTracking.ReportPhoneModelRequest.class).isEmpty());
        waitUntil(() -> !reports(me, PcProfile.ReportImeiRequest.class).isEmpty());

        // Advances the main looper's clock by 300 seconds and runs whatever falls due in that
        // span, so the five-minute report gets scheduled out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitUntil(() -> !reports(me, PcTracking.ReportUsedTimeRequest.class).isEmpty());
        // The first recorded used-time report must carry exactly 300 seconds, matching the five
        // minutes just idled.
        assertEquals(300, ((PcTracking.ReportUsedTimeRequest) reports(me, PcTracking.ReportUsedTimeRequest.class).get(0)).getSeconds());
    }
}
