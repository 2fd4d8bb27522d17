/*
 * Shows a screen for binding the account to a Google or Facebook login through the host
 * MAPIAccountActivity. A "device_bind_action" argument starts the matching login as soon as the
 * fragment is created. Otherwise the user picks a login with the buttons or goes back, which pops
 * the fragment back stack.
 */
package com.draviza.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviza.sdk.R;

/**
 * 绑定第三方平台账户
 */
public class DeviceBindingFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = DeviceBindingFragment.class.getName();

    MAPIAccountActivity activity;

    private LinearLayout backLayout;
    private TextView googleBtn;
    private TextView facebookBtn;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MAPIAccountActivity or this cast fails. onAttach runs before
        // onCreate, so activity is already set when onCreate uses it.
        activity = (MAPIAccountActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String action = getArguments().getString("device_bind_action", "");
            // An empty or absent action starts nothing, and the buttons are shown instead.
            if (null != action && !"".equals(action)) {
                if ("device_bind_to_google".equals(action)) {
                    // Every login call made from this screen passes true.
                    activity.googleLogin(true);
                }
                if ("device_bind_to_facebook".equals(action)) {
                    activity.facebookLogin(true);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.bbg_fragment_device_binding_layout, null);
        backLayout = contentView.findViewById(R.id.back_layout);
        googleBtn = contentView.findViewById(R.id.login_mode_google_btn);
        facebookBtn = contentView.findViewById(R.id.login_mode_facebook_btn);
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are set here, after onCreateView has filled the view fields.
        googleBtn.setOnClickListener(this);
        facebookBtn.setOnClickListener(this);
        backLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_mode_facebook_btn) {//fb登录
            activity.facebookLogin(true);
        } else if (id == R.id.login_mode_google_btn) {//google登录
            activity.googleLogin(true);
        } else if (id == R.id.back_layout) {//返回
            // Leaves this screen by popping the fragment back stack.
            activity.getSupportFragmentManager().popBackStack();
        }
    }
}
