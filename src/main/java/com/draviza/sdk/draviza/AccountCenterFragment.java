/*
 * Root account-center screen: shows the logged-in user's name, login-type icon and masked phone
 * and email, and routes taps to sub-screens. Each sub-screen (SignUpFragment, or BindPhoneFragment
 * given an action string under ARG_ACTION) replaces the activity's frame and is pushed on the back
 * stack, so back returns here and onResume refreshes the shown info. The current user is read from
 * SdkPreferences each time rather than kept in a field. Switching account clears the stored user
 * and role info, opens the login activity and publishes a logout event before finishing the host.
 */
package com.draviza.sdk.draviza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.common.MAPIAccountActivity;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.param.SDKParams;

public class AccountCenterFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = AccountCenterFragment.class.getName();
    /**
     * Values put under ARG_ACTION; receiving fragments compare them with equals, so a value must
     * match on both sides.
     */
    public static final String ACTION_BIND_EMAIL = "bindEmail";
    public static final String ACTION_BIND_PHONE = "bindPhone";
    public static final String ACTION_VERIFY_PHONE = "verifyPhone";
    public static final String ACTION_VERIFY_EMAIL = "verifyEmail";
    public static final String ACTION_CHANGE_PHONE = "changePhone";
    public static final String ACTION_CHANGE_PASSWORD = "changePassWord";
    /**
     * BindEmailFragment reads the literal keys "action" and "validatedToken", so these two values
     * must stay equal to them.
     */
    public static final String ARG_ACTION = "action";
    public static final String ARG_VALIDATED_TOKEN = "validatedToken";

    AccountCenterActivity activity;
    TextView phoneView;
    TextView emailView;
    TextView nameView;
    ImageView logoView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        activity = (AccountCenterActivity)context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View centerView = inflater.inflate(R.layout.bbg_fragment_account_center, container, false);
        centerView.findViewById(R.id.bbg_account_center_back).setOnClickListener(this);
        phoneView = (TextView) centerView.findViewById(R.id.bbg_account_center_phone);
        phoneView.setOnClickListener(this);

        emailView = (TextView) centerView.findViewById(R.id.bbg_account_center_email);
        emailView.setOnClickListener(this);
        nameView = (TextView) centerView.findViewById(R.id.bbg_account_center_name);
        logoView = (ImageView) centerView.findViewById(R.id.bbg_account_center_logo);

        centerView.findViewById(R.id.bbg_account_center_pwd).setOnClickListener(this);
        centerView.findViewById(R.id.bbg_account_center_register_bbg).setOnClickListener(this);
        centerView.findViewById(R.id.bbg_account_center_service1).setOnClickListener(this);
        centerView.findViewById(R.id.bbg_account_center_service2).setOnClickListener(this);
        centerView.findViewById(R.id.bbg_account_center_switch).setOnClickListener(this);
        // With no stored user the screen cannot be filled: a tip is shown, the host is finished
        // and the view is returned without section visibility or account info set.
        MAPIUser loginUser = SdkPreferences.getCurrentLoginUser(activity);
        if(loginUser == null){
            showTips(getResources().getString(R.string.bbg_tips_account_exception));
            activity.finish();
            return centerView;
        }
        // DRAVIZA accounts see the bbg1 and bbg2 sections; every other open type sees only the
        // common section.
        if(OpenType.DRAVIZA.equals(loginUser.getOpenType())) {
            centerView.findViewById(R.id.bbg_account_center_bbg1).setVisibility(View.VISIBLE);
            centerView.findViewById(R.id.bbg_account_center_bbg2).setVisibility(View.VISIBLE);
            centerView.findViewById(R.id.bbg_account_center_common).setVisibility(View.GONE);
        }else{
            centerView.findViewById(R.id.bbg_account_center_bbg1).setVisibility(View.GONE);
            centerView.findViewById(R.id.bbg_account_center_bbg2).setVisibility(View.GONE);
            centerView.findViewById(R.id.bbg_account_center_common).setVisibility(View.VISIBLE);
        }
        refreshAccountInfo();
        return centerView;
    }

    @Override
    public void onClick(View v) {
        // Switch, both customer-service entries and back are handled before the user lookup below,
        // so only the remaining ids read the stored user.
        int id = v.getId();
        if(id == R.id.bbg_account_center_switch){
            //要切换新的账号，先清除当前账号信息
            SdkPreferences.setCurrentLoginUser(activity, null);
            SdkPreferences.clearRoleInfo(activity);

            // The login screen opens with no current account; the receiver's handler for event 13
            // then calls hideWindow.
            startActivity(new Intent(activity, MAPIAccountActivity.class));
            // 发布账号切换事件
            EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_SUCCESS);
            activity.finish();
            return;
        }else if(id == R.id.bbg_account_center_service1){
            try {
                // A thrown ActivityNullPointerException is only printed; the tap then has no other
                // effect.
                DraviZaSdk.defaultSdk().openCustomerService(activity,null);
            } catch (ActivityNullPointerException e) {
                e.printStackTrace();
            }
            return;
        }else if(id == R.id.bbg_account_center_service2){
            try {
                // This entry forwards the SDKParams that AccountCenterActivity put in the
                // arguments; the first service entry passes null in every case.
                if (getArguments() != null &&
                        getArguments().getSerializable("sdk_params") != null) {
                    DraviZaSdk.defaultSdk().openCustomerService(activity,(SDKParams)getArguments().getSerializable("sdk_params"));
                } else {
                    DraviZaSdk.defaultSdk().openCustomerService(activity,null);
                }

            } catch (ActivityNullPointerException e) {
                e.printStackTrace();
            }
            return;
        }else if(id == R.id.bbg_account_center_back){
            activity.onBackPressed();
            return;
        }

        // Read again on each tap because a sub-screen may have bound a phone or email since the
        // view was built; null and empty strings both count as not bound.
        MAPIUser loginUser = SdkPreferences.getCurrentLoginUser(activity);
        boolean hasPhone = (loginUser.getMobile() != null && !"".equals(loginUser.getMobile()));
        boolean hasEmail = (loginUser.getEmail() != null && !"".equals(loginUser.getEmail()));
        Bundle args = new Bundle();
        if(id == R.id.bbg_account_center_register_bbg){
            Fragment signUpFragment = new SignUpFragment();
            // "newAccount" is a literal, not one of the ACTION_ constants.
            args.putString(ARG_ACTION, "newAccount");
            signUpFragment.setArguments(args);
            activity.getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.bbg_fragment_account_frame, signUpFragment)
                .addToBackStack(SignUpFragment.CLASS_NAME)
                .commit();
        }else if(id == R.id.bbg_account_center_phone){
            BindPhoneFragment bindPhone = new BindPhoneFragment();
            // A bound number goes to verification first; with none the user goes straight to
            // binding.
            if(hasPhone){
                args.putString(ARG_ACTION, ACTION_VERIFY_PHONE);
            }else{
                args.putString(ARG_ACTION, ACTION_BIND_PHONE);
            }
            bindPhone.setArguments(args);
            activity.getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.bbg_fragment_account_frame, bindPhone)
                .addToBackStack(BindPhoneFragment.TAG)
                .commit();
        }else if(id == R.id.bbg_account_center_email){
            // An already bound email only shows a toast; binding one needs a bound phone and runs
            // through BindPhoneFragment with ACTION_BIND_EMAIL.
            if(hasEmail){
                showToast(getString(R.string.bbg_tips_bind_email_done));
                return;
            }
            if(hasPhone){
                BindPhoneFragment changeEmail = new BindPhoneFragment();
                args.putString(ARG_ACTION, ACTION_BIND_EMAIL);
                changeEmail.setArguments(args);
                activity.getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.bbg_fragment_account_frame, changeEmail)
                        .addToBackStack(BindPhoneFragment.TAG)
                        .commit();
            }else {
                showToast(getString(R.string.bbg_text_need_bind_phone));
            }
        }else if(id == R.id.bbg_account_center_pwd){
            // Changing the password also needs a bound phone, otherwise only a toast is shown.
            if (!hasPhone){
                showToast(getString(R.string.bbg_text_need_bind_phone));
                return;
            }
            BindPhoneFragment changePwd = new BindPhoneFragment();
            args.putString(ARG_ACTION, ACTION_CHANGE_PASSWORD);
            changePwd.setArguments(args);
            activity.getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.bbg_fragment_account_frame, changePwd)
                .addToBackStack(BindPhoneFragment.TAG)
                .commit();
        }
    }

    /**
     * Called from onCreateView and onResume; returns without touching the views when no user is
     * stored.
     */
    public void refreshAccountInfo(){
        // 刷新登录账号和用户名（昵称）
        MAPIUser loginUser = SdkPreferences.getCurrentLoginUser(activity);
        if (loginUser == null)return;
        String openType = loginUser.getOpenType();
        // An empty or missing nickname adds nothing; nickname "Tom" gives the open type followed by
        // "(Tom)".
        String displayName = TextUtils.isEmpty(loginUser.getNickName()) ? "" : String.format("(%s)", loginUser.getNickName());
        nameView.setText(openType + displayName);
        // 刷新账号登录图标
        if(OpenType.DRAVIZA.equals(openType)){
            logoView.setImageResource(R.drawable.mapi_draviza_logo_icon);
        }else if(OpenType.GOOGLE.equals(openType)){
            logoView.setImageResource(R.drawable.map_login_mode_g);
        }else if(OpenType.FACEBOOK.equals(openType)){
            logoView.setImageResource(R.drawable.map_login_mode_facebook);
        }else{
            logoView.setImageResource(R.drawable.map_login_mode_guest);
        }
        // 刷新绑定手机
        String phone = loginUser.getMobile();
        if(phone != null && !"".equals(phone)){
            // Only the last four digits are shown, e.g. "13800001234" gives the change-phone label
            // followed by "(***1234)".
            phoneView.setText(getString(R.string.bbg_text_change_bind_phone)
            +String.format("(***%s)", phone.substring(phone.length()-4, phone.length())));
        }else{
            // Unbound case: label followed by the unbind text in red, built as an HTML font tag
            // and rendered through Html.fromHtml.
            String text = String.format("%s<font color='#ff0000'>(%s)</font>",
                    getString(R.string.bbg_text_safe_phone),
                    getString(R.string.bbg_text_unbind));
            phoneView.setText(Html.fromHtml(text));
        }
        // 刷新绑定邮箱
        String email = loginUser.getEmail();
        if(email != null && !"".equals(email)){
            emailView.setText(getString(R.string.bbg_text_safe_email)
                    +String.format("(%s***@%s)", email.substring(0,1), email.split("@")[1]));
        }else{
            String text = String.format("%s<font color='#ff0000'>(%s)</font>",
                    getString(R.string.bbg_text_safe_email),
                    getString(R.string.bbg_text_unbind));
            emailView.setText(Html.fromHtml(text));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //更新UI界面信息
        refreshAccountInfo();
    }
}
