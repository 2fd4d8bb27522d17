/*
 * A retained fragment that checks old, new and confirmation passwords locally, then calls
 * UserAccountApi.changePassword with the validatedToken from its arguments. onCreateView binds the
 * views and onActivityCreated attaches the click listeners, so the views exist before any click
 * arrives. On success the server text is shown and the back stack is popped once; on failure only
 * the message is shown.
 */
package com.draviza.sdk.draviza;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.UserAccountApi;
import com.draviza.sdk.draviza.callback.TextCallback;
import com.draviza.sdk.common.BaseFragment;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {
  public static final String TAG = ChangePasswordFragment.class.getName();

  private LinearLayout backLayout;
  private Button changePasswordButton;
  private EditText oldPasswordEditText;
  private EditText newPasswordEditText;
  private EditText confirmPasswordEditText;
  private String action;
  /**
   * Stays empty unless the arguments carry it; BindPhoneFragment sets it from the token returned
   * by phone verification.
   */
  private String validatedToken = "";

  AccountCenterActivity activity;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.activity = (AccountCenterActivity) context;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    if (getArguments() != null) {
      action = getArguments().getString("action", "");
      validatedToken = getArguments().getString("validatedToken", "");
    }
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.bbg_fragment_change_password_layout, null);
    backLayout = (LinearLayout) rootView.findViewById(R.id.back_layout);
    changePasswordButton = (Button) rootView.findViewById(R.id.change_password_button);
    oldPasswordEditText = (EditText) rootView.findViewById(R.id.old_password_edit_text);
    newPasswordEditText = (EditText) rootView.findViewById(R.id.new_password_edit_text);
    confirmPasswordEditText = (EditText) rootView.findViewById(R.id.confirm_password_edit_text);
    return rootView;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    backLayout.setOnClickListener(this);
    changePasswordButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.back_layout) {
      activity.getSupportFragmentManager().popBackStack();
    } else if (id == R.id.change_password_button) {
      // The request is made only after every local check passes; changePassword receives the
      // untrimmed old and new fields.
      if (validateInputs()) {
        UserAccountApi.getInstance()
            .changePassword(
                activity,
                oldPasswordEditText.getText().toString(),
                newPasswordEditText.getText().toString(),
                validatedToken,
                new TextCallback() {
                  @Override
                  public void onText(String text) {
                    showMessage(text);
                    activity.getSupportFragmentManager().popBackStack();
                  }

                  @Override
                  public void onError(int code, String message) {
                    showMessage(message);
                  }
                });
      }
      // The keyboard is hidden after every submit click, even when validation failed.
      hideKeyboard(v);
    }
  }

  public void hideKeyboard(View v){
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if(imm != null)
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }

  // 验证数据输入是否合法
  private boolean validateInputs() {
    String oldPassword = oldPasswordEditText.getText().toString();
    String newPassword = newPasswordEditText.getText().toString();
    String confirmPassword = confirmPasswordEditText.getText().toString();

    // Every field, including the old password, must be at least 6 characters after trimming; for
    // the new password the stricter pattern below raises this to 8.
    if (oldPassword.trim().length() < 6
        || newPassword.trim().length() < 6
        || confirmPassword.trim().length() < 6) {
      String prompt = getResources().getString(R.string.bbg_tips_password_format_error);
      Toast.makeText(activity, prompt, Toast.LENGTH_SHORT).show();
      return false;
    }

    // Compared untrimmed, so "abc12345" and "abc12345 " count as different.
    if (!newPassword.equals(confirmPassword)) {
      Toast.makeText(
              activity,
              getResources().getString(R.string.bbg_tips_confirm_password_different),
              Toast.LENGTH_SHORT)
          .show();
      return false;
    }

    // Accepts 8 to 20 characters from digits, letters and the listed punctuation. The lookaheads
    // reject a value made only of digits, only lowercase letters, only uppercase letters or only
    // symbols: "12345678" and "abcdefgh" fail, while "abcd1234" and "ABCDabcd" pass.
    String regex = "^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![,\\.#%'\\+\\*\\-:;^_`]+$)[,\\.#%'\\+\\*\\-:;^_`0-9A-Za-z]{8,20}$";

    // The pattern is tested on the trimmed new password, unlike the comparison above.
    String newpwd = newPassword.trim();
    if(!newpwd.matches(regex)){
      Toast.makeText(
            activity,
            getString(R.string.bbg_tips_password_format_wrong),
            Toast.LENGTH_SHORT)
        .show();
      return false;
    }
    return true;
  }
}
