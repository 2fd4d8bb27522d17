/*
 * A retained fragment that collects a phone number, a region picked from a list and an SMS code,
 * then either verifies the user's bound phone or binds or changes a phone, depending on its
 * "action" argument. The get-code click first asks UserAccountApi for the bound mobile, then sends
 * an SMS through one of two calls. A successful send is stored in SdkPreferences and drives
 * CountdownHandler, which updates the button label once a second. The submit click validates the
 * fields, then either calls changeMobile with the token and region captured earlier, or calls
 * verifyOldPhone and passes its returned token to the next fragment.
 */
package com.draviza.sdk.draviza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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
import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.draviza.callback.PhoneBindCallback;
import com.draviza.sdk.draviza.callback.PairCallback;
import com.draviza.sdk.draviza.callback.TextReceiver;
import com.draviza.sdk.draviza.callback.TextNotifier;
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.DateUtils.TimeSpan;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.common.BaseFragment;

public class BindPhoneFragment extends BaseFragment implements View.OnClickListener {
  public static final String TAG = BindPhoneFragment.class.getName();

  private TextView titleView;
  private LinearLayout backLayout;
  private Button getVerifyCodeButton;
  private EditText phoneEditText;
  private EditText verifyCodeEditText;
  private Button bindPhoneButton;
  private TextView regionCodeSelector;
  /**
   * Entries are split on "+" and the part after it is used as the region digits, so an entry such
   * as "Area +44" gives "44".
   */
  private String[] regionList;
  /**
   * Stays 0 until the dialog sets it; the get-code button is refused while the selector still
   * shows its prompt text.
   */
  private int selectedRegionIndex;
  /**
   * Chooses the title, the send call and the submit call; an empty value takes the default
   * branches, which act as phone verification.
   */
  private String action = "";
  /**
   * Comes from the arguments, or in "bindPhone" mode from the token returned by queryBoundMobile;
   * changeMobile sends it.
   */
  private String validatedToken = "";
  /**
   * Result of the last successful code send, loaded from preferences so that a wait started on an
   * earlier visit can resume; may be null.
   */
  private RegisterVerify registerVerify;
  /**
   * Region digits of the last successful send. Submit uses this value and not the current
   * selection, so picking another region afterwards does not change what changeMobile receives.
   */
  private String regionCode = "";

  private CountdownHandler countdownHandler;

  // 倒计时
  private class CountdownHandler extends Handler {
    /**
     * Each tick waits DELAY and then subtracts TICK_INTERVAL, so the label falls by one second per
     * real second.
     */
    private static final long TICK_INTERVAL = 1000L;
    private static final long DELAY = 1000L;

    /**
     * Mutable wait shared between startCountdown and the posted runnables, which decrement it in
     * place.
     */
    private TimeSpan countdown;

    public void startCountdown(RegisterVerify registerVerify) {
      // A code sent after the screen was left starts no countdown here; the stored wait resumes
      // when the screen opens again.
      if (getView() == null) {
        return;
      }
      // The countdown is rebuilt from the wait time in the send result each time a code is sent.
      countdown = DateUtils.timeSpan(registerVerify.getWaitTime());
      // Removing pending ticks first keeps two tick chains from running at once when a second code
      // is sent during a countdown.
      stopCountdown();
      // Shows the starting value at once; the first decrement only comes one DELAY later.
      updateCountdown(countdown);
      scheduleTick();
    }

    private void scheduleTick() {
      postDelayed(
          new Runnable() {
            @Override
            public void run() {
              // Trace for a 3000 ms wait: 3000 is shown, then the ticks show 2000, 1000 and 0 ms,
              // and the tick after that finds less than 1000 ms and stops the chain.
              if (countdown.getMillis() < DELAY) {
                stopCountdown();
              } else {
                // 时间-1s
                countdown.addMillis(-1 * TICK_INTERVAL);
                updateCountdown(countdown);
                scheduleTick();
              }
            }
          },
          DELAY);
    }

    /**
     * Clears every pending tick on this handler; it does not reset the button label.
     */
    public void stopCountdown() {
      removeCallbacksAndMessages(null);
    }
  }

  /**
   * Only a wait of 1 to 60 seconds disables the button and shows the seconds. Zero, a negative
   * value or more than 60 leaves it enabled with the default text, so a 90-second wait keeps the
   * button usable until 30 ticks have passed.
   */
  private void updateCountdown(TimeSpan countdown) {
    int seconds = countdown.getTotalSeconds();
    if (seconds > 0 && seconds <= 60) {
      setVerifyButtonEnabled(false);
      getVerifyCodeButton.setText(seconds + "s");
    } else {
      setVerifyButtonEnabled(true);
      getVerifyCodeButton.setText(getString(R.string.bbg_text_get_verify_code));
    }
  }

  private void setVerifyButtonEnabled(boolean enabled) {
    if (enabled) {
      getVerifyCodeButton.setEnabled(true);
    } else {
      getVerifyCodeButton.setEnabled(false);
    }
  }

  /**
   * Set in onAttach; the cast throws ClassCastException if the host is not an
   * AccountCenterActivity.
   */
  AccountCenterActivity activity;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.activity = (AccountCenterActivity) context;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps action, tokens, registerVerify, regionCode and the handler
    // across configuration changes, while the view fields are rebound in onCreateView.
    setRetainInstance(true);
    if (getArguments() != null) {
      action = getArguments().getString("action", "");
      validatedToken = getArguments().getString("validatedToken", "");
    }
    // A null or empty stored region list falls back to the list packed in resources.
    regionList = SdkPreferences.getRegionCodes(activity);
    // 如果区号列表为空，则使用默认列表
    if (regionList == null || regionList.length < 1) {
      regionList = getResources().getStringArray(R.array.region_list);
    }
    registerVerify = SdkPreferences.getRegisterVerify(activity);
    // Created with the no-argument Handler constructor in onCreate, so ticks run on the main
    // thread's looper and may touch views.
    countdownHandler = new CountdownHandler();
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView =
        inflater.inflate(R.layout.bbg_fragment_bind_phone_layout, null);
    backLayout = (LinearLayout) rootView.findViewById(R.id.back_layout);
    backLayout.setOnClickListener(this);
    getVerifyCodeButton = (Button) rootView.findViewById(R.id.get_phone_verify_code_btn);
    getVerifyCodeButton.setOnClickListener(this);
    titleView = (TextView) rootView.findViewById(R.id.title_view);
    phoneEditText = (EditText) rootView.findViewById(R.id.phone_edit_text);
    verifyCodeEditText = (EditText) rootView.findViewById(R.id.verify_code_edit_text);
    bindPhoneButton = (Button) rootView.findViewById(R.id.bind_phone_button);
    bindPhoneButton.setOnClickListener(this);
    regionCodeSelector = (TextView) rootView.findViewById(R.id.region_code_selector);
    regionCodeSelector.setOnClickListener(this);

    // "verifyPhone" also shows the link that switches to verification by email; any unknown action
    // gets the same title without that link.
    switch (action) {
      case "verifyPhone":
        rootView.findViewById(R.id.bind_phone_by_email).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.bind_phone_by_email).setOnClickListener(this);
        titleView.setText(getString(R.string.bbg_text_verify_phone));
        break;
      case "changePhone":
        titleView.setText(R.string.bbg_text_change_bind_phone);
        break;
      case "bindPhone":
        titleView.setText(R.string.bbg_text_bind_phone);
        break;
      default:
        titleView.setText(getString(R.string.bbg_text_verify_phone));
        break;
    }

    // The prompt text also marks "no region chosen"; the get-code click compares the label against
    // it.
    regionCodeSelector.setText(getString(R.string.bbg_tips_phone_area_code));
    return rootView;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    backLayout.setOnClickListener(this);
    getVerifyCodeButton.setOnClickListener(this);
    bindPhoneButton.setOnClickListener(this);
    regionCodeSelector.setOnClickListener(this);
    // Resumes a wait saved by an earlier send, but only when a stored result exists and
    // newVerify() returns false.
    if (registerVerify != null && !registerVerify.newVerify()) {
      countdownHandler.startCountdown(registerVerify);
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.back_layout) {
      activity.getSupportFragmentManager().popBackStack();
    } else if (id == R.id.region_code_selector) {
      showRegionDialog();
    } else if (id == R.id.bind_phone_by_email) {
      // The email screen replaces this one without adding the transaction to the back stack, so
      // back from there does not return here.
      Fragment bindEmailFragment = new BindEmailFragment();
      Bundle bindEmailArg = new Bundle();
      bindEmailArg.putString("action", "verifyEmail");
      bindEmailFragment.setArguments(bindEmailArg);
      activity
          .getSupportFragmentManager()
          .beginTransaction()
          .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
          .replace(R.id.bbg_fragment_account_frame, bindEmailFragment)
          .commit();
    } else if (id == R.id.get_phone_verify_code_btn) {
      // The region is still unselected while the label equals the prompt, so no request is made.
      if(getString(R.string.bbg_tips_phone_area_code).equals(regionCodeSelector.getText())){
        showMessage(getString(R.string.bbg_tips_phone_area_code_select));
      } else {
        // 请求获取验证码
        // 先获取用户已绑定的手机号
        UserAccountApi.getInstance().queryBoundMobile(activity, new PairCallback() {
          @Override
          public void onPair(String boundedMobile, String token) {
            switch (action) {
              case "changePhone":
              case "bindPhone":
                // Only "bindPhone" takes its token from this query; "changePhone" keeps the token
                // it received from verifyOldPhone in its arguments.
                if(action.equals("bindPhone")){
                  validatedToken = token;
                }
                // Captured before the request so that the region recorded on success is the one
                // actually sent.
                final String sentRegionCode = regionList[selectedRegionIndex].split("\\+")[1];
                UserAccountApi.getInstance().sendSmsCode(activity, phoneEditText.getText().toString(), sentRegionCode, new TextNotifier() {
                  @Override public void onText(String text) {
                    registerVerify = new RegisterVerify(text);
                    SdkPreferences.setRegisterVerify(activity, registerVerify);
                    countdownHandler.startCountdown(registerVerify);
                    regionCode = sentRegionCode;
                  }

                  @Override public void onError(int code, String message) {
                    showErrorMessage(message);
                  }
                });
                break;
              default:
                // In verify mode a code is sent only if the typed number equals the bound mobile;
                // otherwise the user is asked to enter the bound number.
                if(boundedMobile.equals(phoneEditText.getText().toString())){
                  UserAccountApi.getInstance().sendMobileVerifyCodeForUser(activity, phoneEditText.getText().toString(), regionList[selectedRegionIndex].split("\\+")[1], new TextNotifier() {
                    @Override public void onText(String text) {
                      registerVerify = new RegisterVerify(text);
                      SdkPreferences.setRegisterVerify(activity, registerVerify);
                      countdownHandler.startCountdown(registerVerify);
                      regionCode = regionList[selectedRegionIndex].split("\\+")[1];
                    }

                    @Override public void onError(int code, String message) {
                      showErrorMessage(message);
                    }
                  });
                } else {
                  showMessage(getString(R.string.bbg_tips_bind_phone_input));
                }
            }
          }

          @Override public void onError(int code, String message) {
            showMessage(message);
          }
        });
      }
      // Runs as soon as the click is handled, whether or not a request was started, without
      // waiting for any reply.
      hideKeyboard(v);
    } else if (id == R.id.bind_phone_button) {
      if (validateInputs()) {
        switch (action){
          case "changePhone":
            // "changePhone" and "bindPhone" make the same changeMobile call and differ only in
            // where validatedToken came from.
            UserAccountApi.getInstance().changeMobile(activity, phoneEditText.getText().toString(), regionCode, verifyCodeEditText.getText().toString(), validatedToken, new PhoneBindCallback() {
              @Override
              public void onSuccess() {
                activity.getSupportFragmentManager().popBackStack();
              }

              @Override
              public void onError(int code, String text) {
                showMessage(text);
              }
            });
            break;
          case "bindPhone":
            UserAccountApi.getInstance().changeMobile(activity, phoneEditText.getText().toString(), regionCode, verifyCodeEditText.getText().toString(), validatedToken, new PhoneBindCallback() {
              @Override
              public void onSuccess() {
                activity.getSupportFragmentManager().popBackStack();
              }

              @Override
              public void onError(int code, String text) {
                showMessage(text);
              }
            });
            break;
          default:
            // 先提交验证码，先验证
            UserAccountApi.getInstance().verifyOldPhone(activity, phoneEditText.getText().toString(), verifyCodeEditText.getText().toString(), new TextReceiver() {
              @Override public void onText(String text) {
                switch (action){
                  case "verifyPhone":
                    // Reopens this fragment in "changePhone" mode, carrying the token, so the new
                    // number can be bound.
                    Fragment changePhoneFragment = new BindPhoneFragment();
                    Bundle changeArg = new Bundle();
                    changeArg.putString("action", "changePhone");
                    changeArg.putString("validatedToken", text);
                    changePhoneFragment.setArguments(changeArg);
                    activity.getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.bbg_fragment_account_frame, changePhoneFragment)
                        .commit();
                    break;
                  // ChangePasswordFragment gets the token but no action, so its action reads as an
                  // empty string.
                  case "changePassWord":
                    Fragment changePasswordFragment = new ChangePasswordFragment();
                    Bundle changePasswordArg = new Bundle();
                    changePasswordArg.putString("validatedToken", text);
                    changePasswordFragment.setArguments(changePasswordArg);
                    activity.getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.bbg_fragment_account_frame, changePasswordFragment)
                        .commit();
                    break;
                  case "bindEmail":
                    Fragment bindEmail = new BindEmailFragment();
                    Bundle bindEmailArg = new Bundle();
                    bindEmailArg.putString("validatedToken", text);
                    bindEmail.setArguments(bindEmailArg);
                    activity.getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.bbg_fragment_account_frame, bindEmail)
                        .commit();
                    break;
                  // Any other action verifies the phone but navigates nowhere.
                  default:
                }
              }

              @Override public void onError(int code, String message) {
                showMessage(message);
              }
            });
            break;
        }
      }
      hideKeyboard(v);
    }
  }

  /**
   * Hides the soft keyboard through the token of the clicked view's window; nothing happens if the
   * service is unavailable.
   */
  public void hideKeyboard(View v){
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if(imm != null)
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }

  // 选择区号
  private void showRegionDialog() {
    // Choosing an item replaces the prompt text and sets the index together, which unlocks the
    // get-code click.
    new AlertDialog.Builder(activity)
        .setItems(
            regionList,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                regionCodeSelector.setText(regionList[which]);
                selectedRegionIndex = which;
              }
            })
        .show();
  }

  // 验证数据输入是否合法
  private boolean validateInputs() {
    // A value holding any space is rejected before the emptiness tests, so those tests mainly
    // catch empty fields. Neither the region nor a prior code send is checked here.
    String phone = phoneEditText.getText().toString();
    String verifyCode = verifyCodeEditText.getText().toString();
    // 判断是否含有空格
    if (phone.contains(" ") || verifyCode.contains(" ")) {
      showMessage(getResources().getString(R.string.bbg_tips_text_contains_space));
      return false;
    }
    if (phone.trim().length() <= 0) {
      String prompt = getResources().getString(R.string.bbg_tips_phone_num_can_not_empty);
      Toast.makeText(activity, prompt, Toast.LENGTH_SHORT).show();
      return false;
    }

    if (verifyCode.trim().length() <= 0) {
      String prompt = getResources().getString(R.string.bbg_tips_verify_code_can_not_empty);
      Toast.makeText(activity, prompt, Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Stops pending ticks so they no longer update the button of the destroyed view; the retained
    // countdown value is kept.
    countdownHandler.stopCountdown();
  }
}
