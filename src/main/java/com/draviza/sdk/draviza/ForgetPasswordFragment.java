/*
 * A retained fragment hosted in MAPIAccountActivity that collects an email and an account name,
 * checks both formats, then calls UserAccountApi.sendPasswordResetEmail. Views are bound in
 * onCreateView and listeners in onActivityCreated. On success it shows the returned text and pops
 * two back-stack entries; on error it shows the message and stays open.
 */
package com.draviza.sdk.draviza;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.draviza.sdk.R;
import com.draviza.sdk.api.UserAccountApi;
import com.draviza.sdk.draviza.callback.TextHandler;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.common.MAPIAccountActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPasswordFragment extends BaseFragment implements View.OnClickListener {
  public static final String TAG = ForgetPasswordFragment.class.getName();

  private LinearLayout backLayout;
  private Button resetButton;
  private EditText emailEditText;
  private EditText accountEditText;
  /**
   * Set in onAttach; the cast throws ClassCastException for any other host activity.
   */
  MAPIAccountActivity activity;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.activity = (MAPIAccountActivity) context;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.bbg_fragment_forget_password_layout, null);
    backLayout = (LinearLayout) rootView.findViewById(R.id.back_layout);
    resetButton = (Button) rootView.findViewById(R.id.button);
    emailEditText = (EditText) rootView.findViewById(R.id.email_edit_text);
    accountEditText = (EditText) rootView.findViewById(R.id.account_edit_text);
    return rootView;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    backLayout.setOnClickListener(this);
    resetButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.back_layout) {
      activity.getSupportFragmentManager().popBackStack();
    } else if (id == R.id.button) {
      // Invalid input stops here with a message, and no request is sent.
      if (!validateInputs()) {
        return;
      }
      UserAccountApi.getInstance()
          .sendPasswordResetEmail(
              activity,
              emailEditText.getText().toString(),
              accountEditText.getText().toString(),
              new TextHandler() {
                @Override
                public void onText(String text) {
                  showMessage(text);
                  // Each call queues one pop, so both this screen and the one beneath it are
                  // removed.
                  activity.getSupportFragmentManager().popBackStack();
                  activity.getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onError(int code, String message) {
                  showMessage(message);
                }
              });
    }
  }

  // 验证数据输入是否合法
  private boolean validateInputs() {
    String email = emailEditText.getText().toString();
    String account = accountEditText.getText().toString();
    // 判断是否含有空格
    if (email.contains(" ") || account.contains(" ")) {
      showMessage(getResources().getString(R.string.bbg_tips_text_contains_space));
      return false;
    }
    Pattern emailExpression =
        Pattern.compile("^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
    // A letter followed by 5 to 17 word characters, so 6 to 18 in total: "user_1" passes, while
    // "1user2" fails because it starts with a digit.
    Pattern accountExpression = Pattern.compile("^[a-zA-Z]\\w{5,17}$");

    Matcher emailMatcher = emailExpression.matcher(email);
    Matcher accountMatcher = accountExpression.matcher(account);

    // The email is checked before the account, so only the first failing field is reported.
    if (!emailMatcher.matches()) {
      showMessage(getResources().getString(R.string.bbg_tips_email_format_error));
      return false;
    }

    if (!accountMatcher.matches()) {
      showMessage(getResources().getString(R.string.bbg_tips_account_format_error));
      return false;
    }
    return true;
  }
}
