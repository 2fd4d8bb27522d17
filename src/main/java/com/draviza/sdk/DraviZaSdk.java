package com.draviza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.UiUtils;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The facade class to all the public SDK method you can call.
 */
public class DraviZaSdk {

    /**
     * SDK initialization.
     * @param activity Activity
     * @param sdkParams
     * @throws ActivityNullPointerException
     */
    public void initSdk(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        // Only starts initialization; uniqueId and the channel are set later, in the
        // advertising-id callback in SdkManager.initialize.
        SdkManager.getInstance().initialize(activity, sdkParams);
    }

    /**
     * User login
     * @param activity Activity
     * @param sdkParams
     * @throws ActivityNullPointerException
     */
    public void login(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        // A call that fails the throttle is dropped silently, with no event published to
        // receivers.
        if(UiUtils.passesThrottle()) {
            SdkManager.getInstance().login(activity, sdkParams);
        }
    }

    /**
     * Submit role data
     * @param activity
     * @param sdkParams role_id/role_name/role_level/zone_id/zone_name
     * @throws ActivityNullPointerException
     */
    public void submitRoleData(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkManager.getInstance().submitRoleData(activity, sdkParams);
    }

    /**
     * User pay for product
     * @param activity
     * @param sdkParams must contain pay_way
     * @throws ActivityNullPointerException
     */
    public void pay(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        // The activity, sdkParams and pay_way are all checked before the throttle, so bad input
        // throws even when a repeated tap would have been dropped.
        SdkManager sdkManager = SdkManager.getInstance();
        sdkManager.checkActivity(activity);
        if (sdkParams == null) {
            throw new IllegalArgumentException("sdkParams can't be null");
        }
        String payWay = sdkParams.get("pay_way", null);
        if (payWay == null) {
            throw new IllegalArgumentException("PAY_WAY can't be null");
        }
        Intent intent = new Intent();
        switch (payWay){
            case "google":
                // Targets are named by string, so a wrong or absent class fails only at
                // startActivity, not at compile time.
                intent.setClassName(activity, "com.draviza.sdk.pay.google.GooglePayActivity");
                break;
            case "onestore":
                intent.setClassName(activity, "com.draviza.sdk.pay.onestore.OneStorePayActivity");
                break;
            case "onestore_v5":
                // The FenShe activity is used only when resolveChannel returns "krFenShe"; every
                // other channel, including "", gets the Iap one.
                if ("krFenShe".equals(sdkManager.resolveChannel(activity))) {
                    intent.setClassName(activity, "com.draviza.sdk.pay.onestore.FenSheOneStorePayActivity");
                } else {
                    intent.setClassName(activity, "com.draviza.sdk.pay.onestore.IapOneStorePayActivity");
                }
                break;
            case "samsung":
                intent.setClassName(activity, "com.draviza.sdk.pay.samsung.SamsungPayActivity");
                break;
            // Matching is exact and case-sensitive, e.g. "Google" ends up here and throws.
            default:
                throw new IllegalArgumentException("PAY_WAY must be choose");
        }

        if(UiUtils.passesThrottle()) {
            // Unlike the other entry points, which pass new SDKParams(...), pay puts the caller's
            // own instance into the intent.
            intent.putExtra("sdk_params", sdkParams);
            activity.startActivity(intent);
        }
    }

    /**
     * User logout
     * @param activity
     * @param sdkParams
     * @throws ActivityNullPointerException
     */
    public void logout(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkManager.getInstance().logout(activity, sdkParams);
    }

    /**
     * Open customer service
     * @param activity
     * @param sdkParams
     * @throws ActivityNullPointerException
     */
    public void openCustomerService(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkManager.getInstance().openCustomerService(activity, sdkParams);
    }

    /**
     * Open BBG account center
     * @param activity
     * @param sdkParams
     * @throws ActivityNullPointerException
     */
    public void openAccountCenter(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkManager.getInstance().openAccountCenter(activity, sdkParams);
    }

    /**
     * Open BBG social activity
     * @param activity
     * @param params
     * @throws ActivityNullPointerException
     */
    public void startSocialActivity(Activity activity, SDKParams params) throws ActivityNullPointerException {
        SdkManager.getInstance().startSocialActivity(activity, params);
    }

    /**
     * Register SDK Event.
     * @param sdkEventReceiver
     */
    public void registerSDKEventReceiver(SDKEventReceiver sdkEventReceiver){
        SdkManager.getInstance().registerReceiver(sdkEventReceiver);
    }

    /**
     * Unregister SDK Event
     * @param sdkEventReceiver
     */
    public void unregisterSDKEventReceiver(SDKEventReceiver sdkEventReceiver){
        SdkManager.getInstance().unregisterReceiver(sdkEventReceiver);
    }

    /**
     * Add custom log event.
     * <br/>
     * Some predefined event names are mapped to the matching Facebook App Events and Firebase event names.
     *
     * @param activity Activity
     * @param eventName event name, could be a predefined event or custom event
     * @param extraParams event parameters
     */
    public void addLogEvent(Activity activity, String eventName, Bundle extraParams) {
        // eventName must not be null, because a switch on a null String throws
        // NullPointerException. Names without a case below are sent unchanged to every tracker.
        String eventAF = eventName;
        String eventAppEvents = eventName;
        String eventFirebase = eventName;
        switch (eventName) {
            case "event_complete_registration":
                eventAF = "af_complete_registration";
                eventAppEvents = "fb_mobile_complete_registration";
                eventFirebase = "sign_up";
            break;

            case "event_tutorial_completion":
                eventAF = "af_tutorial_completion";
                eventAppEvents = "fb_mobile_tutorial_completion";
                eventFirebase = "tutorial_complete";
            break;

            case "event_level_achieved":
                eventAF = "af_level_achieved";
                eventAppEvents = "fb_mobile_level_achieved";
                eventFirebase = "level_up";
            break;

            case "event_achievement_unlocked":
                eventAF = "af_achievement_unlocked";
                eventAppEvents = "fb_mobile_achievement_unlocked";
                eventFirebase = "unlock_achievement";
            break;

            case "event_rated":
                eventAF = "af_rate";
                eventAppEvents = "fb_mobile_rate";
                eventFirebase = "post_score";
            break;
        }
        // Facebook always receives the event. Firebase receives it only when Play services report
        // SUCCESS, so on devices without them only Facebook gets it.
        AppEventsLogger.newLogger(activity).logEvent(eventAppEvents, extraParams);
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            FirebaseAnalytics.getInstance(activity).logEvent(eventFirebase, extraParams);
        }
        LogHelper.debug(",eventAppEvents;" + eventAppEvents + ",eventFirebase:" + eventFirebase + ",bundle:"+ String.valueOf(extraParams) );
    }

    /**
     * Send SDK event
     * @param eventType event type
     * @param info event information
     */
    public void sendSdkEvent(int eventType, Object... info) {
        SdkManager.getInstance().publishEvent(eventType, info);
    }

    /**
     * Return current logined user origin platform
     * @param activity
     * @return User's origin platform, value is {@link com.draviza.sdk.api.model.OpenType}, or "Null" when no user is logged in
     */
    public String getCurrentUserType(Activity activity) {
        // "Null" is a literal string, not null, so compare it with equals.
        return SdkManager.getInstance().getUserOpenType(activity);
    }

    /**
     * @return BBGUniqueId
     */
    public String getUniqueId() {
        // This is empty until the advertising-id callback started by initSdk has run.
        return SdkManager.getInstance().getUniqueId();
    }

    private DraviZaSdk() {
    }

    /**
     * Get the SDK default object instance.
     *
     * @return SDK default object
     */
    public static DraviZaSdk defaultSdk() {
        // Holder idiom: the instance is created on first call, and JVM class initialization
        // guarantees it is created only once across threads.
        return SdkHolder.sInstance;
    }

    private static class SdkHolder {
        static final DraviZaSdk sInstance = new DraviZaSdk();
    }
}
