/*
 * Reports init success right away. On login it opens MAPIAccountActivity, then adds
 * ProtocolActivity when a policy URL string resource exists and the first-protocol flag is set.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.content.Intent;

import com.draviza.sdk.api.ChannelOperation;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.AppResourceHelper;
import com.draviza.sdk.util.SdkPreferences;

/**
 * 韩国渠道登录
 */
public class KrChannelOperation extends ChannelOperation {


    @Override
    public void initChannel(Activity activity, SDKParams params) {
        super.initChannel(activity, params);
        EventPublisher.instance().publish(SDKEventKey.ON_INIT_SUCCESS);
    }

    @Override
    public void onLogin(Activity activity,SDKParams params) {
        super.onLogin(activity,params);
        activity.startActivity(new Intent(activity, MAPIAccountActivity.class).putExtra("sdk_params", params));
        //检查协议地址是否为空
        int policyUrlId = AppResourceHelper.getStringId(activity, "bbg_kr_policy_url");
        // Only a non-zero id counts as a policy URL being present; with zero, no protocol screen
        // is shown.
        if (policyUrlId != 0) {
            boolean firstDialogFlag = SdkPreferences.isFirstProtocolDialog(activity);
            if (firstDialogFlag) {
                // Started after the account activity, so it opens on top of it.
                activity.startActivity(new Intent(activity, ProtocolActivity.class));
            }
        }
    }
}
