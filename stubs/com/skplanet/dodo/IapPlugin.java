/*
 * Stand-in for OneStore v4's IapPlugin (the OneStore v4 library is not served by any registry).
 * It plays an in-memory store that answers unpaid: it knows only the products a test registers,
 * and a payment ends cancelled ("9100") unless a test's own call sets payments to pay ("0000").
 * Callbacks are called on the main thread.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IapPlugin {

    private static final Map<String, JSONObject> products = new ConcurrentHashMap<>();
    private static volatile boolean paymentsPaid;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Test control: the store sells this product. */
    public static void registerProduct(String id, String name, double price) {
        try {
            products.put(id, new JSONObject().put("id", id).put("name", name).put("price", price));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test control: whether payments get paid; off, they end cancelled. */
    public static void setPaymentsPaid(boolean paid) {
        paymentsPaid = paid;
    }

    /** Test control: forgets products and the paid setting. */
    public static void reset() {
        products.clear();
        paymentsPaid = false;
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    /**
     * This does nothing here, unlike OneStore's plugin, which releases its connection to the
     * store.
     */
    public void exit() {
    }

    /** Answers with every product the store sells. */
    public void sendCommandProductInfo(final AbsRequestCallback callback, ProcessType type, String appId) {
        // This ignores type and appId and lists every registered product, while OneStore's plugin
        // asks the store for that app's products.
        final String json = response("product_info", "0000", null, new JSONArray(products.values()));
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(new IapResponse(json));
            }
        });
    }

    /**
     * Starts a payment; the answer comes to the callback.
     *
     * @return a bundle holding the request id under "req.id"
     */
    public Bundle sendPaymentRequest(String appId, String productId, String productName, String tid,
                                     String bpInfo, final RequestCallback callback) {
        // appId, productName, tid and bpInfo are ignored here, while OneStore's plugin hands them
        // on to its payment flow.
        final String requestId = UUID.randomUUID().toString();
        final JSONObject product = products.get(productId);
        final String json;
        if (product == null) {
            json = null;
        } else if (paymentsPaid) {
            json = response("purchase", "0000", "TX" + UUID.randomUUID(), new JSONArray().put(product));
        } else {
            json = response("purchase", "9100", null, new JSONArray());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (json == null) {
                    callback.onError(requestId, "1001", "unknown product");
                } else {
                    callback.onResponse(new IapResponse(json));
                }
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("req.id", requestId);
        return bundle;
    }

    private static String response(String method, String code, String txid, JSONArray productList) {
        try {
            JSONObject result = new JSONObject().put("code", code).put("message", "0000".equals(code) ? "success" : "cancelled")
                    .put("product", productList);
            if (txid != null) {
                result.put("txid", txid).put("receipt", "receipt-" + txid);
            }
            return new JSONObject().put("identifier", String.valueOf(System.currentTimeMillis()))
                    .put("method", method).put("result", result).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String identifier, String code, String msg);
    }

    /** A callback that receives the response already parsed. */
    public abstract static class AbsRequestCallback implements RequestCallback {

        @Override
        public void onResponse(IapResponse data) {
            Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());
            if (response == null) {
                onError(null, "-1", "invalid response");
            } else {
                onResponse(response);
            }
        }

        public abstract void onResponse(Response response);
    }
}
