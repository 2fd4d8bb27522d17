/*
 * Stand-in for the Samsung IAP helper's product value (the Samsung IAP library is not served by
 * any registry).
 */
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo {
    private final String itemId;
    private final String itemName;
    private final Double itemPrice;
    private final String currencyCode;

    public ProductVo(String itemId, String itemName, Double itemPrice, String currencyCode) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemPrice = itemPrice;
        this.currencyCode = currencyCode;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    /**
     * The description repeats the name here, while Samsung's product value carries its own
     * description.
     */
    public String getItemDesc() {
        return itemName;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getType() {
        return "item";
    }
}
