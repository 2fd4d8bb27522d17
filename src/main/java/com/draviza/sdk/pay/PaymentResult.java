/*
 * Carries one stored purchase outcome as plain mutable fields with getters and setters.
 * GooglePayActivity reads a list of these from SdkPreferences at start-up and sends seven of the
 * fields as intent extras to DraviZaService. priceText, payTime and productName are not part of
 * what it sends. No setter checks its input, so any field may be null.
 */
package com.draviza.sdk.pay;

public class PaymentResult {

    /**
     * Sent as the orderNum extra; in the verification map the same key holds the purchase's
     * developer payload.
     */
    private String orderNum;
    private String payResult;
    private String payToken;
    private String signature;
    private String channelOrderNum;
    private String purchaseDate;
    private String protocolVersion;

    private String priceText;
    /**
     * Defaults to 0 when never set; toString prints it inside quotes like the string fields.
     */
    private long payTime;
    private String productName;

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getPayResult() {
        return payResult;
    }

    public void setPayResult(String payResult) {
        this.payResult = payResult;
    }

    public String getPayToken() {
        return payToken;
    }

    public void setPayToken(String payToken) {
        this.payToken = payToken;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getChannelOrderNum() {
        return channelOrderNum;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setChannelOrderNum(String channelOrderNum) {
        this.channelOrderNum = channelOrderNum;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public long getPayTime() {
        return payTime;
    }

    public void setPayTime(long payTime) {
        this.payTime = payTime;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    @Override
    public String toString() {
        // Lists all ten fields, and a null field prints as the text null.
        return "PaymentResult{" +
                "orderNum='" + orderNum + '\'' +
                ", payResult='" + payResult + '\'' +
                ", payToken='" + payToken + '\'' +
                ", signature='" + signature + '\'' +
                ", priceText='" + priceText + '\'' +
                ", payTime='" + payTime + '\'' +
                ", productName='" + productName + '\'' +
                ", channelOrderNum='" + channelOrderNum + '\'' +
                ", purchaseDate='" + purchaseDate + '\'' +
                ", protocolVersion='" + protocolVersion + '\'' +
                '}';
    }
}
