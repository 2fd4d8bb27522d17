/*
 * Runs one Facebook social action and closes itself when that action ends. The action comes from
 * the "social_action" value in the "sdk_params" extra. A direct share or invite starts at once. A
 * remote share first fetches share settings from the configure URL, copies them into the same
 * parameter keys and then runs the normal share. Share outcomes reach the app only as published
 * SDK events, while invite outcomes just close the activity. The callbackManager field links the
 * Facebook dialogs to onActivityResult, which must pass their results on before any callback runs.
 */
package com.draviza.sdk.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.lib.network.callback.ResponseCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.LoadingDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * social SDK Activity
 * exp,share
 */
public class BbgSocialActivity extends BaseActivity {

    /**
     * Request codes whose results onActivityResult hands to callbackManager; results with any
     * other code are not passed on here.
     */
    public final static int REQUEST_CODE_SHARE = 64207;
    public final static int REQUEST_CODE_INVITE = 64210;


    private String action;

    /**
     * Used by both the share dialog and the invite dialog to route their results. shareFacebook
     * replaces it on each call, while inviteFacebook creates it only when it is missing.
     */
    private CallbackManager callbackManager;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKParams params = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        // The empty default means a missing or unknown action matches none of the branches below.
        action = params.get("social_action", "");
        if (action.equals("action_facebook_share")) {
            shareFacebook(params);
        } else if (action.equals("action_facebook_invite")) {
            inviteFacebook(params);

        } else if (action.equals("action_facebook_remote_share")) {
            // The loading dialog stays up across the network request and is dismissed by the share
            // callbacks, or when the request fails.
            LoadingDialog.getInstance().showLoading(this);
            requestRemoteShare();
        }
    }

    /**
     * 请求远程Facebook分享配置参数
     */
    private void requestRemoteShare() {
        // Asks the configure endpoint for settings of type "share".
        Map<String, String> content = new HashMap<>();
        content.put("type", "share");
        NetworkClient.getInstance().get(ApiUrls.getInstance().getConfigureUrl(), content, new ResponseCallback() {
            @Override
            public void onError(int code, String error) {
                // A network failure ends the flow like a failed share: it dismisses the loading
                // dialog, publishes ON_FACEBOOK_SHARE_FAILED and closes the activity.
                LoadingDialog.getInstance().dismissLoadingDialog();
                EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "Facebook share fail");
                finish();
            }

            @Override
            public void onSuccess(JSONObject response) {
                // A missing "code" defaults to 1, so only an explicit 0 counts as success; any
                // other code fails the share.
                int code = response.optInt("code", 1);
                if (code == 0) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("data");
                        if (null != jsonObject) {
                            // optString returns an empty value for an absent field, and
                            // shareFacebook skips empty values, so settings missing from data are
                            // simply left out of the post.
                            String shareContentUrl = jsonObject.optString("shareContentUrl");
                            String shareTag = jsonObject.optString("shareTag");
                            String shareQuote = jsonObject.optString("shareQuote");
                            // No image URI is put here, so a remote share always takes the link
                            // branch of shareFacebook.
                            SDKParams sdkParams = new SDKParams();
                            sdkParams.put("facebook_share_content_url", shareContentUrl);
                            sdkParams.put("facebook_share_quote", shareQuote);
                            sdkParams.put("facebook_share_tag", shareTag);
                            // The loading dialog is not dismissed here; the share callbacks inside
                            // shareFacebook close it.
                            shareFacebook(sdkParams);
                        } else {
                            LoadingDialog.getInstance().dismissLoadingDialog();
                            EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "Facebook share fail");
                            finish();
                        }
                    } catch (JSONException e) {
                        // getJSONObject throws when "data" is absent or is not an object, and that
                        // case fails the share here.
                        e.printStackTrace();
                        LoadingDialog.getInstance().dismissLoadingDialog();
                        EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "Facebook share fail");
                        finish();
                    }
                } else {
                    LoadingDialog.getInstance().dismissLoadingDialog();
                    EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "Facebook share fail");
                    finish();
                }
            }
        });

    }

    /**
     * 分享Facebook
     */
    public void shareFacebook(SDKParams params) {
        // Null params fail at once with their own message and close the activity.
        if (params == null) {
            EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "share content is null");
            finish();
            return;
        }
        // 分享内容的URL
        String contentUrl = params.get("facebook_share_content_url", "");
        // 使用Tag标签分享内容
        String hashTag = params.get("facebook_share_tag", "");
        // 给分享内容形式文字标题
        String quote = params.get("facebook_share_quote", "");
        // 分享图片的URL
        String shareUri = params.get("facebook_share_image_uri", "");

        // A fresh manager replaces any earlier one, so onActivityResult routes the result to the
        // callback registered just below.
        callbackManager = CallbackManager.Factory.create();
        ShareDialog shareDialog = new ShareDialog(this);
        // Each outcome dismisses the loading dialog, publishes a success or failure event and then
        // finishes the activity.
        final FacebookCallback<Sharer.Result> facebookCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                LogHelper.logWithCaller("facebook share success" + result.getPostId());
                EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_SUCCESS);
                finish();
            }

            @Override
            public void onCancel() {
                // 取消分享
                LoadingDialog.getInstance().dismissLoadingDialog();
                LogHelper.logWithCaller("facebook share cancel");
                EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "facebook share canceled");
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                LogHelper.logWithCaller("facebook share error, error:" + error);
                EventPublisher.instance().publish(SDKEventKey.ON_FACEBOOK_SHARE_FAILED, "facebook error:" + error);
                finish();
            }
        };
        shareDialog.registerCallback(callbackManager, facebookCallback);

        ShareContent sharingContent = null;
        // With no image URI the post is a link post; otherwise it is a photo post, in which the
        // content URL is not used.
        if (shareUri.isEmpty()) {
            ShareLinkContent.Builder linkContentBuilder = new ShareLinkContent.Builder();
            if (!TextUtils.isEmpty(contentUrl)) {
                linkContentBuilder.setContentUrl(Uri.parse(contentUrl));
            }
            // 使用Tag标签分享内容
            if (!TextUtils.isEmpty(hashTag)) {
                // The tag is stored without '#', which is added here; for example, tag "game"
                // becomes "#game".
                ShareHashtag shareHashtag = new ShareHashtag.Builder().setHashtag("#" + hashTag).build();
                linkContentBuilder.setShareHashtag(shareHashtag);
            }
            // 给分享内容形式文字标题
            if (!TextUtils.isEmpty(quote)) {
                linkContentBuilder.setQuote(quote);
            }
            sharingContent = linkContentBuilder.build();
        } else {
            SharePhotoContent.Builder photoContentBuilder = new SharePhotoContent.Builder();
            Uri imgUri = Uri.parse(shareUri);
            SharePhoto sharePhoto = new SharePhoto.Builder().setImageUrl(imgUri).build();
            photoContentBuilder.addPhoto(sharePhoto);
            // A photo post sets no quote, so the tag and the quote are joined into the hashtag
            // text. For example, tag "game" and quote "Join me" give "#game Join me".
            StringBuilder stringBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(hashTag)) {
                stringBuilder.append("#").append(hashTag).append(" ");
            }
            if (!TextUtils.isEmpty(quote)) {
                stringBuilder.append(quote);
            }
            ShareHashtag shareHashtag = new ShareHashtag.Builder().setHashtag(stringBuilder.toString()).build();
            photoContentBuilder.setShareHashtag(shareHashtag);
            sharingContent = photoContentBuilder.build();
        }

        // When the dialog cannot show this content, the callback's onError is called directly. It
        // then reports failure and finishes, just as a dialog error would.
        if (shareDialog.canShow(sharingContent)) {
            shareDialog.show(sharingContent);
        } else {
            facebookCallback.onError(new FacebookException("Facebook can not show dialog"));
        }

    }


    /**
     * 邀请Facebook好友
     *
     * @param params inviteContent 是邀请好友的内容
     */
    public void inviteFacebook(SDKParams params) {

        // Reuses a manager left by an earlier share if one exists; in both cases the invite
        // callback is registered on it below.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        // 分享的内容
        String inviteContent = params.get("facebook_invite_content", "");

        GameRequestDialog requestDialog = new GameRequestDialog(this);

        // Invite outcomes publish no SDK event. Success, cancel and error all just dismiss the
        // loading dialog and finish.
        FacebookCallback<GameRequestDialog.Result> inviteCallback = new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                LoadingDialog.getInstance().dismissLoadingDialog();
                finish();
            }

            @Override
            public void onCancel() {
                LogHelper.logWithCaller("Facebook invite canceled");
                LoadingDialog.getInstance().dismissLoadingDialog();
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                LogHelper.logWithCaller("Facebook invite failed, Error:" + error.getMessage());
                LoadingDialog.getInstance().dismissLoadingDialog();
                finish();
            }
        };
        requestDialog.registerCallback(callbackManager, inviteCallback);
        // APP_NON_USERS limits the friend picker to people who do not use the app yet.
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(inviteContent)
                .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                .build();
        requestDialog.show(content);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes go to the same callbackManager, which calls whatever callback its
        // dialog registered. Nothing is passed on before a dialog has created the manager.
        switch (requestCode) {
            case REQUEST_CODE_SHARE:
            case REQUEST_CODE_INVITE:
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

}
