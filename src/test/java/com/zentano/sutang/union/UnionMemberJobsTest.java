/*
 * Runs one owner's member management end to end under Robolectric. The signed-in owner creates a
 * union through StandIn, two sellers are invited and only one confirms, and a fan's paid recharge
 * pays for one gift to that member. The UI part goes from the union manage screen to the member
 * list and revokes the pending invitation. It then opens the confirmed member's bills, follows the
 * gift page's single month row to its detail, and removes the member from the bill screen's
 * header. Server state is checked through members, while row and dialog find the views the clicks
 * need.
 */
package com.zentano.sutang.union;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.widget.dialog.BaseDialogFragment;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.base.union.UnionInterfaceImpl;
import com.zentano.sutang.union.member.MemberActivity;
import com.zentano.sutang.union.unionmanage.UnionManageActivity;
import com.zentano.sutang.union.userbill.UserBillActivity;
import com.zentano.sutang.union.userbilldetail.UserBillDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandIn;

import static com.zentano.sutang.ShellTestSupport.as;
import static com.zentano.sutang.ShellTestSupport.otherClient;
import static com.zentano.sutang.ShellTestSupport.shows;
import static com.zentano.sutang.ShellTestSupport.started;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertFalse;

/** The owner's member page: revoking an invitation, a member's monthly and daily gift bills, removing the member. */
@RunWith(RobolectricTestRunner.class)
public class UnionMemberJobsTest {

    @Test
    public void ownerRevokesAnInvitationReadsAMembersBillsAndRemovesThem() {
        ShellTestSupport.startApp();
        long me = ShellTestSupport.signIn("会长");
        otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder().setBaseRequest(ApiUtil.getBaseRequest()).build(),
                PcProfile.ApplyBeSellerResponse.class);
        // The returned union id is the one every later invite, confirm and members() query is made
        // against.
        final long unionId = StandIn.createUnion(me, "酥糖公会");
        PcLogin.SignupByWeiXinResponse member = ShellTestSupport.seller("成员小美");
        final PcLogin.SignupByWeiXinResponse invited = ShellTestSupport.seller("待确认小丽");
        // Both sellers are invited, but only member confirms below, so invited stays pending and
        // her row carries the revoke action.
        for (PcLogin.SignupByWeiXinResponse s : new PcLogin.SignupByWeiXinResponse[]{member, invited}) {
            otherClient("sendinviting", PcProfile.SendInvitingRequest.newBuilder().setBaseRequest(ApiUtil.getBaseRequest())
                    .setUnionId(unionId).setUserId(s.getUser().getUserId()).build(), PcProfile.SendInvitingResponse.class);
        }
        otherClient("confirminviting", PcProfile.ConfirmInvitingRequest.newBuilder().setBaseRequest(as(member)).setUnionId(unionId).build(),
                PcProfile.ConfirmInvitingResponse.class);
        // a customer gives the member a cake
        PcLogin.SignupByWeiXinResponse fan = ShellTestSupport.otherUser("fan" + System.nanoTime(), "粉丝");
        // Marking the 66-diamond recharge order paid gives the fan the diamonds that the
        // 66-diamond trade below spends.
        StandIn.markOrderPaid(otherClient("newrechargewxorder", PcRecharge.NewRechargeWXOrderRequest.newBuilder().setBaseRequest(as(fan))
                .setMoney(66).setCoins(66).setCoinsType(PcTypes.CoinsType.Diamond).setClientOrderId("c" + System.nanoTime()).build(),
                PcRecharge.NewRechargeWXOrderResponse.class).getOrderId());
        // One of gift 2 goes to the confirmed member; the detail screen is later expected to name
        // it 蛋糕.
        otherClient("tradediamonds", PcCoins.TradeDiamondsRequest.newBuilder().setBaseRequest(as(fan)).setToUserId(member.getUser().getUserId())
                .setGiftId(2).setNumber(1).setDiamonds(66).build(), PcCoins.TradeDiamondsResponse.class);

        // blockingFirst waits for the union info call's first value, so that call has finished
        // before the manage screen is built.
        new UnionInterfaceImpl().getUnionInfo().blockingFirst();
        UnionManageActivity manage = Robolectric.buildActivity(UnionManageActivity.class).setup().get();
        manage.findViewById(R.id.vMemberManage).performClick();
        // The member screen is built from the intent that the started helper gives for
        // MemberActivity after the vMemberManage click.
        final MemberActivity members = Robolectric.buildActivity(MemberActivity.class, started(MemberActivity.class)).setup().get();
        final RecyclerView list = members.findViewById(R.id.vMemberList);
        waitUntil(shows(list, "待确认小丽"));
        ShellTestSupport.text(list, "撤销邀请").performClick();
        // Both conditions must hold: the server no longer lists the invited user, and her name is
        // gone from the list.
        waitUntil(() -> !members(unionId).contains(invited.getUser().getUserId()) && ShellTestSupport.text(list, "待确认小丽") == null);

        // Clicking the row that holds the name, not the text view itself, reaches the row's own
        // click handler.
        row(ShellTestSupport.text(list, "成员小美")).performClick();
        UserBillActivity bills = Robolectric.buildActivity(UserBillActivity.class, started(UserBillActivity.class)).setup().get();
        ((ViewPager) bills.findViewById(R.id.vPager)).setCurrentItem(1);
        RecyclerView gifts = null;
        for (Fragment f : bills.getSupportFragmentManager().getFragments()) {
            // Among the bill fragments, the one whose coins_type argument is 1 holds the gift
            // bills; if several match, the last one wins.
            if (f.getArguments() != null && f.getArguments().getInt("coins_type") == 1) {
                gifts = f.getView().findViewById(R.id.vBillList);
            }
        }
        // A final copy is needed for the lambda, because gifts is assigned inside the loop.
        final RecyclerView months = gifts;
        // The single gift gives one month row; the child count must also be 1 so getChildAt(0) has
        // a laid-out view to click.
        waitUntil(() -> months.getAdapter().getItemCount() == 1 && months.getChildCount() == 1);
        months.getChildAt(0).performClick();
        UserBillDetailActivity detail = Robolectric.buildActivity(UserBillDetailActivity.class, started(UserBillDetailActivity.class))
                .setup().get();
        waitUntil(shows(detail.getWindow().getDecorView(), "蛋糕"));

        // header_right opens the removal dialog; dialog() stays null until that dialog's view
        // exists, which the wait polls for.
        bills.findViewById(R.id.header_right).performClick();
        waitUntil(() -> dialog(bills) != null);
        dialog(bills).getView().findViewById(R.id.vOk).performClick();
        // Confirming the removal finishes the bill screen, and only then is the server's seller
        // list checked.
        waitUntil(bills::isFinishing);
        assertFalse(members(unionId).contains(member.getUser().getUserId()));
    }

    /**
     * Collects the user id of each seller that getallunionsellers returns for the union, in
     * response order; an empty union gives an empty list.
     */
    private static java.util.List<Long> members(long unionId) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (PcProfile.Member m : otherClient("getallunionsellers", PcProfile.GetAllUnionSellersRequest.newBuilder()
                .setBaseRequest(ApiUtil.getBaseRequest()).setUnionId(unionId).build(), PcProfile.GetAllUnionSellersResponse.class).getMemberList()) {
            ids.add(m.getSeller().getUser().getUserId());
        }
        return ids;
    }

    /**
     * Climbs parents until the parent is a RecyclerView and returns that direct child. v must sit
     * inside a RecyclerView, or the climb ends in an exception once the parents run out.
     */
    private static android.view.View row(android.view.View v) {
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (android.view.View) v.getParent();
        }
        return v;
    }

    /**
     * Returns the first BaseDialogFragment whose view has been created, or null while none is
     * shown.
     */
    private static BaseDialogFragment dialog(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseDialogFragment && f.getView() != null) {
                return (BaseDialogFragment) f;
            }
        }
        return null;
    }
}
