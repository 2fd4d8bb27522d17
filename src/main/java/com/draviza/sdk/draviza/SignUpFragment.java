/*
 * Registration screen that collects an account name, password, phone number with region code, and
 * SMS verification code. It validates them locally, then either registers a new phone account or
 * binds the current account, depending on the "action" argument. validateInput returns the first
 * failed rule as a message, or an empty string when all pass, and only an empty result leads to a
 * server call. Requesting an SMS code stores the server's wait time as a RegisterVerify in
 * SdkPreferences and drives CountdownHandler, which ticks once a second and updates the button
 * through updateCountdown. Because the wait time is stored, a reopened screen can resume the
 * countdown. The host must be a BaseActivity, which onAttach casts to.
 */
package com.draviza.sdk.draviza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.UserAccountApi;
import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.draviza.callback.BindAccountCallback;
import com.draviza.sdk.draviza.callback.RegisterAccountCallback;
import com.draviza.sdk.draviza.callback.TextNotifier;
import com.draviza.sdk.common.BaseActivity;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.common.MAPIAccountActivity;
import com.draviza.sdk.common.ProtocolDialog;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.SdkPreferences;

import java.util.regex.Pattern;

/**
 * 注册手机账号
 */

public class SignUpFragment extends BaseFragment implements View.OnClickListener{
    public static final String CLASS_NAME = SignUpFragment.class.getName();

    private Button guestBindButton;
    private EditText accountEditText;
    private EditText passwordEditText;
    private TextView agreementTextButton;
    private EditText captchaEditText;
    private CheckBox agreementCheckBox;
    /**
     * Mirrors the checkbox through its change listener; validateInput reads this field, not the
     * checkbox.
     */
    private boolean agreementChecked = false;
    private TextView regionCodeSelector;
    private EditText phoneEditText;
    private Button verifyCodeButton;
    /**
     * Position in regionList of the entry picked in the region dialog; stays 0 until the user
     * picks one.
     */
    private int regionIndex;
    /**
     * Region entries read from preferences, or from the bundled array when none are stored. Each
     * entry needs a '+' because the SMS request sends the text after it.
     */
    private String[] regionList;
    private LinearLayout backLayout;
    private TextView titleView;
    private TextView registerError;
    /**
     * Last SMS wait time, persisted so the countdown can resume when the screen is opened again.
     */
    private RegisterVerify registerVerify;
    private CountdownHandler countdownHandler;
    /**
     * Selects the action on submit: "newAccount" binds, any other value or no arguments registers.
     */
    private String action;
    BaseActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host activity extends BaseActivity.
        activity = (BaseActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps registerVerify and countdownHandler across configuration
        // changes, while views are re-inflated in onCreateView.
        setRetainInstance(true);
        if (getArguments() != null) {
            action = getArguments().getString("action");
        }
        regionList = SdkPreferences.getRegionCodes(activity);
        if(regionList == null || regionList.length < 1) {
            regionList = getResources().getStringArray(R.array.region_list);
        }
        registerVerify = SdkPreferences.getRegisterVerify(activity);
        countdownHandler = new CountdownHandler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bbg_fragment_sign_up_layout, null, false);
        backLayout = (LinearLayout) root.findViewById(R.id.back_layout);
        guestBindButton = (Button) root.findViewById(R.id.guest_bind_button);
        accountEditText = (EditText) root.findViewById(R.id.account_edit_text);
        passwordEditText = (EditText) root.findViewById(R.id.password_edit_text);
        agreementTextButton = (TextView) root.findViewById(R.id.agreement_text_btn);
        agreementCheckBox = (CheckBox) root.findViewById(R.id.agreement_check_box);
        regionCodeSelector = (TextView) root.findViewById(R.id.region_code_selector);
        phoneEditText = (EditText) root.findViewById(R.id.phone_edit_text);
        verifyCodeButton = (Button) root.findViewById(R.id.get_verification_code_btn);
        captchaEditText = (EditText) root.findViewById(R.id.captcha_edit_text);
        titleView = (TextView) root.findViewById(R.id.title_view);
        registerError = (TextView) root.findViewById(R.id.register_error);
        agreementCheckBox.setChecked(false);
        // The placeholder text doubles as the "no region chosen" marker that checkPhoneInput and
        // validateInput compare against.
        regionCodeSelector.setText(getString(R.string.bbg_tips_phone_area_code));
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backLayout.setOnClickListener(this);
        guestBindButton.setOnClickListener(this);
        agreementTextButton.setOnClickListener(this);
        verifyCodeButton.setOnClickListener(this);
        regionCodeSelector.setOnClickListener(this);
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                agreementChecked = isChecked;
                // The text size changes in a posted runnable, after the check change has been
                // handled; the agreement text is 13 when checked and 12 otherwise.
                agreementCheckBox.post(new Runnable() {
                    @Override
                    public void run() {
                        if (agreementChecked) {
                            agreementTextButton.setTextSize(13F);
                        } else {
                            agreementTextButton.setTextSize(12F);
                        }
                    }
                });
            }
        });
        // Resumes a countdown stored by an earlier SMS request when newVerify() is false, so the
        // button stays locked across reopenings.
        if(registerVerify!=null&&!registerVerify.newVerify()){
            countdownHandler.start(registerVerify);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.back_layout){
            activity.getSupportFragmentManager().popBackStack();
        } else if(id == R.id.guest_bind_button){
            String text = validateInput();
            // An empty string means every rule in validateInput passed.
            if("".equals(text)) {
                if("newAccount".equals(action)){
                    bindAccount();
                } else {
                    registerAccount();
                }
            } else {
                guestBindButton.post(new Runnable() {
                    @Override
                    public void run() {
                        registerError.setText(text);
                        titleView.setText(String.format("%s(%s)", getString(R.string.bbg_title_register), getString(R.string.bbg_tips_error_message_to_correct)));
                    }
                });
            }
            // Runs on every submit, valid or not. It assumes the activity layout contains
            // show_user_list_image_view; otherwise findViewById returns null and setRotation
            // throws.
            guestBindButton.post(new Runnable() {
                @Override
                public void run() {
                    guestBindButton.setTextColor(getResources().getColor(R.color.color_main_text));
                    activity.findViewById(R.id.show_user_list_image_view).setRotation(90f);
                }
            });
            hideKeyboard(v);
        } else if(id == R.id.agreement_text_btn){
            ProtocolDialog protocolDialog = new ProtocolDialog();
            protocolDialog.show(activity);
        } else if(id == R.id.agreement_check_box){
            if (agreementCheckBox.isChecked()) {
                agreementCheckBox.setChecked(false);
            } else {
                agreementCheckBox.setChecked(true);
            }
        } else if(id == R.id.get_verification_code_btn){
            if (checkPhoneInput()) {
                // The region code sent is the part of the chosen entry after the first '+'. On
                // success, the returned wait time is persisted and starts the countdown. Errors
                // are only shown.
                UserAccountApi.getInstance().sendSmsCode(activity, phoneEditText.getText().toString(), regionList[regionIndex].split("\\+")[1], new TextNotifier() {
                    @Override
                    public void onText(String waitTime) {
                        registerVerify = new RegisterVerify(waitTime);
                        SdkPreferences.setRegisterVerify(activity, registerVerify);
                        countdownHandler.start(registerVerify);
                    }

                    @Override
                    public void onError(int responseCode, String errorMessage) {
                        showErrorMessage(errorMessage);
                    }
                });
                verifyCodeButton.post(new Runnable() {
                    @Override
                    public void run() {
                        verifyCodeButton.setTextColor(getResources().getColor(R.color.color_main_text));
                    }
                });
            }
            hideKeyboard(v);
        } else if(id == R.id.region_code_selector){
            showRegionDialog();
        }
    }

    //关闭软键盘
    public void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) activity.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /* 检查电话输入框 */
    private boolean checkPhoneInput() {
        String phoneNum = phoneEditText.getText().toString().trim();
        if (0 == phoneNum.length()) {
            Toast.makeText(activity, getString(R.string.bbg_tips_phone_num_can_not_empty), Toast.LENGTH_SHORT).show();
            return false;
        }

        // regionCodeSelector still showing the placeholder means no region was selected.
        if (getString(R.string.bbg_tips_phone_area_code).equals(regionCodeSelector.getText())) {
            Toast.makeText(activity, getString(R.string.bbg_tips_phone_area_code_select), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }


    private void showRegionDialog() {
        new AlertDialog.Builder(activity)
                .setItems(regionList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        regionCodeSelector.setText(regionList[which]);
                        regionIndex = which;
                    }
                })
                .show();

    }

    /**
     * Checks run in a fixed order and the first failure wins: spaces, then account name, then
     * password, region, phone, code, and agreement. The password is not part of the space check.
     */
    private String validateInput() {
        String accountName = accountEditText.getText().toString();
        String passwordStr = passwordEditText.getText().toString();
        String phoneText = phoneEditText.getText().toString();
        String captchaText = captchaEditText.getText().toString();
        if(phoneText.contains(" ") || accountName.contains(" ") || captchaText.contains(" ")) {
            return getResources().getString(R.string.bbg_tips_text_contains_space);
        }
        // The account must start with a letter followed by 5 to 17 letters, digits or underscores,
        // giving 6 to 18 characters in total. "a12345" passes; "1abcde" and "abc" fail.
        Pattern accountNamePattern = Pattern.compile("^[a-zA-Z]\\w{5,17}$");
        if (!accountNamePattern.matcher(accountName).matches()) {
            return getResources().getString(R.string.bbg_tips_account_format_error);
        }
        if (passwordStr.trim().length() < 6) {
            return getResources().getString(R.string.bbg_tips_password_format_error);
        }
        // The trimmed password must be 8 to 20 characters from letters, digits and the listed
        // punctuation, and must not consist only of digits, only lowercase, only uppercase or only
        // punctuation. "abc12345" passes, while "abcdefgh" and "12345678" fail. Any password
        // shorter than 6 characters is rejected earlier with a different message.
        Pattern passwordPattern = Pattern.compile("^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![,\\.#%'\\+\\*\\-:;^_`]+$)[,\\.#%'\\+\\*\\-:;^_`0-9A-Za-z]{8,20}$");
        if (!passwordPattern.matcher(passwordStr.trim()).matches()) {
            return getResources().getString(R.string.bbg_tips_password_format_wrong);
        }
        if (getString(R.string.bbg_tips_phone_area_code).equals(regionCodeSelector.getText())) {
            return getString(R.string.bbg_tips_phone_area_code_select);
        }
        if ("".equals(phoneText)) {
            return getString(R.string.bbg_tips_phone_num_can_not_empty);
        }
        if ("".equals(captchaText)) {
            return getString(R.string.bbg_tips_verify_code_can_not_empty);
        }
        if (!agreementChecked) {
            return getString(R.string.bbg_tips_read_protocol);
        }
        return "";
    }

    private void bindAccount() {
        String accountName = accountEditText.getText().toString();
        String passwordStr = passwordEditText.getText().toString();
        String phone = phoneEditText.getText().toString();
        String verifyCode = captchaEditText.getText().toString();
        // The loading dialog is dismissed in both callbacks, so every path through the API must
        // call one of them.
        LoadingDialog.getInstance().showLoading(activity);
        UserAccountApi.getInstance().bindPhoneAccount(activity, accountName, passwordStr, phone, verifyCode, new BindAccountCallback() {
            @Override
            public void onSuccess() {
                showToast(getString(R.string.bbg_text_bind_account_success));
                LoadingDialog.getInstance().dismissLoadingDialog();
                // After a successful bind, the current login user and role info are cleared, the
                // account activity is opened, and a logout event is published, so the player has
                // to sign in again.
                SdkPreferences.setCurrentLoginUser(activity, null);
                SdkPreferences.clearRoleInfo(activity);
                startActivity(new Intent(activity, MAPIAccountActivity.class));
                EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_SUCCESS);
                activity.finish();
            }

            @Override
            public void onError(int code, String errmsg) {
                showToast(errmsg);
                registerError.setText(errmsg);
                LoadingDialog.getInstance().dismissLoadingDialog();
            }
        });
    }

    private void registerAccount(){
        String accountName = accountEditText.getText().toString();
        String passwordStr = passwordEditText.getText().toString();
        String phone = phoneEditText.getText().toString();
        String verifyCode = captchaEditText.getText().toString();
        LoadingDialog.getInstance().showLoading(activity);
        UserAccountApi.getInstance().registerByPhone(activity, accountName, passwordStr, phone, verifyCode, new RegisterAccountCallback() {
            @Override
            public void onSuccess() {
                LoadingDialog.getInstance().dismissLoadingDialog();
                // On success, the login screen replaces this fragment and is added to the back
                // stack under LoginFragment.TAG.
                LoginFragment loginFragment = new LoginFragment();
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_content, loginFragment)
                        .addToBackStack(LoginFragment.TAG)
                        .commit();
            }

            @Override
            public void onError(int code, String errmsg) {
                Toast.makeText(activity, errmsg, Toast.LENGTH_SHORT).show();
                registerError.setText(errmsg);
                LoadingDialog.getInstance().dismissLoadingDialog();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending ticks so none touch verifyCodeButton after the view is gone.
        countdownHandler.stop();
    }

    /**
     * Handler bound to the thread that creates the fragment, so ticks and button updates run
     * there. The countdown is mutated in place on each tick.
     */
    private class CountdownHandler extends Handler {
        private DateUtils.TimeSpan countdown;

        private static final long TICK_MS = 1000L;
        private static final long STEP_MS = 1000L;

        public void start(RegisterVerify registerVerify){
            // stop() clears ticks left by an earlier start before the new countdown is shown
            // immediately and the first tick is scheduled.
            countdown = DateUtils.timeSpan(registerVerify.getWaitTime());
            stop();
            updateCountdown(countdown);
            scheduleTick();
        }

        private void scheduleTick(){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each tick subtracts one second and reschedules itself until under a second
                    // remains. For example, at 1000 ms the tick drops it to 0, which re-enables
                    // the button, and the next tick stops.
                    if (countdown.getMillis() < TICK_MS) {
                        stop();
                    } else {
                        countdown.addMillis(-TICK_MS);
                        updateCountdown(countdown);
                        scheduleTick();
                    }
                }
            }, STEP_MS);
        }

        public void stop(){
            // A null token removes every pending callback and message on this handler.
            removeCallbacksAndMessages(null);
        }
    }

    private void updateCountdown(DateUtils.TimeSpan timeSpan) {
        int totalSeconds = timeSpan.getTotalSeconds();
        // The button is locked and shows seconds only for 1 to 60 seconds remaining. At 0, or
        // above 60, it stays enabled with its default text. For example, a 90-second wait keeps
        // the button enabled until the count reaches 60.
        if (totalSeconds > 0 && totalSeconds <= 60) {
            setVerifyEnabled(false);
            verifyCodeButton.setText(totalSeconds + "s");
        } else {
            setVerifyEnabled(true);
            verifyCodeButton.setText(getString(R.string.bbg_text_get_verify_code));
        }
    }

    private void setVerifyEnabled(boolean enabled) {
        if (enabled) {
            verifyCodeButton.setEnabled(true);
        } else {
            verifyCodeButton.setEnabled(false);
        }
    }
}
