/*
 * Wraps the customer-service HTTP endpoints: submitting and listing questions, loading and rating
 * replies, closing or deleting a question, fetching upload credentials and posting feedback. Each
 * method takes its token either from the logged-in user in SdkPreferences, from a MAPIUser
 * argument, or as a plain string, and sends it through NetworkClient with a URL from ApiUrls. The
 * ResponseCallback handlers read "code" and "desc" from the reply JSON and send SUCCESS_CODE to
 * the caller's onSuccess and other codes to onFailure. Most handlers also dismiss the shared
 * LoadingDialog, which closes a dialog that this class or the caller opened before the request.
 */
package com.draviza.sdk.api;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.draviza.sdk.SdkManager;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.customerservice.callback.CancelCallback;
import com.draviza.sdk.customerservice.callback.CloseCallback;
import com.draviza.sdk.customerservice.callback.FeedbackCallback;
import com.draviza.sdk.customerservice.callback.JsonArrayCallback;
import com.draviza.sdk.customerservice.callback.JsonArrayListener;
import com.draviza.sdk.customerservice.callback.JsonObjectCallback;
import com.draviza.sdk.customerservice.callback.ReplyCallback;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.lib.network.callback.ResponseCallback;
import com.draviza.sdk.util.AppResourceHelper;
import com.draviza.sdk.util.DeviceUtils;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.SdkPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton: the private constructor leaves getInstance as the only way to obtain the object.
 */
public class CustomerServiceApi {
    private CustomerServiceApi() {
    }

    public static CustomerServiceApi getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * Holder idiom: the JVM initialises InstanceHolder, and with it the single instance, on the
     * first getInstance call. Class initialisation is thread-safe, so no locking is needed.
     */
    private static class InstanceHolder {
        private static final CustomerServiceApi instance = new CustomerServiceApi();
    }

    /**
     * Posts a reply text to an existing question, with fromUser sent as "0". If no user is logged
     * in, or the user's id is empty, it calls onFailure with USER_IS_NOT_EXIST and the
     * "bbg_tips_account_exception" string, and sends no request.
     */
    public void submitQuestion(final Activity activity, long questionId, String content, final ReplyCallback callback) {
        MAPIUser mapiUser = SdkPreferences.getCurrentLoginUser(activity);
        if (mapiUser == null || TextUtils.isEmpty(mapiUser.getId())) {
            callback.onFailure(ResultModel.USER_IS_NOT_EXIST, activity.getString(AppResourceHelper.getStringId(activity, "bbg_tips_account_exception")));
            return;
        }


        String url = ApiUrls.getInstance().getComplaintReplicationsUrl();
        Map<String, String> params = new HashMap<>();
        // Concatenating with "" turns the long into decimal text, so 42 becomes "42".
        params.put("questionId", questionId + "");
        params.put("content", content);
        params.put("fromUser", "0");

        NetworkClient.getInstance().post(url, params, mapiUser.getToken(), new ResponseCallback() {

            @Override
            public void onError(int code, String msg) {
                callback.onFailure(code, msg);
                LoadingDialog.getInstance().dismissLoadingDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                // optInt falls back to FAIL_CODE when "code" is missing or not a number, so a
                // malformed reply reaches onFailure and not onSuccess. The same applies in every
                // handler below.
                int code = jsonObject.optInt(ResultModel.STATUS_CODE_KEY, ResultModel.FAIL_CODE);
                String msg = jsonObject.optString(ResultModel.MSG_KEY);
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        callback.onSuccess();
                        break;
                    default:
                        callback.onFailure(code, msg);
                        break;
                }
            }
        });

    }

    /**
     * Fetches one page of at most 100 replies for a question. The login check is the same as in
     * submitQuestion. The loading dialog is shown only after that check passes, so the early
     * failure leaves no dialog open.
     */
    public void loadReplies(final Activity activity, long questionId, final JsonArrayCallback callback) {
        MAPIUser mapiUser = SdkPreferences.getCurrentLoginUser(activity);
        if (mapiUser == null || TextUtils.isEmpty(mapiUser.getId())) {
            callback.onFailure(ResultModel.USER_IS_NOT_EXIST, activity.getString(AppResourceHelper.getStringId(activity, "bbg_tips_account_exception")));
            return;
        }
        LoadingDialog.getInstance().showLoading(activity);
        // No separator is inserted, so questionId 42 yields the replies base URL with "42"
        // appended directly.
        String url = ApiUrls.getInstance().getComplaintReplicationUrl() + String.valueOf(questionId);
        Map<String, String> params = new HashMap<>();
        // Only page "0" is requested, so replies beyond the first 100 are not loaded.
        params.put("pageNo", "0");
        params.put("pageSize", "100");

        NetworkClient.getInstance().get(url, params, mapiUser.getToken(), new ResponseCallback() {

            @Override
            public void onError(int code, String msg) {
                callback.onFailure(code, msg);
                LoadingDialog.getInstance().dismissLoadingDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d("ReplyResponse", jsonObject.toString());
                LoadingDialog.getInstance().dismissLoadingDialog();
                int code = jsonObject.optInt(ResultModel.STATUS_CODE_KEY, ResultModel.FAIL_CODE);
                String msg = jsonObject.optString(ResultModel.MSG_KEY);
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        // The reply list sits at data.list. If "list" is absent, optJSONArray
                        // yields null and that null is passed to onSuccess.
                        JSONArray jsonArray = jsonObject.optJSONObject(ResultModel.RESULT_KEY).optJSONArray("list");
                        callback.onSuccess(jsonArray);
                        break;
                    // For code 110013 the server's desc is replaced by the code, a colon and the
                    // localized account-exception text, for example "110013:" followed by that
                    // message.
                    case ResultModel.REFRESH_TOKEN:
                        callback.onFailure(ResultModel.REFRESH_TOKEN, ResultModel.REFRESH_TOKEN + ":" +
                                activity.getString(AppResourceHelper.getStringId(activity, "bbg_tips_account_exception")));
                        break;
                    default:
                        callback.onFailure(code, msg);
                        break;
                }
            }
        });
    }


    /**
     * Closes the question: posts with no body to the question's URL. On success no payload is
     * passed on, only onSuccess.
     */
    public void closeQuestion(Activity activity, long questionId, final CloseCallback callback) {
        MAPIUser mapiUser = SdkPreferences.getCurrentLoginUser(activity);
        if (mapiUser == null || TextUtils.isEmpty(mapiUser.getId())) {
            callback.onFailure(ResultModel.USER_IS_NOT_EXIST, activity.getString(AppResourceHelper.getStringId(activity, "bbg_tips_account_exception")));
            return;
        }
        // Shown only after the login check passes; both callback paths dismiss it.
        LoadingDialog.getInstance().showLoading(activity);
        String url = ApiUrls.getInstance().getComplaintUrl() + String.valueOf(questionId);

        NetworkClient.getInstance().post(url, null, mapiUser.getToken(), new ResponseCallback() {

            @Override
            public void onError(int code, String msg) {
                callback.onFailure(code, msg);
                LoadingDialog.getInstance().dismissLoadingDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                int code = jsonObject.optInt(ResultModel.STATUS_CODE_KEY, ResultModel.FAIL_CODE);
                String msg = jsonObject.optString(ResultModel.MSG_KEY);
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        callback.onSuccess();
                        break;
                    default:
                        callback.onFailure(code, msg);
                        break;
                }
            }
        });
    }


    //评价这一条客服回复是否有效
    public void rateReply(Activity activity, long id, int rating, String token) {
        // Takes the token directly instead of reading the logged-in user. The reply id is appended
        // to the replies URL and is also sent as replyId, with the rating sent as star, so id 7
        // and rating 5 give replyId "7" and star "5".
        String url = ApiUrls.getInstance().getComplaintReplicationUrl() + String.valueOf(id);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("replyId", String.valueOf(id));
        params.put("star", String.valueOf(rating));

        // Uses the raw OkHttp Callback, so no code or desc parsing happens and nothing is reported
        // back on either outcome.
        NetworkClient.getInstance().postWithCallback(url, params, token, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("ReplyResponse", response.toString());
                // Closing the Response releases its connection; the body is never read.
                response.close();
            }
        });
    }

    /**
     * Lists the user's questions for the current game, as page "0" of size 50. mapiUser must be
     * non-null because its id and token are read with no check. No dialog is shown here, but both
     * paths call dismissLoadingDialog.
     */
    public void loadQuestionList(final Activity activity, MAPIUser mapiUser, final JsonArrayListener callback) {

        Map<String, String> params = new HashMap<>();
        // The game id comes from SdkManager, not from the user.
        params.put("gameId", SdkManager.getInstance().getGameId());
        params.put("userId", mapiUser.getId());
        params.put("pageNo", "0");
        params.put("pageSize", "50");

        NetworkClient.getInstance().get(ApiUrls.getInstance().getComplaintsUrl(), params, mapiUser.getToken(), new ResponseCallback() {

            @Override
            public void onError(int code, String msg) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                callback.onFailure(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                int code = jsonObject.optInt(ResultModel.STATUS_CODE_KEY, ResultModel.FAIL_CODE);
                String msg = jsonObject.optString(ResultModel.MSG_KEY);
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        // The same data.list extraction as in loadReplies; a missing "list" passes
                        // null to onSuccess.
                        JSONArray jsonArray = jsonObject.optJSONObject(ResultModel.RESULT_KEY).optJSONArray("list");
                        callback.onSuccess(jsonArray);
                        break;
                    case ResultModel.REFRESH_TOKEN:
                        callback.onFailure(ResultModel.REFRESH_TOKEN, ResultModel.REFRESH_TOKEN + ":" +
                                activity.getString(AppResourceHelper.getStringId(activity, "bbg_tips_account_exception")));
                        break;
                    default:
                        callback.onFailure(code, msg);
                        break;
                }
            }
        });


    }

    /**
     * Sends an HTTP DELETE with no params to the complaint base URL with the id appended. There is
     * no login check, so the caller must pass a non-null user. The dialog is shown at once and
     * dismissed in every callback branch.
     */
    public void cancelQuestion(final Activity activity, long id, MAPIUser mapiUser, final CancelCallback callback) {
        LoadingDialog.getInstance().showLoading(activity);
        String url = ApiUrls.getInstance().getComplaintUrl() + String.valueOf(id);

        NetworkClient.getInstance().delete(url, null, mapiUser.getToken(), new ResponseCallback() {

            @Override
            public void onError(int code, String msg) {
                callback.onFailure(code, msg);
                LoadingDialog.getInstance().dismissLoadingDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt(ResultModel.STATUS_CODE_KEY, ResultModel.FAIL_CODE);
                String msg = jsonObject.optString(ResultModel.MSG_KEY);
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        // The dialog is dismissed after the callback returns, so the callback runs
                        // while it is still showing.
                        callback.onSuccess();
                        LoadingDialog.getInstance().dismissLoadingDialog();
                        break;
                    default:
                        callback.onFailure(code, msg);
                        LoadingDialog.getInstance().dismissLoadingDialog();
                        break;
                }
            }
        });

    }


    /**
     * Fetches the object at data.credentials from the files-token URL. No loading dialog is shown
     * or dismissed here.
     */
    public void loadCredentials(final Activity activity, MAPIUser mapiUser, final JsonObjectCallback callback) {
        String url = ApiUrls.getInstance().getFilesTokenUrl();

        NetworkClient.getInstance().get(url, null, mapiUser.getToken(), new ResponseCallback() {

            @Override
            public void onError(int code, String msg) {
                callback.onFailure(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt(ResultModel.STATUS_CODE_KEY, ResultModel.FAIL_CODE);
                String msg = jsonObject.optString(ResultModel.MSG_KEY);
                JSONObject credentials = null;
                try {
                    // getJSONObject throws instead of returning null, so a missing "data" or
                    // "credentials" object lands in the catch and leaves credentials null.
                    credentials = jsonObject.getJSONObject("data").getJSONObject("credentials");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A reply without credentials fails even when code is SUCCESS_CODE. For example,
                // {"code":0} with no data gives onFailure(0, ""), because optString returns "" for
                // a missing key.
                if (credentials == null) {
                    callback.onFailure(code, msg);
                    return;
                }
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        callback.onSuccess(credentials);
                        break;
                    default:
                        callback.onFailure(code, msg);
                        break;
                }
            }

        });
    }

    /**
     * Creates a question by POSTing feedback to the complaints URL, the same URL that
     * loadQuestionList reads with GET. It uses the same login check as submitQuestion and no
     * loading dialog.
     */
    public void submitFeedback(final Activity activity,
                               String category,
                               String desc,
                               String images,
                               String roleId,
                               String roleName,
                               String serverId,
                               String serverName,
                               final FeedbackCallback callback) {
        MAPIUser mapiUser = SdkPreferences.getCurrentLoginUser(activity);
        if (mapiUser == null || TextUtils.isEmpty(mapiUser.getId())) {
            callback.onFailure(ResultModel.USER_IS_NOT_EXIST, activity.getString(AppResourceHelper.getStringId(activity, "bbg_tips_account_exception")));
            return;
        }


        String url = ApiUrls.getInstance().getComplaintsUrl();
        Map<String, String> params = new HashMap<>();

        // The role and server fields are sent only when both roleId and serverId are non-null.
        // roleName and serverName are then added as given, even if null.
        if (roleId != null &&
                serverId != null) {
            params.put("roleId", roleId);
            params.put("roleName", roleName);
            params.put("serverId", serverId);
            params.put("serverName", serverName);
        }

        params.put("type", category);
        params.put("content", desc);
        // os is always "android"; osVersion and model come from DeviceUtils.
        params.put("os", "android");
        params.put("osVersion", DeviceUtils.getSdkVersion());
        params.put("model", DeviceUtils.getModel());

        // images is passed through unchanged as the single picUrl value.
        params.put("picUrl", images);

        NetworkClient.getInstance().post(url, params, mapiUser.getToken(), new ResponseCallback() {

            @Override
            public void onError(int code, String msg) {
                callback.onFailure(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt(ResultModel.STATUS_CODE_KEY, ResultModel.FAIL_CODE);
                String msg = jsonObject.optString(ResultModel.MSG_KEY);
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        callback.onSuccess();
                        break;
                    default:
                        callback.onFailure(code, msg);
                        break;
                }
            }

        });

    }

}
