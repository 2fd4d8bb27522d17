/*
 * Public-field holder of a title, a URL, an isMust flag, and an isCheck flag that starts false.
 */
package com.draviza.sdk.api.model;

public class ProtocolItem {
    public boolean isMust;
    public String title;
    public String url;
    public boolean isCheck = false;

    public ProtocolItem(boolean isMust, String title, String url) {
        this.isMust = isMust;
        this.title = title;
        this.url = url;
    }
}
