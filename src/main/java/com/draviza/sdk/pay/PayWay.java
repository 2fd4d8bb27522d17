/*
 * Holds the string keys for each payment channel; GooglePayActivity compares the pay_way parameter
 * against PAY_WAY_GOOGLE before it starts billing.
 */
package com.draviza.sdk.pay;

public class PayWay {

    /** 微信支付 */
    public static final String PAY_WAY_WX ="weixin";
    /** 支付宝支付 */
    public static final String PAY_WAY_ALIPAY ="alipay";
    /** Google支付 */
    public static final String PAY_WAY_GOOGLE = "google";
    /** Samsung支付 */
    public static final String PAY_WAY_SAMSUNG = "samsung";
    /** OneStore支付 */
    public static final String PAY_WAY_ONESTORE = "onestore";
    public static final String PAY_WAY_ONESTORE_V5 = "onestore_v5";
}
