/*
 * Tests the account center a logged-in user opens from the game: binding a phone, registering a
 * guest as a DraviZa account, changing phone, binding email, changing the password and switching
 * account. openAccountCenter builds the started activity into center, and the private click, type,
 * text and chooseRegion helpers all act on that field. Codes are never read from a message; each
 * step asks for one and reads it from the fake server's last code for that phone or email.
 * dravizaUser sets up a registered, logged-in DraviZa user through UserAccountApi rather than the
 * screens.
 */
package com.draviza.sdk.draviza;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.SdkTestSupport;
import com.draviza.sdk.api.UserAccountApi;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.common.MAPIAccountActivity;
import com.draviza.sdk.draviza.callback.PhoneBindCallback;
import com.draviza.sdk.draviza.callback.RegisterAccountCallback;
import com.draviza.sdk.draviza.callback.UserCallback;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.HashUtils;
import com.draviza.sdk.util.SdkPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountCenterTest extends SdkTestSupport {

    private AccountCenterActivity center;

    private AccountCenterActivity openAccountCenter() throws Exception {
        DraviZaSdk.defaultSdk().openAccountCenter(game, new SDKParams("role_id", "r1"));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(AccountCenterActivity.class.getName(), intent.getComponent().getClassName());
        center = Robolectric.buildActivity(AccountCenterActivity.class, intent).setup().get();
        settle();
        return center;
    }

    private void click(int id) throws Exception {
        center.findViewById(id).performClick();
        settle();
    }

    private void type(int id, String text) {
        ((TextView) center.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) center.findViewById(id)).getText().toString();
    }

    private void chooseRegion() throws Exception {
        click(R.id.region_code_selector);
        // Index 0 is the first region code in the dialog.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        settle();
    }

    /** Gets a code for the phone on a bind-phone screen and sends the form. */
    private void confirmPhone(String phone) throws Exception {
        chooseRegion();
        type(R.id.phone_edit_text, phone);
        // The code present before the request is remembered so the wait ends only on a newly sent
        // one; the same phone is confirmed several times and would otherwise match its old code at
        // once.
        String before = server.lastCode(phone);
        click(R.id.get_phone_verify_code_btn);
        waitFor(() -> server.lastCode(phone) != null && !server.lastCode(phone).equals(before));
        type(R.id.verify_code_edit_text, server.lastCode(phone));
        click(R.id.bind_phone_button);
        settle();
    }

    private MAPIUser dravizaUser(String account, String password, String phone) throws Exception {
        // Sends a code, registers with it, then logs in inside the register success callback, so
        // the user is set only after both calls succeed.
        UserAccountApi.getInstance().sendSmsCode(game, phone, "886", new TextNotifierAdapter());
        waitFor(() -> server.lastCode(phone) != null);
        // AtomicReference hands the user from the callback back to the waiting test.
        AtomicReference<MAPIUser> user = new AtomicReference<>();
        UserAccountApi.getInstance().registerByPhone(game, account, password, phone, server.lastCode(phone),
                new RegisterAccountCallback() {
                    @Override
                    public void onSuccess() {
                        UserAccountApi.getInstance().loginWithAccount(game, account, password, new UserCallback() {
                            @Override
                            public void onUser(MAPIUser loggedIn) {
                                user.set(loggedIn);
                            }

                            @Override
                            public void onError(int code, String message) {
                                fail(message);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        fail(message);
                    }
                });
        waitFor(() -> user.get() != null);
        // The mobile is set on the returned user by hand before it is stored as the current login.
        user.get().setMobile(phone);
        SdkPreferences.setCurrentLoginUser(game, user.get());
        return user.get();
    }

    /**
     * Ignores the text and fails the test on any error from sending a code.
     */
    static class TextNotifierAdapter implements com.draviza.sdk.draviza.callback.TextNotifier {
        @Override
        public void onText(String text) {
        }

        @Override
        public void onError(int code, String message) {
            fail(message);
        }
    }

    @Test
    public void withoutAUserTheAccountCenterOnlyShowsAToast() throws Exception {
        initSdk();
        // With no stored user nothing starts and only the account-exception toast shows.
        SdkPreferences.setCurrentLoginUser(game, null);
        DraviZaSdk.defaultSdk().openAccountCenter(game, new SDKParams());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(game.getString(R.string.bbg_tips_account_exception), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGuestBindsAPhoneThenRegistersADravizaAccount() throws Exception {
        initSdk();
        MAPIUser guest = loginGuest("device-center");
        openAccountCenter();
        // A guest's center name begins with DEVICE.
        assertTrue(text(R.id.bbg_account_center_name).startsWith("DEVICE"));
        // Back before the code is sent: its countdown runs out on no screen.
        click(R.id.bbg_account_center_phone);
        chooseRegion();
        type(R.id.phone_edit_text, "0933000009");
        // Clicked without settle, so the back click is handled before the send completes.
        center.findViewById(R.id.get_phone_verify_code_btn).performClick();
        click(R.id.back_layout);
        waitFor(() -> server.lastCode("0933000009") != null);
        settle();
        // Advances the main looper 61 seconds, so anything the countdown scheduled runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // A wrong code is refused to the caller.
        AtomicReference<Integer> refused = new AtomicReference<>();
        // Called with the center as context; the error code is kept only to show the error
        // callback came.
        UserAccountApi.getInstance().changeMobile(center, "0933000009", "886", "wrong", "", new PhoneBindCallback() {
            @Override
            public void onSuccess() {
                fail("bound with a wrong code");
            }

            @Override
            public void onError(int code, String message) {
                refused.set(code);
            }
        });
        waitFor(() -> refused.get() != null);

        click(R.id.bbg_account_center_phone);
        // After this bind both the server record and the stored current user carry the new mobile.
        confirmPhone("0933000001");
        waitFor(() -> "0933000001".equals(server.userById(guest.getId()).mobile));
        assertEquals("0933000001", SdkPreferences.getCurrentLoginUser(game).getMobile());

        // After event 13 the new DraviZa account has the guest's server id, the stored user is
        // cleared and the center starts the account screen for a new login.
        click(R.id.bbg_account_center_register_bbg);
        type(R.id.account_edit_text, "guest001");
        type(R.id.password_edit_text, "abcd1234");
        chooseRegion();
        type(R.id.phone_edit_text, "0933000002");
        click(R.id.get_verification_code_btn);
        waitFor(() -> server.lastCode("0933000002") != null);
        type(R.id.captcha_edit_text, server.lastCode("0933000002"));
        click(R.id.agreement_check_box);
        click(R.id.guest_bind_button);
        waitFor(() -> events.has(13));
        assertEquals(guest.getId(), server.findUser("DRAVIZA", "guest001").id);
        assertNull(SdkPreferences.getCurrentLoginUser(game));
        assertEquals(MAPIAccountActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDravizaUserVerifiesThePhoneToChangeItBindsAndVerifiesEmailAndChangesThePassword() throws Exception {
        initSdk();
        MAPIUser user = dravizaUser("center01", "abcd1234", "0944000001");
        openAccountCenter();

        click(R.id.bbg_account_center_phone);
        // The first confirm verifies the current phone and the second binds the new one; only then
        // does the server mobile change.
        confirmPhone("0944000001");
        confirmPhone("0944000002");
        waitFor(() -> "0944000002".equals(server.userById(user.getId()).mobile));

        click(R.id.bbg_account_center_email);
        // Binding an email also starts by confirming the current phone.
        confirmPhone("0944000002");
        type(R.id.email_edit_text, "center01@example.com");
        click(R.id.get_email_verify_code_btn);
        waitFor(() -> server.lastCode("center01@example.com") != null);
        type(R.id.verify_code_edit_text, server.lastCode("center01@example.com"));
        click(R.id.bind_email_button);
        waitFor(() -> "center01@example.com".equals(server.userById(user.getId()).email));
        assertEquals("center01@example.com", SdkPreferences.getCurrentLoginUser(game).getEmail());

        click(R.id.bbg_account_center_phone);
        // Changing the phone by email: verify the bound email, then wait for the change-bind-phone
        // screen before confirming the new number.
        click(R.id.bind_phone_by_email);
        type(R.id.email_edit_text, "center01@example.com");
        click(R.id.get_email_verify_code_btn);
        waitFor(() -> server.lastCode("center01@example.com") != null);
        type(R.id.verify_code_edit_text, server.lastCode("center01@example.com"));
        click(R.id.bind_email_button);
        waitFor(() -> center.findViewById(R.id.bind_phone_button) != null && text(R.id.title_view)
                .equals(center.getString(R.string.bbg_text_change_bind_phone)));
        confirmPhone("0944000003");
        waitFor(() -> "0944000003".equals(server.userById(user.getId()).mobile));

        click(R.id.bbg_account_center_pwd);
        // The password change also confirms the phone first; the server stores the new password as
        // HashUtils.hash of it.
        confirmPhone("0944000003");
        type(R.id.old_password_edit_text, "abcd1234");
        type(R.id.new_password_edit_text, "efgh5678");
        type(R.id.confirm_password_edit_text, "efgh5678");
        click(R.id.change_password_button);
        waitFor(() -> HashUtils.hash("efgh5678").equals(server.userById(user.getId()).password));

        // Switching account fires event 13, clears the stored user and finishes the center.
        click(R.id.bbg_account_center_switch);
        assertTrue(events.has(13));
        assertNull(SdkPreferences.getCurrentLoginUser(game));
        assertTrue(center.isFinishing());
    }
}
