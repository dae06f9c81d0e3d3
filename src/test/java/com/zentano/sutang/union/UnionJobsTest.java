/*
 * Signs in a user who becomes a seller and owns a union created with StandIn.createUnion. It opens
 * the manage screen and checks the union name and manager flag. It creates a second user, makes
 * them a seller, and looks them up by user id on the add-member screen. It then confirms the
 * invite dialog and polls the backend until the union has exactly one member, which must be that
 * seller.
 */
package com.zentano.sutang.union;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.base.union.UnionInterfaceImpl;
import com.zentano.sutang.union.addmember.UnionAddMemberActivity;
import com.zentano.sutang.union.unionmanage.UnionManageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.backend.StandIn;

import static org.junit.Assert.assertEquals;

/** A union owner's overview, and inviting a seller by username. */
@RunWith(RobolectricTestRunner.class)
public class UnionJobsTest {
    /**
     * Set in app() from StandIn.createUnion and used by every member query.
     */
    private long unionId;

    @Before
    public void app() {
        ShellTestSupport.startApp();
        long me = ShellTestSupport.signIn("会长");
        ShellTestSupport.otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder()
                .setBaseRequest(ApiUtil.getBaseRequest()).build(), PcProfile.ApplyBeSellerResponse.class);
        unionId = StandIn.createUnion(me, "酥糖公会");
    }

    @Test
    public void ownerInvitesASellerByUsername() {
        // the Me page's check of the user's union
        new UnionInterfaceImpl().getUnionInfo().blockingFirst();
        UnionManageActivity manage = Robolectric.buildActivity(UnionManageActivity.class).setup().get();
        assertEquals("酥糖公会", ((TextView) manage.findViewById(R.id.vUnionValue)).getText().toString());
        assertEquals(true, UnionManager.getInstance().isManager());
        // nanoTime makes the other user's name unique per run.
        PcLogin.SignupByWeiXinResponse seller = ShellTestSupport.otherUser("seller" + System.nanoTime(), "主播小美");
        // as(seller) builds the base request for the other user, so it is that account that
        // applies to be a seller.
        ShellTestSupport.otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder()
                .setBaseRequest(ShellTestSupport.as(seller)).build(), PcProfile.ApplyBeSellerResponse.class);

        final UnionAddMemberActivity add = Robolectric.buildActivity(UnionAddMemberActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.vEtUsername)).setText(String.valueOf(seller.getUser().getUserId()));
        add.findViewById(R.id.vLookup).performClick();
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The result layout becomes visible once the lookup has returned a user.
                return add.findViewById(R.id.vResultLayout).getVisibility() == View.VISIBLE;
            }
        });
        add.findViewById(R.id.vAddSeller).performClick();
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Null until the invite confirmation fragment has a view.
                return dialog(add) != null;
            }
        });
        dialog(add).getView().findViewById(R.id.vOk).performClick();
        ShellTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the backend reports one member in the union.
                return members() == 1;
            }
        });
        // The only member must be the invited seller.
        assertEquals(seller.getUser().getUserId(), ShellTestSupport.otherClient("getallunionsellers",
                PcProfile.GetAllUnionSellersRequest.newBuilder().setBaseRequest(ApiUtil.getBaseRequest()).setUnionId(unionId).build(),
                PcProfile.GetAllUnionSellersResponse.class).getMember(0).getSeller().getUser().getUserId());
    }

    /**
     * Member count of this union as the backend reports it, requested with the signed-in user's
     * base request.
     */
    private int members() {
        return ShellTestSupport.otherClient("getallunionsellers", PcProfile.GetAllUnionSellersRequest.newBuilder()
                .setBaseRequest(ApiUtil.getBaseRequest()).setUnionId(unionId).build(), PcProfile.GetAllUnionSellersResponse.class).getMemberCount();
    }

    static CommonDialog dialog(UnionAddMemberActivity activity) {
        // Takes the first CommonDialog fragment with a view, or null while none is shown.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommonDialog && f.getView() != null) {
                return (CommonDialog) f;
            }
        }
        return null;
    }
}
