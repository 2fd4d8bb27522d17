/*
 * Stand-in for OneStore v4's raw response (the OneStore v4 library is not served by any
 * registry): the JSON content of one answer.
 */
package com.skplanet.dodo;

import java.nio.charset.Charset;

public class IapResponse {
    private final byte[] content;

    public IapResponse(String json) {
        content = json.getBytes(Charset.forName("UTF-8"));
    }

    public int getContentLength() {
        return content.length;
    }

    public String getContentToString() {
        return new String(content, Charset.forName("UTF-8"));
    }

    @Override
    public String toString() {
        return getContentToString();
    }
}
