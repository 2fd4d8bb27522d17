/*
 * Runs one Samsung in-app purchase inside a short-lived activity. On creation it first resends
 * stored payment results to the service, then checks the launch parameters and asks Samsung IAP
 * for owned items. Owned purchases are verified with the server and consumed; if there are none,
 * it fetches the product details, creates a server order and starts the Samsung payment. A paid
 * purchase is verified and then consumed, and success is published only after consumption. Every
 * reporting branch publishes a result event and finishes the activity, and the asynchronous
 * callbacks share state through the order, product and purchase-id fields.
 */
package com.draviza.sdk.pay.samsung;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiManager;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.VerifyPayCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;
import com.facebook.appevents.AppEventsLogger;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungPayActivity extends FragmentActivity implements
		OnConsumePurchasedItemsListener, OnGetOwnedListListener,
		OnGetProductsDetailsListener, OnPaymentListener {
	
	
	
	private static final String TAG = "SamsungPayActivity";

	private String mCpOrderId;
	private String mCallbackInfo;
	private String mProductId;
	private String mProductName;
	/**
	 * Server order number from createOrder, handed to startPayment; verification later reads it
	 * back by decoding the purchase's mPassThroughParam.
	 */
	private String orderNum;
	/**
	 * Read from the params only when payWay is "samsung"; together with the AppsFlyer debug check
	 * it selects the IAP test mode.
	 */
	private boolean samsungInDeveloperMode = false;
	private String payWay;
	
	private String roleId;
	private String roleName;
	private String serverId;
	private String serverName;
	private String notifyUrl;
	private IapHelper mIapHelper;
	/**
	 * Maps purchase id to item id for consumable owned items seen in onGetOwnedProducts, so an id
	 * is recorded only once; an entry is removed when its consume succeeds.
	 */
	private Map<String, String> consumeItemMap = new HashMap();
	/**
	 * Purchase id passed to consumePurchasedItems. It holds one id at a time: each new owned
	 * consumable or paid consumable overwrites it, and a successful consume clears it. While it is
	 * empty the verify callbacks report an error instead of consuming.
	 */
	private String mConsumablePurchaseIDs = "";
	/**
	 * handlePaymentResult runs before the params are read, so stored results are resent even when
	 * this launch fails its checks.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handlePaymentResult();
		
		// Params arrive as a Serializable extra under "sdk_params"; without it the flow ends with
		// a parameter error.
		SDKParams params = (SDKParams) getIntent().getSerializableExtra("sdk_params");
		if (params != null) {
			initPay(params);
		} else {
			payParamError("pay params error");
		}	
	}
	
	/**
	 * Pay way, CP order id and product id are required, and an empty value for any of them reports
	 * a parameter error and finishes. The other params default to empty strings. After the checks
	 * it obtains the IapHelper and starts with the owned-items query.
	 */
	private void initPay(SDKParams params) {
		payWay = params.get("pay_way", "");
		String cpOrderId = params.get("cp_order_id", "");
		String productId = params.get("product_id", "");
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
		
		notifyUrl = params.get("notify_url", "");
		mCallbackInfo = params.get("callback_info", "");
		mProductName = params.get("product_name", "");
		roleId = params.get("role_id", "");
		roleName = params.get("role_name", "");
		serverId = params.get("zone_id", "");
		serverName = params.get("zone_name", "");
		
		mCpOrderId = cpOrderId;
		mProductId = productId;
		if (payWay.equals("samsung")) {
			samsungInDeveloperMode = params.get("bool_samsung_debug_enable", false);
		}
		
		mIapHelper = IapHelper.getInstance(this);
		// get item ready for payment
		if (mIapHelper == null) {
			payError(-1, "mIapHelper is null");
			return;
		}
		queryOwnedProduct();
	}
	
	// ready to pay
	private void createOrder(final ProductVo product) {
		// Builds the server order from the launch params plus the Samsung product's currency and
		// price. For example, a product priced 0.99 in USD sends payCurrency "USD" and payMoney
		// "0.99" through String.valueOf.
		LoadingDialog.getInstance().showLoadingWithMessage(SamsungPayActivity.this,
				getString(R.string.bbg_tips_order_creating));
		
		Map<String, String> knownParams = new HashMap<String, String>();
		knownParams.put("attach", mCallbackInfo); //callbackInfo
		knownParams.put("cpOrderNum", mCpOrderId);
		knownParams.put("notifyUrl", notifyUrl);

		knownParams.put("productId", mProductId);
		knownParams.put("productType", "inapp");
		knownParams.put("outCreateTime", DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		knownParams.put("payCurrency", product.getCurrencyCode());
		knownParams.put("payMoney", String.valueOf(product.getItemPrice()));
		// Param role data is used only when both role id and server id are non-empty; otherwise
		// all four values come from the stored RoleInfo, so a role name given without ids is
		// ignored.
		if (!"".equals(roleId) && !"".equals(serverId)) {
			knownParams.put("roleId", roleId);
			knownParams.put("roleName", roleName);
			knownParams.put("serverId", serverId);
			knownParams.put("serverName", serverName);
		} else {
			RoleInfo roleInfo = SdkPreferences.getRoleInfo(SamsungPayActivity.this);
			knownParams.put("roleId", roleInfo.getRoleId());
			knownParams.put("roleName", roleInfo.getRoleName());
			knownParams.put("serverId", roleInfo.getZoneId());
			knownParams.put("serverName", roleInfo.getZoneName());	
		}
		
		ApiManager.getInstance().createOrder(SamsungPayActivity.this, knownParams, new CreateOrderCallback(){

			@Override
			public void CreateOrderSuccess(String data) {
				orderNum = data;
				// A null or empty order number counts as failure. payError dismisses the loading
				// dialog itself, so only the success branch dismisses it explicitly.
				if (orderNum == null || "".equals(orderNum)) {
					payError(ResultModel.ORDER_IS_NOT_EXIST, "Create Order Exception");
				} else {
					LoadingDialog.getInstance().dismissLoadingDialog();
					// The payment outcome arrives in onPayment on this activity.
					mIapHelper.startPayment(mProductId, orderNum, true, SamsungPayActivity.this);
				}
			}

			@Override
			public void CreateOrderFail(int statusCode, String msg) {
				payError(statusCode, msg);
			}
			
		});
	}

	// query owned items first; unconsumed purchases are verified and consumed, otherwise a new order is started
	private void queryOwnedProduct() {
		HelperDefine.OperationMode curOpMode = HelperDefine.OperationMode.OPERATION_MODE_TEST;
		// Test mode when the developer flag or the AppsFlyer debug check is set, production
		// otherwise; it is set before getOwnedList so the query runs in that mode.
		if (samsungInDeveloperMode || LogHelper.applyAppsFlyerDebug()) {
			// its for debug
			curOpMode = HelperDefine.OperationMode.OPERATION_MODE_TEST;
		} else {
			curOpMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
		}
		mIapHelper.setOperationMode(curOpMode);
		// Results arrive in onGetOwnedProducts.
		mIapHelper.getOwnedList("all", this);
	}
	
	// after verify complete, and then use  paySuccess interface and finish the activity
	private synchronized void verifySamsungPayResult(String purchaseJson) {
		LoadingDialog.getInstance().showLoadingWithMessage(SamsungPayActivity.this,
				getString(R.string.bbg_tips_order_verify));
		
		HashMap<String, String> verifyMap = new HashMap<String, String>();
		String currentOrderId = "";
		// If the JSON fails to parse, the exception is only printed, and the request is still sent
		// with whatever order number and keys were set before the failure.
		try {
			JSONObject jsonObject = new JSONObject(purchaseJson);
			// The pass-through value is Base64-decoded with Base64.DEFAULT, and the bytes become
			// the order number using the platform charset.
			byte[] binaryData = Base64.decode(jsonObject.optString("mPassThroughParam"), Base64.DEFAULT);
			currentOrderId = new String(binaryData);
			verifyMap.put("orderNum", currentOrderId);
			verifyMap.put("channelOrderNum", jsonObject.optString("mPaymentId", ""));
			verifyMap.put("purchaseDate", jsonObject.optString("mPurchaseDate", ""));
			verifyMap.put("protocolVersion", "5.0");
			verifyMap.put("payResult", jsonObject.optString("mPurchaseId", ""));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// This final copy lets the anonymous callback pass the order number to consumeVerify.
		final String finalVerifyOrderNum = currentOrderId;
		
		ApiManager.getInstance().verifyPayment(SamsungPayActivity.this, currentOrderId, verifyMap, new VerifyPayCallback() {

			@Override
			public void VerifyPaySuccess(String pRoleId) {
				// Consumes when the server returns a non-null role id, or else when
				// SdkPreferences.consumeVerify approves the order number. Either way a pending
				// purchase id is required; otherwise a toast is shown and PARAM_ERROR is reported.
				if (null != pRoleId && mConsumablePurchaseIDs.length() > 0) {
					mIapHelper.consumePurchasedItems(mConsumablePurchaseIDs, SamsungPayActivity.this);
				} else if (SdkPreferences.consumeVerify(SamsungPayActivity.this, finalVerifyOrderNum) && mConsumablePurchaseIDs.length() > 0) {
					mIapHelper.consumePurchasedItems(mConsumablePurchaseIDs, SamsungPayActivity.this);
				} else {
					showToast(getString(R.string.bbg_tips_order_exception) + ":returnOrderNum is null");
					payError(ResultModel.PARAM_ERROR, "Error while consuming: returnOrderNum is null");
				}
			}

			@Override
			public void VerifyPayFail(int statusCode, String msg) {
				// A failed verify still consumes when consumeVerify approves the order number and
				// a purchase id is pending; otherwise the status code is shown and reported.
				if (SdkPreferences.consumeVerify(SamsungPayActivity.this, finalVerifyOrderNum) && mConsumablePurchaseIDs.length() > 0) {
					mIapHelper.consumePurchasedItems(mConsumablePurchaseIDs, SamsungPayActivity.this);
				} else {
                    showToast(getString(R.string.bbg_tips_order_exception) + ":" + statusCode);
                    payError(statusCode, "Error verify:" + msg);
                }
			}
		});
	
	}
	
	// OnPaymentListener callback
	@Override
	public void onPayment(final ErrorVo errorVo, PurchaseVo purchaseVo) {
		// Error code 0 with a purchase means paid. Code 1 is a user cancel, logged to Facebook as
		// pay_cancel and reported with code 1. Any other code, or a null errorVo, is reported as
		// -1.
		LogHelper.debug("onPayment");
		
		if (null != errorVo) {
			LogHelper.debug(errorVo.dump());
		}
		
		if (null != errorVo && errorVo.getErrorCode() == 0) {
			if (null != purchaseVo) {
				LogHelper.debug("Purchased Item ： " + purchaseVo.dump());
				
				// Only a consumable purchase that carries a pass-through param is processed; other
				// paid purchases publish nothing from this callback.
				if (null != purchaseVo.getPassThroughParam() && purchaseVo.getIsConsumable()) {
					// Set before verification so the verify callbacks know which purchase to
					// consume.
					mConsumablePurchaseIDs = purchaseVo.getPurchaseId();
					// verify and then consume order
					verifySamsungPayResult(purchaseVo.getJsonString());
					// Analytics are sent right after the verify request is started, without
					// waiting for the server's answer.
					uploadAppFlyer(purchaseVo);
				} 
			} else {
				LogHelper.debug("_purchaseVo: null");
				payError(-1, "_purchaseVo: null");
			}
		} else if (errorVo != null && errorVo.getErrorCode() == 1) {
			Bundle bundle = new Bundle();
			bundle.putString("payChannel", "Samsung");
			bundle.putString("cpOrderNum", mCpOrderId);
			bundle.putString("orderNum", orderNum);
			bundle.putString("productId", mProductId);
			AppEventsLogger.newLogger(this).logEvent("pay_cancel", bundle);
			payError(1, "pay cancel");
		} else {
			payError(-1, "pay error");
		}

	}

	// after executing consumePurchasedItems, callback the onConsumePurchasedItems
	@Override
	public void onConsumePurchasedItems(ErrorVo errorVo,
			ArrayList<ConsumeVo> consumeVoList) {
		
		// When the list is non-null, success is published even if some items report a non-success
		// status; those items are only logged. With code 0 and a null list, nothing is published.
		if (errorVo.getErrorCode() == 0) {
			try {
				if (null != consumeVoList) {
					for (ConsumeVo consumeVo : consumeVoList) {
						// Status "0" marks a consumed item: its map entry is dropped and the
						// pending purchase id is cleared.
						if (consumeVo.getStatusCode().equals(ItemDefine.CONSUME_STATUS_SUCCESS)) {
							consumeItemMap.remove(consumeVo.getPurchaseId());
							mConsumablePurchaseIDs = "";
						} else {
							LogHelper.debug("onConsumePurchasedItems: statusCode " + consumeVo.getStatusCode());
						}
					}
					paySuccessSamsung();
				}
			} catch(Exception e) {
				LogHelper.debug("onConsumePurchasedItems: Exception :" + e);
				// This branch runs only when the error code is 0, so the reported code here is 0.
				payError(errorVo.getErrorCode(), "onConsumePurchasedItems: Exception :" + errorVo.getErrorString());
			} 
        } else {
            showToast(getString(R.string.bbg_tips_order_exception) + ":" + errorVo.getErrorCode());
			LogHelper.debug("onConsumePurchasedItem: IAP_ERROR code[" + errorVo.getErrorCode() + "], message[" + errorVo.getErrorString() + "]");
			payError(errorVo.getErrorCode(), "onConsumePurchasedItems: Exception :" + errorVo.getErrorString());
		} 
	}

	@Override
	public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedProductList) {
		LogHelper.debug("onGetOwnedProducts");
		
		if (null != errorVo && errorVo.getErrorCode() == 0) {
			LogHelper.debug(errorVo.dump());
			if (null != ownedProductList && ownedProductList.size() > 0) {
				for (int i = 0; i < ownedProductList.size(); ++i) {
					LogHelper.debug("ownedList ： " + ownedProductList.get(i).dump());
					OwnedProductVo rowOwnedProduct = ownedProductList.get(i);
					if (rowOwnedProduct.getIsConsumable() == true) {
						try {
							// A null lookup means the purchase id is not recorded yet, so a
							// repeated id is skipped.
							if (consumeItemMap.get(rowOwnedProduct.getPurchaseId()) == null) {
								consumeItemMap.put(rowOwnedProduct.getPurchaseId(), rowOwnedProduct.getItemId());
								mConsumablePurchaseIDs = rowOwnedProduct.getPurchaseId();
							}
						} catch (Exception exception) {
							LogHelper.error("exception" + exception);
						}
					}
					// verify the owned item, it is consumed once verified
					verifySamsungPayResult(rowOwnedProduct.getJsonString());
				}
			} else {
				// the ownedProductList is empty, trigger the getProductsDetails
				mIapHelper.getProductsDetails(mProductId, this);
				
			}
			
		} else {
			// Reached on a non-zero code or a null errorVo.
			payParamError("onGetOwnedProducts Error");
		}
	}

	@Override
	public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productList) {
		// Creates one server order per returned product row. With code 0 and an empty or null
		// list, nothing is reported.
		if (null != errorVo && errorVo.getErrorCode() == 0) { // the item is valid
			if (null != productList && productList.size() > 0) {
				for (ProductVo rowProduct : productList) {
					createOrder(rowProduct);
				}
			}
		} else {
			payParamError((errorVo != null ? errorVo.getErrorString() : "_errorVo is null"));
		}
	}
	
	// upload appsflyer
	private void uploadAppFlyer(PurchaseVo purchaseVo) {

	    // Sends the purchase to Facebook through logPurchase, to AppsFlyer as af_purchase and to
	    // the event publisher. orderNum and the publisher's first argument are the pass-through
	    // param, which is the server order number.
	    Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("price", purchaseVo.getItemPrice());
        eventValue.put("af_revenue", purchaseVo.getItemPrice());
        eventValue.put("af_currency", purchaseVo.getCurrencyCode());
        eventValue.put("af_content_type", purchaseVo.getItemName());
        eventValue.put("af_content_id", purchaseVo.getItemId());
        
        LogHelper.logWithCaller("price=" + purchaseVo.getItemPrice() + "\ntitle=" + purchaseVo.getItemName() + "\ndescription=" + purchaseVo.getItemDesc() + "\npriceCurrencyCode=" + purchaseVo.getCurrencyCode() + "\ntype=" + purchaseVo.getType());
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // Currency.getInstance throws IllegalArgumentException for an unrecognised code, which
        // would stop the AppsFlyer and publisher calls after it.
        logger.logPurchase(BigDecimal.valueOf(purchaseVo.getItemPrice().doubleValue()),
                           Currency.getInstance(purchaseVo.getCurrencyCode()));
        eventValue.put("title", purchaseVo.getItemName());
        eventValue.put("description", purchaseVo.getItemDesc());
        eventValue.put("priceCurrencyCode",purchaseVo.getCurrencyCode());
        eventValue.put("type", purchaseVo.getType());
        eventValue.put("payChannel", "Samsung");
        eventValue.put("productId", purchaseVo.getItemId());
        eventValue.put("orderId", purchaseVo.getPaymentId());
        eventValue.put("orderNum", purchaseVo.getPassThroughParam());

        AppsFlyerLib.getInstance().trackEvent(this, "af_purchase", eventValue);
        EventPublisher.instance().publish(SDKEventKey.ON_IGAWORKS_PURCHASE, getBaseContext(), purchaseVo.getPassThroughParam(), purchaseVo.getItemId(), purchaseVo.getItemName(), purchaseVo.getItemPrice().doubleValue(), purchaseVo.getCurrencyCode());
	}
	
	/**
	 * Replays each stored PaymentResult to DraviZaService, one service start per entry; a null or
	 * empty list does nothing.
	 */
	private void handlePaymentResult() {
		ArrayList<PaymentResult> mPaymentResultList = SdkPreferences.getPaymentResults(getApplicationContext());
		if (null != mPaymentResultList && mPaymentResultList.size() > 0) {
			for (int i =0; i< mPaymentResultList.size(); i++) {
				startPaymentService(mPaymentResultList.get(i));
			}
		} else {
			return;
		}
	}
	
	private void startPaymentService(PaymentResult result) {
		// The service gets the stored fields as extras under the action
		// handle_payment_result_action.
		Intent i = new Intent(this, DraviZaService.class);
		i.setAction("handle_payment_result_action");
		i.putExtra("orderNum", result.getOrderNum());
		i.putExtra("payResult", result.getPayResult());
		i.putExtra("payToken", result.getPayToken());
		i.putExtra("signature", result.getSignature());
		i.putExtra("channelOrderNum", result.getChannelOrderNum());
		i.putExtra("purchaseDate", result.getPurchaseDate());
		i.putExtra("protocolVersion", result.getProtocolVersion());
		startService(i);
	}
	
	private void showToast(final String message) {
		// Posting to the UI thread lets the API and IAP callbacks call this whatever thread they
		// run on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SamsungPayActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Always reports PARAM_ERROR with the message under ON_PAY_USER_EXIT, then finishes; payError
	 * does the same with a code chosen by the caller.
	 */
	private void payParamError(String errorMsg) {
		LoadingDialog.getInstance().dismissLoadingDialog();
		Log.d("BBGSDK", "samsung app billing Error: " + errorMsg);
		ResultModel result = new ResultModel();
		result.setStatusCode(ResultModel.PARAM_ERROR);
		result.setMsg(errorMsg);
		EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, result);
		finish();
	}
	
	private void payError(int code, String errorMsg) {
		LoadingDialog.getInstance().dismissLoadingDialog();
		Log.d("BBGSDK", "samsung app billing Error: " + errorMsg);
		ResultModel result = new ResultModel();
		result.setStatusCode(code);
		result.setMsg(errorMsg);
		EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, result);
		finish();
	}
	
	/**
	 * Called only from onConsumePurchasedItems, so ON_ORDER_PAY_SUCC is published only after a
	 * consume call has returned code 0.
	 */
	private void paySuccessSamsung() {
		LoadingDialog.getInstance().dismissLoadingDialog();
		ResultModel result = new ResultModel();
		result.setStatusCode(ResultModel.SUCCESS_CODE);
		result.setMsg("Samsung Pay success");
		EventPublisher.instance().publish(SDKEventKey.ON_ORDER_PAY_SUCC, result);
		finish();
	}
	
}
