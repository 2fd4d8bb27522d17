/*
 * Tests what MAPIAccountActivity does when it opens with a saved user, and the consent and
 * agreement screens, under different mcc resource qualifiers. Each test inits the SDK and usually
 * stores a user through loginGuest. It then opens the account screen with openAccountScreen and
 * watches events 3, 4 and 5 and the screen's views. With no qualifier the saved user logs in at
 * once. Under mcc234, a countdown in auto_login_text runs first, and a failed login forgets the
 * user. Under mcc450, ProtocolActivity opens on the first open only.
 */
package com.draviza.sdk.common;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.SdkPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest extends LoginTestSupport {

    @Test
    public void theSavedUserLogsInAtOnceOnHt() throws Exception {
        initSdk();
        MAPIUser user = loginGuest("device-auto");
        MAPIAccountActivity screen = openAccountScreen();
        // Event 4 arrives without any choice being made, event 3 carries the saved user's id, and
        // the mode chooser stays hidden.
        waitFor(() -> events.has(4));
        assertEquals(View.GONE, screen.findViewById(R.id.select_mode_layout).getVisibility());
        assertEquals(user.getId(), events.last(3)[0]);
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "mcc234")
    public void theSavedUserLogsInAfterTheCountdownOnEn() throws Exception {
        initSdk();
        loginGuest("device-countdown");
        openAccountScreen();
        // A rotation recreates the screen; its countdown starts again and logs in once.
        screenController.recreate();
        MAPIAccountActivity screen = screenController.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_account_select_layout).getVisibility());
        assertEquals(screen.getString(R.string.bbg_text_login_device), text(screen, R.id.account_type_text_view));
        // The countdown text reaches a value containing 2 while event 4 has not yet arrived, so
        // the login waits for the countdown.
        waitFor(() -> text(screen, R.id.auto_login_text).contains("2"));
        assertFalse(events.has(4));
        waitFor(() -> events.has(4));
        // Five more seconds, draining the looper each second, give any second countdown time to
        // log in again. A count of exactly one event 4 proves it did not.
        for (int second = 0; second < 5; second++) {
            Thread.sleep(1000);
            settle();
        }
        assertEquals(1, events.received.get(4).size());
    }

    @Test
    @Config(qualifiers = "mcc234")
    public void aFailedAutoLoginForgetsTheSavedUser() throws Exception {
        initSdk();
        // A DEVICE user the server never registered, stored directly, so the automatic login is
        // rejected.
        MAPIUser ghost = new MAPIUser();
        ghost.setOpenType("DEVICE");
        ghost.setAccount("device-unknown");
        ghost.setNickName("");
        SdkPreferences.setCurrentLoginUser(game, ghost);
        MAPIAccountActivity screen = openAccountScreen();
        waitFor(() -> events.has(5));
        // On failure, event 5 is published, the stored user is forgotten and the mode chooser is
        // shown.
        assertNull(SdkPreferences.getCurrentLoginUser(game));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.select_mode_layout).getVisibility());
    }

    @Test
    @Config(qualifiers = "mcc450")
    public void theKoreanConsentOpensAtTheFirstLoginOnly() throws Exception {
        initSdk();
        MAPIAccountActivity screen = openAccountScreen();
        // startedWithLogin lists the activities started when the account screen opened. The
        // consent screen is then built separately, since started activities are only recorded.
        assertTrue(startedWithLogin.contains(ProtocolActivity.class.getName()));
        ProtocolActivity consent = Robolectric.buildActivity(ProtocolActivity.class, new Intent(game, ProtocolActivity.class))
                .setup().get();
        assertEquals(game.getString(R.string.bbg_kr_protocol_url),
                shadowOf((WebView) consent.findViewById(R.id.protocol_webview1)).getLastLoadedUrl());
        // The start button becomes clickable only after both checkboxes are ticked; one alone is
        // not enough.
        View start = consent.findViewById(R.id.protocol_start_btn);
        assertFalse(start.isClickable());
        consent.findViewById(R.id.protocol_check1).performClick();
        assertFalse(start.isClickable());
        consent.findViewById(R.id.protocol_check2).performClick();
        assertTrue(start.isClickable());
        consent.findViewById(R.id.protocol_start_btn).performClick();
        assertTrue(consent.isFinishing());
        screen.finish();

        // Once the consent has been accepted, opening the account screen again must not start it.
        openAccountScreen();
        assertFalse(startedWithLogin.contains(ProtocolActivity.class.getName()));
    }

    @Test
    @Config(qualifiers = "mcc450")
    public void theAgreementDialogShowsTheConfiguredPage() throws Exception {
        // protocolUrl is what the agreement dialog loads, so the test waits until init has stored
        // the config.
        server.config().put("protocolUrl", "http://127.0.0.1:18089/terms.html");
        initSdk();
        waitFor(() -> SdkPreferences.getSdkConfig(game) != null);
        MAPIAccountActivity screen = openAccountScreen();
        click(screen, R.id.login_mode_draviza_btn);
        click(screen, R.id.register_button);
        // A loading dialog is shown by hand so the test can check that opening the agreement
        // closes it.
        LoadingDialog.getInstance().showLoading(screen);
        Dialog loading = ShadowDialog.getLatestDialog();
        click(screen, R.id.agreement_text_btn);
        // After the click, the latest dialog is the agreement one, while the earlier loading
        // dialog is no longer showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(loading.isShowing());
        WebView page = dialog.findViewById(R.id.user_protocol_web_view);
        assertEquals("http://127.0.0.1:18089/terms.html", shadowOf(page).getLastLoadedUrl());
        dialog.findViewById(R.id.back_layout).performClick();
        assertFalse(dialog.isShowing());
    }
}
