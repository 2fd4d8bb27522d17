package com.draviza.sdk.draviza;

import android.app.Activity;

import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;

public class DravizaEventReceiver extends SDKEventReceiver {

    private FloatMenuView floatingWindow;

    @Subscribe(event = 31)
    void showWindow(Activity activity, SDKConfig sdkConfig) {
        // Nothing is shown when the config disables the window.
        if (activity == null || sdkConfig == null || !sdkConfig.isWindowEnable()) {
            return;
        }
        // At most one window exists: the old one is removed before the new one is created.
        if (this.floatingWindow != null) {
            this.floatingWindow.removeFromWindow();
            this.floatingWindow = null;
        }
        this.floatingWindow = new FloatMenuView(activity,sdkConfig);
    }

    @Subscribe(event = 4)
    void onSessionChanged(String sessionId) {
        // A session change is handled the same way as event 32.
        this.hideWindow();
    }

    @Subscribe(event = 13)
    void onSwitchAccount() {
        this.resumeWindow();
    }

    @Subscribe(event = 32)
    void hideWindow() {
        if (this.floatingWindow != null) {
            this.floatingWindow.showMenu();
        }
    }

    @Subscribe(event = 33)
    void resumeWindow() {
        if (this.floatingWindow != null) {
            this.floatingWindow.autoHide();
        }
    }

    @Subscribe(event = 34)
    void destroyWindow() {
        // The field is cleared after removal, so later events on this receiver do nothing.
        if (this.floatingWindow != null) {
            this.floatingWindow.removeFromWindow();
            this.floatingWindow = null;
        }
    }
}
