/*
 * Holds one customer-service question as QuestionReplyFragment builds it from the question-list
 * JSON. It is Serializable because that fragment passes it as an Intent extra to the reply screen.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * A question the user asked customer service.
 */
public class Question implements Serializable {

    private long id;
    /**
     * Compared with the exact string FINISHED to decide whether a row shows its cancel button.
     */
    private String status;
    private String type;
    private String content;
    /**
     * Kept as the server's text and shown unparsed. The fragment fills it from the createdTime
     * key.
     */
    private String createTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
