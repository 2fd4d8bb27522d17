/*
 * Stand-in for OneStore IAP v5's enums (the OneStore library is not served by any registry).
 */
package com.onestore.iap.api;

public class IapEnum {

    public enum ProductType {
        IN_APP("inapp"), AUTO("auto");

        private final String type;

        ProductType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
