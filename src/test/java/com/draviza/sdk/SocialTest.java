/*
 * Tests BbgSocialActivity, the screen the facade starts for Facebook share and invite actions.
 * startSocial asks the SDK to start it, checks that the intent names that class, and builds the
 * activity from the intent with Robolectric, because the shadow only records started intents. Each
 * test then inspects the intents the screen started for result, returns a result or swaps out the
 * server, and reads event 43 from the recorder when a share fails or is cancelled.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.content.Intent;

import com.draviza.sdk.common.BbgSocialActivity;
import com.draviza.sdk.param.SDKParams;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialTest extends SdkTestSupport {

    /**
     * The screen is built from the very intent the SDK recorded, so its extras carry the SDKParams
     * given here.
     */
    private BbgSocialActivity startSocial(SDKParams params) throws Exception {
        // startSocialActivity only queues the intent on game's shadow; nothing is launched.
        DraviZaSdk.defaultSdk().startSocialActivity(game, params);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(BbgSocialActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BbgSocialActivity.class, intent).setup().get();
    }

    @Test
    public void aLinkShareOpensFacebooksDialogAndACancelPublishes43() throws Exception {
        BbgSocialActivity social = startSocial(new SDKParams("social_action", "action_facebook_share")
                .put("facebook_share_content_url", "http://127.0.0.1:18089/game").put("facebook_share_tag", "game"));
        ShadowActivity.IntentForResult dialog = shadowOf(social).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
        // The dialog is started for result with the screen's share request code, so the result
        // below is matched to the share.
        assertEquals(BbgSocialActivity.REQUEST_CODE_SHARE, dialog.requestCode);
        // The dialog closed by the user answers as FacebookActivity does.
        Intent cancelled = NativeProtocol.createProtocolResultIntent(dialog.intent, null,
                new FacebookOperationCanceledException());
        // Delivering the result to the screen runs its result handling as if Facebook's activity
        // had returned.
        shadowOf(social).receiveResult(dialog.intent, Activity.RESULT_CANCELED, cancelled);
        settle();
        // settle has let the callback publish event 43 and finish the screen.
        assertEquals("facebook share canceled", events.last(43)[0]);
        assertTrue(social.isFinishing());
    }

    @Test
    public void aPhotoShareThatCantShowPublishes43() throws Exception {
        // Without a Facebook login nor the Facebook app, photos can't be shared.
        LoginManager.getInstance().logOut();
        // The failure is reported while startSocial runs, so event 43 can be read without waiting.
        BbgSocialActivity social = startSocial(new SDKParams("social_action", "action_facebook_share")
                .put("facebook_share_image_uri", "http://127.0.0.1:18089/photo.jpg"));
        assertTrue(String.valueOf(events.last(43)[0]).contains("Facebook can not show dialog"));
        assertTrue(social.isFinishing());
    }

    @Test
    public void aRemoteShareTakesItsContentFromTheServer() throws Exception {
        // Remote share takes its URL, tag and quote from the server config, which must be set
        // before the screen starts.
        server.config().put("shareContentUrl", "http://127.0.0.1:18089/event").put("shareTag", "event")
                .put("shareQuote", "Join us");
        BbgSocialActivity social = startSocial(new SDKParams("social_action", "action_facebook_remote_share"));
        // The game's start of this screen is listed too; Facebook's dialog comes after it.
        waitFor(() -> FacebookActivity.class.getName().equals(
                shadowOf(social).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        // This consumes the head of the queue, now Facebook's dialog after the wait above.
        Intent dialog = shadowOf(social).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog's extras include the server's content URL, showing that the remote config was
        // used.
        assertTrue(dialog.getExtras().toString().contains("http://127.0.0.1:18089/event"));
    }

    @Test
    public void aRemoteShareTheServerRefusesPublishes43() throws Exception {
        // The shared server is stopped so that a plain JDK HttpServer can take port 18089 and
        // answer every path.
        server.stop();
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        refusing.createContext("/", exchange -> {
            // HTTP status 200 with a JSON body whose code is 1; the refusal comes from the body,
            // not from the status.
            byte[] body = "{\"code\":1,\"desc\":\"busy\"}".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        // try/finally frees the port even when an assertion fails, so the next test's server can
        // bind it.
        try {
            BbgSocialActivity social = startSocial(new SDKParams("social_action", "action_facebook_remote_share"));
            waitFor(() -> events.has(43));
            assertTrue(social.isFinishing());
            // The latest dialog shown must be closed as well as the screen finished.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void anInviteOpensTheGameRequestDialog() throws Exception {
        BbgSocialActivity social = startSocial(new SDKParams("social_action", "action_facebook_invite")
                .put("facebook_invite_content", "Play with me"));
        ShadowActivity.IntentForResult dialog = shadowOf(social).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
        // The invite uses its own request code, which keeps its result apart from a share's.
        assertEquals(BbgSocialActivity.REQUEST_CODE_INVITE, dialog.requestCode);
    }
}
