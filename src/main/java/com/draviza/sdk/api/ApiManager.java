/*
 * Wraps this SDK's calls to its backend: loading remote configuration, logging in (with automatic
 * registration when the account is unknown), submitting game role info, binding accounts, creating
 * orders and verifying payments. Every request goes through the NetworkClient singleton and
 * answers asynchronously on a ResponseCallback, which reads an integer "code" from the JSON reply
 * and, on the success code, reads the "data" object. Methods that need a signed-in user read it
 * from SdkPreferences, send its token with the request, and stop before any network call when no
 * user is stored. parseUser turns a user JSON object into an MAPIUser and tags analytics; login,
 * authenticate and bindAccount all pass their reply data through it. The checkEnabled field links
 * loadSdkConfig to submitRoleInfo: package uploads happen only after a config reply has switched
 * it on.
 */
package com.draviza.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.MapDataCallback;
import com.draviza.sdk.common.callback.MapResultCallback;
import com.draviza.sdk.common.callback.UserInfoCallback;
import com.draviza.sdk.common.callback.UserUpdateCallback;
import com.draviza.sdk.common.callback.VerifyPayCallback;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.lib.network.callback.ResponseCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.util.AppResourceHelper;
import com.draviza.sdk.util.DeviceUtils;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.NetworkAnalyzer;
import com.draviza.sdk.util.PackageChecker;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Api manager.
 */
public class ApiManager {

    /**
     * Private so that the Holder class is the only place an instance is created, and every caller
     * shares that one object.
     */
    private ApiManager() {
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static ApiManager getInstance() {
        // Holder is a nested class, so the JVM initialises it, and builds the instance, only on
        // the first call here; class initialisation runs once per class loader, so concurrent
        // first calls still see a single instance.
        return Holder.instance;
    }

    private static class Holder {
        private static final ApiManager instance = new ApiManager();
    }

    /**
     * Set to true only by loadSdkConfig when the config reply has "isCheck" true. Nothing in this
     * class sets it back to false, and submitRoleInfo reads it to decide whether to upload package
     * data.
     */
    boolean checkEnabled = false;

    /**
     * Load the configurations for SDK.
     * @param context the context
     */
    public void loadSdkConfig(Context context) {
        // A GET with no parameters and no token. The reply is handled later on the callback, so
        // this method returns before any config is stored. Network errors are not reported, and
        // the previously stored values remain in place.
        NetworkClient.getInstance().get(ApiUrls.getInstance().getConfigureUrl(), null, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A missing or non-numeric "code" becomes FAIL_CODE, which falls into the default
                // branch and leaves the stored config untouched.
                int retCode = response.optInt("code", ResultModel.FAIL_CODE);
                switch (retCode) {
                    case ResultModel.SUCCESS_CODE:
                        try {
                            // getJSONObject throws when "data" is absent or not an object. Control
                            // then jumps to the catch below, so nothing from this reply is stored.
                            final JSONObject result = response.getJSONObject("data");
                            if(null != result) {
                                // The captcha flag defaults to true when the key is absent. It is
                                // written before the SDKConfig object and is kept even if a later
                                // step throws.
                                SdkPreferences.setCaptchaEnabled(context,result.optBoolean("captchaEnable",true));
                                SDKConfig configure = new SDKConfig();
                                configure.setBhmtUrl(result.optString("bhmtUrl"));
                                configure.setFbAppFansUrl(result.optString("fbAppFansUrl"));
                                configure.setFbWebFansUrl(result.optString("fbWebFansUrl"));
                                configure.setGameManualUrl(result.optString("gameManualUrl"));
                                configure.setWindowEnable(result.optBoolean("windowEnable"));
                                // These two default to "" explicitly. The optString calls above
                                // without a fallback also yield "" for a missing key, as org.json
                                // defines.
                                configure.setProtocolUrl(result.optString("protocolUrl",""));
                                configure.setPrivacyUrl(result.optString("privacyUrl",""));
                                SdkPreferences.setFaqUrl(context,result.optString("faqUrl"));
                                // The config is saved before the event is published, so it is
                                // already stored when subscribers to ON_SDK_CONFIG_INIT run.
                                SdkPreferences.setSdkConfig(context, configure);
                                EventPublisher.instance().publish(SDKEventKey.ON_SDK_CONFIG_INIT, context, configure);
                                boolean log_enabled = result.optBoolean("isShowClientLog");
                                // A true flag turns on SDK logging, AppsFlyer debug logging and
                                // network logging together. A false flag does not turn any of them
                                // off.
                                if (log_enabled) {
                                    LogHelper.setEnabled(true);
                                    AppsFlyerLib.getInstance().setDebugLog(true);
                                    NetworkClient.getInstance().enableLogging();
                                }
                                // "isCheck" both starts fetching the package list and marks this
                                // manager so that each later submitRoleInfo call uploads its
                                // parameters through PackageChecker.
                                if (result.optBoolean("isCheck")) {
                                    checkEnabled = true;
                                    PackageChecker.fetchPackageList(context);
                                }
                                // "regionCode" holds a JSON array encoded as a string, which Gson
                                // parses into a String[]. For example, a value of ["a","b"] stores
                                // two codes. An empty or missing value skips this step. Malformed
                                // JSON throws, is caught below, and skips the "ip" step.
                                String regionCodes = result.optString("regionCode","");
                                if(!"".equals(regionCodes)) {
                                    SdkPreferences.setRegionCodes(context,new Gson().fromJson(regionCodes, String[].class));
                                }
                                if (result.has("ip")) {
                                    // The "ip" value is read back as a string and parsed into an
                                    // untyped List before it is passed to the network analyser.
                                    NetworkAnalyzer.initNetworkAnalysis(context, new Gson().fromJson(result.optString("ip"), List.class));
                                }
                            }
                        } catch (Exception e) {
                            // Any exception ends processing at that point. Values stored by
                            // earlier steps stay saved.
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Login.
     *
     * @param activity the activity
     * @param user     the user
     * @param callback the callback
     */
    public void login(final Activity activity, MAPIUser user, final UserInfoCallback callback) {
        // The login URL, posted without a token. The account and open type come from the caller's
        // MAPIUser.
        String url = ApiUrls.getInstance().getLoginUrl();
        final Map<String, String> params = new HashMap<>();
        params.put("openType", user.getOpenType());
        params.put("account", user.getAccount());
        // Only DRAVIZA accounts send a password. Other open types log in by account alone.
        if(OpenType.DRAVIZA.equals(user.getOpenType())) {
            params.put("password", user.getPassword());
        }
        NetworkClient.getInstance().post(url, params, new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                // A reply without a usable "code" counts as FAIL_CODE and is reported through
                // onFail, together with the server's "desc" text.
                int retCode = response.optInt("code", ResultModel.FAIL_CODE);
                String retMsg = response.optString("desc");
                switch (retCode) {
                    case ResultModel.SUCCESS_CODE:
                        JSONObject result = response.optJSONObject("data");
                        if (result != null) {
                            MAPIUser loggedInUser = parseUser(activity, result);
                            // parseUser never reads a password from the response, so for DRAVIZA
                            // the one the caller supplied is copied onto the returned user.
                            if(OpenType.DRAVIZA.equals(loggedInUser.getOpenType())){
                                loggedInUser.setPassword(user.getPassword());
                            }
                            callback.onSuccess(loggedInUser);
                        }
                        break;
                    default:
                        // Every non-success code goes to onFail unchanged. Codes that authenticate
                        // handles specially, such as USER_IS_NOT_EXIST, are not treated
                        // differently here, so no automatic registration happens on this path.
                        callback.onFail(retCode, retMsg);
                        break;
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Transport failures pass the network client's own code and message straight to
                // the caller.
                callback.onFail(errorCode, errorMsg);
            }
        });
    }

    /**
     * Submit role info.
     *
     * @param activity  the activity
     * @param roleId    the role id
     * @param roleName  the role name
     * @param zoneId    the zone id
     * @param zoneName  the zone name
     * @param roleLevel the role level
     */
    public void submitRoleInfo(final Activity activity, String roleId, String roleName, String zoneId, String zoneName, String roleLevel) {
        // With no stored login user, the method returns silently. No role info is saved, no
        // request is sent and no package upload happens.
        MAPIUser mAPIUser = SdkPreferences.getCurrentLoginUser(activity);
        if (null == mAPIUser) {
            return;
        }
        // This map is the request body and is also the payload handed to PackageChecker below, so
        // any key added here reaches both.
        final Map<String, String> params = new HashMap<>();
        params.put("level", roleLevel);
        params.put("roleId", roleId);
        params.put("roleName", roleName);
        params.put("serverId", zoneId);
        params.put("serverName", zoneName);
        params.put("model", DeviceUtils.getModel());
        params.put("serial", DeviceUtils.getSerial());
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setRoleId(roleId);
        roleInfo.setRoleName(roleName);
        roleInfo.setZoneId(zoneId);
        roleInfo.setZoneName(zoneName);
        roleInfo.setRoleLevel(roleLevel);
        // The role is stored locally before the request is sent, so it is saved whatever the
        // server later answers.
        SdkPreferences.setRoleInfo(activity, roleInfo);
        String url = ApiUrls.getInstance().getRolesUrl();
        // Posted with the current user's token. Both success and error replies are handled without
        // informing the caller.
        NetworkClient.getInstance().post(url, params, mAPIUser.getToken(), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                int retCode = response.optInt("code", ResultModel.FAIL_CODE);
                switch (retCode) {
                    case ResultModel.SUCCESS_CODE:
                        try {
                            JSONObject result = response.getJSONObject("data");
                            // "isCreate" true means the server created this role on this call. In
                            // that case "af_create_role" goes to AppsFlyer, Facebook and the SDK
                            // event bus, and also to Firebase when Play services are available.
                            if (result.optBoolean("isCreate")) {
                                AppsFlyerLib.getInstance().trackEvent(activity, "af_create_role",
                                        null);
                                AppEventsLogger.newLogger(activity).logEvent("af_create_role", null);
                                // Firebase is called only when Google Play services report
                                // SUCCESS. Otherwise only the Firebase event is skipped.
                                if (ConnectionResult.SUCCESS == GoogleApiAvailability.getInstance()
                                        .isGooglePlayServicesAvailable(activity))
                                    FirebaseAnalytics.getInstance(activity).logEvent("af_create_role", null);
                                EventPublisher.instance().publish(SDKEventKey.ON_IGWORKS_RETENTION, activity.getBaseContext(), "af_create_role", "");
                            }
                            LogHelper.logWithCaller("submit roleInfo success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
        // This runs right after the request is started, without waiting for its reply, so packages
        // are uploaded even if the role submission fails.
        if (checkEnabled) {
            PackageChecker.uploadPackages(params);
        }
    }


    /**
     * Called only from authenticate after the server reports USER_IS_NOT_EXIST. The same parameter
     * map used for the failed login is posted as the registration request.
     */
    private void register(final Activity activity, final Map<String, String> params, final MapDataCallback callback) {
         String url = ApiUrls.getInstance().getRegisterUrl();
        NetworkClient.getInstance().post(url, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                int retCode = response.optInt("code", ResultModel.FAIL_CODE);
                String retMsg = response.optString("desc");
                switch (retCode) {
                    case ResultModel.SUCCESS_CODE:
                        JSONObject result = response.optJSONObject("data");
                        if (result != null) {
                            Map<String, Object> values = new HashMap<>();
                            // A missing "openType" becomes "" in the analytics values. The bus
                            // event below is passed the raw value, which may be null.
                            values.put("from",params.get("openType")==null?"":params.get("openType"));
                            AppsFlyerLib.getInstance().trackEvent(activity,
                                    "af_complete_registration", values);

                            Bundle bundle = new Bundle();
                            bundle.putString("from",params.get("openType")==null?"":params.get("openType"));
                            AppEventsLogger.newLogger(activity).logEvent("fb_mobile_complete_registration", bundle);
                            if (ConnectionResult.SUCCESS == GoogleApiAvailability.getInstance()
                                    .isGooglePlayServicesAvailable(activity))
                                FirebaseAnalytics.getInstance(activity).logEvent("sign_up", bundle);
                            EventPublisher.instance().publish(SDKEventKey.ON_IGWORKS_RETENTION, activity.getBaseContext(), "af_complete_registration", params.get("openType"));
                            // Passes the new user's "id" and 1 to
                            // SdkPreferences.isProtocolDialogShown. Its return value is not used.
                            SdkPreferences.isProtocolDialogShown(activity,result.optString("id"),1);
                            // The original request parameters are returned, not server data, so
                            // authenticate can log in again with exactly the credentials just
                            // registered.
                            callback.onSuccess(params);
                        }
                        break;
                    default:
                        // Registration failures use the server's code and "desc". authenticate
                        // forwards them unchanged to its own caller.
                        callback.onFail(retCode, retMsg);
                        break;
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onFail(errorCode, errorMsg);
            }
        });
    }

    /**
     * Authenticate a user
     * @param activity the activity
     * @param params   the login params
     * @param callback the result callback
     */
    public void authenticate(final Activity activity, final Map<String, String> params, final UserUpdateCallback callback) {
        // Uses the same login URL as login, but posts the caller's map as-is, so that map decides
        // which fields are sent.
        String url = ApiUrls.getInstance().getLoginUrl();
        NetworkClient.getInstance().post(url, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                final int retCode = response.optInt("code", ResultModel.FAIL_CODE);
                final String retMsg = response.optString("desc");
                LogHelper.logWithCaller("authenticate code: " + retCode + ", desc: " + retMsg);
                switch (retCode) {
                    case ResultModel.SUCCESS_CODE:
                        JSONObject result = response.optJSONObject("data");
                        if (result != null) {
                            MAPIUser user = parseUser(activity, result);
                            callback.onSuccess(user);
                        } else {
                            // Unlike login, a success code without a "data" object is reported as
                            // a failure carrying the success code.
                            callback.onFail(retCode, retMsg);
                        }

                        break;
                    // For example, a first sign-in with an unknown account returns
                    // USER_IS_NOT_EXIST. register then posts the same map, and on success
                    // authenticate is called again with it, so the second login finds the new
                    // account and reaches the success branch.
                    case ResultModel.USER_IS_NOT_EXIST://Auto register
                        register(activity, params, new MapDataCallback() {
                            @Override
                            public void onSuccess(Map<String, String> data) {
                                authenticate(activity, data, callback);
                            }

                            @Override
                            public void onFail(int errorCode, String errorMessage) {
                                callback.onFail(errorCode, errorMessage);
                            }
                        });
                        break;
                    // Handled the same way as the default branch. The server's code and "desc" go
                    // to the caller.
                    case ResultModel.ACCOUNT_OR_PWD_ERROR_CODE:
                        callback.onFail(retCode, retMsg);
                        break;
                    default:
                        callback.onFail(retCode, retMsg);
                        break;
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Only this transport-error path dismisses the loading dialog within this method.
                // The reply paths above leave it as it is.
                LoadingDialog.getInstance().dismissLoadingDialog();
                callback.onFail(errorCode, errorMsg);
            }
        });
    }

    /**
     * Bind accounts.
     *
     * @param activity - the activity
     * @param params   - the bind params
     * @param callback - the result callback
     */
    public void bindAccount(final Activity activity, final Map<String, String> params, final MapResultCallback callback) {
        // With no stored user, the method fails at once with USER_IS_NOT_EXIST and a localised
        // message, and dismisses the loading dialog before returning.
        MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
        if (null == user) {
            callback.onFail(ResultModel.USER_IS_NOT_EXIST, activity.getString(AppResourceHelper.getStringId(activity, "bbg_tips_account_exception")));
            LoadingDialog.getInstance().dismissLoadingDialog();
            return;
        }
        String url = ApiUrls.getInstance().getAccountsUrl();
        NetworkClient.getInstance().post(url, params, user.getToken(), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                int retCode = response.optInt("code", ResultModel.FAIL_CODE);
                String retMsg = response.optString("desc");
                switch (retCode) {
                    case ResultModel.SUCCESS_CODE:
                        JSONObject result = response.optJSONObject("data");
                        if (result != null) {
                            MAPIUser user = parseUser(activity, result);
                            // The server returns the user after binding. That parsed user replaces
                            // the stored current login user, so later token-based calls use its
                            // token.
                            SdkPreferences.setCurrentLoginUser(activity, user);
                            // The caller receives the request parameters it passed in, not the
                            // reply data.
                            callback.onSuccess(params);
                        }
                        break;
                    case ResultModel.ACCOUNT_EXIST:
                        callback.onFail(retCode, retMsg);
                        break;
                    case ResultModel.ACCOUNT_BIND_EXIST:
                        // ACCOUNT_BIND_EXIST reports a localised message instead of the server
                        // text, while ACCOUNT_EXIST above keeps the server's "desc".
                        callback.onFail(retCode, activity.getString(AppResourceHelper.getStringId(activity, "bbg_tips_account_exist")));
                        break;
                    default:
                        callback.onFail(retCode, retMsg);
                        break;
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onFail(errorCode, errorMsg);
            }
        });
    }

    /**
     * Create order.
     *
     * @param activity the activity
     * @param params   the params
     * @param callBack the result callback
     */
    public void createOrder(final Activity activity, final Map<String, String> params, final CreateOrderCallback callBack) {
        MAPIUser mUser = SdkPreferences.getCurrentLoginUser(activity);
        if (null == mUser) {
            // Fails through the callback with USER_IS_NOT_EXIST when no user is stored. No order
            // request is sent.
            callBack.CreateOrderFail(ResultModel.USER_IS_NOT_EXIST, activity.getString(AppResourceHelper.getStringId(activity, "bbg_tips_account_exception")));
            return;
        }
        String url = ApiUrls.getInstance().getOrdersUrl();
        NetworkClient.getInstance().post(url, params, mUser.getToken(), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                int retCode = response.optInt("code", ResultModel.FAIL_CODE);
                String retMsg = response.optString("desc");
                switch (retCode) {
                    case ResultModel.SUCCESS_CODE:
                        JSONObject result = response.optJSONObject("data");
                        if (result != null) {
                            // A missing "orderNum" yields "", which is still reported as success.
                            String orderNumber = result.optString("orderNum");
                            callBack.CreateOrderSuccess(orderNumber);
                        }
                        break;
                    case ResultModel.ORDER_EXIST:
                        // A duplicate order is reported with this fixed English text rather than
                        // the server's "desc".
                        callBack.CreateOrderFail(retCode, "Create order failed");

                        break;
                    case ResultModel.REFRESH_TOKEN:
                        // The message is prefixed with the numeric code and a colon, for example
                        // the code value followed by ":" and the localised account-exception text.
                        // The same string is then shown as a toast.
                        callBack.CreateOrderFail(ResultModel.REFRESH_TOKEN, ResultModel.REFRESH_TOKEN + ":" + activity.getString(AppResourceHelper.getStringId(activity, "bbg_tips_account_exception")));
                        // The toast is posted through runOnUiThread, so it is shown on the main
                        // thread whatever thread this callback runs on.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, ResultModel.REFRESH_TOKEN + ":" + activity.getString(AppResourceHelper.getStringId(activity, "bbg_tips_account_exception")), Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    default:
                        callBack.CreateOrderFail(retCode, retMsg);
                        break;
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callBack.CreateOrderFail(errorCode, errorMsg);
            }
        });
    }

    /**
     * Verify pay success.
     * @param activity the activity
     * @param orderNum the order number
     * @param params   the payment params
     * @param callback the result callback
     */
    public void verifyPayment(final Activity activity, String orderNum, final Map<String, String> params, final VerifyPayCallback callback) {
        MAPIUser mUser = SdkPreferences.getCurrentLoginUser(activity);
        if (null == mUser) {
            callback.VerifyPayFail(ResultModel.USER_IS_NOT_EXIST, activity.getString(AppResourceHelper.getStringId(activity, "bbg_tips_account_exception")));
            return;
        }
        // The URL is the order detail base with the order number and "/payments" appended. For
        // example, a base ending in "orders/" and order "123" gives "orders/123/payments".
        String url = ApiUrls.getInstance().getOrderDetailUrl() + orderNum + "/payments";
        NetworkClient.getInstance().post(url, params, mUser.getToken(), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                int retCode = response.optInt("code", ResultModel.FAIL_CODE);
                String retMsg = response.optString("desc");
                switch (retCode) {
                    case ResultModel.SUCCESS_CODE:
                        JSONObject result = response.optJSONObject("data");
                        if (result != null) {
                            // This local variable shadows the method's orderNum parameter, so the
                            // callback receives the order number from the server reply, or "" if
                            // the reply has none.
                            String orderNum = result.optString("orderNum");
                            callback.VerifyPaySuccess(orderNum);
                        }
                        break;
                    default:
                        callback.VerifyPayFail(retCode, retMsg);
                        break;
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.VerifyPayFail(errorCode, errorMsg);
            }
        });
    }

    /**
     * The method is to parse user info
     * @param activity the activity
     * @param result   the user data
     * @return the parsed user
     */
    public MAPIUser parseUser(Activity activity, JSONObject result) {
        // Every field is read leniently. Missing string keys become "" and missing "isCreate"
        // becomes 0, so a sparse object still yields a user.
        String token = result.optString("accessToken");
        String refreshToken = result.optString("refreshToken");
        String openType = result.optString("openType");
        String userId = result.optString("id");
        int isCreate = result.optInt("isCreate", 0);
        String account = result.optString("account");
        String email = result.optString("email", "");
        // "gameId" is read as an int and then widened to long.
        long gameId = result.optInt("gameId");
        String mobile = result.optString("mobile", "");
        String nickName = result.optString("nickName", "");
        String uid = result.optString("uid", "");
        // Each parse also sets the AppsFlyer customer id and the Crashlytics user identifier and
        // open type, so analytics follow the most recently parsed user.
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
        Crashlytics.setUserIdentifier(userId);
        Crashlytics.setString("openType", openType);
        MAPIUser user = new MAPIUser();
        user.setToken(token);
        user.setRefreshToken(refreshToken);
        user.setOpenType(openType);
        user.setId(userId);
        user.setIsCreate(isCreate);
        user.setEmail(email);
        user.setAccount(account);
        user.setGameId(gameId);
        user.setMobile(mobile);
        user.setNickName(nickName);
        user.setUid(uid);
        // For DRAVIZA accounts the nickname is always overwritten with the account name, whatever
        // the server sent.
        if (OpenType.DRAVIZA.equals(openType)) {
            user.setNickName(account);
        }
        // An "isCreate" value of 1 means the server created the account during this login. The
        // same registration events that register sends are sent here, with the reply's open type
        // as "from".
        if (isCreate == 1) {
            Map<String, Object> values = new HashMap<>();
            values.put("from",openType);
            AppsFlyerLib.getInstance().trackEvent(activity,
                    "af_complete_registration", values);
            Bundle bundle = new Bundle();
            bundle.putString("from",openType);
            AppEventsLogger.newLogger(activity).logEvent("fb_mobile_complete_registration", bundle);
            if (ConnectionResult.SUCCESS == GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(activity))
                FirebaseAnalytics.getInstance(activity).logEvent("sign_up", bundle);
            EventPublisher.instance().publish(SDKEventKey.ON_IGWORKS_RETENTION, activity.getBaseContext(), "af_complete_registration", openType);
        }
        // The returned user is not stored here. bindAccount saves it itself, while login and
        // authenticate hand it to their callbacks.
        return user;
    }
}
