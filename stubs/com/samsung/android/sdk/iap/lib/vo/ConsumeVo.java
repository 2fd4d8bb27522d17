/*
 * Stand-in for the Samsung IAP helper's consume value (the Samsung IAP library is not served by
 * any registry): status "0" is consumed.
 */
package com.samsung.android.sdk.iap.lib.vo;

public class ConsumeVo {
    private final String purchaseId;
    private final String statusCode;

    public ConsumeVo(String purchaseId, String statusCode) {
        this.purchaseId = purchaseId;
        this.statusCode = statusCode;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
