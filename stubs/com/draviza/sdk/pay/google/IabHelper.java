/*
 * Stand-in for the Google Play billing helper (not served by any registry). It plays an in-memory
 * store that answers unpaid: it knows only the products a test registers, and a purchase ends
 * cancelled unless a test's own call sets purchases to pay. A paid purchase is owned until it is
 * consumed. Listeners are called on the main thread, as the helper does.
 */
package com.draviza.sdk.pay.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final Map<String, SkuDetails> products = new ConcurrentHashMap<>();
    private static final Map<String, Purchase> owned = new ConcurrentHashMap<>();
    private static volatile boolean purchasesPaid;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private boolean asyncInProgress;

    /** Test control: the store sells this product. */
    public static void registerProduct(String sku, long priceAmountMicros, String currencyCode) {
        products.put(sku, new SkuDetails(sku, priceAmountMicros, currencyCode));
    }

    /** Test control: whether purchases get paid; off, they end cancelled. */
    public static void setPurchasesPaid(boolean paid) {
        purchasesPaid = paid;
    }

    /** Test control: forgets products, owned purchases and the paid setting. */
    public static void reset() {
        products.clear();
        owned.clear();
        purchasesPaid = false;
    }

    /** Test check: the purchases owned and not consumed. */
    public static Map<String, Purchase> getOwnedPurchases() {
        return owned;
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        packageName = ctx.getPackageName();
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        Inventory inventory = new Inventory();
        inventory.mPurchaseMap.putAll(owned);
        if (querySkuDetails && moreItemSkus != null) {
            for (String sku : moreItemSkus) {
                if (products.containsKey(sku)) {
                    inventory.mSkuMap.put(sku, products.get(sku));
                }
            }
        }
        return inventory;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        final Inventory inventory;
        try {
            inventory = queryInventory(false, null, null);
        } catch (IabException e) {
            throw new IllegalStateException(e);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("launchPurchaseFlow in progress");
        }
        final IabResult result;
        Purchase purchase = null;
        if (!products.containsKey(sku)) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable");
        } else if (!purchasesPaid) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", packageName)
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", extraData)
                        .put("purchaseToken", UUID.randomUUID().toString());
                purchase = new Purchase(json.toString(), "");
                owned.put(sku, purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        final Purchase finalPurchase = purchase;
        asyncInProgress = true;
        post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                listener.onIabPurchaseFinished(result, finalPurchase);
            }
        });
    }

    /** The store answers through the listeners directly, so no activity result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        final boolean wasOwned = owned.remove(purchase.getSku()) != null;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, wasOwned
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item not owned"));
            }
        });
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
