/*
 * Drives the SDK's login the way a game would and then works the account screen it opens.
 * openAccountScreen calls login on the game activity and drains every activity the game started,
 * recording their class names. It keeps the account screen's intent and builds that screen through
 * Robolectric, storing the controller in screenController. The static helpers click, type into and
 * read views by id on that screen, and signUp chains them in the order the sign-up form needs:
 * mode, form, region, phone, code request, code, agreement, submit.
 */
package com.draviza.sdk.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.SdkTestSupport;
import com.draviza.sdk.param.SDKParams;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the account screen as a game's login does and works its views.
 */
public abstract class LoginTestSupport extends SdkTestSupport {

    /** The screens the last login opened. */
    protected final List<String> startedWithLogin = new ArrayList<>();
    /** The account screen's lifecycle. */
    protected ActivityController<MAPIAccountActivity> screenController;

    /** login as the game calls it, and the account screen the SDK opens. */
    protected MAPIAccountActivity openAccountScreen() throws Exception {
        throttleGap();
        DraviZaSdk.defaultSdk().login(game, new SDKParams());
        // Cleared before draining so the list holds only what this login started, not screens from
        // an earlier call.
        startedWithLogin.clear();
        Intent intent = null;
        // Drains the whole queue instead of taking the first intent, since login may start other
        // screens as well; if several account screens were started, the last one is kept.
        for (Intent started = shadowOf(game).getNextStartedActivity(); started != null;
             started = shadowOf(game).getNextStartedActivity()) {
            startedWithLogin.add(started.getComponent().getClassName());
            if (MAPIAccountActivity.class.getName().equals(started.getComponent().getClassName())) {
                intent = started;
            }
        }
        // Fails the test when login started no account screen at all.
        assertNotNull(intent);
        // setup() runs create, start and resume with the SDK's own intent, so the screen sees
        // exactly the extras login put in.
        screenController = Robolectric.buildActivity(MAPIAccountActivity.class, intent).setup();
        MAPIAccountActivity screen = screenController.get();
        settle();
        return screen;
    }

    /**
     * Each click is followed by settle(), so the next step runs only after it; type() below does
     * not settle.
     */
    protected static void click(MAPIAccountActivity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    protected static void type(MAPIAccountActivity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static String text(MAPIAccountActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks the first calling code of the region dialog. */
    protected static void chooseRegion(MAPIAccountActivity screen) throws Exception {
        click(screen, R.id.region_code_selector);
        // The latest dialog must be the one the selector click just opened; item 0 is the first
        // calling code in its list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        settle();
    }

    /** Signs a DraviZa account up on the sign-up screen of an open account screen. */
    protected void signUp(MAPIAccountActivity screen, String account, String password, String phone) throws Exception {
        click(screen, R.id.login_mode_draviza_btn);
        click(screen, R.id.register_button);
        type(screen, R.id.account_edit_text, account);
        type(screen, R.id.password_edit_text, password);
        chooseRegion(screen);
        type(screen, R.id.phone_edit_text, phone);
        click(screen, R.id.get_verification_code_btn);
        // The code is read from the fake server's record for that phone, so the request must reach
        // the server before it can be typed.
        waitFor(() -> server.lastCode(phone) != null);
        type(screen, R.id.captcha_edit_text, server.lastCode(phone));
        click(screen, R.id.agreement_check_box);
        click(screen, R.id.guest_bind_button);
        // The form counts as done once a view with the login button id is back in the screen's
        // hierarchy.
        waitFor(() -> screen.findViewById(R.id.login_button) != null);
    }
}
