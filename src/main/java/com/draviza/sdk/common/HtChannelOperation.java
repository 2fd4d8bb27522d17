/*
 * Routes channel login and the account center to this SDK's own activities. initChannel registers
 * a DravizaEventReceiver before announcing init success. release asks listeners to remove the
 * float window and then detaches that receiver. Login opens MAPIAccountActivity with the caller's
 * params.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ChannelOperation;
import com.draviza.sdk.draviza.AccountCenterActivity;
import com.draviza.sdk.draviza.DravizaEventReceiver;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.SdkPreferences;

/**
 * HT渠道登录
 */
public class HtChannelOperation extends ChannelOperation {
    /**
     * Null until initChannel runs; release relies on this to skip cleanup when init never
     * happened.
     */
    private SDKEventReceiver eventReceiver = null;

    @Override
    public void initChannel(Activity activity, SDKParams params) {
        super.initChannel(activity, params);
        eventReceiver = new DravizaEventReceiver();
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
        EventPublisher.instance().publish(SDKEventKey.ON_INIT_SUCCESS);
    }

    @Override
    public void onLogin(Activity activity, SDKParams params) {
        super.onLogin(activity, params);
        activity.startActivity(new Intent(activity, MAPIAccountActivity.class).putExtra("sdk_params", params));
    }

    @Override
    public void openAccountCenter(Activity activity, SDKParams params) {
        super.openAccountCenter(activity, params);
        // The account center needs a signed-in user; without one a toast is shown and nothing
        // opens.
        if (SdkPreferences.getCurrentLoginUser(activity) == null) {
            Toast.makeText(activity, activity.getString(R.string.bbg_tips_account_exception), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, AccountCenterActivity.class);
        intent.putExtra("sdk_params", new SDKParams(params));
        activity.startActivity(intent);
    }


    @Override
    public void release() {
        super.release();
        if (eventReceiver != null) {
            // Published before detach, while the receiver is still registered.
            EventPublisher.instance().publish(SDKEventKey.ON_REMOVE_FLOAT_WINDOW);
            eventReceiver.detach();
        }

    }
}
