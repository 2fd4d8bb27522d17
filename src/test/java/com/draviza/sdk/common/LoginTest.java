/*
 * Tests account flows through MAPIAccountActivity's views: guest login, sign-up, wrong and right
 * password logins, password reset by phone code and by email, and the sign-up form's validation.
 * Screens are driven with click, type, signUp and chooseRegion. Outcomes are read from SDK events
 * 3, 4 and 5 and from the server's records through findUser, lastCode and resetMails. throttleGap
 * comes before each repeated click on the login button so the one-second throttle does not drop
 * it.
 */
package com.draviza.sdk.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.SdkTestSupport;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.HashUtils;
import com.draviza.sdk.util.SdkPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends LoginTestSupport {

    @Test
    public void aGuestLogsInFromTheLoginModeScreen() throws Exception {
        initSdk();
        MAPIAccountActivity screen = openAccountScreen();
        click(screen, R.id.guest_login_btn);
        waitFor(() -> events.has(4));
        MAPIUser user = SdkPreferences.getCurrentLoginUser(game);
        // Event 4 carries the stored user's token and event 3 its id. The guest's account is the
        // SDK's unique id.
        assertEquals(user.getToken(), events.last(4)[0]);
        assertEquals(user.getId(), events.last(3)[0]);
        assertEquals("DEVICE", user.getOpenType());
        assertEquals(DraviZaSdk.defaultSdk().getUniqueId(), user.getAccount());
        assertTrue(screen.isFinishing());
        // A newly registered user is shown the agreement.
        assertEquals(ProtocolActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedUpAccountLogsInWithItsPasswordAndIsRememberedNextTime() throws Exception {
        initSdk();
        MAPIAccountActivity screen = openAccountScreen();
        signUp(screen, "player02", "abcd1234", "0912000002");
        // The server record holds the hashed form, which is compared with HashUtils.hash rather
        // than with the plain text.
        assertEquals(HashUtils.hash("abcd1234"), server.findUser("DRAVIZA", "player02").password);

        type(screen, R.id.password_edit_text, "wrong123");
        throttleGap();
        click(screen, R.id.login_button);
        // A wrong password publishes event 5 and shows the account-or-password toast, and event 4
        // never arrives.
        waitFor(() -> events.has(5));
        assertFalse(events.has(4));
        assertEquals(screen.getString(R.string.bbg_tips_account_or_pwd_error), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.password_edit_text, "abcd1234");
        throttleGap();
        click(screen, R.id.login_button);
        waitFor(() -> events.has(4));
        assertEquals("DRAVIZA", SdkPreferences.getCurrentLoginUser(game).getOpenType());

        // With no stored user, the reopened screen shows the mode choice, and the draviza mode
        // fills in the remembered account and password.
        SdkPreferences.setCurrentLoginUser(game, null);
        MAPIAccountActivity again = openAccountScreen();
        click(again, R.id.login_mode_draviza_btn);
        assertEquals("player02", text(again, R.id.email_edit_text));
        assertEquals("abcd1234", text(again, R.id.password_edit_text));
    }

    @Test
    public void thePasswordIsResetByPhoneCodeAndByEmail() throws Exception {
        initSdk();
        MAPIAccountActivity screen = openAccountScreen();
        signUp(screen, "player03", "abcd1234", "0912000003");

        click(screen, R.id.find_password_text_view);
        type(screen, R.id.account_edit_text, "player03");
        // A calling code is chosen because the phone reset needs one, as sign-up does.
        chooseRegion(screen);
        type(screen, R.id.phone_edit_text, "0912000003");
        click(screen, R.id.get_verification_code_btn);
        // The server records each code it issues per phone number, and the test types that code in
        // as a user would.
        waitFor(() -> server.lastCode("0912000003") != null);
        type(screen, R.id.captcha_edit_text, server.lastCode("0912000003"));
        type(screen, R.id.new_pwd_edit_text, "newpass99");
        type(screen, R.id.confirm_password_edit_text, "newpass99");
        click(screen, R.id.button);
        // The reset is done once the stored hash matches the new password.
        waitFor(() -> HashUtils.hash("newpass99").equals(server.findUser("DRAVIZA", "player03").password));

        // The email is set directly on the server's record, so the email reset has an address that
        // matches the account.
        server.findUser("DRAVIZA", "player03").email = "player03@example.com";
        click(screen, R.id.find_password_text_view);
        click(screen, R.id.reset_pwd_by_email_button);
        type(screen, R.id.email_edit_text, "player03@example.com");
        type(screen, R.id.account_edit_text, "player03");
        click(screen, R.id.button);
        waitFor(() -> server.resetMails().contains("player03@example.com"));
    }

    @Test
    public void signUpRejectsSpacesBadAccountsWeakPasswordsAndNoCallingCode() throws Exception {
        initSdk();
        MAPIAccountActivity screen = openAccountScreen();
        click(screen, R.id.login_mode_draviza_btn);
        click(screen, R.id.register_button);
        // Each row holds an account, a password and the id of the expected error string, kept as
        // text and parsed back. Each row fixes the fault of the one before: a space, a leading
        // digit, a password with no digit, and finally no calling code chosen.
        String[][] cases = {
                {"play er", "abcd1234", R.string.bbg_tips_text_contains_space + ""},
                {"1player", "abcd1234", R.string.bbg_tips_account_format_error + ""},
                {"player04", "abcdefgh", R.string.bbg_tips_password_format_wrong + ""},
                {"player04", "abcd1234", R.string.bbg_tips_phone_area_code_select + ""},
        };
        for (String[] c : cases) {
            type(screen, R.id.account_edit_text, c[0]);
            type(screen, R.id.password_edit_text, c[1]);
            click(screen, R.id.guest_bind_button);
            assertEquals(screen.getString(Integer.parseInt(c[2])), text(screen, R.id.register_error));
        }
        // No row reached the server, and the form still shows its bind button.
        assertNull(server.findUser("DRAVIZA", "player04"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.guest_bind_button).getVisibility());

        // With the server down, asking for a code tells the user it failed.
        server.stop();
        chooseRegion(screen);
        type(screen, R.id.phone_edit_text, "0912000004");
        // The toast count is read before the click, so any new toast counts as the failure notice
        // for the code request.
        int toasts = ShadowToast.shownToastCount();
        click(screen, R.id.get_verification_code_btn);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }
}
