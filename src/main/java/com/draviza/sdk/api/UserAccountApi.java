/*
 * Runs the SDK's account operations against the server: phone registration, login, phone binding,
 * changing email, mobile and password, sending and checking verification codes, password reset and
 * reading bound contacts. Each public method checks its inputs locally, toasting and returning
 * early when they fail. It then builds a string parameter map and hands it to the NetworkClient
 * singleton, adding the current login user's token from SdkPreferences for signed-in calls. The
 * response callback branches on the JSON "code" field, saves results to SdkPreferences on success
 * and then notifies the caller's callback. The oldPhoneValidatedToken returned by verifyOldPhone,
 * verifyEmailCode or queryBoundMobile is what changeEmail, changeMobile and changePassword send
 * back.
 */
package com.draviza.sdk.api;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.api.model.SaveUser;
import com.draviza.sdk.draviza.callback.BindAccountCallback;
import com.draviza.sdk.draviza.callback.PhoneBindCallback;
import com.draviza.sdk.draviza.callback.RegisterAccountCallback;
import com.draviza.sdk.draviza.callback.ResetPasswordCallback;
import com.draviza.sdk.draviza.callback.ResultCallback;
import com.draviza.sdk.draviza.callback.TextCallback;
import com.draviza.sdk.draviza.callback.TextHandler;
import com.draviza.sdk.draviza.callback.PairCallback;
import com.draviza.sdk.draviza.callback.TextReceiver;
import com.draviza.sdk.draviza.callback.TextNotifier;
import com.draviza.sdk.draviza.callback.TextResponder;
import com.draviza.sdk.draviza.callback.TextListener;
import com.draviza.sdk.draviza.callback.UserCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.util.HashUtils;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.util.StringUtils;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.lib.network.callback.ResponseCallback;

/**
 * Stateless singleton with no fields: everything that lasts between calls lives in SdkPreferences,
 * so each method rereads the current login user when it is called.
 */
public class UserAccountApi {

    /**
     * Private so that the only instance is the one SingletonHolder creates.
     */
    private UserAccountApi() {
    }

    /**
     * The JVM initializes SingletonHolder once, on the first call here, so every caller gets the
     * same instance and concurrent first calls cannot build two.
     */
    public static UserAccountApi getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final UserAccountApi instance = new UserAccountApi();
    }


    /**
     * Does no signing in: on success it records analytics and remembers the account, but never
     * calls setCurrentLoginUser, and callback.onSuccess carries no user. This method never shows
     * the loading dialog and dismisses it only on the two early validation failures. On the
     * network path the dialog stays up for the callback to handle. An early return never calls the
     * callback.
     */
    public void registerByPhone(final Activity activity, final String account, final String password, final String phoneNum, final String verifyCode, final RegisterAccountCallback callback) {
        // "".equals rejects only the empty string; a null phoneNum is not caught here and goes
        // into the map as null.
        if ("".equals(phoneNum)) {
            showToast(activity, activity.getString(R.string.bbg_tips_phone_num_can_not_empty));
            LoadingDialog.getInstance().dismissLoadingDialog();
            return;
        }
        if ("".equals(verifyCode)) {
            showToast(activity, activity.getString(R.string.bbg_tips_verify_code_can_not_empty));
            LoadingDialog.getInstance().dismissLoadingDialog();
            return;
        }
        // The password goes through HashUtils.hash before it is sent, so the server never receives
        // the argument as given.
        final String encryptPwd = HashUtils.hash(password);
        String url = ApiUrls.getInstance().getRegisterUrl();
        Map<String, String> params = new HashMap<>();
        params.put("openType", OpenType.DRAVIZA);
        params.put("account", account);
        params.put("password", encryptPwd);
        params.put("mobile", phoneNum);
        params.put("verifyCode", verifyCode);
        // Posted without a token, because registration happens before any login user exists.
        NetworkClient.getInstance().post(url, params, new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A response with no numeric "code" is read as ResultModel.FAIL_CODE, and its
                // "desc" falls back to org.json's empty string.
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                switch (code) {

                    //成功
                    case ResultModel.SUCCESS_CODE:
                        // The same completed-registration event goes to AppsFlyer, the Facebook
                        // AppEventsLogger and Firebase, all tagged with from=draviza. The Bundle
                        // is built once and reused for the last two.
                        Map<String, Object> afEventValues = new HashMap<>();
                        afEventValues.put("from", "draviza");
                        AppsFlyerLib.getInstance().trackEvent(activity, "af_complete_registration", afEventValues);

                        Bundle bundle = new Bundle();
                        bundle.putString("from", "draviza");
                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, bundle);

                        // Firebase logging is skipped unless Google Play services reports exactly
                        // ConnectionResult.SUCCESS. Any other status, such as an out-of-date or
                        // missing service, drops only the Firebase event.
                        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
                        }

                        // Also published on the SDK's own event bus with the base context, so
                        // listeners there see the registration too.
                        EventPublisher.instance().publish(SDKEventKey.ON_IGWORKS_RETENTION, activity.getBaseContext(), "af_complete_registration", "draviza");
                        // Adds the account to the remembered-user list before the callback runs,
                        // so a login screen opened from onSuccess can already find it.
                        SaveUser saveUser = new SaveUser();
                        saveUser.setAccount(account);
                        saveUser.setPwd(password);
                        SdkPreferences.addRememberedUser(activity, saveUser);

                        callback.onSuccess();
                        break;

                    // 账户已经存在
                    case ResultModel.ACCOUNT_EXIST:
                        // The server's desc is replaced by a local string for an existing account.
                        callback.onError(code, activity.getString(R.string.bbg_tips_account_exist));
                        break;

                    default:
                        callback.onError(code, msg);
                }
            }
        });
    }

    /**
     * Does no local validation and sends no token. On success the parsed user reaches the caller
     * through onUser, but this method does not store it as the current login user. It never shows
     * or dismisses the loading dialog on any path.
     */
    public void loginWithAccount(final Activity activity, final String account, final String password, final UserCallback callback) {
        final String encryptPwd = HashUtils.hash(password);
        String url = ApiUrls.getInstance().getLoginUrl();
        Map<String, String> params = new HashMap<>();
        params.put("openType", OpenType.DRAVIZA);
        params.put("account", account);
        params.put("password", encryptPwd);

        NetworkClient.getInstance().post(url, params, new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                // the response data carries the session token, so only code and desc are logged
                LogHelper.logWithCaller("code=" + code + ", desc=" + msg);
                switch (code) {
                    //成功
                    case ResultModel.SUCCESS_CODE:
                        JSONObject jsonObj = jsonObject.optJSONObject("data");
                        // A success code without a "data" object is still reported through
                        // onError, keeping the server's code and desc.
                        if (jsonObj != null) {
                            // ApiManager.parseUser turns the data object into a user. The hashed
                            // password is then set on it, the same value that was sent in the
                            // request.
                            MAPIUser user = ApiManager.getInstance().parseUser(activity, jsonObj);
                            user.setPassword(encryptPwd);
                            SaveUser saveUser = new SaveUser();
                            saveUser.setAccount(account);
                            saveUser.setPwd(password);
                            SdkPreferences.addRememberedUser(activity, saveUser);
                            callback.onUser(user);
                        } else {
                            callback.onError(code, msg);
                        }
                        break;

                    // 账户不存在或者密码错误
                    case ResultModel.ACCOUNT_OR_PWD_ERROR_CODE:
                        callback.onError(code, activity.getString(R.string.bbg_tips_account_or_pwd_error));
                        break;

                    default:
                        callback.onError(code, msg);
                }
            }
        });
    }

    /**
     * Needs a current login user, whose token authorizes the request. The user the server returns
     * replaces the stored current login user. Like registerByPhone, it dismisses the loading
     * dialog only on its early returns and never calls the callback there.
     */
    public void bindPhoneAccount(final Activity activity, final String account, final String password, final String phoneNum, final String verifyCode, final BindAccountCallback callback) {
        final MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            LoadingDialog.getInstance().dismissLoadingDialog();
            return;
        }

        // Checks run in order: no user, then empty phone, then empty code; the first one that
        // fails decides the toast.
        if ("".equals(phoneNum)) {
            showToast(activity, activity.getString(R.string.bbg_tips_phone_num_can_not_empty));
            LoadingDialog.getInstance().dismissLoadingDialog();
            return;
        }
        if ("".equals(verifyCode)) {
            showToast(activity, activity.getString(R.string.bbg_tips_verify_code_can_not_empty));
            LoadingDialog.getInstance().dismissLoadingDialog();
            return;
        }
        // Hashed before the request, just as in registerByPhone.
        final String encryptPwd = HashUtils.hash(password);
        String url = ApiUrls.getInstance().getAccountsUrl();
        Map<String, String> params = new HashMap<>();
        params.put("openType", OpenType.DRAVIZA);
        params.put("account", account);
        params.put("password", encryptPwd);
        params.put("mobile", phoneNum);
        params.put("verifyCode", verifyCode);

        // The four-argument post overload carries the current user's token as well as the
        // parameters.
        NetworkClient.getInstance().post(url, params, user.getToken(), new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                switch (code) {
                    //成功
                    case ResultModel.SUCCESS_CODE:
                        JSONObject jsonObj = jsonObject.optJSONObject("data");
                        if (jsonObj != null) {
                            MAPIUser mapiUser = ApiManager.getInstance().parseUser(activity, jsonObj);
                            // Sets the hashed password on the returned user only when its open
                            // type equals OpenType.DRAVIZA; users of any other open type keep
                            // whatever parseUser gave them.
                            if (OpenType.DRAVIZA.equals(mapiUser.getOpenType())) {
                                mapiUser.setPassword(encryptPwd);
                            }
                            // From here on, every token-based method in this class reads this new
                            // user, and so uses the token the bind response returned.
                            SdkPreferences.setCurrentLoginUser(activity, mapiUser);

                            SaveUser saveUser = new SaveUser();
                            saveUser.setAccount(account);
                            saveUser.setPwd(password);
                            SdkPreferences.addRememberedUser(activity, saveUser);
                            callback.onSuccess();
                        }
                        break;

                    // 账户已经存在
                    case ResultModel.ACCOUNT_EXIST:
                        // The existing-account case here shows the bbg_hint_account text, a
                        // different string from the one registerByPhone uses.
                        callback.onError(code, activity.getString(R.string.bbg_hint_account));
                        break;

                    // 账户存在异常
                    case ResultModel.REFRESH_TOKEN:
                        // The message puts the code in front of the text with a colon, such as
                        // "<REFRESH_TOKEN>:<account exception text>", and the code is repeated as
                        // the first argument. This lets callers spot the case either way.
                        callback.onError(ResultModel.REFRESH_TOKEN, ResultModel.REFRESH_TOKEN + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;

                    default:
                        callback.onError(code, msg);
                }
            }
        });
    }

    /**
     * Sends the new address, its verification code and the oldPhoneValidatedToken from an earlier
     * check step. Inside the callbacks, the name code means the response code and hides the
     * verification-code parameter. A missing login user only toasts and never reaches the
     * callback.
     */
    public void changeEmail(final Activity activity, final String mail, String code, String oldPhoneValidatedToken, final ResultCallback callback) {
        final MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }

        Map<String, String> params = new HashMap<>();
        // The open type comes from the stored user rather than a fixed constant, so it works for
        // accounts of any open type.
        params.put("openType", user.getOpenType());
        params.put("email", mail);
        params.put("code", code);
        params.put("oldPhoneValidatedToken", oldPhoneValidatedToken);

        // Shown only after the user check passes, and both network outcomes dismiss it, so it
        // never stays up.
        LoadingDialog.getInstance().showLoading(activity);
        NetworkClient.getInstance().post(ApiUrls.getInstance().getV2EmailsUrl(), params, user.getToken(), new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                // The server's desc is toasted before the switch, so the user sees it on success
                // and failure alike, on top of what the callback does.
                showToast(activity, msg);
                switch (code) {
                    //成功
                    case ResultModel.SUCCESS_CODE:
                        // Changes the same user object read at the start and writes it back, so
                        // the stored copy reflects the new email without a fresh fetch.
                        user.setEmail(mail);
                        SdkPreferences.setCurrentLoginUser(activity, user);
                        callback.onSuccess();
                        break;

                    // 账户存在异常
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(ResultModel.REFRESH_TOKEN, ResultModel.REFRESH_TOKEN + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;

                    default:
                        callback.onError(code, msg);
                }
            }
        });
    }

    /**
     * Fire-and-forget: there is no callback, and the outcome reaches the user only as a toast,
     * with the full success response also logged. The email address becomes part of the request
     * path, and the body is sent as null.
     */
    public void sendEmailVerifyCode(final Activity activity, final String mail) {
        final MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }

        // Allows spaces at either end and needs a dotted domain ending in letters. For example, "
        // a.b-c@x-y.com " matches, with "a" as the first word character, ".b-c" as a dotted part,
        // "x" and "-y" as the domain and ".com" as the ending. "a@b" fails because it has no dot
        // before the ending.
        String regEx = "^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
        Pattern pa = Pattern.compile(regEx);
        Matcher ma = pa.matcher(mail);
        if (!ma.matches()) {
            // Unlike showToast, this Toast is made directly on the calling thread and uses the
            // short duration.
            Toast.makeText(activity, activity.getResources().getString(R.string.bbg_tips_email_format_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Shown only once the checks pass, so the early returns above have no dialog to dismiss.
        LoadingDialog.getInstance().showLoading(activity);

        Map<String, String> params = new HashMap<>();
        params.put("email", mail);

        String url = ApiUrls.getInstance().getEmailUrl() + mail + "/verifications";
        NetworkClient.getInstance().post(url, null, user.getToken(), new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                showToast(activity, msg);
                LoadingDialog.getInstance().dismissLoadingDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                String msg = jsonObject.optString("desc");
                showToast(activity, msg);
                LogHelper.logWithCaller(jsonObject.toString());
            }
        });
    }


    /**
     * Sends a PUT to the mobiles URL with the new number in the path, followed by
     * "/verifications". The body carries the code, number, country code and the
     * oldPhoneValidatedToken from an earlier step. On success the stored user's mobile is updated
     * in place, as in changeEmail.
     */
    public void changeMobile(final Activity activity, final String mobile, String countryCode, final String verifyCode, final String oldPhoneValidatedToken, final PhoneBindCallback callback) {
        final MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("verifyCode", verifyCode);
        params.put("mobile", mobile);
        params.put("countryCode", countryCode);
        params.put("oldPhoneValidatedToken", oldPhoneValidatedToken);

        LoadingDialog.getInstance().showLoading(activity);
        NetworkClient.getInstance().put(ApiUrls.getInstance().getV2MobilesUrl() + mobile + "/verifications", params, user.getToken(), new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                // As in changeEmail, desc is toasted for every server response before the switch.
                showToast(activity, msg);
                switch (code) {
                    //成功
                    case ResultModel.SUCCESS_CODE:
                        user.setMobile(mobile);
                        SdkPreferences.setCurrentLoginUser(activity, user);
                        callback.onSuccess();
                        break;

                    // 账户存在异常
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(ResultModel.REFRESH_TOKEN, ResultModel.REFRESH_TOKEN + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;

                    default:
                        callback.onError(code, msg);
                }
            }
        });
    }


    /**
     * Sends no token, so it can be used before login; the number goes in the URL path and the
     * country code in the body. On success the same mobile string is handed back through onText. A
     * server-side failure both toasts and calls onError, while a network failure only calls
     * onError.
     */
    public void sendSmsCode(final Activity activity, final String mobile, String countryCode, final TextNotifier callback) {
        if (StringUtils.isEmpty(mobile)) {
            showToast(activity, activity.getResources().getString(R.string.bbg_tips_phone_num_can_not_empty));
            return;
        }
        LoadingDialog.getInstance().showLoading(activity);

        Map<String, String> params = new HashMap<>();
        params.put("countryCode", countryCode);

        NetworkClient.getInstance().post(ApiUrls.getInstance().getMobileUrl() + mobile, params, new ResponseCallback() {

            @Override
            public void onError(int code, String msg) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                switch (code) {

                    //成功
                    case ResultModel.SUCCESS_CODE:
                        callback.onText(mobile);
                        break;

                    default:
                        showToast(activity, msg);
                        callback.onError(code, msg);
                        break;
                }
            }
        });
    }

    /**
     * Hashes both the old and the new password before sending them with the
     * oldPhoneValidatedToken. On success the stored user gets the hashed new password, and the
     * remembered-user entry is renewed under the account the stored user holds. The server's desc
     * is then passed to onText. A missing user returns before any dialog is shown.
     */
    public void changePassword(Activity activity, String oldPwd, String newPwd, String oldPhoneValidatedToken, final TextCallback callback) {
        final MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        String tips = activity.getResources().getString(R.string.bbg_text_loading);
        // Shows a message-bearing loading dialog; both network outcomes dismiss it.
        LoadingDialog.getInstance().showLoadingWithMessage(activity, tips);

        String url = ApiUrls.getInstance().getV2CipherCodesUrl();

        Map<String, String> params = new HashMap<>();
        params.put("password", HashUtils.hash(oldPwd));
        params.put("newPassword", HashUtils.hash(newPwd));
        params.put("oldPhoneValidatedToken", oldPhoneValidatedToken);

        NetworkClient.getInstance().post(url, params, user.getToken(), new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                switch (code) {

                    //成功
                    case ResultModel.SUCCESS_CODE:
                        // Rehashes newPwd rather than reusing the value sent above, so it depends
                        // on HashUtils.hash giving the same output for the same input.
                        user.setPassword(HashUtils.hash(newPwd));
                        SdkPreferences.setCurrentLoginUser(activity, user);
                        SaveUser saveUser = new SaveUser();
                        saveUser.setAccount(user.getAccount());
                        saveUser.setPwd(newPwd);
                        SdkPreferences.addRememberedUser(activity, saveUser);
                        callback.onText(msg);
                        break;

                    // 账户存在异常
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(ResultModel.REFRESH_TOKEN, ResultModel.REFRESH_TOKEN + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;

                    default:
                        callback.onError(code, msg);
                        break;
                }
            }
        });
    }

    /**
     * Sends no token: the email, the account name and the fixed open type identify the account.
     * The dialog is dismissed in every branch, and a success passes the server's desc to onText
     * rather than a fixed message.
     */
    public void sendPasswordResetEmail(final Activity activity, final String email, String username, final TextHandler callback) {
        String url = ApiUrls.getInstance().getCipherCodeRetrieveUrl();

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("account", username);
        params.put("openType", OpenType.DRAVIZA);

        LoadingDialog.getInstance().showLoading(activity);

        NetworkClient.getInstance().post(url, params, new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                switch (code) {
                    //成功
                    case ResultModel.SUCCESS_CODE:
                        LoadingDialog.getInstance().dismissLoadingDialog();
                        callback.onText(msg);
                        break;

                    default:
                        LoadingDialog.getInstance().dismissLoadingDialog();
                        callback.onError(code, msg);
                        break;
                }
            }
        });
    }

    /**
     * Sends no token; the verification code sent to phoneNum authorizes setting the hashed new
     * password for the account. On success the account is remembered with the new password and
     * desc is toasted before onSuccess.
     */
    public void resetPasswordByMobile(final Activity activity, String phoneNum, final String account, final String newPassword, String verifyCode, final ResetPasswordCallback callback) {

        String url = ApiUrls.getInstance().getMobileRetrieveUrl();

        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("mobile", phoneNum);
        params.put("password", HashUtils.hash(newPassword));
        params.put("verifyCode", verifyCode);
        LoadingDialog.getInstance().showLoading(activity);

        NetworkClient.getInstance().post(url, params, new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
                LoadingDialog.getInstance().dismissLoadingDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                switch (code) {
                    //成功
                    case ResultModel.SUCCESS_CODE:
                        SaveUser saveUser = new SaveUser();
                        saveUser.setAccount(account);
                        saveUser.setPwd(newPassword);
                        SdkPreferences.addRememberedUser(activity, saveUser);
                        showToast(activity, msg);
                        callback.onSuccess();
                        break;

                    default:
                        callback.onError(code, msg);
                }
                // Placed after the switch so that both the success and the error branch close the
                // dialog, in each case after the callback has run.
                LoadingDialog.getInstance().dismissLoadingDialog();

            }
        });
    }

    /**
     * Reads the mobile bound to the current user with a GET, sending no parameters and only the
     * token. It passes on both the number and the oldPhoneValidatedToken from "data", and
     * org.json's optString gives an empty string for a missing key. No loading dialog is used
     * here.
     */
    public void queryBoundMobile(final Activity activity, final PairCallback callback) {
        final MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }

        NetworkClient.getInstance().get(ApiUrls.getInstance().getV2BindPhoneStatusUrl(), null, user.getToken(), new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }


            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                switch (code) {

                    //成功
                    case ResultModel.SUCCESS_CODE:
                        JSONObject jsonObj = jsonObject.optJSONObject("data");
                        String mobile = jsonObj.optString("mobile");
                        String token = jsonObj.optString("oldPhoneValidatedToken");
                        callback.onPair(mobile, token);
                        break;

                    // 账户存在异常
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(ResultModel.REFRESH_TOKEN, ResultModel.REFRESH_TOKEN + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;

                    default:
                        callback.onError(code, msg);
                }
            }
        });
    }

    /**
     * The email counterpart of queryBoundMobile: an authenticated GET whose "data.email" is passed
     * to onText, with the same REFRESH_TOKEN and error handling.
     */
    public void queryBoundEmail(final Activity activity, final TextListener callback) {
        final MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }

        NetworkClient.getInstance().get(ApiUrls.getInstance().getV2BindEmailStatusUrl(), null, user.getToken(), new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                switch (code) {

                    //成功
                    case ResultModel.SUCCESS_CODE:
                        JSONObject jsonObj = jsonObject.optJSONObject("data");
                        String email = jsonObj.optString("email");
                        callback.onText(email);
                        break;

                    // 账户存在异常
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(ResultModel.REFRESH_TOKEN, ResultModel.REFRESH_TOKEN + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;

                    default:
                        callback.onError(code, msg);
                        break;
                }
            }
        });
    }

    /**
     * Asks the server to send a code to the given number for the signed-in user, sending the
     * token, number and country code. Success carries no payload, so onText receives an empty
     * string and callers should treat any onText as done. This method never shows a loading
     * dialog.
     */
    public void sendMobileVerifyCodeForUser(final Activity activity, final String mobile, final String contryCode, final TextNotifier callback) {
        final MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("countryCode", contryCode);
        params.put("mobile", mobile);

        NetworkClient.getInstance().post(ApiUrls.getInstance().getV2SendBindMobileCodeUrl(), params, user.getToken(), new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                switch (code) {
                    //成功
                    case ResultModel.SUCCESS_CODE:
                        callback.onText("");
                        break;

                    default:
                        callback.onError(code, msg);
                        break;
                }
            }
        });
    }

    /**
     * Checks a code sent to the currently bound phone with a PUT. On success it returns the
     * oldPhoneValidatedToken that the change methods above expect. Checks run in order: no user,
     * then an empty code, then an empty mobile. Each failure only toasts and returns, without
     * calling the callback.
     */
    public void verifyOldPhone(final Activity activity, final String mobile, final String verifyCode, final TextReceiver callback) {
        final MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }

        if (StringUtils.isEmpty(verifyCode)) {
            showToast(activity, activity.getResources().getString(R.string.bbg_tips_verify_code_can_not_empty));
            return;
        }

        if (StringUtils.isEmpty(mobile)) {
            showToast(activity, activity.getResources().getString(R.string.bbg_tips_phone_num_can_not_empty));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("verifyCode", verifyCode);

        NetworkClient.getInstance().put(ApiUrls.getInstance().getV2ValidateBindMobileUrl(), params, user.getToken(), new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                switch (code) {
                    //成功
                    case ResultModel.SUCCESS_CODE:
                        JSONObject jsonObj = jsonObject.optJSONObject("data");
                        String oldPhoneValidatedToken = jsonObj.optString("oldPhoneValidatedToken");
                        callback.onText(oldPhoneValidatedToken);
                        break;
                    // 账户存在异常
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(ResultModel.REFRESH_TOKEN, ResultModel.REFRESH_TOKEN + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;
                    default:
                        callback.onError(code, msg);
                        break;
                }
            }
        });
    }

    /**
     * Asks the server to email a code to the address bound to the current user. It sends no body,
     * only the token. There is no callback, so both success and failure reach the user only as a
     * toast of the server's text or the error message.
     */
    public void sendBoundEmailCode(final Activity activity) {
        final MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }

        LoadingDialog.getInstance().showLoading(activity);

        NetworkClient.getInstance().post(ApiUrls.getInstance().getV2SendBindEmailCodeUrl(), null, user.getToken(), new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                showToast(activity, msg);
                LoadingDialog.getInstance().dismissLoadingDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                String msg = jsonObject.optString("desc");
                showToast(activity, msg);
            }
        });
    }

    /**
     * The email counterpart of verifyOldPhone. The entered code goes in a PUT, and the token read
     * from "data.oldPhoneValidatedToken" comes back through onText, ready for changeEmail,
     * changeMobile or changePassword.
     */
    public void verifyEmailCode(final Activity activity, final String verifyCode, final TextResponder callback) {
        final MAPIUser user = SdkPreferences.getCurrentLoginUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }

        if (StringUtils.isEmpty(verifyCode)) {
            showToast(activity, activity.getResources().getString(R.string.bbg_tips_verify_code_can_not_empty));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("verifyCode", verifyCode);

        NetworkClient.getInstance().put(ApiUrls.getInstance().getV2ValidateBindEmailUrl(), params, user.getToken(), new ResponseCallback() {
            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String msg = jsonObject.optString("desc");
                switch (code) {

                    //成功
                    case ResultModel.SUCCESS_CODE:
                        JSONObject jsonObj = jsonObject.optJSONObject("data");
                        String oldPhoneValidatedToken = jsonObj.optString("oldPhoneValidatedToken");
                        callback.onText(oldPhoneValidatedToken);
                        break;

                    // 账户存在异常
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(ResultModel.REFRESH_TOKEN, ResultModel.REFRESH_TOKEN + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;

                    default:
                        callback.onError(code, msg);
                        break;
                }
            }
        });
    }

    /**
     * Posts the toast through runOnUiThread, so the network callbacks above can call it from any
     * thread. Android runs the Runnable at once when it is already on the UI thread. The toast
     * uses the long duration.
     */
    public void showToast(Activity activity, String str) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
            }
        });
    }

}
