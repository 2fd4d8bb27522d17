/*
 * Runs one Google Play in-app purchase from parameter check to server verification and
 * consumption, and reports the outcome through EventPublisher before finishing. onCreate first
 * resends stored PaymentResult records to DraviZaService, then reads SDKParams and, for the google
 * pay way, sets up IabHelper and queries inventory. An owned purchase of the same product is
 * verified at once. Otherwise a server order is created and its number becomes the developer
 * payload of the purchase flow. The returned purchase is verified with the server and then
 * consumed. Every failure dismisses the shared LoadingDialog, publishes ON_PAY_USER_EXIT with a
 * status code and finishes the activity.
 */
package com.draviza.sdk.pay.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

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
import com.draviza.sdk.pay.PayWay;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;
import com.draviza.sdk.util.AppResourceHelper;
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.SdkPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePayActivity extends FragmentActivity{

    /**
     * Created in connectGooglePay and used by every later billing call; each listener treats a
     * null value as disposal and stops with a billing error.
     */
    IabHelper mHelper;
    /**
     * Never changed in the code shown, so a finished purchase is always checked with the server
     * before it is consumed.
     */
    private boolean needServerVerify = true;
    /**
     * orderNum stays null until CreateOrderSuccess stores the server's order number, which is then
     * sent as the purchase's developer payload.
     */
    private String payWay, orderNum;
    private String mCallbackInfo;
    private String mProductName;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    private String mProductId;
    private String mCpOrderId;
    private String notifyUrl;
    /**
     * initPay sets this to true. If it were false, an owned purchase would only finish the
     * activity and a new purchase would be neither verified nor consumed.
     */
    private boolean consumable;

    /**
     * Request code for the purchase flow, matched in onActivityResult; it is also used as the
     * status code when billing is unavailable.
     */
    public static final int MAPI_IN_APP_BILLING_RC = 10001;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the parameters are read, so pending stored results are resent even when this
        // launch then fails validation.
        handlePaymentResult();
        // Parameters arrive as a serializable extra under sdk_params; without them the activity
        // reports a parameter error and closes.
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if (sdkParams != null) {
            initPay(sdkParams);
        }else{
            payParamError("sdkParams can't be null");
        }
    }


    /**
     * 初始化支付相关参数
     * @param sdkParams
     */
    private void initPay(SDKParams sdkParams) {
        payWay = sdkParams.get("pay_way","");
        String cpOrderId = sdkParams.get("cp_order_id","");
        String productId = sdkParams.get("product_id","");
        // An empty pay_way, cp_order_id or product_id, checked in that order, ends the launch with
        // a parameter error naming the first one found.
        if ("".equals(payWay)){
            LogHelper.logWithCaller("SDKParamKey.PAY_WAY can't be null");
            payParamError("SDKParamKey.PAY_WAY can't be null");
            GooglePayActivity.this.finish();
            return;
        }
        if ("".equals(cpOrderId)){
            LogHelper.logWithCaller("SDKParamKey.CP_ORDER_ID can't be null");
            payParamError("SDKParamKey.CP_ORDER_ID can't be null");
            GooglePayActivity.this.finish();
            return;
        }
        if ("".equals(productId)){
            LogHelper.logWithCaller("SDKParamKey.PRODUCT_ID can't be null");
            payParamError("SDKParamKey.PRODUCT_ID can't be null");
            GooglePayActivity.this.finish();
            return;
        }
        notifyUrl = sdkParams.get("notify_url","");
        mCallbackInfo = sdkParams.get("callback_info","");
        mProductName = sdkParams.get("product_name","");
        roleId = sdkParams.get("role_id","");
        roleName = sdkParams.get("role_name","");
        serverId = sdkParams.get("zone_id","");
        serverName = sdkParams.get("zone_name","");
        mCpOrderId = cpOrderId;
        mProductId = productId;
        // Every launch treats the product as consumable, which sends owned and newly bought
        // purchases through verification and consumption.
        consumable = true;
        // Only PAY_WAY_GOOGLE starts billing here.
        if (payWay.equals(PayWay.PAY_WAY_GOOGLE)) {
            //1.连接Google支付服务
            connectGooglePay();
        }
    }

    /**
     * 创建订单
     */
    private void createOrder(){
        // The dialog opened here stays up until launchGooglePurchaseFlow or one of the error
        // helpers dismisses it.
        final LoadingDialog loading = LoadingDialog.getInstance();
        loading.showLoadingWithMessage(this,getString(R.string.bbg_tips_order_creating));
        try {
            List<String> skuList = new ArrayList<String> ();
            skuList.add(mProductId);
            // This is a blocking re-query with details for just this SKU; its price and currency
            // are needed before the server order can be built.
            Inventory inventory = mHelper.queryInventory(true, skuList, null);
            SkuDetails skuDetails = inventory.getSkuDetails(mProductId);
            if(skuDetails == null){
                inAppBillingError("query skuDetails error");
                return;
            }
            Map<String ,String> orderMap = new HashMap<>();
            orderMap.put("attach", mCallbackInfo);
            orderMap.put("cpOrderNum", mCpOrderId);
            orderMap.put("notifyUrl", notifyUrl);
            orderMap.put("productId", mProductId);
            orderMap.put("productType", "inapp");
            orderMap.put("outCreateTime", DateUtils.format(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));
            orderMap.put("payCurrency",skuDetails.getPriceCurrencyCode());
            // The price is sent as a decimal string in major units: 1990000 micros divided by 1E6
            // gives the double 1.99, written as "1.99", and 1000000 micros gives "1.0".
            orderMap.put("payMoney", String.valueOf(skuDetails.getPriceAmountMicros()/1E6));
            // Role fields from the parameters are used only when both role_id and zone_id are
            // non-empty. Otherwise the saved RoleInfo fills them, and when none is saved the order
            // carries no role keys.
            if (!"".equals(roleId) && !"".equals(serverId)) {
                orderMap.put("roleId",roleId);
                orderMap.put("roleName",roleName);
                orderMap.put("serverId",serverId);
                orderMap.put("serverName",serverName);
            }else {
                RoleInfo roleInfo = SdkPreferences.getRoleInfo(this);
                if (roleInfo != null) {
                    orderMap.put("roleId", roleInfo.getRoleId());
                    orderMap.put("roleName", roleInfo.getRoleName());
                    orderMap.put("serverId", roleInfo.getZoneId());
                    orderMap.put("serverName", roleInfo.getZoneName());
                }
            }

            // The server order must exist before the purchase starts, because its number is what
            // ties the Google purchase back to this order.
            ApiManager.getInstance().createOrder(this, orderMap, new CreateOrderCallback() {
                @Override
                public void CreateOrderSuccess(String payOrderNum) {
                    orderNum = payOrderNum;
                    // A null or empty order number counts as failure with ORDER_IS_NOT_EXIST, so
                    // no purchase is launched without a payload.
                    if (orderNum != null && !"".equals(orderNum)) {
                        launchGooglePurchaseFlow();
                    } else {
                        payError(ResultModel.ORDER_IS_NOT_EXIST, "Create Order Exception");
                    }
                }

                @Override
                public void CreateOrderFail(int code, String msg) {
                    payError(code,msg);
                }
            });

        } catch (IabException e) {
            e.printStackTrace();
            // Code 4 is passed through payError, so this failure reaches listeners with a
            // different status from the -1008 that inAppBillingError uses.
            payError(4,"query skuDetails error");
        }
    }

    /**
     * 启动Google支付流程
     */
    private void launchGooglePurchaseFlow() {
        // The dialog is dismissed before Google's purchase screen takes over.
        LoadingDialog.getInstance().dismissLoadingDialog();
        try {
            // orderNum goes in as the developer payload and is read back in verifyGooglePayResult
            // as the order to verify; the outcome reaches mPurchaseFinishedListener.
            mHelper.launchPurchaseFlow(this, mProductId, MAPI_IN_APP_BILLING_RC, mPurchaseFinishedListener, orderNum);
        } catch (IabHelper.IabAsyncInProgressException e) {
            inAppBillingError("Error launching purchase flow. Another async operation in progress.");
        }
    }

    /**
     * 连接支付服务，query Inventory之前不要进行创建支付之类的操作
     *
     */
    private void connectGooglePay(){
        mHelper = new IabHelper(this,null);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                LogHelper.logWithCaller("Setup finished. result:" + result);
                if (!result.isSuccess()) {
                    // 3: billing unavailable
                    if (result.getResponse() == 3) {
                        payError(MAPI_IN_APP_BILLING_RC, getString(AppResourceHelper.getStringId(GooglePayActivity.this,"common_google_play_services_notification_ticker")));
                    } else {
                        inAppBillingError("Problem setting up in-app billing: " + result);
                    }
                    return;
                }
                if (mHelper == null) {
                    inAppBillingError("mHelper is null");
                    return;
                }
                try {
                    // Inventory must be known before ordering, since an owned, unconsumed purchase
                    // of the product is settled first instead of a new one being bought.
                    mHelper.queryInventoryAsync(mGotInventoryCallback);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    inAppBillingError("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * 查询是否存在未消耗的订单
     */

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryCallback = new IabHelper.QueryInventoryFinishedListener() {
        // Chooses between settling an earlier purchase and starting a new one: an owned purchase
        // of mProductId goes straight to verification, and otherwise createOrder runs.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LogHelper.logWithCaller("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                inAppBillingError("mHelper is null");
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                inAppBillingError("Failed to query inventory: " + result);
                return;
            }

            LogHelper.logWithCaller("Query inventory was successful.");


            //判断订单是否存在
            Purchase purchase = inventory.getPurchase(mProductId);
            if (purchase != null) {
                //查询到存在未消耗的订单进行消耗并添加校验
                if (consumable) {
                    LogHelper.logWithCaller("==>Inventory's Purchase Verify<==");
                    // The owned purchase's own developer payload is used as the order number to
                    // verify, so no new server order is created on this path.
                    verifyGooglePayResult(purchase);
                }else{
                    GooglePayActivity.this.finish();
                }
            }

            //未查询到订单，创建订单。
            else {
                createOrder();
            }
        }
    };

    /**
     * 订单消耗完成的回调
     */

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Last step of a successful flow: only a successful consumption reaches paySuccess, while
        // a failed one toasts the response code and reports a billing error.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogHelper.logWithCaller("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                inAppBillingError("mHelper is null");
                return;
            }

            if (result.isSuccess()) {
                paySuccess(purchase);
            } else {
                showToast(getString(R.string.bbg_tips_order_exception) + ":" + result.getResponse());
                inAppBillingError("Error while consuming: " + result);
            }
            LogHelper.logWithCaller("End consumption flow.");
        }
    };


    /**
     *支付回调,在此进行订单的服务器验证和消耗
     */

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // The path is purchase, then server verification, then consumption; a purchase is never
        // consumed here before the server has answered.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogHelper.logWithCaller("Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                inAppBillingError("mHelper is null");
                return;
            }

            // -1005: user cancelled
            if(result.getResponse() == -1005){
                payCancle(result.getResponse(),result.getMessage());
                return;
            }

            if (result.isFailure()) {
                inAppBillingError("Error purchasing: " + result);

                return;
            }

            LogHelper.logWithCaller("Purchase successful.");


            // Only a purchase of the requested SKU goes on to verification.
            if (purchase.getSku().equals(mProductId)) {
                try {
                    if (consumable) {
                        // Because needServerVerify is true, this direct-consume branch is skipped
                        // and consumption waits for verification.
                        if (!needServerVerify) {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            return;
                        }
                        verifyGooglePayResult(purchase);
                    }
                } catch (IabHelper.IabAsyncInProgressException e) {
                    inAppBillingError("Error consuming gas. Another async operation in progress.");
                    return;
                }

            }
        }
    };

    /**
     * 进入订单consume流程
     * @param purchase
     */
    private void startConsume(Purchase purchase){
        // Both verification outcomes lead here; the result of consuming arrives in
        // mConsumeFinishedListener.
        if (mHelper == null){
            inAppBillingError("mHelper is null");
            return;
        }
        try {
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showToast(getString(R.string.bbg_tips_order_exception) + ":" + e.getMessage());
            inAppBillingError("Error consuming. Another async operation in progress.");
        }
    }

    /**
     * 进行订单的验证
     *
     * returnOrderNum  验证成功，订单号将被返回
     */
    private void verifyGooglePayResult(Purchase purchase){
        final LoadingDialog loading = LoadingDialog.getInstance();
        loading.showLoadingWithMessage(GooglePayActivity.this,getResources().getString(R.string.bbg_tips_order_verify));
        // The keys match the PaymentResult field names and the extras that startPaymentService
        // sends.
        Map<String, String> result = new HashMap<>();
        result.put("orderNum",purchase.getDeveloperPayload());
        result.put("payResult",purchase.getOriginalJson());
        result.put("payToken",purchase.getToken());//purchase token , only google pay
        result.put("signature",purchase.getSignature());//sign, only google pay
        result.put("channelOrderNum",purchase.getOrderId());
        ApiManager.getInstance().verifyPayment(this,purchase.getDeveloperPayload(), result, new VerifyPayCallback() {
            @Override
            public void VerifyPaySuccess(String returnOrderNum) {
                // A returned order number means the server accepted the purchase. A null one falls
                // back to SdkPreferences.consumeVerify, whose answer for this payload decides
                // whether consumption still goes ahead.
                if (returnOrderNum != null){
                    startConsume(purchase);
                }else {
                    if (SdkPreferences.consumeVerify(GooglePayActivity.this,purchase.getDeveloperPayload())){
                        startConsume(purchase);
                    }else {
                        showToast(getString(R.string.bbg_tips_order_exception) + ":" + "returnOrderNum is null");
                        inAppBillingError("Error while consuming: returnOrderNum is null");
                    }
                }
            }

            @Override
            public void VerifyPayFail(int code, String message) {
                // A failed call uses the same fallback; if it refuses, the failure code is toasted
                // and the activity closes with a billing error.
                if (SdkPreferences.consumeVerify(GooglePayActivity.this,purchase.getDeveloperPayload())){
                    startConsume(purchase);
                }else {
                    showToast(getString(R.string.bbg_tips_order_exception) + ":" + code);
                    inAppBillingError("Error verify:" + message);
                }
            }
        });
    }


    /**
     * Sends every stored PaymentResult to DraviZaService, one service start per record; an absent
     * or empty list does nothing, and the list is read but not cleared here.
     */
    private void handlePaymentResult() {
        ArrayList<PaymentResult> paymentResults = SdkPreferences.getPaymentResults(this.getApplicationContext());
        if (paymentResults == null || paymentResults.size() <= 0 ) {
            return;
        }
        for (int i = 0; i<paymentResults.size(); i++){
            startPaymentService(paymentResults.get(i));
        }
    }

    private void startPaymentService(PaymentResult result) {
        Intent intent = new Intent(this, DraviZaService.class);
        // The action string and extra names must match what DraviZaService reads; priceText,
        // payTime and productName are not sent.
        intent.setAction("handle_payment_result_action");
        intent.putExtra("orderNum",result.getOrderNum());
        intent.putExtra("payResult",result.getPayResult());
        intent.putExtra("payToken",result.getPayToken());
        intent.putExtra("signature",result.getSignature());
        intent.putExtra("channelOrderNum",result.getChannelOrderNum());
        intent.putExtra("purchaseDate",result.getPurchaseDate());
        intent.putExtra("protocolVersion",result.getProtocolVersion());
        startService(intent);
    }


    //消耗成功，返回支付结果
    private void paySuccess(Purchase purchase){
        // Publishes ON_ORDER_PAY_SUCC with the consumed Purchase as data; this is the only path
        // that publishes a success event.
        LoadingDialog.getInstance().dismissLoadingDialog();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(ResultModel.SUCCESS_CODE);
        resultModel.setMsg("Google Pay success");
        resultModel.setData(purchase);
        EventPublisher.instance().publish(SDKEventKey.ON_ORDER_PAY_SUCC,resultModel);
        GooglePayActivity.this.finish();
    }



    /**
     * Uses ResultModel.PARAM_ERROR and, like the other error helpers, publishes ON_PAY_USER_EXIT
     * and then finishes the activity.
     */
    private void payParamError(String error) {
        LoadingDialog.getInstance().dismissLoadingDialog();
        Log.d("BBGSDK","Google in app payParamError: " + error);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(ResultModel.PARAM_ERROR);
        resultModel.setMsg(error);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT,resultModel);
        GooglePayActivity.this.finish();
    }


    /**
     * Posts the toast to the UI thread, so billing and API callbacks can call it whatever thread
     * they run on.
     */
    private void showToast(final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GooglePayActivity.this,msg,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * All billing failures share the fixed status code -1008, and only the message tells them
     * apart.
     */
    private void inAppBillingError(String error){
        LoadingDialog.getInstance().dismissLoadingDialog();
        Log.d("BBGSDK","Google in app billing Error: " + error);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(-1008);
        resultModel.setMsg(error);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT,resultModel);
        GooglePayActivity.this.finish();
    }

    /**
     * Passes the caller's code through unchanged, for example a server code from CreateOrderFail
     * or MAPI_IN_APP_BILLING_RC when billing is unavailable.
     */
    private void payError(int code,String error) {
        LoadingDialog.getInstance().dismissLoadingDialog();
        Log.d("BBGSDK","Google in app billing Error: " + error);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(code);
        resultModel.setMsg(error);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT,resultModel);
        GooglePayActivity.this.finish();
    }

    /**
     * A cancellation is published on the same ON_PAY_USER_EXIT event as errors; its code, -1005
     * from the purchase listener, is what marks it as a cancellation.
     */
    private void payCancle(int code,String error){
        LoadingDialog.getInstance().dismissLoadingDialog();
        Log.d("BBGSDK","Google in app billing cancel: " + error);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(code);
        resultModel.setMsg(error);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT,resultModel);
        GooglePayActivity.this.finish();
    }

    /*
    * 支付界面返回的结果交给mHelper处理；非成功返回时附带本次订单信息
    * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase request code is handled; results for any other request code are
        // dropped.
        switch (requestCode){
            case MAPI_IN_APP_BILLING_RC:
                if (mHelper != null) {
                    // On a non-OK result with an intent, the pay way, product and both order
                    // numbers are attached before mHelper parses the result.
                    if (resultCode != Activity.RESULT_OK && data != null){
                        data.putExtra("cancel_payWay",payWay);
                        data.putExtra("cancel_cpOrderNum",mCpOrderId);
                        data.putExtra("cancel_orderNum",orderNum);
                        data.putExtra("cancel_productId",mProductId);
                    }
                    mHelper.handleActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

}
