/*
 * Hosts the account-center screens in one frame, starting with AccountCenterFragment and passing
 * along any SDKParams received under "sdk_params". Each resume publishes the hide event for the
 * floating window, and leaving through back from the root screen publishes the show event. Font
 * scaling from system settings is reset to the default scale for this activity's resources.
 */
package com.draviza.sdk.draviza;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.draviza.sdk.R;
import com.draviza.sdk.common.BaseActivity;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.param.SDKParams;

public class AccountCenterActivity extends BaseActivity {
    /**
     * Shared by onCreate and onBackPressed; sub-screens pushed by AccountCenterFragment use this
     * activity's manager, so their back stack is the one onBackPressed checks.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.bbg_activity_account_center);
        // Only on first creation: after recreation the manager restores the existing fragment, and
        // replacing it here would discard it for a fresh one.
        if (savedInstanceState == null) {
            Fragment accountFragment = new AccountCenterFragment();
            // 获取Intent传递的参数
            Intent intent = getIntent();
            SDKParams params = (SDKParams) intent.getSerializableExtra("sdk_params");
            // Without params the fragment gets no arguments, and its second customer-service entry
            // then opens with null params.
            if (params != null) {
                // 创建Bundle对象
                Bundle args = new Bundle();
                // 将参数放入Bundle中
                args.putSerializable("sdk_params", params);
                // 将Bundle作为arguments设置到Fragment中
                accountFragment.setArguments(args);
            }
            fragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.bbg_fragment_account_frame, accountFragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // A pushed sub-screen such as sign-up or bind phone is popped first; only at the root does
        // back close the activity, after asking the float window to reappear.
        if (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStack();
        } else {
            EventPublisher.instance().publish(SDKEventKey.ON_SHOW_FLOAT_WINDOW);
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from another activity, so the float window is
        // hidden whenever this screen comes to the front.
        EventPublisher.instance().publish(SDKEventKey.ON_HIDDEN_FLOAT_WINDOW);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources here resets the scale before the superclass handles the change.
        if (newConfig.fontScale != 1) //非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // Example: a system font scale of 1.3 fails this check, so a configuration filled by
        // setToDefaults, whose scale is 1, is applied to the same Resources object returned below,
        // and later reads through it see scale 1.
        if (configuration.fontScale != 1) {//非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
        }
        return resources;
    }

}
