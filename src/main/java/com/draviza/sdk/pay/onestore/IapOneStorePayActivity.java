/*
 * Runs a single OneStore in-app purchase inside a short-lived Activity, then reports the outcome
 * through EventPublisher and finishes. onCreate reads SDKParams, and initPay validates them,
 * stores the public key and connects PurchaseClient. Each step then arrives as a listener
 * callback: billing support, then a query for unconsumed purchases, then either verifying and
 * consuming those or querying the product, creating a server order and launching the purchase
 * flow. The fields set in initPay and createOrder are read by later callbacks. Every end path
 * publishes ON_PAY_USER_EXIT or ON_ORDER_PAY_SUCC and calls finish, except the update-required
 * paths.
 */
package com.draviza.sdk.pay.onestore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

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
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.SdkPreferences;
import com.facebook.appevents.AppEventsLogger;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Expects a serializable SDKParams under the intent extra "sdk_params"; all later work is driven
 * by PurchaseClient listener callbacks and onActivityResult.
 */
public class IapOneStorePayActivity extends Activity {
    private static final String TAG = "IapOneStorePayActivity";
    private String mProductId;
    private String mCpOrderId;
    private String mCallbackInfo;
    private String notifyUrl;
    private String payWay;
    private String oneStorePublicKey;
    /**
     * Used both for the server order's role fields and as an argument to launchPurchaseFlowAsync,
     * so it may be empty when the order falls back to stored RoleInfo.
     */
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;

    /**
     * The in-app product type is used for the purchase query, the product query and the purchase
     * launch, so all three look at the same kind of product.
     */
    String productType = IapEnum.ProductType.IN_APP.getType();
    /**
     * Every PurchaseClient call below passes this API version.
     */
    int IAP_API_VERSION = 5;
    /**
     * onActivityResult tells the purchase screen and the login screen apart by these request
     * codes; payCancle also reuses them as the status code it publishes.
     */
    private static final int PURCHASE_REQUEST_CODE = 2001;
    private static final int LOGIN_REQUEST_CODE = 1001;

    /**
     * Stays null until connectOneStore runs, which is why consumeItem, loadLoginFlow and onDestroy
     * check it first.
     */
    private PurchaseClient mPurchaseClient;

    /**
     * Set only in the CreateOrderSuccess callback. It is sent to OneStore with the purchase and
     * comes back as the purchase's developer payload.
     */
    private String orderNum;//创建的订单号
    /**
     * Empty until a product query succeeds. uploadAppFlyer parses it as a number, and that method
     * runs only after a purchase launched from a queried product.
     */
    private String mPrice = "";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra ends the Activity at once through payParamError, and no PurchaseClient
        // is ever created.
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if(sdkParams != null){
            initPay(sdkParams);
        }else{
            payParamError("pay params error");
        }
    }


    private void initPay(SDKParams sdkParams) {
        // sdkParams.get returns "" when a key is absent, so the checks below treat a missing key
        // and an empty value the same way. The first empty key found stops the setup.
        payWay = sdkParams.get("pay_way", "");
        String cpOrderId = sdkParams.get("cp_order_id", "");
        String productId = sdkParams.get("product_id", "");

        if ("".equals(payWay)) {
            LogHelper.logWithCaller("SDKParamKey.PAY_WAY can't be null");
            payParamError("SDKParamKey.PAY_WAY can't be null");
            this.finish();
            return;
        }
        if ("".equals(cpOrderId)) {
            LogHelper.logWithCaller("SDKParamKey.CP_ORDER_ID can't be null");
            payParamError("SDKParamKey.CP_ORDER_ID can't be null");
            this.finish();
            return;
        }
        if ("".equals(productId)) {
            LogHelper.logWithCaller("SDKParamKey.PRODUCT_ID can't be null");
            payParamError("SDKParamKey.PRODUCT_ID can't be null");
            this.finish();
            return;
        }
        notifyUrl = sdkParams.get("notify_url", "");
        mCallbackInfo = sdkParams.get("callback_info", "");
        roleId = sdkParams.get("role_id", "");
        roleName = sdkParams.get("role_name", "");
        serverId = sdkParams.get("zone_id", "");
        serverName = sdkParams.get("zone_name", "");
        String onestore_app_id = sdkParams.get("onestore_app_id", "");
        String onestore_public_key = sdkParams.get("onestore_public_key", "");
        // At least one key source must be non-empty. If both are present, the public key wins
        // because it is assigned last: app id "A" and public key "K" give "K".
        if ("".equals(onestore_app_id) && "".equals(onestore_public_key)) {
            LogHelper.logWithCaller("SDKParamKey.ONESTORE_PUBLIC_KEY can't be null");
            payParamError("SDKParamKey.ONESTORE_PUBLIC_KEY can't be null");
            return;
        }
        if (!"".equals(onestore_app_id)) {
            oneStorePublicKey = onestore_app_id;
        }
        if (!"".equals(onestore_public_key)) {
            oneStorePublicKey = onestore_public_key;
        }
        //公钥
        AppSecurity.setPublicKey(oneStorePublicKey);
        //创建订单参数
        mCpOrderId = cpOrderId;
        // Stored before connecting because the query-purchases and purchase-launch callbacks read
        // it later.
        mProductId = productId;
        // initPay returns at this point. Everything after it continues asynchronously in
        // mServiceConnectionListener.
        connectOneStore();
    }

    /**
     * 连接OneStore服务
     */
    private void connectOneStore() {
        // The client is built from the key that AppSecurity now holds. onConnected on
        // mServiceConnectionListener then starts the billing-support check.
        mPurchaseClient = new PurchaseClient(this, AppSecurity.getPublicKey());
        mPurchaseClient.connect(mServiceConnectionListener);
    }

    /**
     * 调服务器创建订单
     * @param detail
     */
    private void createOrder(final ProductDetail detail) {
        // The loading dialog stays up until startOneStorePay or one of the result helpers
        // dismisses it.
        LoadingDialog.getInstance().showLoadingWithMessage(this, getString(R.string.bbg_tips_order_creating));
        Map<String, String> param = new HashMap<>();
        param.put("attach", mCallbackInfo);
        param.put("cpOrderNum", mCpOrderId);
        param.put("notifyUrl", notifyUrl);
        param.put("productId",  detail.getProductId());
        param.put("productType",  detail.getType());
        // The client-side creation time is local time, formatted with a 24-hour pattern.
        param.put("outCreateTime", DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        // The currency is fixed to KRW. payMoney is the price string from the queried
        // ProductDetail, used unchanged.
        param.put("payCurrency", "KRW");
        param.put("payMoney",  detail.getPrice());
        // If either roleId or serverId is empty, all four role fields come from the stored
        // RoleInfo, so values from the two sources are never mixed.
        if ("".equals(roleId) || "".equals(serverId)) {
            RoleInfo roleInfo = SdkPreferences.getRoleInfo(IapOneStorePayActivity.this);
            param.put("roleId", roleInfo.getRoleId());
            param.put("roleName", roleInfo.getRoleName());
            param.put("serverId", roleInfo.getZoneId());
            param.put("serverName", roleInfo.getZoneName());
        } else {
            param.put("roleId", roleId);
            param.put("roleName", roleName);
            param.put("serverId", serverId);
            param.put("serverName", serverName);
        }

        ApiManager.getInstance().createOrder(this, param, new CreateOrderCallback() {
            @Override
            public void CreateOrderSuccess(String returnOrderNum) {
                //获取服务器返回order_id后，调用oneStore支付sdk
                orderNum = returnOrderNum;
                // A null or empty order number ends the flow with ORDER_IS_NOT_EXIST, and the
                // purchase screen is never opened.
                if(orderNum == null || "".equals(orderNum)){
                    payError(ResultModel.ORDER_IS_NOT_EXIST, "Create Order Exception");
                }else{
                    // The product title from the queried detail becomes the product name shown in
                    // the purchase flow.
                    startOneStorePay(detail.getTitle());
                }
            }
            @Override
            public void CreateOrderFail(int debugCode, String msg) {
                payError(debugCode, msg);
            }
        });
    }

    /**
     * 调oneStore支付
     * @param title,支付的商品名
     */
    private void startOneStorePay(String title) {
        LoadingDialog.getInstance().dismissLoadingDialog();
        // orderNum is passed where verifyOneStorePayResult later reads it back through
        // getDeveloperPayload. The result comes through onActivityResult and then
        // mPurchaseFlowListener.
        mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, this, PURCHASE_REQUEST_CODE, mProductId,
                title, productType, orderNum, roleId, false, mPurchaseFlowListener);

    }

    private void consumeItem(PurchaseData purchaseData) {
        Log.e(TAG, "consumeItem() :: getProductId - " + purchaseData.getProductId() + " getPurchaseId -" + purchaseData.getPurchaseId());
        if(mPurchaseClient == null){
            Log.d(TAG, "PurchaseClient is not initialized");
            return;
        }
        // Consumption is requested only after the server verification step has accepted the
        // purchase or the local fallback has. Its outcome arrives in mConsumeListener.
        mPurchaseClient.consumeAsync(IAP_API_VERSION, purchaseData, mConsumeListener);
    }


    // =============================================================
    //                      PURCHASE FLOW - Login
    // =============================================================

    private void loadLoginFlow() {
        Log.d(TAG, "loadLoginFlow()");
        if(mPurchaseClient == null){
            Log.d(TAG, "PurchaseClient is not initialized");
            return;
        }

        // The login screen's result comes back through onActivityResult with LOGIN_REQUEST_CODE.
        // handleLoginData then fires mLoginFlowListener.
        boolean result = mPurchaseClient.launchLoginFlowAsync(IAP_API_VERSION, this, LOGIN_REQUEST_CODE, mLoginFlowListener);
        if(!result){

        }
    }

    //需要验证orderNum
    private void verifyOneStorePayResult(final PurchaseData purchaseData) {
        LoadingDialog.getInstance().showLoadingWithMessage(this, getString(R.string.bbg_tips_order_verify));
        Map<String, String> param = new HashMap<>();
        // The developer payload carries the SDK order number, so the server matches this OneStore
        // purchase to the order created in createOrder.
        param.put("orderNum", purchaseData.getDeveloperPayload());
        param.put("channelOrderNum", purchaseData.getOrderId());
        param.put("purchaseId", purchaseData.getPurchaseId());
        param.put("payResult", purchaseData.getPurchaseData());
        param.put("oneStoreVersion", "17");
        // The same payload is also passed as its own argument next to the parameter map, so
        // verification is keyed by the SDK order number.
        ApiManager.getInstance().verifyPayment(this, purchaseData.getDeveloperPayload(), param, new VerifyPayCallback() {
            @Override
            public void VerifyPaySuccess(String returnOrderNum) {
                //上报成功后再调 OneStore consume
                if (returnOrderNum != null) {
                    // A non-null returned order number counts as server acceptance, and the
                    // purchase is consumed at once.
                    consumeItem(purchaseData);
                } else {
                    //没有返回returnOrderNum时,根据本地缓存判断
                    boolean ret = SdkPreferences.consumeVerify(IapOneStorePayActivity.this, purchaseData.getDeveloperPayload());
                    // When the server returns no order number, SdkPreferences.consumeVerify
                    // decides from local data whether consuming may go ahead. If it refuses, the
                    // purchase stays unconsumed and the flow is reported as failed.
                    if(ret)
                        consumeItem(purchaseData);
                    else{
                        showToast(getString(R.string.bbg_tips_order_exception)+":returnOrderNum is null");
                        payErrorOneStore("Error while consuming: returnOrderNum is null");
                    }
                }

            }

            @Override
            public void VerifyPayFail(int debugCode, String msg) {
                // A failed verification uses the same local fallback. A purchase that is not
                // consumed here shows up again in the next queryPurchasesAsync and goes through
                // this method again.
                if (SdkPreferences.consumeVerify(IapOneStorePayActivity.this, purchaseData.getDeveloperPayload())){
                    consumeItem(purchaseData);
                }else{
                    showToast(getString(R.string.bbg_tips_order_exception) +":" + debugCode);
                    payErrorOneStore("Error while consuming: returnOrderNum is null");
                }
            }
        });
    }

    private void uploadAppFlyer(PurchaseData purchaseData){
        /** AppsFlyer pay */
        Map<String,Object> eventValue = new HashMap<String, Object>();
        // mPrice is the string stored from the last queried ProductDetail. The same value serves
        // as both price and revenue.
        eventValue.put("price", mPrice);
        eventValue.put("af_revenue", mPrice);
        eventValue.put("af_currency", "KRW");
        eventValue.put("af_content_type", purchaseData.getPackageName());
        eventValue.put("af_content_id", purchaseData.getProductId());
        LogHelper.logWithCaller("price="+mPrice+"\n"
                +"title="+purchaseData.getProductId()+"\n"
                +"description="+purchaseData.getPackageName() + "\n"
                +"priceCurrencyCode=" + "KRW" + "\n"
                +"type=inapp");

        //FB pay
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // new BigDecimal, and Double.parseDouble further down, need mPrice to be a plain number.
        // For example "1200" becomes 1200 and 1200.0.
        logger.logPurchase(new BigDecimal(mPrice), Currency.getInstance("KRW"));


        // The package name also fills the title and description fields, and the purchase state
        // goes into "type".
        eventValue.put("title", purchaseData.getPackageName());
        eventValue.put("description",  purchaseData.getPackageName());
        eventValue.put("priceCurrencyCode", "KRW");
        eventValue.put("type", purchaseData.getPurchaseState());

        eventValue.put("payChannel", "iapOneStore");
        eventValue.put("productId", purchaseData.getProductId());
        eventValue.put("orderId", purchaseData.getOrderId());
        eventValue.put("orderNum", purchaseData.getDeveloperPayload());

        AppsFlyerLib.getInstance().trackEvent(this, "af_purchase", eventValue);
        // The SDK order number, product id, package name, parsed price and KRW are published as
        // ON_IGAWORKS_PURCHASE through the same EventPublisher that carries the pay results.
        EventPublisher.instance().publish(SDKEventKey.ON_IGAWORKS_PURCHASE, getBaseContext(), purchaseData.getDeveloperPayload(),
                purchaseData.getProductId(), purchaseData.getPackageName(), Double.parseDouble(mPrice), "KRW");
    }

    private void showToast(final String msg) {
        // Posted with runOnUiThread so the toast can be raised from any listener callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(IapOneStorePayActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The result helpers all share one pattern: dismiss the dialog, publish a ResultModel and
     * finish. This one passes the caller's status code through, as in createOrder's failures.
     */
    private void payError(int debugCode, String msg) {
        LoadingDialog.getInstance().dismissLoadingDialog();
        Log.d("BBGSDK", "OneStore app billing Error: " + msg);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(debugCode);
        resultModel.setMsg(msg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        this.finish();
    }

    /**
     * Publishes PARAM_ERROR. Setup failures and billing-support failures also use it.
     */
    private void payParamError(String msg) {
        LoadingDialog.getInstance().dismissLoadingDialog();
        Log.d("BBGSDK", "OneStore app billing payParamError: " + msg);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(ResultModel.PARAM_ERROR);
        resultModel.setMsg(msg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        this.finish();
    }

    /**
     * Uses the model's generic fail code. OneStore query, purchase, login, consume and
     * verification failures go through it.
     */
    private void payErrorOneStore(String msg) {
        LoadingDialog.getInstance().dismissLoadingDialog();
        Log.d("BBGSDK", "OneStore app billing payErrorOneStore: " + msg);
        ResultModel resultModel = new ResultModel();
        resultModel.setFailCode();
        resultModel.setMsg(msg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        this.finish();
    }

    /**
     * Publishes the request code itself as the status code, so callers see 1001 for a cancelled
     * login and 2001 for a cancelled purchase.
     */
    private void payCancle(int debugCode, String msg) {
        LoadingDialog.getInstance().dismissLoadingDialog();
        Log.d("BBGSDK", "OneStore app billing cancel: " + msg);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(debugCode);
        resultModel.setMsg(msg);
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);
        this.finish();
    }

    /**
     * The only path that publishes ON_ORDER_PAY_SUCC. It is reached only from a successful
     * consume.
     */
    private void paySuccessOneStore() {
        LoadingDialog.getInstance().dismissLoadingDialog();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(ResultModel.SUCCESS_CODE);
        resultModel.setMsg("OneStore Pay success");
        EventPublisher.instance().publish(SDKEventKey.ON_ORDER_PAY_SUCC, resultModel);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If Service was connected, Service must be disconnected when onDestory() call
        if(mPurchaseClient == null){
            LogHelper.debug("PurchaseClient is not initialized");
            return;
        }

        // Releases the OneStore service connection that connectOneStore opened. If initPay failed
        // before connecting, the client is still null and this call is skipped.
        mPurchaseClient.terminate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult resultCode " + resultCode);

        // The returned data must be handed to PurchaseClient, which validates it and then calls
        // the matching listener. Any result code other than RESULT_OK is reported as a cancel.
        switch(requestCode) {
            case LOGIN_REQUEST_CODE :
                if(resultCode == Activity.RESULT_OK){
                    // If handleLoginData returns false, mLoginFlowListener will not run, so the
                    // failure is reported here.
                    if ( ! mPurchaseClient.handleLoginData(data) )
                    {
                       // 서명 검증 실패
                        Log.e(TAG, "onActivityResult handleLoginData false ");
                        payErrorOneStore("onActivityResult handleLoginData false ");
                    }
                }
                else
                {
                    // 사용자 취소 또는 에러 발생
                    Log.e(TAG, "onActivityResult user canceled");
                    payCancle(LOGIN_REQUEST_CODE, "onActivityResult user canceled");
                }
                break;
            case PURCHASE_REQUEST_CODE :
                if(resultCode == Activity.RESULT_OK){
                    // If handlePurchaseData returns false, mPurchaseFlowListener will not run, so
                    // the failure is reported here.
                    if ( ! mPurchaseClient.handlePurchaseData(data) )
                    {
                       // 서명 검증 실패
                        Log.e(TAG, "onActivityResult handlePurchaseData false ");
                        payErrorOneStore("onActivityResult handlePurchaseData false ");
                    }
                }
                else
                {
                    // 사용자 취소 또는 에러 발생
                    Log.e(TAG, "onActivityResult user canceled");
                    payCancle(PURCHASE_REQUEST_CODE, "onActivityResult user canceled");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Connection outcome: success moves on to the billing-support check, and disconnection ends
     * the flow as a parameter error.
     */
    PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
        @Override
        public void onConnected() {
            mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, mBillingSupportedListener);
        }

        @Override
        public void onDisconnected() {
            Log.e(TAG, "Service disconnected");
            payParamError("Service disconnected");
        }

        @Override
        public void onErrorNeedUpdateException() {
            // This path opens OneStore's update or install screen but publishes no result and does
            // not finish the Activity. The same holds for every other update-required callback
            // below.
            Log.e(TAG, "connect onError, Need update OneStore App");
            // IAP 지원 버전을 업데이트하도록 새로운 설치 또는 업데이트 화면으로 이동합니다.
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    PurchaseClient.BillingSupportedListener mBillingSupportedListener = new PurchaseClient.BillingSupportedListener() {
        @Override
        public void onSuccess() {
            // Before buying anything, existing unconsumed in-app purchases are queried so a
            // leftover purchase is completed first.
            mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, mQueryPurchaseListener);
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e(TAG, "isBillingSupportedAsync onError, " + iapResult.toString());
            // A login-required result starts the login flow. A successful login repeats the same
            // purchase query through mLoginFlowListener.
            if(IapResult.RESULT_NEED_LOGIN == iapResult){
                loadLoginFlow();
            } else {
                payParamError(iapResult.toString());
            }
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payParamError("isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payParamError("isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    PurchaseClient.QueryProductsListener mQueryProductsListener = new PurchaseClient.QueryProductsListener() {
        @Override
        public void onSuccess(List<ProductDetail> productDetails) {
            Log.d(TAG, "queryProductsAsync onSuccess, " + productDetails.toString());
            if(productDetails.size()>0){
                for (ProductDetail detail : productDetails) {
                    // mPrice is set before createOrder so that uploadAppFlyer later reports this
                    // detail's price. Each returned detail starts its own order creation.
                    mPrice = detail.getPrice();
                    createOrder(detail);
                }
            } else {
                payErrorOneStore("queryProductsAsync onError:ProductDetail is null");
            }
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e(TAG, "queryProductsAsync onError, " + iapResult.toString());
            payErrorOneStore(iapResult.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "queryProductsAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "queryProductsAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    PurchaseClient.QueryPurchaseListener mQueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
        @Override
        public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
            Log.d(TAG, "queryPurchasesAsync onSuccess, " + purchaseDataList.toString());
            if(purchaseDataList.size()>0) {
                for (PurchaseData purchaseData : purchaseDataList) {
                    // The productType parameter here is the one from the callback, not the field.
                    // Only in-app purchases are verified and consumed, and in that case no new
                    // purchase is launched for mProductId during this run.
                    if ( IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                        verifyOneStorePayResult(purchaseData);
                    }

                    if (IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {
                    }
                }
            } else {
                // An empty list means nothing is pending, so only the requested product id is
                // queried. Its details lead to createOrder.
                Log.d(TAG, "isBillingSupportedAsync onSuccess");
                List<String> productIds = new ArrayList<String>();
                productIds.add(mProductId);
                mPurchaseClient.queryProductsAsync(IAP_API_VERSION, productIds, productType, mQueryProductsListener);
            }
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e(TAG, "queryPurchasesAsync onError, " + iapResult.toString());
            payErrorOneStore(iapResult.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    PurchaseClient.PurchaseFlowListener mPurchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            Log.d(TAG, "launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
            // The local signature check uses the key passed to AppSecurity.setPublicKey in
            // initPay. Only purchases that pass it reach the server.
            boolean result = AppSecurity.verifyPurchase(purchaseData.getPurchaseData(), purchaseData.getSignature());
            Log.d(TAG, "onSuccess() :: verifyPurchase " + result);
            if ( result )
            {
                verifyOneStorePayResult(purchaseData);
                // Analytics are sent as soon as server verification has been started, not after it
                // returns, so they are reported whether or not the server accepts the purchase.
                uploadAppFlyer(purchaseData);
            }
            else
            {
                // 서명 검증 실패
                payErrorOneStore("Signature 정보가 유효하지 않습니다.\\n\\nSignature information is invalid.");
            }
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e(TAG, "launchPurchaseFlowAsync onError, " + iapResult.toString());
            payErrorOneStore(iapResult.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    PurchaseClient.ConsumeListener mConsumeListener = new PurchaseClient.ConsumeListener() {
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            Log.d(TAG, "consumeAsync onSuccess, " + purchaseData.toString());
            // Success is reported only once OneStore confirms consumption, which comes after the
            // server has accepted the purchase or the local fallback has.
            paySuccessOneStore();
        }

        @Override
        public void onError(IapResult iapResult) {
            // Each consume failure shows a toast as well as the published fail result, because
            // payment has already gone through at this stage.
            showToast(getString(R.string.bbg_tips_order_exception)+":"+iapResult.toString());
            Log.e(TAG, "consumeAsync onError, " + iapResult.toString());
            payErrorOneStore(iapResult.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            showToast(getString(R.string.bbg_tips_order_exception)+":원스토어 서비스와 연결을 할 수 없습니다");
            Log.e(TAG, "consumeAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            showToast(getString(R.string.bbg_tips_order_exception)+":비정상 앱에서 결제가 요청되었습니다");
            Log.e(TAG, "consumeAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            showToast(getString(R.string.bbg_tips_order_exception)+":원스토어 서비스앱의 업데이트가 필요합니다");
            Log.e(TAG, "consumeAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

    PurchaseClient.LoginFlowListener mLoginFlowListener = new PurchaseClient.LoginFlowListener() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "launchLoginFlowAsync onSuccess");
            // After login it repeats the same query that billing-support success runs, so pending
            // purchases are still handled before any new order.
            mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, mQueryPurchaseListener);
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e(TAG, "launchLoginFlowAsync onError, " + iapResult.toString());
            payErrorOneStore(iapResult.getDescription());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "launchLoginFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "launchLoginFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "launchLoginFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            PurchaseClient.launchUpdateOrInstallFlow(IapOneStorePayActivity.this);
        }
    };

}
