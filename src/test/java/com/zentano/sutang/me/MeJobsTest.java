/*
 * Tests the Me tab for three kinds of user: a buyer, a seller receiving union invitations, and a
 * union owner. Each test starts the app in app() and signs in. It opens the tab with meTab(...),
 * which clicks the nav item and returns the MeFragment's view. It then waits on views there
 * through this class's waitUntil. opens(...) clicks an entry and asserts that the expected
 * activity was started, and text(...) reads a TextView. MeBalanceJobsTest and MeLoginJobsTest
 * reuse these helpers statically.
 */
package com.zentano.sutang.me;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zentano.makeupmirror.activity.FUBeautyActivity;
import com.zentano.pcpay.rechargecenter.RechargeCenterActivity;
import com.zentano.pcpay.wallet.WalletActivity;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.editdata.EditDataActivity;
import com.zentano.sutang.home.HomeActivity;
import com.zentano.sutang.invite.home.InviteHomeActivity;
import com.zentano.sutang.setting.SettingActivity;
import com.zentano.sutang.skillaudit.SkillAuditActivity;
import com.zentano.sutang.skillmanage.SkillManageActivity;
import com.zentano.sutang.union.UnionManager;
import com.zentano.sutang.union.unionmanage.UnionManageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.backend.StandIn;

import static com.zentano.sutang.ShellTestSupport.as;
import static com.zentano.sutang.ShellTestSupport.otherClient;
import static com.zentano.sutang.ShellTestSupport.otherDevice;
import static com.zentano.sutang.ShellTestSupport.seller;
import static com.zentano.sutang.ShellTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The Me tab: the user's head, balances, entries, and a union invitation. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {
    @Before
    public void app() {
        // Runs before every test, so each test signs in on a freshly started app.
        ShellTestSupport.startApp();
    }

    /**
     * Runs the main looper with its clock moving, so the page's delayed check (100 ms) runs, until
     * the condition holds.
     */
    static void waitUntil(Callable<Boolean> condition) {
        // Each step moves the clock 20 ms, so about five steps pass before the 100 ms check fires.
        ShellTestSupport.waitUntil(Duration.ofMillis(20), condition);
    }

    static View meTab() {
        // ShellTestSupport.home() supplies the controller for callers that do not already hold
        // one.
        return meTab(ShellTestSupport.home());
    }

    static View meTab(org.robolectric.android.controller.ActivityController<HomeActivity> controller) {
        HomeActivity home = controller.get();
        home.findViewById(R.id.vNavMe).performClick();
        // Waits on a condition that already holds, which gives queued main-thread work from the
        // click a pass before the fragments are read.
        waitUntil(() -> true);
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeFragment) {
                return f.getView();
            }
        }
        // Fails the test when no MeFragment is attached, instead of returning null to the caller.
        throw new AssertionError("no Me tab");
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the entry and expects the screen it opens. */
    static void opens(View root, int id, Class<?> screen) {
        root.findViewById(id).performClick();
        waitUntil(() -> true);
        // The screen's simple name is the failure message, so a missing screen is named in the
        // report.
        assertNotNull(screen.getSimpleName(), started(screen));
    }

    @Test
    public void aBuyerSeesItsHeadAndOpensEachEntry() {
        ShellTestSupport.signIn("我的页");
        UserEntity u = PcUserManager.getInstance().getCurrentUser();
        View root = meTab();
        // The visible balance section marks the loaded user state, so the nickname check after it
        // does not race the load.
        waitUntil(() -> root.findViewById(R.id.vBalanceLayout).getVisibility() == View.VISIBLE);
        assertEquals("我的页", text(root, R.id.vNickname));
        assertEquals(View.VISIBLE, root.findViewById(R.id.vMakeupMirror).getVisibility());

        root.findViewById(R.id.vCopyUsername).performClick();
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button must put the current user's userName on the clipboard as the first item
        // of the primary clip.
        assertEquals(u.userName, clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Started activities are only recorded, so the same tab stays in place and its root is
        // clicked again for each entry.
        opens(root, R.id.vHomepage, EditDataActivity.class);
        opens(root, R.id.vBalance, WalletActivity.class);
        opens(root, R.id.vRecharge, RechargeCenterActivity.class);
        opens(root, R.id.vSkill, SkillAuditActivity.class);
        opens(root, R.id.vMakeupMirror, FUBeautyActivity.class);
        opens(root, R.id.vInviteMakeMoney, InviteHomeActivity.class);
        opens(root, R.id.vSetting, SettingActivity.class);
    }

    @Test
    public void aSellerAcceptsOrRefusesTheUnionInvitation() {
        com.zentano.pcproto.PcLogin.SignupByWeiXinResponse owner = seller("会长");
        // The union belongs to another seller, and its id is what both invitations below refer to.
        long unionId = StandIn.createUnion(owner.getUser().getUserId(), "糖心公会");
        long me = ShellTestSupport.signIn("被邀请的");
        UserEntity u = PcUserManager.getInstance().getCurrentUser();
        // The user becomes a seller through another device's request, so the tab must pick up the
        // change from outside the app.
        otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder().setBaseRequest(otherDevice(me, u.token)).build(),
                PcProfile.ApplyBeSellerResponse.class);
        View root = meTab();
        waitUntil(() -> root.findViewById(R.id.vMyIncomeLayout).getVisibility() == View.VISIBLE);
        opens(root, R.id.vMyIncomeLayout, WalletActivity.class);
        opens(root, R.id.vSkill, SkillManageActivity.class);

        // the owner's invitation reaches the page by push; refusing it clears the rows
        otherClient("sendinviting", PcProfile.SendInvitingRequest.newBuilder().setBaseRequest(as(owner))
                .setUnionId(unionId).setUserId(me).build(), PcProfile.SendInvitingResponse.class);
        waitUntil(() -> root.findViewById(R.id.vGuildRefuse).getVisibility() == View.VISIBLE);
        // The expected text is built from the same string resource with the union name, so the
        // check follows the resource's wording.
        assertEquals(root.getContext().getString(R.string.me_guild_invitation, "糖心公会"), text(root, R.id.vGuild));
        root.findViewById(R.id.vGuildRefuse).performClick();
        waitUntil(() -> root.findViewById(R.id.vGuild).getVisibility() != View.VISIBLE);
        // After refusing, the app holds no union, which reads as id 0.
        assertEquals(0, UnionManager.getInstance().getUnionId());

        // invited again, accepting makes the user a member
        otherClient("sendinviting", PcProfile.SendInvitingRequest.newBuilder().setBaseRequest(as(owner))
                .setUnionId(unionId).setUserId(me).build(), PcProfile.SendInvitingResponse.class);
        waitUntil(() -> root.findViewById(R.id.vGuildAccept).getVisibility() == View.VISIBLE);
        root.findViewById(R.id.vGuildAccept).performClick();
        waitUntil(() -> root.findViewById(R.id.vGuildValue).getVisibility() == View.VISIBLE);
        assertEquals("糖心公会", text(root, R.id.vGuildValue));
        // The owner's member list must then have this user as its first member, with state value
        // 1.
        assertEquals(1, otherClient("getallunionsellers", PcProfile.GetAllUnionSellersRequest.newBuilder().setBaseRequest(as(owner))
                .setUnionId(unionId).build(), PcProfile.GetAllUnionSellersResponse.class).getMember(0).getStateValue());
    }

    @Test
    public void aUnionOwnerOpensUnionManage() {
        long me = ShellTestSupport.signIn("公会长");
        // Here the signed-in user owns the union, so the tab shows the manage entry with the
        // union's name.
        StandIn.createUnion(me, "长的公会");
        View root = meTab();
        waitUntil(() -> root.findViewById(R.id.vUnionManage).getVisibility() == View.VISIBLE);
        assertEquals("长的公会", text(root, R.id.vUnionManageValue));
        opens(root, R.id.vUnionManage, UnionManageActivity.class);
    }
}
