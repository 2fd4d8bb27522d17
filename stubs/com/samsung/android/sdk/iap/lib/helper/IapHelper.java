/*
 * Stand-in for the Samsung IAP helper (the Samsung IAP library is not served by any registry). It
 * plays an in-memory store that answers unpaid: it knows only the products a test registers, and a
 * payment ends cancelled (error 1) unless a test's own call sets payments to pay. A paid purchase
 * is owned until consumed. Listeners are called on the main thread.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IapHelper {

    private static final Map<String, ProductVo> products = new ConcurrentHashMap<>();
    private static final Map<String, String> owned = new ConcurrentHashMap<>();
    private static volatile boolean paymentsPaid;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    /** Test control: the store sells this product. */
    public static void registerProduct(String itemId, String itemName, double price, String currencyCode) {
        products.put(itemId, new ProductVo(itemId, itemName, price, currencyCode));
    }

    /** Test control: whether payments get paid; off, they end cancelled. */
    public static void setPaymentsPaid(boolean paid) {
        paymentsPaid = paid;
    }

    /** Test control: forgets products, owned purchases and the paid setting. */
    public static void reset() {
        products.clear();
        owned.clear();
        paymentsPaid = false;
    }

    /** Test check: the purchases owned and not consumed, as JSON by purchase id. */
    public static Map<String, String> getOwnedPurchases() {
        return owned;
    }

    /**
     * Each call builds a new helper here, while the Samsung helper hands back one shared instance.
     * The store state is static, so every helper in this stub sees the same products and
     * purchases.
     */
    public static IapHelper getInstance(Context context) {
        return new IapHelper();
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        // The mode is stored here but never read, so payment results follow setPaymentsPaid alone.
        // In the Samsung helper, the mode chooses between test and production billing.
        operationMode = mode;
    }

    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> list = new ArrayList<>();
        try {
            for (String json : owned.values()) {
                list.add(new OwnedProductVo(json));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetOwnedProducts(new ErrorVo(0, ""), list);
            }
        });
    }

    /** @param itemIds the products' ids, separated by commas */
    public void getProductsDetails(String itemIds, final OnGetProductsDetailsListener listener) {
        final ArrayList<ProductVo> list = new ArrayList<>();
        // An empty id string matches no product here and gives an empty list. The Samsung helper
        // answers an empty id string with every product.
        for (String id : itemIds.split(",")) {
            if (products.containsKey(id.trim())) {
                list.add(products.get(id.trim()));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetProducts(new ErrorVo(0, ""), list);
            }
        });
    }

    /**
     * showSuccessDialog is ignored here and no dialog is ever shown, unlike the Samsung helper,
     * which can show one after a payment.
     */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog,
                             final OnPaymentListener listener) {
        ProductVo product = products.get(itemId);
        PurchaseVo purchase = null;
        final ErrorVo error;
        if (product == null) {
            error = new ErrorVo(-1002, "item unavailable");
        } else if (!paymentsPaid) {
            error = new ErrorVo(1, "payment canceled");
        } else {
            try {
                String json = new JSONObject()
                        .put("mItemId", itemId)
                        .put("mItemName", product.getItemName())
                        .put("mItemDesc", product.getItemDesc())
                        .put("mItemPrice", product.getItemPrice())
                        .put("mCurrencyCode", product.getCurrencyCode())
                        .put("mType", product.getType())
                        .put("mConsumableYN", true)
                        .put("mPurchaseId", UUID.randomUUID().toString())
                        .put("mPaymentId", "SP" + UUID.randomUUID())
                        .put("mPurchaseDate", String.valueOf(System.currentTimeMillis()))
                        .put("mPassThroughParam", Base64.encodeToString(
                                passThroughParam.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP))
                        .toString();
                purchase = new PurchaseVo(json);
                owned.put(purchase.getPurchaseId(), json);
                error = new ErrorVo(0, "");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        final PurchaseVo result = purchase;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(error, result);
            }
        });
    }

    /** @param purchaseIds the purchases' ids, separated by commas */
    public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> list = new ArrayList<>();
        for (String id : purchaseIds.split(",")) {
            list.add(new ConsumeVo(id, owned.remove(id.trim()) != null ? "0" : "1"));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumePurchasedItems(new ErrorVo(0, ""), list);
            }
        });
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }
}
