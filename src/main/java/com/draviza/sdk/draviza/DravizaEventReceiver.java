/*
 * Keeps at most one FloatMenuView and drives it from SDK events delivered to the subscribed
 * methods: config init creates it, login success and the show event show it, logout and the hide
 * event auto-hide it, and the remove event detaches it. Every handler except createWindow does
 * nothing while no window exists.
 */
package com.draviza.sdk.draviza;

import android.app.Activity;

import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.Subscribe;

public class DravizaEventReceiver extends SDKEventReceiver {

    private FloatMenuView floatingWindow;

    @Subscribe(event = SDKEventKey.ON_SDK_CONFIG_INIT)
    void createWindow(Activity activity, SDKConfig sdkConfig) {
        // A missing or window-disabled config returns early and leaves any existing window in
        // place.
        if (activity == null || sdkConfig == null || !sdkConfig.isWindowEnable()) {
            return;
        }
        // On a repeated init the previous view is removed first, so two menus are never attached.
        if (this.floatingWindow != null) {
            this.floatingWindow.removeFromWindow();
            this.floatingWindow = null;
        }
        this.floatingWindow = new FloatMenuView(activity,sdkConfig);
    }

    @Subscribe(event = SDKEventKey.ON_LOGIN_SUCCESS)
    void onSessionChanged(String sessionId) {
        this.showWindow();
    }

    @Subscribe(event = SDKEventKey.ON_LOGOUT_SUCCESS)
    void onSwitchAccount() {
        this.hideWindow();
    }

    @Subscribe(event = SDKEventKey.ON_SHOW_FLOAT_WINDOW)
    void showWindow() {
        if (this.floatingWindow != null) {
            this.floatingWindow.showMenu();
        }
    }

    @Subscribe(event = SDKEventKey.ON_HIDDEN_FLOAT_WINDOW)
    void hideWindow() {
        if (this.floatingWindow != null) {
            this.floatingWindow.autoHide();
        }
    }

    @Subscribe(event = SDKEventKey.ON_REMOVE_FLOAT_WINDOW)
    void destroyWindow() {
        if (this.floatingWindow != null) {
            this.floatingWindow.removeFromWindow();
            // Cleared so later show or hide events do nothing until the next config init.
            this.floatingWindow = null;
        }
    }
}
