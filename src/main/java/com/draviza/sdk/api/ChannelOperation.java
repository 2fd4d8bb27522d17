/*
 * Supplies default behaviour for the per-channel operations that SdkManager instantiates by class
 * name: setup, login, logout, role submission, and hooks that do nothing. A subclass overrides
 * what its channel needs, and an override that skips super loses the setup or logout steps below.
 */
package com.draviza.sdk.api;

import android.app.Activity;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.AppResourceHelper;
import com.draviza.sdk.util.PackageChecker;
import com.draviza.sdk.util.SdkPreferences;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;

import io.fabric.sdk.android.Fabric;

/**
 * Channel operation template class
 */
public abstract class ChannelOperation {

    public void initChannel(Activity activity , SDKParams sdkParams){
        // Test-server meta-data turns on logging and Crashlytics debug mode; a debug request can
        // also turn logging on.
        boolean isTest = AppResourceHelper.getMetaDataBoolean(activity, "bool_test_server_enable");
        LogHelper.setEnabled(isTest || LogHelper.isDebugRequested());
        Fabric.with(new Fabric.Builder(activity)
                .kits(new Crashlytics())
                .debuggable(isTest)
                .build());
        ApiManager.getInstance().loadSdkConfig(activity);
    }

    public void onLogin(final Activity activity, SDKParams sdkParams) {
        // The base login only runs device attestation and publishes no login event itself.
        PackageChecker.attestDevice(activity);
    }

    public void onLogout(Activity activity, SDKParams sdkParams){
        try {
            MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
            if(user == null){
                EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_FAILED, "Account already logout");
                return;
            }
            // Facebook sessions are logged out through the Facebook SDK before local state is
            // cleared.
            if(OpenType.FACEBOOK.equals(user.getOpenType())) {
                LoginManager.getInstance().logOut();
            }
            // The stored user and then the role info are both cleared before ON_LOGOUT_SUCCESS is
            // published.
            SdkPreferences.setCurrentLoginUser(activity, null);

            SdkPreferences.clearRoleInfo(activity);

            EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_SUCCESS);
        }catch (Exception e){
            // Any exception becomes ON_LOGOUT_FAILED carrying its message, which may be null.
            EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_FAILED, e.getMessage());
        }
    }

    public void submitRoleData(Activity activity, String roleId, String roleName, String zoneId, String zoneName, String roleLevel){
        ApiManager.getInstance().submitRoleInfo(activity, roleId, roleName, zoneId, zoneName, roleLevel);
    }

    public void openCustomerService(Activity activity, SDKParams sdkParams){

    }

    public void openAccountCenter(Activity activity, SDKParams sdkParams){

    }

    public void release(){

    }
}
