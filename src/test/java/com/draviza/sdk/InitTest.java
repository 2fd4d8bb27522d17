/*
 * Drives DraviZaSdk.initSdk against the local AccountServer and checks what a game then sees: the
 * stored config, the published events, the log output and the floating menu overlay. Each test
 * edits server.config() before calling initSdk, because init reads the config. Values that arrive
 * later are polled with waitFor. The floating-menu test finds the overlay through Robolectric's
 * shadow window manager. It then drives the overlay with SDK events 32, 33 and 34, synthetic
 * touches and clicks, and advances the main looper between steps so posted work runs.
 */
package com.draviza.sdk;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.draviza.sdk.customerservice.MAPICustomerServiceActivity;
import com.draviza.sdk.draviza.FloatMenuView;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.util.SdkPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestSupport {

    @Test
    public void initSdkOnHtStoresTheConfigAndPublishesInit() throws Exception {
        // Config keys must be in place before initSdk. With windowEnable false, the last assertion
        // expects no FloatMenuView among the window's views.
        server.config().put("windowEnable", false).put("faqUrl", "http://127.0.0.1:18089/faq");
        initSdk();
        assertTrue(events.has(1));
        // The config can be stored after event 1 has arrived, so this polls preferences instead of
        // reading them at once.
        waitFor(() -> SdkPreferences.getSdkConfig(game) != null);
        assertFalse(SdkPreferences.getSdkConfig(game).isWindowEnable());
        assertEquals("http://127.0.0.1:18089/faq", SdkPreferences.getFaqUrl(game));
        assertTrue(floatMenu() == null);
    }

    @Test
    public void theConfigsAddressesAreProbedAndLogged() throws Exception {
        // The ip value is a JSON array held as a string. isShowClientLog turns LogHelper on, which
        // is what lets the reachability line reach the BBGSDK tag.
        server.config().put("isShowClientLog", true).put("ip", "[\"127.0.0.1\"]");
        initSdk();
        // The probe runs in the background, so the captured log is polled until the line for the
        // listed address appears.
        waitFor(() -> ShadowLog.getLogsForTag("BBGSDK").toString().contains("network analysis: 127.0.0.1 reachable="));
        assertTrue(LogHelper.isEnabled());
    }

    /**
     * Under the mcc001 resource qualifier, init is expected to publish event 2 exactly once and
     * event 1 never.
     */
    @Test
    @Config(qualifiers = "mcc001")
    public void aRegionWithNoChannelPublishesInitFailed() throws Exception {
        initSdk();
        // settle lets any late answer arrive before counting, so a size of one also rules out a
        // duplicate event 2.
        settle();
        assertEquals(1, events.received.get(2).size());
        assertFalse(events.has(1));
    }

    @Test
    public void theFloatingMenuShowsHidesOpensAndGoes() throws Exception {
        // All three URLs are set so that each menu item below has a page to open.
        server.config().put("windowEnable", true).put("fbWebFansUrl", "http://127.0.0.1:18089/fans")
                .put("bhmtUrl", "http://127.0.0.1:18089/board").put("gameManualUrl", "http://127.0.0.1:18089/guide");
        initSdk();
        // The overlay is added to the window asynchronously after init.
        waitFor(() -> floatMenu() != null);
        FloatMenuView menu = floatMenu();
        later();
        // Right after init the menu is attached but GONE; only event 32 makes it VISIBLE.
        assertEquals(View.GONE, menu.getVisibility());

        DraviZaSdk.defaultSdk().sendSdkEvent(32);
        later();
        assertEquals(View.VISIBLE, menu.getVisibility());
        View floatButton = menu.findViewById(R.id.float_button);
        assertEquals(View.VISIBLE, floatButton.getVisibility());

        // The drag below goes from (10,10) to (60,90): a y change of 80 and an x change of 50.
        int y = ((WindowManager.LayoutParams) menu.getLayoutParams()).y;
        touch(floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(floatButton, MotionEvent.ACTION_MOVE, 60, 90);
        touch(floatButton, MotionEvent.ACTION_UP, 60, 90);
        // y moves by exactly the drag's 80 pixels, but x ends at 0 even though the finger moved 50
        // to the right.
        assertEquals(y + 80, ((WindowManager.LayoutParams) menu.getLayoutParams()).y);
        assertEquals(0, ((WindowManager.LayoutParams) menu.getLayoutParams()).x);

        // The first click opens the menu layout. Each item click then starts an activity whose
        // data is the configured URL, read back in order from game's shadow.
        floatButton.performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.bbg_sdk_menu_layout).getVisibility());
        menu.findViewById(R.id.fb_fans_btn).performClick();
        assertEquals("http://127.0.0.1:18089/fans", shadowOf(game).getNextStartedActivity().getDataString());
        menu.findViewById(R.id.game_strategy_btn).performClick();
        assertEquals("http://127.0.0.1:18089/guide", shadowOf(game).getNextStartedActivity().getDataString());
        menu.findViewById(R.id.bh_url_btn).performClick();
        assertEquals("http://127.0.0.1:18089/board", shadowOf(game).getNextStartedActivity().getDataString());
        // The customer-service item starts its activity through posted work, so the looper is
        // advanced before the intent is read.
        menu.findViewById(R.id.custome_service_btn).performClick();
        later();
        Intent service = shadowOf(game).getNextStartedActivity();
        assertEquals(MAPICustomerServiceActivity.class.getName(), service.getComponent().getClassName());

        // Event 33 hides the menu, and event 34 removes it from the window, so floatMenu then
        // finds nothing.
        DraviZaSdk.defaultSdk().sendSdkEvent(33);
        later();
        assertEquals(View.GONE, menu.getVisibility());
        DraviZaSdk.defaultSdk().sendSdkEvent(34);
        assertTrue(floatMenu() == null);
    }

    /**
     * Advances the paused main looper's clock by 400 ms and runs every task scheduled within that
     * time, including delayed posts.
     */
    private void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime, with metaState 0.
        // dispatchTouchEvent sends the event through the view's touch handling as a real touch
        // would.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
    }

    private FloatMenuView floatMenu() {
        // The shadow window manager records every view added to the window, so the overlay is
        // found by its type; null means none is attached.
        ShadowWindowManagerImpl windowManager = Shadow.extract(game.getWindowManager());
        for (View view : windowManager.getViews()) {
            if (view instanceof FloatMenuView) {
                return (FloatMenuView) view;
            }
        }
        return null;
    }
}
