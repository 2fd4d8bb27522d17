/*
 * Stand-in for the Samsung IAP helper's constants (the Samsung IAP library is not served by any
 * registry).
 */
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {

    public enum OperationMode {
        /**
         * Lacks the Samsung helper's OPERATION_MODE_TEST_FAILURE mode.
         */
        OPERATION_MODE_PRODUCTION, OPERATION_MODE_TEST
    }
}
