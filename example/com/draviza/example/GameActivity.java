/*
 * A minimal host activity. onCreate configures Facebook, registers a PrintingReceiver with the
 * default DraviZaSdk and starts SDK initialisation. The receiver's annotated methods are matched
 * to SDK event numbers and log each event. The init event also sets the ready flag that
 * ExampleGame polls before calling login. Registration comes before initSdk, so the receiver is
 * already in place when init reports back.
 */
package com.draviza.example;

import android.app.Activity;
import android.os.Bundle;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.param.SDKParams;
import com.facebook.FacebookSdk;

/**
 * The shortest game: it starts Facebook, listens to the SDK, initialises it and, once the SDK is
 * ready, asks the player to log in.
 */
public class GameActivity extends Activity {

    /** Whether the SDK said it is ready. */
    public volatile boolean ready;

    /** Prints every SDK event the game hears. */
    public class PrintingReceiver extends SDKEventReceiver {
        /**
         * Each number must match the one the SDK publishes, and each method's parameters are what
         * that event carries. For example, 3 brings the user id and 4 the token, as
         * MAPIAccountActivity.onLoginSuccess publishes them.
         */
        @Subscribe(event = 1) void onInit() { print(1, "init succeeded"); ready = true; }
        @Subscribe(event = 2) void onInitFailed(String why) { print(2, "init failed: " + why); }
        @Subscribe(event = 3) void onUserId(String userId) { print(3, "logged in, user " + userId); }
        @Subscribe(event = 4) void onSession(String token) { print(4, "session " + token); }
        @Subscribe(event = 5) void onLoginFailed(String why) { print(5, "login failed: " + why); }
        @Subscribe(event = 7) void onPaid(Object result) { print(7, "paid"); }
        @Subscribe(event = 8) void onPayFailed(Object result) { print(8, "payment not made"); }
        @Subscribe(event = 13) void onLogout() { print(13, "logged out"); }
        @Subscribe(event = 14) void onLogoutFailed(String why) { print(14, "logout failed: " + why); }
        @Subscribe(event = 31) void onConfig(Object context, Object config) { print(31, "server config loaded"); }

        private void print(int event, String what) {
            System.out.println("game heard event " + event + ": " + what);
        }
    }

    /**
     * One receiver per activity, kept in a field so the same object that is registered in onCreate
     * stays referenced by the activity.
     */
    private final PrintingReceiver receiver = new PrintingReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // What a game's manifest does for it: the Facebook app id, then Facebook's start.
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.sdkInitialize(getApplicationContext());
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(receiver);
        try {
            // initSdk declares a checked ActivityNullPointerException, but this is never null
            // here. Any such exception is rethrown unchecked and fails onCreate.
            DraviZaSdk.defaultSdk().initSdk(this, new SDKParams());
        } catch (ActivityNullPointerException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The login button of the game. */
    public void login() throws ActivityNullPointerException {
        // Passes this activity so the SDK can start its account screen from it; ExampleGame then
        // reads that started intent.
        DraviZaSdk.defaultSdk().login(this, new SDKParams());
    }
}
