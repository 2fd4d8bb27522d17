/*
 * Shows the login-method choices and, for some region codes, the account saved in SdkPreferences.
 * It logs that saved account in either at once or after a short countdown. The host must be a
 * MAPIAccountActivity, stored in onAttach; every login call, fragment switch and preference access
 * goes through it. The countdown uses a java.util.Timer whose ticks are posted to the root view's
 * thread. It stops on view destruction, on device binding and when it reaches zero. A failed
 * saved-account login clears the stored account and returns the screen to the method choices.
 */
package com.draviza.sdk.common;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.SdkManager;
import com.draviza.sdk.api.ApiManager;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.common.callback.UserInfoCallback;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.util.UiUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SelectLoginFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = SelectLoginFragment.class.getName();
    /**
     * Set in onAttach, which runs before onCreateView reads preferences with it. The retained
     * fragment gets the new host on every attach.
     */
    MAPIAccountActivity accountActivity;
    private View rootView;
    private LinearLayout modeLayout;
    private TextView dravizaButton;
    private TextView facebookButton;
    private TextView googleButton;
    private TextView autoLoginText;

    private LinearLayout accountSelectLayout;
    private Button clearButton;
    private TextView accountTypeText;
    private Button bindButton;
    private TextView guestButton;

    Timer timer;
    AutoLoginTask autoLoginTask;
    /**
     * Ticks left before auto login. Both startCountdown and stopCountdown reset it to 3.
     */
    private int countdown = 3;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes. onAttach points accountActivity at
        // the new host each time.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bbg_fragment_select_login_layout, null, false);
        modeLayout = rootView.findViewById(R.id.select_mode_layout);
        dravizaButton = rootView.findViewById(R.id.login_mode_draviza_btn);
        facebookButton = rootView.findViewById(R.id.login_mode_facebook_btn);
        googleButton = rootView.findViewById(R.id.login_mode_google_btn);
        guestButton = rootView.findViewById(R.id.guest_login_btn);

        accountSelectLayout = rootView.findViewById(R.id.login_account_select_layout);
        accountTypeText = rootView.findViewById(R.id.account_type_text_view);
        clearButton = rootView.findViewById(R.id.clear_btn);
        autoLoginText = rootView.findViewById(R.id.auto_login_text);
        bindButton = rootView.findViewById(R.id.bind_account_btn);

        // Read once while the view is built. autoLogin reads preferences again, so a clearAccount
        // in between changes what it finds.
        MAPIUser user = SdkPreferences.getCurrentLoginUser(accountActivity);
        // These regions show the saved account and log in after a countdown
        if ("000082".equals(SdkManager.getInstance().getRegion()) || "000083".equals(SdkManager.getInstance().getRegion())) {
            if (user != null) {
                String openType = user.getOpenType();
                // A device-type account is shown with a localized label and is offered the bind
                // button; other open types are shown as stored.
                if ("DEVICE".equals(user.getOpenType())) {
                    openType = getString(R.string.bbg_text_login_device);
                    bindButton.setVisibility(View.VISIBLE);
                }
                if (!"".equals(openType)) {
                    String text = "";
                    // With an empty nickname only the type is shown. Otherwise the type and the
                    // nickname in parentheses go on two lines, for example "label\n( nick )".
                    if ("".equals(user.getNickName())) {
                        text = openType;
                    } else {
                        text = String.format("%s\n( %s )", openType, user.getNickName());
                    }
                    accountTypeText.setText(text);
                    accountSelectLayout.setVisibility(View.VISIBLE);
                    modeLayout.setVisibility(View.GONE);
                }

                // The countdown starts for any saved user in these regions, even when the open
                // type is empty and the account panel stays hidden.
                startCountdown();
            } else {
                accountSelectLayout.setVisibility(View.GONE);
                modeLayout.setVisibility(View.VISIBLE);
            }
        }

        // This region logs a saved account in right away
        if ("886852".equals(SdkManager.getInstance().getRegion())) {
            if (user != null) {
                modeLayout.setVisibility(View.GONE);
                autoLogin();
            } else {
                // With no saved user, the draviza login button is revealed together with the mode
                // choices.
                modeLayout.setVisibility(View.VISIBLE);
                dravizaButton.setVisibility(View.VISIBLE);
            }
        }

        // For a region matching neither check, every visibility stays as the layout declares it.
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any other kind of context.
        accountActivity = (MAPIAccountActivity) context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown belongs to the view; onCreateView starts a new one.
        stopCountdown();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after onCreateView has found the views.
        dravizaButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        guestButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);

        // Loads the asset font file each time this runs and applies it to the Google and Facebook
        // buttons.
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Medium.ttf");
        googleButton.setTypeface(typeface);
        facebookButton.setTypeface(typeface);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.login_mode_draviza_btn) {
            // The fragment is instantiated by class name and added to the back stack, so Back
            // returns here. Replacing this fragment destroys its view, and onDestroyView then
            // stops any running countdown.
            Fragment fragment = Fragment.instantiate(accountActivity, "com.draviza.sdk.draviza.LoginFragment");
            accountActivity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment)
                    .addToBackStack("com.draviza.sdk.draviza.LoginFragment").commit();
        } else if (id == R.id.login_mode_facebook_btn) {
            // The Facebook and Google logins run only when UiUtils.passesThrottle() returns true.
            if (UiUtils.passesThrottle())
                loginWithFacebook();
        } else if (id == R.id.login_mode_google_btn) {
            if (UiUtils.passesThrottle())
                loginWithGoogle();
        } else if (id == R.id.clear_btn) {
            clearAccount();
        } else if (id == R.id.bind_account_btn) {
            openDeviceBinding();
        } else if (id == R.id.login_button) {
            autoLogin();
        } else if (id == R.id.guest_login_btn) {
            accountActivity.guestLogin();
        } else if (id == R.id.close_button) {
            accountActivity.finish();
        }
    }

    private void loginWithFacebook() {
        accountActivity.facebookLogin(false);
    }

    private void loginWithGoogle() {
        accountActivity.googleLogin(false);
    }

    private void openDeviceBinding() {
        // Stopped first because commit() applies the replace later on the main thread. A tick
        // already posted before then could otherwise reach zero and start auto login under the
        // binding screen.
        stopCountdown();
        Fragment fragment = new DeviceBindingFragment();
        Bundle bundle = new Bundle();
        // DeviceBindingFragment receives the action "newAccount" in its arguments.
        bundle.putString("action", "newAccount");
        fragment.setArguments(bundle);
        accountActivity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment)
                .addToBackStack(DeviceBindingFragment.TAG).commit();
    }

    private void clearAccount() {
        // Removes the saved user and role info. After this, autoLogin finds no user and does
        // nothing, and the next onCreateView starts no countdown.
        SdkPreferences.setCurrentLoginUser(accountActivity, null);
        SdkPreferences.clearRoleInfo(accountActivity);
        accountSelectLayout.setVisibility(View.GONE);
        modeLayout.setVisibility(View.VISIBLE);
        // In the immediate-login region the draviza button is also revealed, matching the
        // no-saved-user layout.
        if ("886852".equals(SdkManager.getInstance().getRegion())) {
            dravizaButton.setVisibility(View.VISIBLE);
        }
    }

    private class AutoLoginTask extends TimerTask {
        @Override
        public void run() {
            // The Timer calls run on its own thread, and posting to rootView moves the view
            // updates to the UI thread. The isAdded check skips ticks that arrive after the
            // fragment is removed.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        // With delay 0 and a 1000 ms period, the ticks at 0, 1 and 2 seconds show
                        // 2, 1 and 0. The tick at 3 seconds finds 0, stops the timer and logs in.
                        if (countdown == 0) {
                            stopCountdown();
                            autoLogin();
                        } else {
                            countdown--;
                            autoLoginText.setText(String.format(getResources().getString(R.string.bbg_text_auto_login), countdown));
                        }
                    }
                }
            });
        }
    }

    private void startCountdown() {
        countdown = 3;
        timer = new Timer();
        autoLoginTask = new AutoLoginTask();

        timer.schedule(autoLoginTask, 0, 1000);
    }

    private void stopCountdown() {
        if (timer != null) {
            // cancel ends the timer thread and drops pending runs, and purge removes cancelled
            // tasks from its queue. The fields are nulled because a cancelled Timer cannot be
            // scheduled again, so startCountdown must create new ones.
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (autoLoginTask != null) {
            autoLoginTask.cancel();
            autoLoginTask = null;
        }

        countdown = 3;
    }

    private void autoLogin() {
        MAPIUser user = SdkPreferences.getCurrentLoginUser(accountActivity);
        // Nothing happens when no user is saved, for example after clearAccount.
        if (user != null) {
            LoadingDialog.getInstance().showLoading(accountActivity);
            ApiManager.getInstance().login(accountActivity, user, new
                    UserInfoCallback() {
                        @Override
                        public void onSuccess(MAPIUser user) {
                            accountActivity.onLoginSuccess(user);
                        }

                        @Override
                        public void onFail(int errorCode, String message) {
                            // The host reports the message first. Then the saved account is
                            // cleared, so the screen falls back to the login choices instead of
                            // retrying the same account.
                            accountActivity.onLoginFailed(message);
                            clearAccount();
                        }
                    });
        }
    }
}
