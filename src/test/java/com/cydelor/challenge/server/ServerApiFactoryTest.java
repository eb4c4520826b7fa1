package com.cydelor.challenge.server;

import static org.junit.Assert.assertEquals;

import com.cydelor.challenge.gift.GiftsTestSupport;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.user.UserProfileInfo;
import com.cydelor.testing.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** A ServerApiFactory call is signed with the session token and goes to the backend stand-in (server.url). */
@RunWith(RobolectricTestRunner.class)
public class ServerApiFactoryTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void signedCallReachesTheStandInAndAnExpiredTokenIsRefused() {
        // The returned handle is used below both to read the expected name and to expire the
        // token.
        BackendServer server = TestBackend.start();
        GiftsTestSupport.loginAs("10002");

        Object[] answer = load("10003");
        assertEquals(server.state().user("10003").userName, ((UserBaseInfo) answer[0]).userName);

        // Expiring the caller's token on the server makes the second, otherwise identical load the
        // failing case.
        server.state().expireToken("10002");
        assertEquals(301, load("10003")[1]);
    }

    /** UserService.loadUserBaseInfo: {user, 0} on success, {null, code} otherwise. */
    private static Object[] load(String uid) {
        // A one-element array lets the anonymous callback hand back its result, because a captured
        // local must be effectively final; a null slot means no callback has run yet.
        Object[][] result = new Object[1][];
        UserService.loadUserBaseInfo(uid, new UserService.UserInfoCallback() {
            @Override
            public void onSuccess(UserBaseInfo userBaseInfo, UserProfileInfo userProfileInfo) {
                result[0] = new Object[]{userBaseInfo, 0};
            }

            @Override
            public void onFailure(int errCode, String errMessage) {
                result[0] = new Object[]{null, errCode};
            }
        });
        TestBackend.idleUntil(() -> result[0] != null);
        return result[0];
    }
}
