/*
 * Email form driven by the action argument. In ACTION_VERIFY_EMAIL mode it checks the typed
 * address against the bound one, sends a code to it, verifies the code and replaces itself with
 * BindPhoneFragment in ACTION_CHANGE_PHONE mode carrying the returned token. In any other mode it
 * sends a code to the typed address and submits address, code and the given token through
 * changeEmail, popping back on success. Arguments are read once in onCreate, views found in
 * onCreateView and listeners attached in onActivityCreated; validateInput gates both submit paths.
 */
package com.draviza.sdk.draviza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.UserAccountApi;
import com.draviza.sdk.draviza.callback.ResultCallback;
import com.draviza.sdk.draviza.callback.TextListener;
import com.draviza.sdk.draviza.callback.TextResponder;
import com.draviza.sdk.common.BaseFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindEmailFragment extends BaseFragment implements View.OnClickListener{
    public static final String TAG = BindEmailFragment.class.getName();
    /**
     * Set in onAttach by casting the context, so this fragment needs AccountCenterActivity as
     * host.
     */
    AccountCenterActivity activity;
    private LinearLayout backLayout;
    private Button getCodeButton;
    private EditText emailEdit;
    private EditText verifyCodeEdit;
    private Button bindButton;
    /**
     * Must be supplied in the arguments: onCreateView and onClick call equals on it.
     */
    private String action;
    /**
     * Stays empty when no arguments or no token were given, and is passed to changeEmail as is.
     */
    private String validatedToken = "";

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        activity = (AccountCenterActivity)context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes, so action and validatedToken keep
        // their values without reading the arguments again.
        setRetainInstance(true);
        if(getArguments() != null){
            action = getArguments().getString("action","");
            validatedToken = getArguments().getString("validatedToken","");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bbg_fragment_bind_email_layout, null, false);
        backLayout = (LinearLayout)view.findViewById(R.id.back_layout);
        getCodeButton = (Button)view.findViewById(R.id.get_email_verify_code_btn);
        emailEdit = (EditText)view.findViewById(R.id.email_edit_text);
        verifyCodeEdit = (EditText)view.findViewById(R.id.verify_code_edit_text);
        bindButton = (Button)view.findViewById(R.id.bind_email_button);
        // Verify mode changes the title and hides the bind tips; other modes keep the layout's
        // bind text.
        if (action.equals(AccountCenterFragment.ACTION_VERIFY_EMAIL)) {
            TextView titleView = (TextView) view.findViewById(R.id.title_view);
            titleView.setText(getString(R.string.bbg_text_verify_email));
            view.findViewById(R.id.bind_email_tips).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backLayout.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_layout) {
            activity.getSupportFragmentManager().popBackStack();
        }else if (id == R.id.get_email_verify_code_btn) {
            if (action.equals(AccountCenterFragment.ACTION_VERIFY_EMAIL)) {
                UserAccountApi.getInstance().queryBoundEmail(activity, new TextListener() {
                    @Override
                    public void onText(String email) {
                        if (email.equals(emailEdit.getText().toString())) {
                            UserAccountApi.getInstance().sendBoundEmailCode(activity);
                        } else {
                            if ("".equals(email)) {
                                showToast(getString(R.string.bbg_tips_no_bind_email));
                            } else {
                                showToast(getString(R.string.bbg_tips_bind_email_input));
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                        showToast(error);
                    }
                });
            } else {
                // The address is not format-checked here; validateInput runs only on submit.
                UserAccountApi.getInstance().sendEmailVerifyCode(activity, emailEdit.getText().toString());
            }
            // Hidden as soon as the request is started, not when it completes.
            hideKeyboard(v);
        } else if (id == R.id.bind_email_button) {
            if (validateInput()) {
                if (action.equals(AccountCenterFragment.ACTION_VERIFY_EMAIL)) {
                    UserAccountApi.getInstance().verifyEmailCode(activity, verifyCodeEdit.getText().toString(),
                        new TextResponder() {
                            @Override
                            public void onText(String validatedToken) {
                                Fragment changeEmailFragment = new BindPhoneFragment();
                                Bundle args = new Bundle();
                                args.putString(AccountCenterFragment.ARG_ACTION, AccountCenterFragment.ACTION_CHANGE_PHONE);
                                args.putString(AccountCenterFragment.ARG_VALIDATED_TOKEN, validatedToken);
                                changeEmailFragment.setArguments(args);
                                // This replace is not added to the back stack, so back cannot undo
                                // this transaction.
                                activity.getSupportFragmentManager().beginTransaction()
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .replace(R.id.bbg_fragment_account_frame, changeEmailFragment)
                                    .commit();
                            }

                            @Override
                            public void onError(int code, String error) {
                                showToast(error);
                            }
                        });
                } else {
                    UserAccountApi.getInstance().changeEmail(activity, emailEdit.getText().toString(), verifyCodeEdit.getText().toString(),
                        validatedToken, new ResultCallback() {
                            @Override
                            public void onSuccess() {
                                // Returns to the screen that pushed this form.
                                activity.getSupportFragmentManager().popBackStack();
                            }

                            @Override
                            public void onError(int error, String msg) {
                                showToast(msg);
                            }
                        });
                }
            }
            hideKeyboard(v);
        }
    }

    /**
     * Hides the soft keyboard for the window holding the given view; does nothing if the input
     * service is unavailable.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Checks in order: spaces in either field, email format, empty code; the first failure shows a
     * toast and returns false.
     */
    private boolean validateInput() {
        String email = emailEdit.getText().toString();
        String code = verifyCodeEdit.getText().toString();
        if (email.contains(" ") || code.contains(" ")) {
            showToast(getResources().getString(R.string.bbg_tips_text_contains_space));
            return false;
        }
        Pattern pattern = Pattern.compile("^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
        Matcher matcher = pattern.matcher(email);
        if (!matcher.matches()) {
            String text = getResources().getString(R.string.bbg_tips_email_format_error);
            Toast.makeText(activity,text,Toast.LENGTH_SHORT).show();
            return false;
        }
        // Spaces were rejected above, so this catches an empty code or one made only of other
        // whitespace.
        if(code.trim().length() <= 0) {
            String info = getResources().getString(R.string.bbg_tips_verify_code_can_not_empty);
            Toast.makeText(activity,info,Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Posts the toast through runOnUiThread so it can be called from a thread other than the main
     * one.
     */
    public void showToastOnUiThread(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
