/*
 * Blocks and then unblocks another user from the chat screen, checking each result against the
 * backend's blocked list. Setup starts the app, signs in a fresh user, and creates the other user
 * from a second client. The test opens the chat, taps its more button, and builds the
 * ComplainActivity that tap started. It then confirms the dialog twice, waiting between the two
 * for the block to land and the dialog to close.
 */
package com.zentano.sutang.complain;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcBlock;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.msgdetail.MsgDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;


/** From the chat screen: block and unblock the other user. */
@RunWith(RobolectricTestRunner.class)
public class ComplainJobsTest {
    /**
     * A new instance per test; setup fills in only userId and nickName.
     */
    private UserEntity other = new UserEntity();

    @Before
    public void app() {
        ShellTestSupport.startApp();
        ShellTestSupport.signIn("投诉用户");
        // The nanoTime suffix gives a fresh WeChat code, so the other user is new on each run.
        other.userId = ShellTestSupport.otherUser("other" + System.nanoTime(), "对方").getUser().getUserId();
        other.nickName = "对方";
    }

    static List<Long> blocked() {
        // The app's own base request is used, so the list is the signed-in user's blocks.
        return ShellTestSupport.otherClient("getblockedusers", PcBlock.GetBlockedUsersRequest.newBuilder()
                .setBaseRequest(ApiUtil.getBaseRequest()).build(), PcBlock.GetBlockedUsersResponse.class).getUsersList();
    }

    private void confirm(final Activity activity) {
        activity.findViewById(R.id.vComplainLayout).performClick();
        // The dialog fragment appears only after the main looper runs, so it is polled for.
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog(activity) != null;
            }
        });
        dialog(activity).getView().findViewById(R.id.vOk).performClick();
    }

    @Test
    public void blockThenUnblock() throws InterruptedException {
        MsgDetailActivity chat = Robolectric.buildActivity(MsgDetailActivity.class,
                MsgDetailActivity.newIntent(RuntimeEnvironment.getApplication(), other, null)).setup().get();
        chat.findViewById(R.id.vHeadMore).performClick();
        final ComplainActivity complain = Robolectric.buildActivity(ComplainActivity.class,
                ShellTestSupport.started(ComplainActivity.class)).setup().get();
        confirm(complain);
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for the dialog to close as well makes the second confirm find a new
                // dialog, not the first one.
                return blocked().contains(other.userId) && dialog(complain) == null;
            }
        });
        // the row drops a second tap within 500 ms of the first
        Thread.sleep(600);
        confirm(complain);
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !blocked().contains(other.userId);
            }
        });
    }

    static CommonDialog dialog(Activity activity) {
        for (Fragment f : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // Only a dialog whose view exists is returned, so callers can look up its buttons.
            if (f instanceof CommonDialog && f.getView() != null) {
                return (CommonDialog) f;
            }
        }
        return null;
    }
}
