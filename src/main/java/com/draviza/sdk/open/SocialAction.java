package com.draviza.sdk.open;

/**
 * 社交分享类型
 */
public class SocialAction {
    /**
     * facebook分享
     */
    public static final String ACTION_FACEBOOK_SHARE = "action_facebook_share";
    /**
     * facebook远程分享
     */
    public static final String ACTION_FACEBOOK_REMOTE_SHARE = "action_facebook_remote_share";
    /**
     * facebook邀请
     */
    public static final String ACTION_FACEBOOK_INVITE = "action_facebook_invite";
    /**
     * kakao分享
     */
    public static final String ACTION_KAKAO_SHARE = "action_kakao_share";
}
