/*
 * Runs one in-app purchase through the store's IAP plugin as a short-lived activity. It reads the
 * payment parameters from the launching intent, asks the store for product info to find the price,
 * and creates a server-side order with that price. It then starts the store payment and sends the
 * receipt to the server for verification. Control moves only through callbacks: onCreate, initPay,
 * createOrder, startOneStorePay, then verifyOneStorePayResult together with uploadAppFlyer. Every
 * path ends in one of four result methods, which close the shared loading dialog, publish an
 * outcome event and finish. Results the server does not confirm are stored and handed to a
 * background service, and stored ones are sent again at every start.
 */
package com.draviza.sdk.pay.onestore;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiManager;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.VerifyPayCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.SdkPreferences;
import com.facebook.appevents.AppEventsLogger;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * Started with an SDKParams extra named "sdk_params". It never calls setContentView, so the
 * loading dialog is its only UI of its own.
 */
public class OneStorePayActivity extends FragmentActivity {
    private static final String TAG = "OneStoreActivity";

    /**
     * Only the value "onestore" turns on the onestore_app_id check. Any other non-empty value
     * passes initPay without that check.
     */
    private String payWay;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    private String mCpOrderId;
    private String mProductId;
    /**
     * Starts as the caller's product_name but is replaced by the store's name for the matched
     * product before payment.
     */
    private String mProductName;
    private String mCallbackInfo;
    private String notifyUrl;
    private String oneStoreAppId;

    /**
     * Set from bool_onestore_debug_enable. When it is true, or when
     * LogHelper.applyAppsFlyerDebug() is true, the plugin opens in "development" instead of
     * "release".
     */
    private boolean oneStoreInDeveloperMode = false;
    /**
     * Created in createOrder and released in onDestroy. It stays null if the activity ends during
     * parameter checks, hence the null check there.
     */
    private IapPlugin iapPlugin;
    /**
     * Server order number, set only when order creation succeeds. It ties together the payment
     * request, verification, stored results and analytics.
     */
    private String orderNum;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored results are sent before the new payment is validated, so they reach the service
        // even when this launch fails on bad parameters. The stored list is not cleared here.
        handlePaymentResult();

        // A missing extra ends the activity at once with a PARAM_ERROR event.
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if (sdkParams != null) {
            initPay(sdkParams);
        } else {
            payParamError("pay params error");
        }
    }

    /**
     * Required keys are checked in this order: pay_way, cp_order_id, product_id, then
     * onestore_app_id. The first empty one ends the activity with a PARAM_ERROR event, and nothing
     * is sent to the store or server.
     */
    private void initPay(SDKParams sdkParams) {
        payWay = sdkParams.get("pay_way", "");
        String cpOrderId = sdkParams.get("cp_order_id", "");
        String productId = sdkParams.get("product_id", "");
        if ("".equals(payWay)) {
            LogHelper.logWithCaller("SDKParamKey.PAY_WAY can't be null");
            payParamError("SDKParamKey.PAY_WAY can't be null");
            finish();
            return;
        }
        if ("".equals(cpOrderId)) {
            LogHelper.logWithCaller("SDKParamKey.CP_ORDER_ID can't be null");
            payParamError("SDKParamKey.CP_ORDER_ID can't be null");
            finish();
            return;
        }
        if ("".equals(productId)) {
            LogHelper.logWithCaller("SDKParamKey.PRODUCT_ID can't be null");
            payParamError("SDKParamKey.PRODUCT_ID can't be null");
            finish();
            return;
        }

        // Optional values default to an empty string. Empty role or zone values are filled from
        // stored role info when the order is built.
        notifyUrl = sdkParams.get("notify_url", "");
        mCallbackInfo = sdkParams.get("callback_info", "");
        mProductName = sdkParams.get("product_name", "");
        roleId = sdkParams.get("role_id", "");
        roleName = sdkParams.get("role_name", "");
        serverId = sdkParams.get("zone_id", "");
        serverName = sdkParams.get("zone_name", "");

        mCpOrderId = cpOrderId;
        mProductId = productId;

        if (payWay.equals("onestore")) {
            // The Boolean default makes a missing key mean release mode.
            oneStoreInDeveloperMode = sdkParams.get("bool_onestore_debug_enable", Boolean.valueOf(false)).booleanValue();
            oneStoreAppId = sdkParams.get("onestore_app_id", "");
            if ("".equals(oneStoreAppId)) {
                LogHelper.logWithCaller("SDKParamKey.ONESTORE_APP_ID can't be null");
                payParamError("SDKParamKey.ONESTORE_APP_ID can't be null");
                finish();
                return;
            }
        }

        createOrder();
    }

    /*报价请求*/
    private void createOrder() {
        // The dialog stays up through product lookup and order creation. It is closed when payment
        // starts or by any result method.
        LoadingDialog.getInstance().showLoadingWithMessage(this, getString(R.string.bbg_tips_order_creating));
        iapPlugin = IapPlugin.getPlugin(this, (oneStoreInDeveloperMode || LogHelper.applyAppsFlyerDebug()) ? "development" : "release");
        // The price is looked up in background-only mode before any server call, so the order
        // always carries the store's price rather than one from the caller.
        iapPlugin.sendCommandProductInfo(new IapPlugin.AbsRequestCallback() {

            @Override
            public void onError(String identifier, String code, String msg) {
                payErrorOneStore("code:" + code + "\nmeg:" + msg);
            }

            @Override
            public void onResponse(final Response purchaseResult) {
                String price = "";
                // The first product with a matching id wins. intValue drops any fraction, so a
                // price of 1100.0 becomes "1100" for payMoney.
                for (Response.Product product : purchaseResult.result.product) {
                    if (product.id.equals(mProductId)) {
                        price = String.valueOf(product.price.intValue());
                        mProductName = product.name;
                        break;
                    }
                }
                // A product the store doesn't list has no price, so no order is created.
                if ("".equals(price)) {
                    payErrorOneStore("product not found: " + mProductId);
                    return;
                }

                LogHelper.debug(purchaseResult.result.product.toString());

                Map<String, String> orderParams = new HashMap<>();
                orderParams.put("attach", mCallbackInfo);
                orderParams.put("cpOrderNum", mCpOrderId);
                orderParams.put("notifyUrl", notifyUrl);
                orderParams.put("productId", mProductId);
                orderParams.put("productType", "inapp");
                // The currency is fixed to KRW, and the creation time uses the device clock.
                orderParams.put("outCreateTime", DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                orderParams.put("payCurrency", "KRW");
                orderParams.put("payMoney", price);
                // If either roleId or serverId is empty, all four role fields come from the stored
                // RoleInfo. In that case a roleName given by the caller is ignored.
                if ("".equals(roleId) || "".equals(serverId)) {
                    RoleInfo roleInfo = SdkPreferences.getRoleInfo(OneStorePayActivity.this);
                    orderParams.put("roleId", roleInfo.getRoleId());
                    orderParams.put("roleName", roleInfo.getRoleName());
                    orderParams.put("serverId", roleInfo.getZoneId());
                    orderParams.put("serverName", roleInfo.getZoneName());
                } else {
                    orderParams.put("roleId", roleId);
                    orderParams.put("roleName", roleName);
                    orderParams.put("serverId", serverId);
                    orderParams.put("serverName", serverName);
                }

                ApiManager.getInstance().createOrder(OneStorePayActivity.this, orderParams, new CreateOrderCallback() {
                    @Override
                    public void CreateOrderSuccess(String order) {
                        orderNum = order;
                        // A null or empty order number counts as failure with ORDER_IS_NOT_EXIST,
                        // so payment never starts without a server order.
                        if (orderNum == null || "".equals(orderNum)) {
                            payError(ResultModel.ORDER_IS_NOT_EXIST, "Create Order Exception");
                            return;
                        }
                        startOneStorePay();
                    }

                    @Override
                    public void CreateOrderFail(int code, String message) {
                        payError(code, message);
                    }
                });

            }

        }, ProcessType.BACKGROUND_ONLY, oneStoreAppId);
    }

    private void startOneStorePay() {
        // Closed before the payment request; verification shows it again with a new message.
        LoadingDialog.getInstance().dismissLoadingDialog();
        // The returned Bundle is checked below for a request id. The purchase outcome itself
        // arrives only through the callback.
        Bundle bundle = iapPlugin.sendPaymentRequest(oneStoreAppId, mProductId, mProductName, orderNum, "", new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse data) {
                LogHelper.logWithCaller("===== onResponse:" + data);
                String invalidData = null;

                // A null or empty response body ends with a failure event.
                if (data != null && data.getContentLength() > 0) {
                    Response purchaseResult = ConverterFactory.getConverter().fromJson(data.getContentToString());

                    if (purchaseResult == null) {
                        payErrorOneStore("invalid response data");
                        return;
                    }

                    StringBuffer log = new StringBuffer("onResponse() \n");
                    log.append("From:" + data.getContentToString()).append("\n")
                            .append("To:" + purchaseResult.toString());

                    LogHelper.logWithCaller(log.toString());

                    // Any result code other than "0000" fails the purchase.
                    if (!purchaseResult.result.code.equals("0000")) {
                        invalidData = "Failed to request to purchase a item";
                    }

                    // Code 9100 fails like any other non-"0000" code, but it is also logged to
                    // Facebook as a pay_cancel event carrying the order ids.
                    if (purchaseResult.result.code.equals("9100")) {
                        Bundle parameter = new Bundle();
                        parameter.putString("payChannel", "oneStore");
                        parameter.putString("cpOrderNum", mCpOrderId);
                        parameter.putString("orderNum", orderNum);
                        parameter.putString("productId", mProductId);
                        AppEventsLogger logger = AppEventsLogger.newLogger(OneStorePayActivity.this);
                        logger.logEvent("pay_cancel", parameter);
                    }

                    // Analytics are sent right after verification is started, without waiting for
                    // the server's answer.
                    if (invalidData == null) {
                        verifyOneStorePayResult(purchaseResult);
                        uploadAppFlyer(purchaseResult);
                    } else {
                        payErrorOneStore(invalidData);
                    }
                } else {
                    payErrorOneStore("response data is null");
                }
            }

            @Override
            public void onError(String identifier, String resultCode, String errorString) {
                LogHelper.logWithCaller("error, identifier:" + identifier + " code:" + resultCode + " msg:" + errorString);
                payErrorOneStore(resultCode + ":" + errorString);
            }
        });

        // A null Bundle or a missing req.id ends the activity with a failure event. Otherwise
        // nothing happens until a callback fires.
        if (bundle == null) {
            payErrorOneStore("sendPaymentRequest request failure");
            return;
        }

        final String requestId = bundle.getString("req.id");
        if (requestId == null || requestId.length() == 0) {
            payErrorOneStore("sendPaymentRequest request failure");
        }
    }

    /**
     * Sends txid as channelOrderNum and the receipt as payResult. The same data is kept in a
     * PaymentResult, so it can be stored and sent again through the service if the server does not
     * confirm.
     */
    private void verifyOneStorePayResult(Response purchaseResult) {
        LoadingDialog.getInstance().showLoadingWithMessage(this, getString(R.string.bbg_tips_order_verify));

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("orderNum", orderNum);
        parameters.put("channelOrderNum", purchaseResult.result.txid);
        parameters.put("payResult", purchaseResult.result.receipt);

        final PaymentResult result = new PaymentResult();
        result.setOrderNum(orderNum);
        result.setChannelOrderNum(purchaseResult.result.txid);
        result.setPayResult(purchaseResult.result.receipt);

        // Only the first product is read. parseLong throws NumberFormatException if the response
        // identifier is not numeric.
        for (Response.Product product : purchaseResult.result.product) {
            result.setPriceText("KRW" + product.price);
            result.setProductName(product.name);
            result.setPayTime(Long.parseLong(purchaseResult.identifier));
            break;
        }

        ApiManager.getInstance().verifyPayment(this, orderNum, parameters, new VerifyPayCallback() {
            @Override
            public void VerifyPaySuccess(String payToken) {
                // An empty token is treated as unconfirmed, so the result is saved and passed to
                // the service. Either way the caller receives the success event.
                if (payToken == null || "".equals(payToken)) {
                    SdkPreferences.addPaymentResult(OneStorePayActivity.this, result);
                    startPaymentService(result);
                }
                paySuccessOneStore();
            }

            @Override
            public void VerifyPayFail(int statusCode, String msg) {
                SdkPreferences.addPaymentResult(OneStorePayActivity.this, result);
                startPaymentService(result);
                paySuccessOneStore();
            }
        });
    }

    /**
     * Each product sends one Facebook purchase, one AppsFlyer af_purchase and one
     * ON_IGAWORKS_PURCHASE event. The map is shared between loop passes, so with several products
     * each later one overwrites the same keys. The store price is used both as price and as
     * af_revenue.
     */
    private void uploadAppFlyer(Response purchaseResult) {
        Map<String, Object> parameters = new HashMap<>();
        for (Response.Product product : purchaseResult.result.product) {
            parameters.put("price", product.price);
            parameters.put("af_revenue", product.price);
            parameters.put("af_currency", "KRW");
            parameters.put("af_content_type", product.name);
            parameters.put("af_content_id", product.id);

            LogHelper.logWithCaller("price=" + product.price +
                    "\ntitle=" + product.name +
                    "\ndescription=" + purchaseResult.identifier +
                    "\npriceCurrencyCode=KRW" +
                    "\ntype=inapp");

            AppEventsLogger logger = AppEventsLogger.newLogger(OneStorePayActivity.this);
            logger.logPurchase(BigDecimal.valueOf(product.price.doubleValue()), Currency.getInstance("KRW"));

            parameters.put("title", product.name);
            parameters.put("description", purchaseResult.identifier);
            parameters.put("priceCurrencyCode", "KRW");
            parameters.put("type", purchaseResult.method);
            parameters.put("payChannel", "oneStore");
            parameters.put("productId", product.id);
            parameters.put("orderId", purchaseResult.result.txid);
            parameters.put("orderNum", orderNum);

            AppsFlyerLib.getInstance().trackEvent(OneStorePayActivity.this, "af_purchase", parameters);
            EventPublisher.instance().publish(SDKEventKey.ON_IGAWORKS_PURCHASE, getBaseContext(), orderNum, product.id, product.name, product.price.doubleValue(), "KRW");
        }
    }

    /*处理之前保存的支付数据*/
    private void handlePaymentResult() {
        // Each stored result is handed to the service. None are removed here, so the same result
        // is sent again on later launches.
        ArrayList<PaymentResult> results = SdkPreferences.getPaymentResults(getApplicationContext());
        if (results == null || results.size() <= 0) {
            return;
        }
        for (int i = 0; i < results.size(); i++) {
            PaymentResult result = results.get(i);
            startPaymentService(result);
        }
    }

    private void startPaymentService(PaymentResult result) {
        // The service is started with a fixed action and these extras. verifyOneStorePayResult
        // sets none of payToken, signature, purchaseDate or protocolVersion, so for its results
        // those extras carry whatever PaymentResult holds by default.
        Intent payIntent = new Intent(this, DraviZaService.class);
        payIntent.setAction("handle_payment_result_action");
        payIntent.putExtra("orderNum", result.getOrderNum());
        payIntent.putExtra("payResult", result.getPayResult());
        payIntent.putExtra("payToken", result.getPayToken());
        payIntent.putExtra("signature", result.getSignature());
        payIntent.putExtra("channelOrderNum", result.getChannelOrderNum());
        payIntent.putExtra("purchaseDate", result.getPurchaseDate());
        payIntent.putExtra("protocolVersion", result.getProtocolVersion());
        startService(payIntent);
    }

    /**
     * Passes the server's own status code through, such as a CreateOrderFail code or
     * ORDER_IS_NOT_EXIST. Like every failure path it publishes ON_PAY_USER_EXIT.
     */
    private void payError(int code, String meg) {
        LoadingDialog.getInstance().dismissLoadingDialog();
        LogHelper.logWithCaller("app billing Error: " + meg);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(code);
        resultModel.setMsg(meg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }


    /**
     * Used for missing or invalid launch parameters; the status code is always PARAM_ERROR.
     */
    private void payParamError(String msg) {
        LoadingDialog.getInstance().dismissLoadingDialog();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(ResultModel.PARAM_ERROR);
        resultModel.setMsg(msg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }

    /**
     * Used for plugin, store-response and missing-product failures. The status comes from
     * setFailCode rather than from the store's own result code, which only appears in the message.
     */
    private void payErrorOneStore(String msg) {
        LoadingDialog.getInstance().dismissLoadingDialog();
        ResultModel resultModel = new ResultModel();
        resultModel.setFailCode();
        resultModel.setMsg(msg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        finish();
    }

    /**
     * Called after verification whether or not the server confirmed, so ON_ORDER_PAY_SUCC is the
     * only success event this activity sends.
     */
    private void paySuccessOneStore() {
        LoadingDialog.getInstance().dismissLoadingDialog();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(ResultModel.SUCCESS_CODE);
        resultModel.setMsg("OneStore Pay success");
        EventPublisher.instance().publish(SDKEventKey.ON_ORDER_PAY_SUCC, resultModel);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the plugin on every exit. It is skipped when the activity ended before
        // createOrder ran.
        if (iapPlugin != null) {
            iapPlugin.exit();
        }
    }

}
