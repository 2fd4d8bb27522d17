/*
 * Serializable bean of SDK settings: a windowEnable flag and six URL strings, each with a plain
 * getter and setter and no checks. Unset URLs stay null.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding or renaming
 * fields changes that value, and copies serialized earlier no longer deserialize.
 */
public class SDKConfig implements Serializable {
    /**
     * Defaults to false, so isWindowEnable returns false until setWindowEnable(true) is called.
     */
    private boolean windowEnable;
    private String bhmtUrl;
    private String fbAppFansUrl;
    private String fbWebFansUrl;
    private String gameManualUrl;
    private String protocolUrl;
    private String privacyUrl;

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }

    public void setProtocolUrl(String protocolUrl) {
        this.protocolUrl = protocolUrl;
    }

    public boolean isWindowEnable() {
        return windowEnable;
    }

    public void setWindowEnable(boolean windowEnable) {
        this.windowEnable = windowEnable;
    }

    public String getBhmtUrl() {
        return bhmtUrl;
    }

    public void setBhmtUrl(String bhmtUrl) {
        this.bhmtUrl = bhmtUrl;
    }

    public String getFbAppFansUrl() {
        return fbAppFansUrl;
    }

    public void setFbAppFansUrl(String fbAppFansUrl) {
        this.fbAppFansUrl = fbAppFansUrl;
    }

    public String getFbWebFansUrl() {
        return fbWebFansUrl;
    }

    public void setFbWebFansUrl(String fbWebFansUrl) {
        this.fbWebFansUrl = fbWebFansUrl;
    }

    public String getGameManualUrl() {
        return gameManualUrl;
    }

    public void setGameManualUrl(String gameManualUrl) {
        this.gameManualUrl = gameManualUrl;
    }
}
