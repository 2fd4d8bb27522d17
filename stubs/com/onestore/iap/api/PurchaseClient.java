/*
 * Stand-in for OneStore IAP v5's PurchaseClient (the OneStore library is not served by any
 * registry). It plays an in-memory store that answers unpaid: it knows only the products a test
 * registers, and a purchase ends cancelled unless a test's own call sets purchases to pay with a
 * signing key; a paid purchase is signed with that key (SHA512withRSA) and owned until consumed.
 * Listeners are called on the main thread.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PurchaseClient {

    private static final Map<String, ProductDetail> products = new ConcurrentHashMap<>();
    private static final Map<String, PurchaseData> owned = new ConcurrentHashMap<>();
    private static volatile PrivateKey signingKey;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String packageName;

    /** Test control: the store sells this product at this price. */
    public static void registerProduct(String productId, String price, String title) {
        products.put(productId, new ProductDetail(productId, IapEnum.ProductType.IN_APP.getType(), price, title));
    }

    /** Test control: purchases get paid and signed with this key; null ends them cancelled. */
    public static void setPurchasesPaid(PrivateKey key) {
        signingKey = key;
    }

    /** Test control: forgets products, owned purchases and the paid setting. */
    public static void reset() {
        products.clear();
        owned.clear();
        signingKey = null;
    }

    /** Test check: the purchases owned and not consumed, by purchase id. */
    public static Map<String, PurchaseData> getOwnedPurchases() {
        return owned;
    }

    public PurchaseClient(Context context, String base64PublicKey) {
        // The base64PublicKey argument is ignored in this stub, whereas OneStore's client uses it
        // to check the signature of purchase data.
        packageName = context.getPackageName();
    }

    public void connect(final ServiceConnectionListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    /**
     * Empty in this stub; OneStore's terminate unbinds the client from the store service.
     */
    public void terminate() {
    }

    /**
     * Does nothing in this stub, whereas OneStore's version starts the flow that installs or
     * updates the store service.
     */
    public static void launchUpdateOrInstallFlow(Activity activity) {
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        final List<PurchaseData> list = new ArrayList<>(owned.values());
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(list, productType);
            }
        });
    }

    public void queryProductsAsync(int apiVersion, List<String> productIds, String productType,
                                   final QueryProductsListener listener) {
        final List<ProductDetail> list = new ArrayList<>();
        for (String id : productIds) {
            if (products.containsKey(id)) {
                list.add(products.get(id));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(list);
            }
        });
    }

    public boolean launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode,
                                        final LoginFlowListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
        return true;
    }

    public boolean launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                           String productName, String productType, String developerPayload,
                                           String gameUserId, boolean promotionApplicable,
                                           final PurchaseFlowListener listener) {
        PrivateKey key = signingKey;
        if (!products.containsKey(productId) || key == null) {
            final IapResult result = products.containsKey(productId) ? IapResult.RESULT_USER_CANCELED : IapResult.RESULT_ITEM_UNAVAILABLE;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(result);
                }
            });
            return true;
        }
        try {
            String json = new JSONObject()
                    .put("orderId", "ONESTORE-" + UUID.randomUUID())
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseId", UUID.randomUUID().toString())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .toString();
            Signature signer = Signature.getInstance("SHA512withRSA");
            signer.initSign(key);
            signer.update(json.getBytes(Charset.forName("UTF-8")));
            final PurchaseData purchase = new PurchaseData(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            owned.put(purchase.getPurchaseId(), purchase);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(purchase);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        final boolean wasOwned = owned.remove(purchaseData.getPurchaseId()) != null;
        post(new Runnable() {
            @Override
            public void run() {
                if (wasOwned) {
                    listener.onSuccess(purchaseData);
                } else {
                    listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
                }
            }
        });
    }

    /** The store answers through the listeners directly, so no activity result is ours. */
    public boolean handlePurchaseData(Intent data) {
        // Always false in this stub; OneStore's client reads the purchase activity's result and
        // reports it to the purchase listener.
        return false;
    }

    public boolean handleLoginData(Intent data) {
        return false;
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface ErrorListener {
        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface QueryProductsListener extends ErrorListener {
        void onSuccess(List<ProductDetail> productDetails);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface LoginFlowListener extends ErrorListener {
        void onSuccess();
    }
}
