/*
 * Holds the SDK's process-wide state and routes each facade call to a channel-specific
 * ChannelOperation. initialize reads the region, sender and game ids from string resources. Inside
 * the advertising-id callback it stores the device id and instantiates the channel class chosen by
 * resolveChannel. Login, logout, role submission and account center all go through that
 * channelOperation, so they act only after the callback has set it and before unregisterReceiver
 * clears it. Results reach the game as events through EventPublisher.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.draviza.sdk.open.GameRegion;
import com.draviza.sdk.api.ChannelOperation;
import com.draviza.sdk.api.model.GameInfo;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.common.BbgSocialActivity;
import com.draviza.sdk.common.callback.DeviceIdCallback;
import com.draviza.sdk.customerservice.MAPICustomerServiceActivity;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.AppResourceHelper;
import com.draviza.sdk.util.DeviceUtils;
import com.draviza.sdk.util.SdkPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sdk core entry
 */
public class SdkManager {

    /**
     * Synchronized so register and unregister calls from different threads keep the list
     * consistent.
     */
    private List<SDKEventReceiver> eventReceivers = Collections
            .synchronizedList(new ArrayList<SDKEventReceiver>());

    private String region;
    private String senderId;
    private String gameId;
    private String uniqueId;
    /**
     * Set per channel in initialize and cleared by unregisterReceiver. While it is null, login and
     * logout publish failure events, and role submission and account center do nothing.
     */
    private ChannelOperation channelOperation;

    private SdkManager() {

    }

    public void initialize(final Activity activity, final SDKParams sdkParams) {
        // getString throws if any of these resources is missing; resolveChannel rereads the region
        // resource rather than using this field.
        region = activity.getString(AppResourceHelper.getStringId(activity, "bbg_game_region"));
        senderId = activity.getString(AppResourceHelper.getStringId(activity, "gcm_defaultSenderId"));
        gameId = activity.getString(AppResourceHelper.getStringId(activity, "bbg_game_id"));
        // Everything that needs the device id, including channel setup, runs in this callback, so
        // channelOperation stays null until it fires.
        DeviceUtils.fetchAdvertisingId(activity, new DeviceIdCallback() {
            @Override
            public void onDeviceId(String deviceId) {
                SdkManager.this.uniqueId = deviceId;
                new GameInfo(activity, deviceId);

                //init channel operation
                try {
                    // Example: with no bbg_game_area resource and a KR region with a non-empty
                    // igaworks_app_key, this gives "krFenShe" and loads KrFenSheChannelOperation;
                    // "vn" can only come from bbg_game_area.
                    String channel = resolveChannel(activity);
                    String channelOperationName = "";
                    if ("vn".equals(channel)) {
                        channelOperationName = "com.draviza.sdk.common.VnChannelOperation";
                    } else if ("ht".equals(channel)) {
                        channelOperationName = "com.draviza.sdk.common.HtChannelOperation";
                    } else if ("jp".equals(channel)) {
                        channelOperationName = "com.draviza.sdk.common.JpChannelOperation";
                    } else if ("krFenShe".equals(channel)) {
                        channelOperationName = "com.draviza.sdk.common.KrFenSheChannelOperation";
                    } else if ("kr".equals(channel) || "en".equals(channel)) {
                        channelOperationName = "com.draviza.sdk.common.KrChannelOperation";
                    } else {
                        // An empty or unknown channel stops here: nothing is instantiated and the
                        // init-failed event goes out.
                        EventPublisher.instance().publish(SDKEventKey.ON_INIT_FAILED, "channelOperation is null");
                        return;
                    }
                    // Reflection means the channel class only has to exist at runtime. Any failure
                    // here, such as a missing class or an initChannel error,
                    // leaves channelOperation null and publishes event 2.
                    channelOperation = (ChannelOperation) Class.forName(channelOperationName).newInstance();
                    // The field is already assigned when initChannel runs, so if initChannel
                    // throws, the catch below publishes ON_INIT_FAILED while channelOperation
                    // keeps the new instance.
                    channelOperation.initChannel(activity , sdkParams);
                } catch (Exception ex) {
                    EventPublisher.instance().publish(SDKEventKey.ON_INIT_FAILED, "channelOperation is null");
                }
            }
        });
    }

    public void login(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        checkActivity(activity);

        // Before initialize's callback, or after unregisterReceiver, the field is null and the
        // game gets ON_LOGIN_FAILED instead of a login flow.
        if(null != channelOperation) {
            channelOperation.onLogin(activity, sdkParams);
        } else {
            EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_FAILED, "channelOperation is null");
        }
    }

    void submitRoleData(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        checkActivity(activity);
        if (sdkParams == null) {
            throw new IllegalArgumentException("sdkParams can't be null");
        }

        // Absent keys become empty strings; the channel method takes zone id and zone name before
        // role level.
        String roleId = sdkParams.get("role_id", "");
        String roleName = sdkParams.get("role_name", "");
        String roleLevel = sdkParams.get("role_level", "");
        String zoneId = sdkParams.get("zone_id", "");
        String zoneName = sdkParams.get("zone_name", "");

        // With no channel, the role data is dropped without any event.
        if(null != channelOperation) {
            channelOperation.submitRoleData(activity, roleId, roleName, zoneId, zoneName, roleLevel);
        }
    }

    /**
     * Open Customer Service
     * @param activity
     * @throws ActivityNullPointerException
     */
    public void openCustomerService(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        checkActivity(activity);

        // Customer service needs a stored login user; without one only a toast is shown. The
        // channel's own openCustomerService hook is not consulted here.
        if (SdkPreferences.getCurrentLoginUser(activity) == null) {
            Toast.makeText(activity, activity.getString(R.string.bbg_tips_account_exception), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, MAPICustomerServiceActivity.class);
        intent.putExtra("sdk_params", new SDKParams(sdkParams));
        activity.startActivity(intent);
    }

    /**
     * Account Center
     * @param activity
     * @throws ActivityNullPointerException
     */
    public void openAccountCenter(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        checkActivity(activity);

        if (null != channelOperation) {
            channelOperation.openAccountCenter(activity, sdkParams);
        }
    }

    /**
     * startSocialActivity
     * @param activity
     * @param sdkParams
     * @throws ActivityNullPointerException
     */
    public void startSocialActivity(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        checkActivity(activity);

        // Unlike customer service, no login check is made before the social screen opens.
        Intent intent = new Intent(activity, BbgSocialActivity.class);
        intent.putExtra("sdk_params", new SDKParams(sdkParams));
        activity.startActivity(intent);
    }

    public void logout(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        checkActivity(activity);

        if (null != channelOperation) {
            channelOperation.onLogout(activity, sdkParams);
        } else {
            EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_FAILED, "channelOperation is null");
        }
    }

    public String getSenderId() {
        return senderId == null ? "" : senderId;
    }

    public String getUniqueId() {
        return uniqueId == null ? "" : uniqueId;
    }

    public String getRegion() {
        return region == null ? "" : region;
    }

    public String getGameId() {
        return gameId == null ? "" : gameId;
    }

    /**
     * Register event receiver
     * @param eventReceiver
     */
    void registerReceiver(SDKEventReceiver eventReceiver) {
        // Null is ignored and duplicates are not checked, so a receiver added twice stays
        // registered after one unregister, because List.remove drops only the first match.
        if (null != eventReceiver) {
            eventReceivers.add(eventReceiver);
        }
    }

    /**
     * Unregister event receiver
     * @param eventReceiver
     */
    void unregisterReceiver(SDKEventReceiver eventReceiver) {
        // Unregistering any receiver, even null, also releases and drops the channel and cancels
        // all network requests, so SDK calls fail or do nothing until initialize runs again.
        if (null != channelOperation) {
            channelOperation.release();
            channelOperation = null;
        }

        if (null != eventReceiver) {
            eventReceivers.remove(eventReceiver);
            eventReceiver.detach();
        }

        if (null != NetworkClient.getInstance()) {
            NetworkClient.getInstance().cancelAll();
        }
    }

    /**
     * Send SDK event
     * @param eventType
     * @param info event info
     */
    public void publishEvent(int eventType, Object... info) {
        EventPublisher.instance().publish(eventType, info);
    }

    public String resolveChannel(Context context) {
        // When a bbg_game_area resource exists (its id is not 0), its value overrides the region
        // mapping entirely.
        if(AppResourceHelper.getStringId(context, "bbg_game_area")!= 0){
            return context.getString(AppResourceHelper.getStringId(context, "bbg_game_area"));
        }
        // This lookup has no id check like the one above, so the region resource must exist.
        String region =  context.getString(AppResourceHelper.getStringId(context, "bbg_game_region"));
        switch (region){
            case GameRegion.REGION_KR:
                // KR splits on the igaworks_app_key meta-data: a missing or empty key gives "kr"
                // and anything else gives "krFenShe", which also selects the FenShe OneStore v5
                // pay activity in the facade.
                String fensheAppKey = AppResourceHelper.getMetaDataString(context, "igaworks_app_key");
                if (fensheAppKey == null || fensheAppKey.isEmpty()) {
                    return "kr";
                } else {
                    return "krFenShe";
                }
            case GameRegion.REGION_HT:
                return "ht";
            case GameRegion.REGION_GLOBAL:
                return "en";
            case "000081":
                return "jp";
            // Unmapped regions give an empty string, which initialize treats as an init failure.
            default:
                return "";
        }
    }

    public static SdkManager getInstance() {
        return CoreHolder.sInstance;
    }

    public String getUserOpenType(Activity activity){
        MAPIUser currentUser = SdkPreferences.getCurrentLoginUser(activity);
        // Returns the literal text "Null", not a null reference, when no user is stored.
        return currentUser == null ? "Null" : currentUser.getOpenType();
    }

    /**
     * Always true when it returns; callers rely only on the exception for a null activity.
     */
    boolean checkActivity(Activity activity) throws ActivityNullPointerException {
        if(null == activity){
            throw new ActivityNullPointerException("activity can't be null");
        }
        return true;
    }

    /**
     * Lazy holder: the JVM creates the single instance when CoreHolder is first loaded, and class
     * initialization makes that thread-safe.
     */
    private static class CoreHolder {
        static final SdkManager sInstance = new SdkManager();
    }
}
