/*
 * Checks what a single message offers in a conversation opened directly through
 * MsgDetailActivity.newIntent: resending a message that failed while the API pointed at a dead
 * port, and copying text from the long-press popup. Both tests use open and send, and send fires
 * the keyboard's send action on the input. The resend test swaps ApiUtil's base address in the
 * middle, so its order matters: send while the backend is unreachable, wait for the resend label,
 * restore the host, then tap the label.
 */
package com.zentano.sutang.msgdetail;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.ServerSocket;
import java.util.List;

import static com.zentano.sutang.ShellTestSupport.otherUser;
import static com.zentano.sutang.ShellTestSupport.shows;
import static com.zentano.sutang.ShellTestSupport.text;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

/** What a message offers: resend after a failure, copy from its long-press popup, playing a voice. */
@RunWith(RobolectricTestRunner.class)
public class MsgActionsJobsTest {
    @Before
    public void app() {
        ShellTestSupport.startApp();
    }

    private static MsgDetailActivity open(PcLogin.SignupByWeiXinResponse other) {
        // newIntent takes an entity, so the peer is looked up by its user id first.
        UserEntity to = PcUserManager.getInstance().getUserById(other.getUser().getUserId(), true);
        return Robolectric.buildActivity(MsgDetailActivity.class,
                MsgDetailActivity.newIntent(RuntimeEnvironment.getApplication(), to, null)).setup().get();
    }

    private static void send(MsgDetailActivity detail, String s) {
        EditText input = detail.findViewById(R.id.vInput);
        input.setText(s);
        // Sends through the editor action, the same path as the keyboard's send key, not through a
        // button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void aMessageThatFailedIsResentOnceTheNetworkIsBack() throws Exception {
        ShellTestSupport.signIn("断网的");
        PcLogin.SignupByWeiXinResponse other = otherUser("o" + System.nanoTime(), "等消息的");
        MsgDetailActivity detail = open(other);
        View root = detail.getWindow().getDecorView();
        // The working backend address is kept so it can be restored after the outage.
        String host = System.getProperty("sutang.api.host");
        int closed;
        // Port 0 lets the OS pick a free port; the try block closes the socket again, leaving a
        // port with nothing listening, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // the network is down: the backend can't be reached
        ApiUtil.init(detail, "https://localhost:" + closed);
        send(detail, "断网时写的");
        // The send fails against the dead port, and the failed row shows a control labelled 重发,
        // which the test finds by its text.
        waitUntil(shows(root, "重发"));

        // The real host has to be back before the tap, otherwise the resend would fail the same
        // way.
        ApiUtil.init(detail, host);
        text(root, "重发").performClick();
        waitUntil(() -> ChatJobsTest.received(other, "断网时写的"));
        // The label disappears after a successful resend, so the test checks both the delivery and
        // the row's state.
        waitUntil(() -> text(root, "重发") == null);
    }

    @Test
    public void theLongPressPopupCopiesTheText() {
        ShellTestSupport.signIn("复制的");
        MsgDetailActivity detail = open(otherUser("o" + System.nanoTime(), "被复制的"));
        View root = detail.getWindow().getDecorView();
        send(detail, "抄下这句");
        waitUntil(shows(root, "抄下这句"));

        text(root, "抄下这句").performLongClick();
        // The long-press popup is its own window, not part of the activity's view tree, so it is
        // taken as the last view the shadow window manager holds.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(detail.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View copy = windows.get(windows.size() - 1).findViewById(R.id.vCopy);
        // A down event and an up event at (1, 1) go through dispatchTouchEvent, so the copy
        // button's touch handling is what runs; each obtained event is recycled after it is
        // dispatched.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0);
            copy.dispatchTouchEvent(e);
            e.recycle();
        }
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first clip item must equal the sent text exactly.
        assertEquals("抄下这句", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
