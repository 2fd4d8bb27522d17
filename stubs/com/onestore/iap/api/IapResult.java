/*
 * Stand-in for OneStore IAP v5's result codes (the OneStore library is not served by any
 * registry).
 */
package com.onestore.iap.api;

public enum IapResult {
    RESULT_USER_CANCELED("user canceled"),
    RESULT_ITEM_UNAVAILABLE("item unavailable"),
    RESULT_ITEM_NOT_OWNED("item not owned"),
    RESULT_NEED_LOGIN("login needed");

    private final String description;

    IapResult(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
