/*
 * Checks two things about a buyer whose home switches to the seller layout once another client
 * applies for seller on that user's behalf. First, the home must show the seller head and the
 * recommended customers. Second, the recommended-customer list must keep its observers in step
 * with its item count. After the switch, adapter(...) walks the window's view tree to find the
 * RecommendCustomerAdapter. An observer then tallies inserted minus removed rows while a page of
 * 201 users is added, and that tally must equal getItemCount().
 */
package com.zentano.sutang.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zentano.pcproto.PcProfile;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.ShellTestSupport;
import com.zentano.sutang.home.fragment.recommendcustomer.RecommendCustomerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.zentano.sutang.ShellTestSupport.otherClient;
import static com.zentano.sutang.ShellTestSupport.shows;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

/** A buyer who becomes a seller: home switches to the recommended customers (rich and new pages). */
@RunWith(RobolectricTestRunner.class)
public class RecommendCustomerJobsTest {
    @Test
    public void aNewSellerSeesTheRecommendedCustomers() {
        ShellTestSupport.startApp();
        // The open id is made unique with nanoTime, so each run registers a fresh user under the
        // nickname the list is expected to show.
        ShellTestSupport.otherUser("c" + System.nanoTime(), "新来的客人");
        ShellTestSupport.signIn("转成卖家");
        HomeActivity home = ShellTestSupport.home().get();
        View root = home.getWindow().getDecorView();
        UserEntity me = PcUserManager.getInstance().getCurrentUser();
        // the become-seller push refreshes the home
        otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder()
                .setBaseRequest(ShellTestSupport.otherDevice(me.userId, me.token)).build(), PcProfile.ApplyBeSellerResponse.class);
        // The seller layout shows only after the push reaches the app, so it is waited for before
        // the list contents are checked.
        waitUntil(() -> home.findViewById(R.id.vSellerHeadLayout).getVisibility() == View.VISIBLE);
        waitUntil(shows(root, "土豪"));
        waitUntil(shows(root, "新来的客人"));

        // a page that pushes the list past its cap: the list hears of every row that came and went
        final RecommendCustomerAdapter adapter = adapter(root);
        // A one-element array lets the anonymous observer change the count. It starts from the
        // current size, so after any mix of insert and remove notifications it should equal
        // getItemCount().
        final int[] count = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                count[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                count[0] -= itemCount;
            }
        });
        List<UserEntity> page = new ArrayList<>();
        for (int i = 0; i < 201; i++) {
            UserEntity user = new UserEntity();
            // Ids count down from Long.MAX_VALUE, so the 201 users are distinct: Long.MAX_VALUE,
            // Long.MAX_VALUE - 1, and so on down to Long.MAX_VALUE - 200.
            user.userId = Long.MAX_VALUE - i;
            page.add(user);
        }
        adapter.addDatas(page);
        // If the adapter changed its rows without notifying, the tallied count would drift from
        // the real item count and this would fail.
        assertEquals(adapter.getItemCount(), count[0]);
    }

    /**
     * Depth-first search of the view tree that returns the first RecyclerView whose adapter is a
     * RecommendCustomerAdapter. It returns null when none is found, and the test's later adapter
     * calls would then throw a NullPointerException.
     */
    private static RecommendCustomerAdapter adapter(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof RecommendCustomerAdapter) {
            return (RecommendCustomerAdapter) ((RecyclerView) view).getAdapter();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecommendCustomerAdapter found = adapter(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
