/*
 * Stand-in for the Samsung IAP helper's purchase value (the Samsung IAP library is not served by
 * any registry): read from the purchase JSON, whose mPassThroughParam is Base64.
 */
package com.samsung.android.sdk.iap.lib.vo;

import android.util.Base64;

import org.json.JSONException;

public class PurchaseVo extends OwnedProductVo {

    public PurchaseVo(String jsonString) throws JSONException {
        super(jsonString);
    }

    public String getPaymentId() {
        return json.optString("mPaymentId");
    }

    public String getPassThroughParam() {
        return new String(Base64.decode(json.optString("mPassThroughParam"), Base64.DEFAULT));
    }

    public String getItemName() {
        return json.optString("mItemName");
    }

    public String getItemDesc() {
        return json.optString("mItemDesc");
    }

    public Double getItemPrice() {
        return json.optDouble("mItemPrice");
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode");
    }

    public String getType() {
        return json.optString("mType");
    }
}
