/*
 * Tests the SDK facade once init has run: delivery of a custom event until unregistering, role
 * data with the package report, the null-activity check, logging out twice, and the user type and
 * log-event name mapping. Tests rely on initSdk and loginGuest from the base class. throttleGap
 * comes before any facade call that would otherwise follow another within a second. The server's
 * recorded roles and package reports show what reached it.
 */
package com.draviza.sdk;

import android.os.Bundle;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.SdkPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends SdkTestSupport {

    /**
     * Subscribes to custom event 50 with a String and an Integer, matching the arguments the first
     * test sends.
     */
    static class GameReceiver extends SDKEventReceiver {
        final List<Object> heard = new ArrayList<>();

        @Subscribe(event = 50)
        void onGameEvent(String text, Integer number) {
            heard.add(text);
            heard.add(number);
        }
    }

    @Test
    public void sentEventsReachSubscribersUntilTheyUnregister() throws Exception {
        initSdk();
        GameReceiver receiver = new GameReceiver();
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(receiver);
        // Delivery is synchronous: the receiver is read right after sending, without waiting.
        DraviZaSdk.defaultSdk().sendSdkEvent(50, "level", 7);
        assertEquals("level", receiver.heard.get(0));
        // 7 is autoboxed to Integer both when sent and in this assertion, so equals compares two
        // Integer values.
        assertEquals(7, receiver.heard.get(1));

        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        DraviZaSdk.defaultSdk().sendSdkEvent(50, "again", 8);
        // Still two entries, because the send after unregistering reached no one.
        assertEquals(2, receiver.heard.size());
        // Without the gap, this login could be dropped by the one-second throttle. After the gap,
        // it answers in this setup with event 5 carrying the message below.
        throttleGap();
        DraviZaSdk.defaultSdk().login(game, new SDKParams());
        assertEquals("channelOperation is null", events.last(5)[0]);
    }

    @Test
    public void roleDataIsStoredAndSentWithThePackageReportWhenTheConfigAsks() throws Exception {
        // isCheck and the package list must be set before init. The list names the game's own
        // package and one other, and the report is expected to hold only the game's package.
        server.config().put("isCheck", true);
        server.setPackageList(game.getPackageName(), "com.example.absent");
        initSdk();
        MAPIUser user = loginGuest("device-role");
        // settle, then throttleGap, keep the facade login apart from loginGuest's calls so it is
        // not throttled.
        settle();
        throttleGap();
        DraviZaSdk.defaultSdk().login(game, new SDKParams());
        SDKParams role = new SDKParams().put("role_id", "r1").put("role_name", "Hero").put("role_level", "3")
                .put("zone_id", "z1").put("zone_name", "Zone");
        // The role is written to preferences synchronously and read back at once. The server
        // upload and the package report are asynchronous, hence the waitFor.
        DraviZaSdk.defaultSdk().submitRoleData(game, role);
        assertEquals("Hero", SdkPreferences.getRoleInfo(game).getRoleName());
        assertEquals("3", SdkPreferences.getRoleInfo(game).getRoleLevel());
        waitFor(() -> !server.roles(user.getId()).isEmpty() && !server.packageReports().isEmpty());
        // The server records each role as zone_id/role_id, "z1/r1" here.
        assertEquals("z1/r1", server.roles(user.getId()).get(0));
        Map<String, String> report = server.packageReports().get(0);
        assertEquals("r1", report.get("roleId"));
        assertEquals(game.getPackageName(), report.get("packages"));
    }

    /**
     * Needs no init: a null activity alone makes login throw ActivityNullPointerException.
     */
    @Test(expected = ActivityNullPointerException.class)
    public void facadeCallsWithoutAnActivityThrow() throws Exception {
        DraviZaSdk.defaultSdk().login(null, new SDKParams());
    }

    @Test
    public void logoutClearsTheUserOnceAndThenReportsNoUser() throws Exception {
        initSdk();
        loginGuest("device-logout");
        // The first logout publishes event 13 and clears the stored user. The second, with no user
        // left, publishes event 14 with the message below.
        DraviZaSdk.defaultSdk().logout(game, new SDKParams());
        assertTrue(events.has(13));
        assertNull(SdkPreferences.getCurrentLoginUser(game));
        DraviZaSdk.defaultSdk().logout(game, new SDKParams());
        assertEquals("Account already logout", events.last(14)[0]);
    }

    @Test
    public void logEventsUserTypeAndUniqueId() throws Exception {
        initSdk();
        // getCurrentUserType returns the literal "Null" when no user is stored, and the stored
        // user's openType after a login.
        assertFalse(DraviZaSdk.defaultSdk().getUniqueId().isEmpty());
        assertEquals("Null", DraviZaSdk.defaultSdk().getCurrentUserType(game));
        loginGuest("device-type");
        assertEquals("DEVICE", DraviZaSdk.defaultSdk().getCurrentUserType(game));

        // Logging must be on for the mapping lines to reach the BBGSDK tag.
        LogHelper.setEnabled(true);
        DraviZaSdk.defaultSdk().addLogEvent(game, "event_level_achieved", new Bundle());
        DraviZaSdk.defaultSdk().addLogEvent(game, "boss_defeated", new Bundle());
        String log = ShadowLog.getLogsForTag("BBGSDK").toString();
        // A mapped name is renamed differently for each destination. An unmapped name such as
        // boss_defeated passes through unchanged to both.
        assertTrue(log.contains("eventAppEvents;fb_mobile_level_achieved,eventFirebase:level_up"));
        assertTrue(log.contains("eventAppEvents;boss_defeated,eventFirebase:boss_defeated"));
    }
}
