/*
 * Drives the chat screens under Robolectric against a backend that a second client, otherClient,
 * also talks to. One test opens a conversation from the home message list and sends a reply; the
 * other opens a conversation as a visitor and follows its login mask. The static helpers received
 * and updates read the other user's updates with that user's own credentials, and other test
 * classes in this package call them to confirm that a message really reached the peer. Each peer
 * is created with a first argument built from System.nanoTime().
 */
package com.zentano.sutang.msgdetail;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zentano.pclogin.login.main.LoginActivity;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.zentano.sutang.ShellTestSupport.as;
import static com.zentano.sutang.ShellTestSupport.otherClient;
import static com.zentano.sutang.ShellTestSupport.otherUser;
import static com.zentano.sutang.ShellTestSupport.shows;
import static com.zentano.sutang.ShellTestSupport.text;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The chat list, a conversation, and what a visitor sees of it. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    @Before
    public void app() {
        ShellTestSupport.startApp();
    }

    /** Whether the user got an update whose data holds the text. */
    static boolean received(PcLogin.SignupByWeiXinResponse user, String text) {
        // True as soon as one matching update exists; use updates when the number of matches
        // matters, for example to show a cancelled message was not sent a second time.
        return updates(user, text) > 0;
    }

    /** How many of the user's updates hold the text. */
    static int updates(PcLogin.SignupByWeiXinResponse user, String text) {
        // The request carries the peer's own credentials through as(user), so it fetches that
        // peer's updates; the count of 100 caps how many updates are asked for.
        PcMsg.GetUpdatesResponse r = otherClient("getupdates", PcMsg.GetUpdatesRequest.newBuilder().setBaseRequest(as(user))
                .setCount(100).build(), PcMsg.GetUpdatesResponse.class);
        int n = 0;
        for (PcMsg.Update u : r.getUpdatesList()) {
            // Each update adds at most 1, however often the text occurs in it; the data is read as
            // UTF-8 so Chinese message text matches. Two updates that both hold the text give 2.
            n += u.getData().toStringUtf8().contains(text) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void chatListOpensTheConversationThatSendsText() {
        long me = ShellTestSupport.signIn("我");
        final PcLogin.SignupByWeiXinResponse other = otherUser("o" + System.nanoTime(), "聊天对方");
        // The incoming message is what puts the peer's nickname into the chat list that the test
        // then waits for.
        ShellTestSupport.message(other, me, "在吗");
        HomeActivity home = ShellTestSupport.home().get();
        home.findViewById(R.id.vNavMessage).performClick();
        View root = home.getWindow().getDecorView();
        waitUntil(shows(root, "聊天对方"));
        View row = text(root, "聊天对方");
        // Climbs from the nickname label to the row that is a direct child of the RecyclerView, so
        // the click goes to the list item rather than to the label inside it.
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The click only records the intent; the test builds the detail activity from it itself.
        Intent intent = ShellTestSupport.started(MsgDetailActivity.class);
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class, intent).setup().get();
        waitUntil(shows(detail.getWindow().getDecorView(), "在吗"));
        // the list hears of the sent message as a row added at its end
        RecyclerView.Adapter<?> messages = ((RecyclerView) detail.findViewById(R.id.vMsgList)).getAdapter();
        // The insert listener is attached before sending. After the send, added[0] holds the
        // insert position and added[1] the number of rows inserted.
        int[] added = ShellTestSupport.insertions(messages);
        // The row count before sending is where the new row must land: with one received message
        // the reply goes in at position 1, as one row.
        int before = messages.getItemCount();

        EditText input = detail.findViewById(R.id.vInput);
        input.setText("回复你");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitUntil(() -> received(other, "回复你"));
        // A successful send empties the input field.
        assertEquals("", input.getText().toString());
        assertEquals(before, added[0]);
        assertEquals(1, added[1]);
    }

    @Test
    public void aVisitorSeesTheMaskThatLeadsToLogin() {
        ShellTestSupport.visitor();
        PcLogin.SignupByWeiXinResponse other = otherUser("o" + System.nanoTime(), "游客看的");
        // Loads the peer as a UserEntity because newIntent takes an entity, not an id.
        UserEntity user = PcUserManager.getInstance().getUserById(other.getUser().getUserId(), true);
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class,
                MsgDetailActivity.newIntent(RuntimeEnvironment.getApplication(), user, null)).setup().get();
        View mask = detail.findViewById(R.id.vVisitorMaskLayout);
        waitUntil(() -> mask.getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.vGoToLogin).performClick();
        // The login button is checked only through the LoginActivity intent it starts.
        waitUntil(() -> ShellTestSupport.started(LoginActivity.class) != null);
    }
}
