/*
 * Processes payment-result intents on the service's worker thread. The intent extras are copied
 * into a PaymentResult and posted, with the logged-in user's token, to the order's payments
 * endpoint. A success reply that names an order number removes the stored result from
 * SdkPreferences. A "loseOrder" analytics event with device details is then logged if Google Play
 * services are available, and the lifecycle callbacks only add log lines.
 */
package com.draviza.sdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.lib.network.callback.ResponseCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.util.DeviceUtils;
import com.draviza.sdk.util.SdkPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DraviZaService extends IntentService {

  public DraviZaService() {
    super("DraviZaService");
  }

  /**
   * Only the "handle_payment_result_action" action is processed; any missing extra is copied into
   * the PaymentResult as null.
   */
  @Override protected void onHandleIntent(Intent intent) {
    // handle intent
    if ("handle_payment_result_action".equals(intent.getAction())) {
      PaymentResult paymentResult = new PaymentResult();
      paymentResult.setPurchaseDate(intent.getStringExtra("purchaseDate"));
      paymentResult.setProtocolVersion(intent.getStringExtra("protocolVersion"));
      paymentResult.setSignature(intent.getStringExtra("signature"));
      paymentResult.setPayToken(intent.getStringExtra("payToken"));
      paymentResult.setPayResult(intent.getStringExtra("payResult"));
      paymentResult.setChannelOrderNum(intent.getStringExtra("channelOrderNum"));
      paymentResult.setOrderNum(intent.getStringExtra("orderNum"));
      // The analytics event below does not depend on this report: it is logged even when no user
      // is logged in or the server rejects the result.
      reportPaymentResult(paymentResult);
      //firebase  丢单log
      try {
        Bundle params = new Bundle();
        params.putString("PackageName", getPackageName());
        params.putString("DeviceId", ApiUrls.getInstance().getGameInfo().getDeviceId());
        params.putString("Version", "Android " + android.os.Build.VERSION.RELEASE);
        params.putString("Model", "Android " + android.os.Build.MODEL);
        params.putString("Brand", android.os.Build.BRAND);
        params.putString("NetWork", DeviceUtils.getNetworkType(this));
        params.putString("Language", Locale.getDefault().getLanguage());
        // The event is logged only when the availability check returns SUCCESS.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext())==ConnectionResult.SUCCESS) {
          FirebaseAnalytics.getInstance(this).logEvent("loseOrder", params);
        }
      }catch (Exception e) {

      }
    }
  }

  private void reportPaymentResult(PaymentResult result) {
    MAPIUser mapiUser = SdkPreferences.getCurrentLoginUser(this);
    // With no logged-in user there is no token, so nothing is posted and the stored result is
    // kept.
    if (mapiUser == null) return;
    Map<String, String> params = new HashMap<>();
    params.put("orderNum", result.getOrderNum());
    params.put("payResult", result.getPayResult());
    params.put("payToken", result.getPayToken());
    params.put("signature", result.getSignature());
    params.put("channelOrderNum", result.getChannelOrderNum());
    params.put("purchaseDate", result.getPurchaseDate());
    params.put("protocolVersion", result.getProtocolVersion());
    // The order number is appended to the order detail URL, so orderNum "A1" gives the order
    // detail URL followed by "A1/payments".
    String url = ApiUrls.getInstance().getOrderDetailUrl() + result.getOrderNum() + "/payments";

    NetworkClient.getInstance().post(url, params, mapiUser.getToken(), new ResponseCallback() {
      @Override public void onSuccess(JSONObject response) {
        // A reply without "code" is treated as FAIL_CODE and falls through to default, leaving the
        // stored result in place.
        int errorCode = response.optInt("code", ResultModel.FAIL_CODE);
        LogHelper.logWithCaller("handlePaymentResult=" + response.toString());
        switch (errorCode) {
          case ResultModel.SUCCESS_CODE:
            String orderNum = null;
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
              orderNum = data.optString("orderNum");
            }
            // A success reply whose data holds no non-empty orderNum keeps the stored result.
            if (orderNum == null || "".equals(orderNum)) {
              break;
            }
            // 删除成功的订单详细信息
            SdkPreferences.removePaymentResult(getApplicationContext(), result);
            break;
          default:
            break;
        }
      }

      // Network errors are ignored, so the stored result is kept.
      @Override public void onError(int errorCode, String message) {

      }
    });
  }

  @Override public void onCreate() {
    LogHelper.logWithCaller("DraviZa Service onCreate");
    super.onCreate();
  }

  @Override public void onDestroy() {
    LogHelper.logWithCaller("DraviZa Service onDestroy");
    super.onDestroy();
  }
}
