/*
 * Drives the account-binding screen under Robolectric for a signed-in user. It waits until the
 * WeChat row shows the user's name, then taps the QQ row. It polls both the screen and a separate
 * backend query, binds(), until platform 1 is present. It then taps the WeChat row, finds the
 * confirmation dialog among the activity's fragments and confirms it. Finally it polls binds()
 * until platform 2 is gone and checks that exactly QQ remains.
 */
package com.zentano.sutang.platformbinding;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings' account binding: QQ bound beside WeChat, then WeChat unbound. */
@RunWith(RobolectricTestRunner.class)
public class PfBindJobsTest {

    @Before
    public void app() {
        ShellTestSupport.startApp();
        ShellTestSupport.signIn("绑定用户");
    }

    /**
     * Reads the bound platforms from the backend through otherClient rather than from the screen.
     * The values go into a set, so duplicates collapse and order is lost; an account with no binds
     * gives an empty set.
     */
    static Set<Integer> binds() {
        Set<Integer> platforms = new HashSet<>();
        for (PcProfile.Bind b : ShellTestSupport.otherClient("getbindaccounts", PcProfile.GetBindAccountsRequest.newBuilder()
                .setBaseRequest(ApiUtil.getBaseRequest()).build(), PcProfile.GetBindAccountsResponse.class).getBindsList()) {
            platforms.add(b.getPlatformValue());
        }
        return platforms;
    }

    @Test
    public void bindQqThenUnbindWeChat() {
        final PfBindActivity bind = Robolectric.buildActivity(PfBindActivity.class).setup().get();
        // The WeChat value shows the signed-in name only once the screen's data has arrived, so
        // waiting on it keeps the next assertion from reading a label that is not yet filled.
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) bind.findViewById(R.id.vBindingWXValue)).getText().toString().equals("绑定用户");
            }
        });
        assertEquals("未绑定", ((TextView) bind.findViewById(R.id.vBindingQQValue)).getText().toString());
        bind.findViewById(R.id.vBindingQQ).performClick();
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions sit in one poll: the backend must hold platform 1 and the QQ
                // label must show the name. Either one alone could pass before the other caught
                // up.
                return binds().contains(1) && ((TextView) bind.findViewById(R.id.vBindingQQValue)).getText().toString().equals("绑定用户");
            }
        });

        bind.findViewById(R.id.vBindingWX).performClick();
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // dialog() returns null until the confirmation fragment has a view, so this poll
                // also covers the pending fragment transaction.
                return dialog(bind) != null;
            }
        });
        dialog(bind).getView().findViewById(R.id.vOk).performClick();
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the backend is checked here; the WeChat label is not read after unbinding.
                return !binds().contains(2);
            }
        });
        // A size of 1 together with the next check proves the unbind removed WeChat alone and left
        // QQ in place.
        assertEquals(1, binds().size());
        assertTrue(binds().contains(1));
    }

    static CommonDialog dialog(PfBindActivity bind) {
        // Takes the first CommonDialog fragment whose view exists. It returns null while none has
        // been created, which the callers' polls read as not shown yet.
        for (Fragment f : bind.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommonDialog && f.getView() != null) {
                return (CommonDialog) f;
            }
        }
        return null;
    }
}
