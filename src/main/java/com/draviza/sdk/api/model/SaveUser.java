/*
 * A bean of two string fields with their getters and setters and no checks.
 */
package com.draviza.sdk.api.model;

/**
 * A remembered DraviZa account and its password.
 */
public class SaveUser {

    private String account;
    private String pwd;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
