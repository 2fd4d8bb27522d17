package com.draviza.sdk.lib.network;

import com.draviza.sdk.SdkTestSupport;
import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.UserAccountApi;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.draviza.callback.PairCallback;
import com.draviza.sdk.draviza.callback.RegisterAccountCallback;
import com.draviza.sdk.draviza.callback.TextNotifier;
import com.draviza.sdk.draviza.callback.UserCallback;
import com.draviza.sdk.lib.network.callback.ResponseCallback;
import com.draviza.sdk.util.HashUtils;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.server.AccountServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends SdkTestSupport {

    @Test
    public void aDravizaAccountRegisteredByPhoneCodeLogsInAndIsRemembered() throws Exception {
        final AtomicReference<String> sent = new AtomicReference<>();
        UserAccountApi.getInstance().sendSmsCode(game, "0912000001", "886", new TextNotifier() {
            @Override
            public void onText(String text) {
                sent.set(text);
            }

            @Override
            public void onError(int code, String message) {
                fail(message);
            }
        });
        waitFor(() -> sent.get() != null);
        final AtomicReference<Boolean> registered = new AtomicReference<>();
        UserAccountApi.getInstance().registerByPhone(game, "player01", "secret1", "0912000001",
                server.lastCode("0912000001"), new RegisterAccountCallback() {
                    @Override
                    public void onSuccess() {
                        registered.set(true);
                    }

                    @Override
                    public void onError(int code, String message) {
                        fail(message);
                    }
                });
        waitFor(() -> registered.get() != null);
        assertEquals(HashUtils.hash("secret1"), server.findUser("DRAVIZA", "player01").password);

        final AtomicReference<MAPIUser> user = new AtomicReference<>();
        UserAccountApi.getInstance().loginWithAccount(game, "player01", "secret1", new UserCallback() {
            @Override
            public void onUser(MAPIUser loggedIn) {
                user.set(loggedIn);
            }

            @Override
            public void onError(int code, String message) {
                fail(message);
            }
        });
        waitFor(() -> user.get() != null);
        assertEquals("player01", user.get().getNickName());
        assertEquals("player01", SdkPreferences.getRememberedUsers(game).get(0).getAccount());
        assertEquals("secret1", SdkPreferences.getRememberedUsers(game).get(0).getPwd());
    }

    @Test
    public void authenticatingAnUnknownGuestRegistersIt() throws Exception {
        MAPIUser user = loginGuest("device-new");
        assertEquals("DEVICE", user.getOpenType());
        assertEquals(user.getId(), server.findUser("DEVICE", "device-new").id);
        assertTrue(SdkPreferences.isProtocolDialogShown(game, user.getId(), 0));
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        MAPIUser user = loginGuest("device-expired");
        server.expireTokens();
        final AtomicReference<String> mobile = new AtomicReference<>();
        UserAccountApi.getInstance().queryBoundMobile(game, new PairCallback() {
            @Override
            public void onPair(String phone, String token) {
                mobile.set(phone);
            }

            @Override
            public void onError(int code, String message) {
                fail(code + message);
            }
        });
        waitFor(() -> mobile.get() != null);
        MAPIUser stored = SdkPreferences.getCurrentLoginUser(game);
        assertNotEquals(user.getToken(), stored.getToken());
        assertNotEquals(user.getRefreshToken(), stored.getRefreshToken());
    }

    @Test
    public void noServerAnErrorStatusAndABodyThatIsNotJsonFail() throws Exception {
        assertEquals(-1, failureOf("http://127.0.0.1:1/v1/users/login"));
        assertEquals(404, failureOf(ApiUrls.getInstance().getBaseUrl().replace("/v1", "/missing.jpg")));
        String root = ApiUrls.getInstance().getBaseUrl().replace("/v1", "");
        NetworkClient.getInstance().put(root + "/bucket/page.txt", java.util.Collections.singletonMap("a", "b"), null,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                    }

                    @Override
                    public void onError(int code, String message) {
                    }
                });
        waitFor(() -> server.object("bucket/page.txt") != null);
        assertEquals(-1, failureOf(root + "/bucket/page.txt"));
    }

    private int failureOf(String url) throws Exception {
        final AtomicReference<Integer> code = new AtomicReference<>();
        NetworkClient.getInstance().get(url, null, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                fail("answered " + response);
            }

            @Override
            public void onError(int errorCode, String message) {
                code.set(errorCode);
            }
        });
        waitFor(() -> code.get() != null);
        return code.get();
    }

    @Test
    public void theStoredLoginUserSurvivesARestart() throws Exception {
        MAPIUser user = new MAPIUser();
        user.setId("42");
        user.setToken("t");
        user.setOpenType("GOOGLE");
        SdkPreferences.setCurrentLoginUser(game, user);
        String stored = android.preference.PreferenceManager.getDefaultSharedPreferences(game)
                .getString(SdkPreferences.CURRENT_LOGIN_USER_KEY, null);
        assertNotNull(stored);
        MAPIUser restored = (MAPIUser) SdkPreferences.loadObject(game, SdkPreferences.CURRENT_LOGIN_USER_KEY);
        assertEquals("42", restored.getId());
        assertEquals("GOOGLE", restored.getOpenType());
        SdkPreferences.setCurrentLoginUser(game, null);
        assertNull(SdkPreferences.getCurrentLoginUser(game));
    }
}
