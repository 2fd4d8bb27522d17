/*
 * Stand-in for the Samsung IAP helper's owned-product value (the Samsung IAP library is not served
 * by any registry): read from the purchase JSON.
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnedProductVo {
    final String jsonString;
    final JSONObject json;

    public OwnedProductVo(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        this.json = new JSONObject(jsonString);
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    public boolean getIsConsumable() {
        return json.optBoolean("mConsumableYN");
    }

    public String getJsonString() {
        return jsonString;
    }

    public String dump() {
        return jsonString;
    }
}
