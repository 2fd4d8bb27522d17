/*
 * Shows the SDK login form and routes its buttons. A login tap is checked by validateInput,
 * throttled, and sent through UserAccountApi, with the result handed to the host activity. The
 * other buttons swap in the sign-up or phone password-reset screen, or pop the back stack. On
 * every resume updateViews reads the remember-user flag and, when it is set, loads the saved users
 * into savedUsers and fills the fields with the last one. A drop-down popup, built once after
 * layout, lists those saved accounts: picking one fills both fields, and its delete icon removes
 * the account from preferences and from both in-memory lists.
 */
package com.draviza.sdk.draviza;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.api.UserAccountApi;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.SaveUser;
import com.draviza.sdk.draviza.callback.UserCallback;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.common.MAPIAccountActivity;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.util.UiUtils;

import java.util.ArrayList;

public class LoginFragment extends BaseFragment implements View.OnClickListener{

    public static final String TAG = LoginFragment.class.getName();
    private TextView registerButton;
    private Button loginButton;
    private EditText emailEditText;
    private EditText passwordEditText;
    private ImageView showPasswordImageView;
    private TextView findPasswordTextView;
    private CheckBox rememberUserCheckBox;
    private LinearLayout backLayout;
    /**
     * Overwritten from preferences on every resume, so the true default only holds until the first
     * updateViews call.
     */
    private boolean rememberUser = true;
    private boolean passwordVisible = true;

    private PopupWindow userListPopup;
    private ImageView showUserListImageView;//显示下拉列表的图标
    private RelativeLayout emailLayout;

    /**
     * Filled in updateViews and null until then or when preferences hold none. Its order matches
     * the popup's account list position for position, and both the item click and the delete
     * button rely on that.
     */
    ArrayList<SaveUser> savedUsers;

    /**
     * Set in onAttach; every preference call, API call and fragment transaction in this class goes
     * through it.
     */
    MAPIAccountActivity activity;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so fields such as savedUsers
        // and the popup reference persist while the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bbg_fragment_login_layout,null,false);
        registerButton = (TextView) rootView.findViewById(R.id.register_button);
        loginButton = (Button) rootView.findViewById(R.id.login_button);
        emailEditText = (EditText) rootView.findViewById(R.id.email_edit_text);
        passwordEditText = (EditText) rootView.findViewById(R.id.password_edit_text);
        findPasswordTextView = (TextView) rootView.findViewById(R.id.find_password_text_view);
        showPasswordImageView = (ImageView) rootView.findViewById(R.id.show_hidden_password_image_view);
        rememberUserCheckBox = (CheckBox) rootView.findViewById(R.id.remember_user_check_box);
        showUserListImageView = (ImageView) rootView.findViewById(R.id.show_user_list_image_view);
        emailLayout = (RelativeLayout) rootView.findViewById(R.id.email_layout);
        backLayout = (LinearLayout) rootView.findViewById(R.id.back_layout);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MAPIAccountActivity; any other host throws ClassCastException here.
        activity = (MAPIAccountActivity) context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Building the popup is posted so it runs after the view is laid out, because
        // createUserListPopup copies emailLayout's width, which is zero before layout.
        view.post(new Runnable() {
            @Override
            public void run() {
                userListPopup = createUserListPopup();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        findPasswordTextView.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        showUserListImageView.setOnClickListener(this);
        // Each toggle is written to preferences at once, so the choice outlasts this screen even
        // if no login follows.
        rememberUserCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    SdkPreferences.setRememberUserEnabled(activity, true);
                else
                    SdkPreferences.setRememberUserEnabled(activity, false);
            }
        });

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The sign-up and reset-password screens replace this one in main_content and are added to
        // the back stack, so pressing back returns here.
        if (id == R.id.register_button) {
            SignUpFragment signUpFragment = new SignUpFragment();
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, signUpFragment)
                    .addToBackStack(SignUpFragment.CLASS_NAME).commit();

        } else if(id==R.id.login_button){
            //login click
            if (validateInput()) {
                // login runs only when the input is valid and UiUtils.passesThrottle() returns
                // true; a rejected tap does nothing.
                if (UiUtils.passesThrottle())
                    login();
            }
        } else if(id ==R.id.find_password_text_view){
            ResetPasswordByPhoneFragment resetPasswordByPhoneFragment = new ResetPasswordByPhoneFragment();
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, resetPasswordByPhoneFragment)
                    .addToBackStack(ResetPasswordByPhoneFragment.TAG).commit();

        } else if(id == R.id.back_layout){
            activity.getSupportFragmentManager().popBackStack();
        } else if(id == R.id.show_user_list_image_view) {
            // The arrow toggles the list: an open popup, or an empty or missing saved-user list,
            // closes it; otherwise it opens directly below the email row.
            if (userListPopup.isShowing() || savedUsers == null || savedUsers.size() <= 0)
                userListPopup.dismiss();
            else
                userListPopup.showAsDropDown(emailLayout, 0, 0);
        }
    }

    /**
     * Login with the user credentials
     */
    private void login() {
        // The loading dialog is shown here. Both outcomes go to the activity through
        // onLoginSuccess or onLoginFailed, and this method never hides the dialog itself.
        LoadingDialog.getInstance().showLoading(activity);
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        UserAccountApi.getInstance().loginWithAccount(activity, email, password, new UserCallback() {
            @Override
            public void onUser(MAPIUser user) {
                activity.onLoginSuccess(user);
            }

            @Override
            public void onError(int error, String errorMessage) {
                activity.onLoginFailed(errorMessage);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fields are refilled on every resume, so coming back from sign-up or reset puts the
        // remembered account back even if the text was edited.
        updateViews();


    }

    /**
     * 更新界面上记住密码的状态view和输入框里的值
     */
    private void updateViews(){
        rememberUser = SdkPreferences.isRememberUserEnabled(activity);
        LogHelper.logWithCaller("updateViews's rememberUser"+rememberUser);
        // setChecked fires the checkbox listener only when the state changes, and the listener
        // then writes back the value just read, so the preference is left as it was.
        if (rememberUser) {
            rememberUserCheckBox.setChecked(true);
            savedUsers = SdkPreferences.getRememberedUsers(activity);
            if (savedUsers != null && savedUsers.size() > 0) {
                // The last entry in the list fills both fields; with a null or empty list the
                // fields keep their current text.
                emailEditText.setText(savedUsers.get(savedUsers.size() - 1).getAccount());
                passwordEditText.setText(savedUsers.get(savedUsers.size() - 1).getPwd());
            }
        } else {
            rememberUserCheckBox.setChecked(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed here because the popup is anchored to views that are being destroyed.
        if (userListPopup != null)
            userListPopup.dismiss();
    }

    /**
     * Validates the user input
     */
    private boolean validateInput() {
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        // Checks run in order and stop at the first failure, so an account such as "a b" gets the
        // space message before the empty check. The password is only tested for being blank: "   "
        // fails, but inner spaces pass.
        if(email.contains(" ")){
            showMessage(getResources().getString(R.string.bbg_tips_text_contains_space));
            return false;
        }
        if (email.trim().length() == 0) {
            showMessage(getResources().getString(R.string.bbg_tips_account_format_error));
            return false;
        }
        else if (password.trim().length() == 0) {
            showMessage(getResources().getString(R.string.bbg_tips_password_can_not_empty));
            return false;
        }
        return true;
    }

    private PopupWindow createUserListPopup() {
        // Assigns the field as well as returning it, so the item-click and delete handlers that
        // read userListPopup see this instance.
        userListPopup = new PopupWindow(activity);
        // Account names are copied once, when the popup is built; if savedUsers is still null at
        // that moment, the list stays empty for the life of this popup.
        ArrayList<String> accounts = new ArrayList<>();
        if (null != savedUsers) {
            for (SaveUser user : savedUsers) {
                accounts.add(user.getAccount());
            }
        }

        UserListAdapter adapter = new UserListAdapter(accounts);
        final ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The clicked position indexes savedUsers directly. This works because accounts was
            // built from savedUsers in the same order, and the delete button removes the same
            // index from both lists.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跟新输入框里的值
                emailEditText.setText(savedUsers.get(position).getAccount());
                passwordEditText.setText(savedUsers.get(position).getPwd());
                if (userListPopup != null)
                    userListPopup.dismiss();
            }
        });

        userListPopup.setFocusable(true);
        // The popup takes the email row's width so the list lines up beneath it.
        userListPopup.setWidth(emailLayout.getWidth());
        userListPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        userListPopup.setContentView(listView);
        return userListPopup;

    }

    class UserListAdapter extends BaseAdapter {
        private ArrayList<String> accounts;

        public UserListAdapter(ArrayList<String> accounts) {
            this.accounts = accounts;
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled through a ViewHolder stored in the view tag. The delete listener
            // is set again on each call so that it captures the row's current position.
            ViewHolder holder = null;
            if (null == convertView) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.bbg_item_account_list, null);
                holder = new ViewHolder();
                holder.clearAccountButton = (ImageView) convertView.findViewById(R.id.clear_account_btn);
                holder.accountTextView =(TextView) convertView.findViewById(R.id.account_text_view);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.accountTextView.setText(accounts.get(position));
            holder.clearAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the account from preferences, then removes the same position from
                    // both lists so they stay aligned. The popup closes when the last account is
                    // gone, and notifyDataSetChanged redraws the rows. For example, deleting
                    // position 1 of three entries moves the third entry to position 1.
                    SdkPreferences.removeRememberedUser(activity,accounts.get(position));
                    accounts.remove(position);
                    savedUsers.remove(position);
                    if(accounts.size()==0 && userListPopup!=null)
                        userListPopup.dismiss();
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView accountTextView;
            ImageView clearAccountButton;
        }

    }
}
