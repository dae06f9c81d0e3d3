/*
 * Runs the user manager singleton through one signed-in session against the backend. A seller is
 * first created from a second client, and a listener records each user change. The app then signs
 * in, and the test checks lookup by id with its cache, the new-seller list, and setting the busy
 * state, which a separate client then reads back from the backend. The listener is registered
 * before signIn so the sign-in's own update is recorded.
 */
package com.zentano.pcuser;

import com.zentano.pclogin.LoginTestSupport;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcUserrec;
import com.zentano.pcyinboentity.entity.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static com.zentano.pclogin.LoginTestSupport.otherClient;
import static com.zentano.pclogin.LoginTestSupport.otherDevice;
import static com.zentano.sutang.ShellTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The user manager of a signed-in user on the backend stand-in: its listeners, users by id, new
 * sellers, busy state.
 */
@RunWith(RobolectricTestRunner.class)
public class PcUserManagerJobsTest {

    @Before
    public void app() {
        LoginTestSupport.startApp();
    }

    @Test
    public void signedInUserSeesUsersNewSellersAndSetsItsBusyState() {
        // a seller who signed up on another phone
        PcLogin.SignupByWeiXinResponse seller = LoginTestSupport.weChatAccount("seller" + System.nanoTime(), "新主播");
        // Final so the anonymous callables below can read it.
        final long sellerId = seller.getUser().getUserId();
        // The seller applies before the app's user signs in, so the new-seller list fetched later
        // already holds it.
        otherClient("applybeseller", PcProfile.ApplyBeSellerRequest.newBuilder()
                .setBaseRequest(otherDevice(sellerId, seller.getToken())).build(), PcProfile.ApplyBeSellerResponse.class);

        // Synchronized because the listener and the polling loop may reach the list from different
        // threads.
        final List<UserEntity> changed = Collections.synchronizedList(new ArrayList<UserEntity>());
        PcUserManager.getInstance().registerUserUpdateListener(new IUserUpdateListener() {
            @Override
            public void onUserUpdate(UserEntity oldUser, UserEntity newUser) {
                changed.add(newUser);
            }
        });
        // The nanoTime suffix gives a fresh user on each run against the same backend.
        final long userId = LoginTestSupport.signIn("um" + System.nanoTime());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the last update counts, so earlier updates for other users are ignored
                // until the signed-in user arrives.
                return !changed.isEmpty() && changed.get(changed.size() - 1).userId == userId;
            }
        });

        // by id: fetched from the backend, then served from the cache
        UserEntity fetched = PcUserManager.getInstance().getUserById(sellerId, false);
        assertEquals("新主播", fetched.nickName);
        // assertSame proves the second call returned the cached object rather than a fresh fetch.
        assertSame(fetched, PcUserManager.getInstance().getUserById(sellerId, false));

        // the new sellers, newest first, fetched again for the signed-in user
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled because the list fills after a fetch; index 0 being the seller shows the
                // newest comes first.
                List<UserEntity> list = PcUserManager.getInstance().getRecUserList(PcUserrec.SellerType.SellerTypeNew, null);
                return !list.isEmpty() && list.get(0).userId == sellerId;
            }
        });

        // blockingFirst waits for the observable's first value, which must be 0.
        assertEquals(0, (int) PcUserManager.getInstance().updateUserState(true).blockingFirst());
        assertTrue(PcUserManager.getInstance().getCurrentUser().busy);
        // User id 0 and an empty token make this an anonymous reader, so the busy state comes from
        // the backend, not the app's cache.
        PcProfile.GetSellersResponse mine = otherClient("getsellers", PcProfile.GetSellersRequest.newBuilder()
                .setBaseRequest(otherDevice(0, "")).addSellerIds(userId).build(), PcProfile.GetSellersResponse.class);
        assertEquals(1, mine.getSellers(0).getBusyState());
    }
}
