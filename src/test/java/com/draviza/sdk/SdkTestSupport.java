/*
 * Shared base for the SDK tests. Each test gets a fresh AccountServer on port 18089, a resumed
 * Robolectric activity named game, an initialised FacebookSdk and an Events recorder registered
 * with DraviZaSdk.defaultSdk(). SDK answers come back asynchronously, so tests poll with waitFor
 * or drain for a fixed time with settle; both run the main looper so posted callbacks can fire. In
 * setUpGame, the provider and permissions come before the activity is built, and Facebook is
 * initialised before any SDK call.
 */
package com.draviza.sdk;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.draviza.sdk.api.ApiManager;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.common.callback.UserUpdateCallback;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.server.AccountServer;
import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the account server stand-in on the port of bbg_server_ip for each test, plays the
 * game's part (an activity, FacebookSdk initialisation) and waits for asynchronous answers.
 */
public abstract class SdkTestSupport {

    /**
     * Static, yet replaced in every setUpGame and stopped in stopServer, so each test talks to its
     * own instance on port 18089.
     */
    protected static AccountServer server;
    protected Activity game;
    /**
     * Registered on the shared SDK instance, so it hears every event published during the test.
     */
    protected Events events;

    @Before
    public void setUpGame() throws Exception {
        // start() returns the server itself, so it is already listening before any SDK call.
        server = new AccountServer(18089).start();
        // The system creates the manifest's providers when the game's process starts.
        Robolectric.setupContentProvider(AppContextProvider.Provider.class, "com.draviza.sdk.AppContextProvider");
        // Normal permissions of the manifest are granted at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // setup() takes the activity through create, start and resume, so the SDK gets a
        // foreground activity for its screens and overlays.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // No network but this machine's: Facebook's background requests are dropped.
        FacebookSdk.setExecutor(command -> { });
        // The application ID is set before sdkInitialize so initialisation has one to use.
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.sdkInitialize(game.getApplicationContext());
        events = new Events();
        // Registered before any SDK call, so the events from initSdk are captured.
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(events);
    }

    @After
    public void stopServer() throws Exception {
        // Answers to calls the test's last step started arrive in this test, not the next one.
        settle();
        server.stop();
    }

    /** initSdk as a game calls it, until the SDK answers 1 or 2. */
    protected void initSdk() throws Exception {
        // The params are empty. The call itself does not wait; the answer arrives later as event 1
        // or 2.
        DraviZaSdk.defaultSdk().initSdk(game, new SDKParams());
        // Because either event ends the wait, tests of a failing init can use this too; a test
        // that needs success must check event 1 itself.
        waitFor(() -> events.has(1) || events.has(2));
    }

    /** Waits out the facade's one-second throttle of repeated calls. */
    protected static void throttleGap() throws InterruptedException {
        // One millisecond past the second, so a call made right after is not dropped as a repeat.
        Thread.sleep(1001);
    }

    /** Logs a guest in through ApiManager.authenticate, as the guest button does, and stores it. */
    protected MAPIUser loginGuest(String deviceId) throws Exception {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals but still has to hand the user back.
        final MAPIUser[] user = new MAPIUser[1];
        Map<String, String> params = new HashMap<>();
        params.put("openType", "DEVICE");
        params.put("account", deviceId);
        ApiManager.getInstance().authenticate(game, params, new UserUpdateCallback() {
            @Override
            public void onSuccess(MAPIUser userInfo) {
                user[0] = userInfo;
            }

            @Override
            public void onFail(int code, String msg) {
                // fail throws on whichever thread runs the callback. If that is not the test
                // thread, the test instead ends by timing out in waitFor.
                fail(code + " " + msg);
            }
        });
        waitFor(() -> user[0] != null);
        // Storing the user makes later SDK calls see a logged-in account.
        SdkPreferences.setCurrentLoginUser(game, user[0]);
        return user[0];
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 000 ms of wall-clock time from now. The condition is checked first,
        // so one that is already true returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // idle runs every task now due on the main looper, including callbacks posted from
            // background threads; the 10 ms sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle, so work posted by the callback that made the condition true has also run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets answers in flight arrive. */
    public static void settle() throws Exception {
        // Thirty rounds of idle plus a 10 ms sleep, at least about 300 ms, for requests already
        // sent; no condition is checked.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Records the SDK events a game hears, with their arguments. */
    public static class Events extends SDKEventReceiver {
        /**
         * Concurrent map and copy-on-write lists, because events can be added from other threads
         * while the test thread reads them.
         */
        public final Map<Integer, List<Object[]>> received = new ConcurrentHashMap<>();

        private void add(int event, Object... args) {
            // computeIfAbsent creates a number's list on its first event, so the key's presence
            // alone is what has() checks.
            received.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(args);
        }

        public boolean has(int event) {
            return received.containsKey(event);
        }

        public Object[] last(int event) {
            List<Object[]> list = received.get(event);
            // Returns the arguments of the latest event, or null if none arrived; a list is never
            // empty, since add appends as soon as it creates one.
            return list == null ? null : list.get(list.size() - 1);
        }

        /**
         * Each method subscribes to one event number, and its parameters must match what the SDK
         * sends; e31 records only its second argument.
         */
        @Subscribe(event = 1) void e1() { add(1); }
        @Subscribe(event = 2) void e2(String msg) { add(2, msg); }
        @Subscribe(event = 3) void e3(String userId) { add(3, userId); }
        @Subscribe(event = 4) void e4(String token) { add(4, token); }
        @Subscribe(event = 5) void e5(String msg) { add(5, msg); }
        @Subscribe(event = 7) void e7(Object result) { add(7, result); }
        @Subscribe(event = 8) void e8(Object result) { add(8, result); }
        @Subscribe(event = 13) void e13() { add(13); }
        @Subscribe(event = 14) void e14(String msg) { add(14, msg); }
        @Subscribe(event = 31) void e31(Object context, Object config) { add(31, config); }
        @Subscribe(event = 42) void e42() { add(42); }
        @Subscribe(event = 43) void e43(String msg) { add(43, msg); }
        @Subscribe(event = 101) void e101() { add(101); }
        @Subscribe(event = 110) void e110() { add(110); }
    }
}
