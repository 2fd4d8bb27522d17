/*
 * Key names and numeric status codes for the server's JSON replies, plus a small mutable holder
 * for data, message and status code. Replies carry the status under "code", the payload under
 * "data" and the message under "desc". A new holder's statusCode is SUCCESS_CODE (0) until
 * setFailCode or setStatusCode changes it.
 */
package com.draviza.sdk.api.model;

public class ResultModel {
    public static final String STATUS_CODE_KEY = "code";
    public static final String RESULT_KEY = "data";
    public static final String MSG_KEY = "desc";
    public static final int SUCCESS_CODE = 0;
    public static final int FAIL_CODE = 1;
    public static final int ACCOUNT_OR_PWD_ERROR_CODE = 2;
    /**
     * CustomerServiceApi builds its own message for this code instead of using desc.
     */
    public static final int REFRESH_TOKEN = 110013;
    public static final int USER = 10001;
    public static final int GOOGLE_BILLING_UNAVAILABLE = 10001;
    public static final int PARAM_ERROR = 50001;
    public static final int USER_IS_NOT_EXIST = 510004;
    public static final int ORDER_IS_NOT_EXIST = 510024;
    public static final int ORDER_EXIST = 510008;
    public static final int ACCOUNT_BIND_EXIST = 510018;
    public static final int ACCOUNT_EXIST = 2;

    private Object data;
    private String msg;
    private int statusCode = 0;

    /**
     * Sets the status to FAIL_CODE (1) and leaves msg and data unchanged.
     */
    public void setFailCode() {
        statusCode = FAIL_CODE;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
