/*
 * String constants for Samsung items; the pay activity matches consume status codes against the
 * success value.
 */
package com.draviza.sdk.pay.samsung;

public class ItemDefine {
    
    public static final String CONSUME_STATUS_SUCCESS = "0";
    public static final String ITEM_ID_CONSUMABLE = "consumable";
    public static final String ITEM_ID_NONCONSUMABLE = "non-consumable";
    public static final String ITEM_ID_SUBSCRIPTION = "ARS";
}
