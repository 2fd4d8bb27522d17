/*
 * One reply in a question's thread, with getters and setters only. Unlike Question it does not
 * implement Serializable, so it cannot be put into an Intent as a Serializable extra. Its int and
 * long fields read 0 until set.
 */
package com.draviza.sdk.api.model;

/**
 * One message on a question, from the user (fromUser 0) or from staff (1).
 */
public class QuestionReply {

    private long id;
    private long questionId;
    private String content;
    private String createTime;
    private String userId;
    private String userName;
    /**
     * An int defaults to 0, so a reply whose fromUser was never set reads as a message from the
     * user.
     */
    private int fromUser;
    /**
     * An int, while RatingDialog.onRated delivers a float, so only whole numbers fit here without
     * conversion.
     */
    private int stars;
    private String managerAccount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getFromUser() {
        return fromUser;
    }

    public void setFromUser(int fromUser) {
        this.fromUser = fromUser;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public String getManagerAccount() {
        return managerAccount;
    }

    public void setManagerAccount(String managerAccount) {
        this.managerAccount = managerAccount;
    }
}
