/*
 * Lets a user reset a password by phone. validateForm checks the account, region, phone, code and
 * the new password pair; a valid form is sent through UserAccountApi.resetPasswordByMobile, which
 * pops back on success or shows the server message on failure. The code button sends an SMS for
 * the selected region, stores the returned RegisterVerify in preferences and starts
 * CountdownHandler. The handler ticks once a second and, through updateCountdown, keeps the button
 * disabled while 1 to 60 seconds remain. Because the verify object is stored, reopening the screen
 * resumes the countdown in onActivityCreated. The region list comes from preferences, falling back
 * to a resource array.
 */
package com.draviza.sdk.draviza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.api.UserAccountApi;
import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.draviza.callback.ResetPasswordCallback;
import com.draviza.sdk.draviza.callback.TextNotifier;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.common.MAPIAccountActivity;
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordByPhoneFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = ResetPasswordByPhoneFragment.class.getName();

    private LinearLayout backLayout;
    private Button submitButton;

    private EditText accountEditText;
    private EditText phoneEditText;
    private Button getCodeButton;
    private EditText captchaEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    private TextView resetByEmailButton;
    /**
     * Its text doubles as state: while it equals the area-code prompt string, no region has been
     * chosen.
     */
    private TextView regionCodeSelector;//国家短信区号选择

    private  String[] regionCodes;          //国家短信区号
    /**
     * Index into regionCodes, set by the region dialog. It defaults to 0 but is only read once the
     * selector text differs from the prompt.
     */
    private int selectedRegionIndex;        //选择的是哪个国家
    private CountdownHandler countdownHandler;
    private RegisterVerify registerVerify;
    private TextView errorTipsView;
    private TextView titleView;

    MAPIAccountActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MAPIAccountActivity) context;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so the handler, the region
        // list and the verify data survive while the views are rebuilt.
        setRetainInstance(true);
        // Falls back to the bundled region_list array when preferences return null or an empty
        // array.
        regionCodes=SdkPreferences.getRegionCodes(activity);

        if(regionCodes==null||regionCodes.length<1){
            regionCodes=getResources().getStringArray(R.array.region_list);
        }
        registerVerify = SdkPreferences.getRegisterVerify(activity);
        // Created in onCreate, so the Handler binds to the main thread's looper and its callbacks
        // may touch views.
        countdownHandler = new CountdownHandler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bbg_fragment_reset_password_by_phone_layout, null, false);
        backLayout = (LinearLayout) rootView.findViewById(R.id.back_layout);
        submitButton = (Button) rootView.findViewById(R.id.button);
        accountEditText = (EditText) rootView.findViewById(R.id.account_edit_text);
        phoneEditText = (EditText) rootView.findViewById(R.id.phone_edit_text);
        getCodeButton = (Button) rootView.findViewById(R.id.get_verification_code_btn);
        captchaEditText = (EditText) rootView.findViewById(R.id.captcha_edit_text);
        newPasswordEditText = (EditText) rootView.findViewById(R.id.new_pwd_edit_text);
        confirmPasswordEditText = (EditText) rootView.findViewById(R.id.confirm_password_edit_text);
        resetByEmailButton = (TextView) rootView.findViewById(R.id.reset_pwd_by_email_button);
        regionCodeSelector = (TextView) rootView.findViewById(R.id.region_code_selector);
        // The prompt text is set here and compared against later to tell whether a region was
        // picked.
        regionCodeSelector.setText(getString(R.string.bbg_tips_phone_area_code));
        errorTipsView = (TextView) rootView.findViewById(R.id.reset_pwd_error_tips);
        titleView=(TextView) rootView.findViewById(R.id.title_view);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        resetByEmailButton.setOnClickListener(this);
        regionCodeSelector.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        // A stored verify object for which newVerify() is false means a code was sent earlier, so
        // the countdown resumes from its wait time.
        if (registerVerify != null && !registerVerify.newVerify()) {
            countdownHandler.start(registerVerify);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.back_layout){
            activity.getSupportFragmentManager().popBackStack();
        } else if(id == R.id.button){
            final String error = validateForm();
            // An empty string from validateForm means the form passed; any other value is the
            // message to show.
            if("".equals(error)){
                UserAccountApi.getInstance().resetPasswordByMobile(activity,phoneEditText.getText().toString(),accountEditText.getText().toString()
                        ,newPasswordEditText.getText().toString(),captchaEditText.getText().toString(), new ResetPasswordCallback() {
                    @Override
                    public void onSuccess() {
                        activity.getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onError(int error, String errorMessage) {
                        // Server errors appear both as a message and in the inline tips view.
                        showMessage(errorMessage);
                        errorTipsView.setText(errorMessage);
                    }
                });
            } else {
                // A validation failure is shown after the current click finishes: the tips view
                // gets the message, and the title gets a suffix asking the user to correct it.
                submitButton.post(new Runnable() {
                    @Override
                    public void run() {
                        errorTipsView.setText(error);
                        titleView.setText(String.format("%s(%s)",getString(R.string.bbg_title_reset_password),getString(R.string.bbg_tips_error_message_to_correct)));
                    }
                });
            }
            hideKeyboard(v);
        } else if(id == R.id.get_verification_code_btn){
            // Sending is blocked until a region is chosen. The region code sent is the text after
            // the first '+' in the chosen entry, so an entry "X +44" sends "44".
            if(getString(R.string.bbg_tips_phone_area_code).equals(regionCodeSelector.getText())){
                showMessage(getString(R.string.bbg_tips_phone_area_code_select));
            } else {
                //send verify code
                UserAccountApi.getInstance().sendSmsCode(activity,phoneEditText.getText().toString(),regionCodes[selectedRegionIndex].split("\\+")[1],
                        new TextNotifier() {
                            @Override
                            public void onText(String text) {
                                // The returned text becomes the RegisterVerify. It is saved so
                                // that a reopened screen can resume the countdown, and then the
                                // countdown starts.
                                registerVerify = new RegisterVerify(text);
                                SdkPreferences.setRegisterVerify(activity, registerVerify);
                                countdownHandler.start(registerVerify);
                            }

                            @Override
                            public void onError(int error, String errorMessage) {
                                showMessage(errorMessage);
                            }
                        });
            }
            hideKeyboard(v);
        } else if(id == R.id.reset_pwd_by_email_button){
            ForgetPasswordFragment fragment = new ForgetPasswordFragment();
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment)
                    .addToBackStack(ForgetPasswordFragment.TAG).commit();
        } else if(id == R.id.region_code_selector){
            showRegionDialog();
        }
    }

    public void hideKeyboard(View view) {
        // getSystemService can return null, hence the check; the keyboard is hidden using the
        // tapped view's window token.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showRegionDialog() {
        new AlertDialog.Builder(activity).setItems(regionCodes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                regionCodeSelector.setText(regionCodes[which]);
                // The index is saved next to the displayed text so the send-code branch can read
                // the matching entry.
                selectedRegionIndex=which;
            }
        }).show();
    }

    private String validateForm() {
        String phone = phoneEditText.getText().toString();
        String account = accountEditText.getText().toString();
        String newPassword = newPasswordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();
        String verifyCode = captchaEditText.getText().toString();
        // A space in the phone, account or code fails before any other check; the password fields
        // are not checked for spaces here.
        if(phone.contains(" ")||account.contains(" ")||verifyCode.contains(" ")){
            return getResources().getString(R.string.bbg_tips_text_contains_space);
        }
        // The account must be a letter followed by 5 to 17 letters, digits or underscores, 6 to 18
        // characters in all: "a12345" passes, while "1abcde" and "abc" fail.
        final String accountPattern = "^[a-zA-Z]\\w{5,17}$";
        Pattern p = Pattern.compile(accountPattern);
        Matcher m = p.matcher(account);
        if (!m.matches()) {
            return getString(R.string.bbg_tips_account_format_error);
        }
        else if (getString(R.string.bbg_tips_phone_area_code).equals(regionCodeSelector.getText())) {
            return getString(R.string.bbg_tips_phone_area_code_select);
        }
        else if (StringUtils.isEmpty(phone)) {
            return getString(R.string.bbg_tips_phone_num_can_not_empty);
        }
        else if (StringUtils.isEmpty(verifyCode)) {
            return getString(R.string.bbg_tips_verify_code_can_not_empty);
        }
        else if (StringUtils.isEmpty(newPassword)) {
            return getString(R.string.bbg_tips_password_can_not_empty);
        }
        else if (!newPassword.trim().matches("^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![,\\.#%'\\+\\*\\-:;^_`]+$)[,\\.#%'\\+\\*\\-:;^_`0-9A-Za-z]{8,20}$")) {
            return getString(R.string.bbg_tips_password_format_wrong);
        }
        else if (StringUtils.isEmpty(confirmPassword)) {
            return getString(R.string.bbg_tips_password_can_not_empty);
        }
        else if (!confirmPassword.equals(newPassword)) {
            return getString(R.string.bbg_tips_confirm_password_different);
        }
        return "";
    }

    private class CountdownHandler extends Handler {
        private static final long TICK_MS = 1000L;
        private static final long ONE_SECOND_MS = 1000L;
        private DateUtils.TimeSpan remaining;

        /**
         * Resets the remaining time from the verify object's wait time and clears any pending
         * tick, so two countdowns never run together. It then shows the value at once and
         * schedules the first tick.
         */
        public void start(RegisterVerify registerVerify) {
            remaining = DateUtils.timeSpan(registerVerify.getWaitTime());
            stop();
            updateCountdown(remaining);
            scheduleTick();
        }

        private void scheduleTick() {
            // Each tick subtracts one second, redraws and reschedules itself, and stops once less
            // than a second is left. For example, with 2000 ms left, one tick leaves 1000, the
            // next leaves 0, and the one after stops.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (remaining.getMillis() < ONE_SECOND_MS) {
                        stop();
                    } else {
                        remaining.addMillis(-ONE_SECOND_MS);
                        updateCountdown(remaining);
                        scheduleTick();
                    }
                }
            }, TICK_MS);
        }

        public void stop() {
            // Passing null removes every pending callback and message on this handler.
            removeCallbacksAndMessages(null);
        }
    }


    private void updateCountdown(DateUtils.TimeSpan remaining) {
        int totalSeconds = remaining.getTotalSeconds();
        // Only 1 to 60 seconds disable the button and show the count; zero, negative or longer
        // waits leave it enabled with the normal label.
        if (totalSeconds > 0 && totalSeconds <= 60) {
            setGetCodeEnabled(false);
            getCodeButton.setText(totalSeconds + "s");
        } else {
            setGetCodeEnabled(true);
            getCodeButton.setText(getString(R.string.bbg_text_get_verify_code));
        }
    }

    private void setGetCodeEnabled(boolean enabled) {
        if (enabled) {
            getCodeButton.setEnabled(true);
        } else {
            getCodeButton.setEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the ticks keeps any callback from updating the destroyed views; the retained
        // handler can start again when the next view is created.
        countdownHandler.stop();
    }
}
