/*
 * Tests Facebook and Google login, and the binding of a guest to those accounts, on the account
 * screen without launching either provider. After a login-mode button is clicked, answerFacebook
 * or answerGoogle takes the request the screen started for a result, checks it is the expected
 * provider, and feeds back a canned successful result. The tests then check SDK events, the stored
 * current user and the fake server's user records. BindEvents records which of events 91 and 92 it
 * receives, in arrival order.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.content.Intent;

import com.draviza.sdk.R;
import com.draviza.sdk.SdkTestSupport;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.util.SdkPreferences;
import com.facebook.FacebookActivity;
import com.facebook.login.FacebookLoginResults;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest extends LoginTestSupport {

    /**
     * heard keeps event numbers in the order they arrive, so index 0 is the first bind result
     * received.
     */
    static class BindEvents extends SDKEventReceiver {
        final List<Integer> heard = new ArrayList<>();

        @Subscribe(event = 91) void bound() { heard.add(91); }
        @Subscribe(event = 92) void notBound(String msg) { heard.add(92); }
    }

    /** The account the Google sign-in screen hands back, as that screen builds its result. */
    static Intent googleResult(String id) throws Exception {
        // The account is parsed from JSON with the fields the sign-in result carries;
        // expirationTime is in seconds, one hour ahead of now, so the account is not already
        // expired.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", id)
                .put("email", id + "@example.com").put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                .put("obfuscatedIdentifier", id).put("grantedScopes", new JSONArray()).toString());
        // The extras carry the account and a success status, the pair a successful Google sign-in
        // result is read from.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    private static void answerFacebook(Activity screen, String userId) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Fails unless the pending request targets FacebookActivity, so a click that started
        // something else is caught here.
        assertEquals(FacebookActivity.class.getName(), request.intent.getComponent().getClassName());
        // The success result is built from the request's own intent and returned with RESULT_OK,
        // as if the Facebook screen had logged userId in.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, FacebookLoginResults.success(request.intent, userId));
        settle();
    }

    private static void answerGoogle(Activity screen, String id) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The Google request is recognised by its request code rather than by component.
        assertEquals(MAPIAccountActivity.REQUEST_GOOGLE_SIGN_IN, request.requestCode);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, googleResult(id));
        settle();
    }

    @Test
    public void facebookAndGoogleAccountsLogIn() throws Exception {
        initSdk();
        MAPIAccountActivity screen = openAccountScreen();
        throttleGap();
        click(screen, R.id.login_mode_facebook_btn);
        answerFacebook(screen, "fb-1001");
        // Waits for event 4; event 3's first argument must then be the server id of the user
        // created for fb-1001.
        waitFor(() -> events.has(4));
        assertEquals("FACEBOOK", SdkPreferences.getCurrentLoginUser(game).getOpenType());
        assertEquals(server.findUser("FACEBOOK", "fb-1001").id, events.last(3)[0]);

        // Clearing the stored user and the recorded events makes the Google login start fresh, so
        // its wait for event 4 cannot be met by the Facebook run.
        SdkPreferences.setCurrentLoginUser(game, null);
        events.received.clear();
        MAPIAccountActivity again = openAccountScreen();
        throttleGap();
        click(again, R.id.login_mode_google_btn);
        answerGoogle(again, "g-2002");
        waitFor(() -> events.has(4));
        assertEquals("GOOGLE", SdkPreferences.getCurrentLoginUser(game).getOpenType());
        assertEquals("g-2002", SdkPreferences.getCurrentLoginUser(game).getAccount());
    }

    /**
     * Runs with the mcc234 resource qualifier, which sets the device's mobile country code.
     */
    @Test
    @Config(qualifiers = "mcc234")
    public void aGuestIsBoundToGoogleOrFacebookUnlessTheAccountIsSomeoneElses() throws Exception {
        BindEvents bindEvents = new BindEvents();
        initSdk();
        // A guest is logged in first; the bind must keep the guest's server id, which the check on
        // the g-3003 user below proves.
        MAPIUser guest = loginGuest("device-bind");
        MAPIAccountActivity screen = openAccountScreen();
        // Bind mode is chosen before the provider button, so the provider's answer binds the
        // current guest instead of logging a new user in.
        click(screen, R.id.bind_account_btn);
        click(screen, R.id.login_mode_google_btn);
        answerGoogle(screen, "g-3003");
        waitFor(() -> events.has(4));
        assertEquals(guest.getId(), server.findUser("GOOGLE", "g-3003").id);
        assertEquals("GOOGLE", SdkPreferences.getCurrentLoginUser(game).getOpenType());
        assertEquals(91, (int) bindEvents.heard.get(0));

        loginGuest("device-bind-2");
        MAPIAccountActivity second = openAccountScreen();
        click(second, R.id.bind_account_btn);
        click(second, R.id.login_mode_facebook_btn);
        answerFacebook(second, "fb-4004");
        // Waits on the server record rather than event 4, since events were not cleared and event
        // 4 from the first bind would already satisfy it.
        waitFor(() -> server.findUser("FACEBOOK", "fb-4004") != null);
        assertEquals(server.findUser("DEVICE", "device-bind-2").id, server.findUser("FACEBOOK", "fb-4004").id);

        // The third guest tries g-3003, already bound to the first guest: the test expects event
        // 92, the account-exists toast and event 5.
        loginGuest("device-bind-3");
        MAPIAccountActivity third = openAccountScreen();
        click(third, R.id.bind_account_btn);
        click(third, R.id.login_mode_google_btn);
        answerGoogle(third, "g-3003");
        waitFor(() -> bindEvents.heard.contains(92));
        assertEquals(third.getString(R.string.bbg_tips_account_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(events.has(5));
    }
}
