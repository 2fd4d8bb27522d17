/*
 * Drives the example game inside one JUnit method. It starts a local AccountServer, registers the
 * SDK's content provider so its context is set before the activity exists, and builds
 * GameActivity. It then pumps the main looper until the game's ready flag flips, calls login and
 * prints which activity the SDK asked to start. The server is stopped in finally, whether or not a
 * step throws.
 */
package com.draviza.example;

import android.content.Intent;
import android.os.Looper;

import com.draviza.sdk.AppContextProvider;
import com.draviza.server.AccountServer;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game on the Android host here (Robolectric), against the account server
 * stand-in on this machine: the game starts, the SDK says it is ready, the player taps login and
 * the SDK's account screen opens. Run it with: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() throws Exception {
        AccountServer server = new AccountServer(18089).start();
        try {
            // What the system does for the game's process: the SDK's provider, Facebook on this
            // machine only (its background requests to the Internet are dropped here).
            Robolectric.setupContentProvider(AppContextProvider.Provider.class, "com.draviza.sdk.AppContextProvider");
            FacebookSdk.setExecutor(command -> { });
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            // Waits at most 500 rounds of idle plus a 10 ms sleep, about 5 seconds in all. If
            // ready never turns true, login is still attempted, so the printout shows what the SDK
            // did anyway.
            for (int i = 0; i < 500 && !game.ready; i++) {
                // Runs whatever is queued on the main looper, so work posted there reaches the
                // receiver before ready is checked again.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            game.login();
            // Takes the next intent the activity started, or null when none was started, which the
            // print below reports as nothing.
            Intent screen = shadowOf(game).getNextStartedActivity();
            System.out.println("the SDK opened: " + (screen == null ? "nothing" : screen.getComponent().getClassName()));
        } finally {
            server.stop();
        }
    }
}
