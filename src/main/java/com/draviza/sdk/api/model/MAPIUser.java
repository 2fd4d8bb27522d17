/*
 * A bean in which every field has a matching getter and setter with no validation, so any value,
 * null included, is stored as given. MAPIAccountActivity publishes getId and getToken from it on
 * login and stores the whole object through SdkPreferences.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * The logged-in user as the server describes it; stored by Java serialization.
 */
public class MAPIUser implements Serializable {

    /**
     * The id is published to the game on login and is the key for the agreement check in
     * MAPIAccountActivity.
     */
    private String id;
    private String account;
    private String password;
    /**
     * Holds one of the OpenType strings, the same kind of value signIn sends as openType.
     */
    private String openType;
    /**
     * The token is the value published to the game as the session.
     */
    private String token;
    private String refreshToken;
    private String email;
    private String mobile;
    private String nickName;
    private String uid;
    /**
     * gameId and isCreate are primitives, so both read 0 when they were never set.
     */
    private long gameId;
    private int isCreate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getGameId() {
        return gameId;
    }

    public void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public int getIsCreate() {
        return isCreate;
    }

    public void setIsCreate(int isCreate) {
        this.isCreate = isCreate;
    }
}
