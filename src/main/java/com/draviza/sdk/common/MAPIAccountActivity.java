/*
 * Hosts the login flow, opening on SelectLoginFragment. The public Facebook, Google and guest
 * methods each end in signIn with an open type and an account id. signIn shows a loading dialog
 * and then either authenticates or, when bind is true, binds the account through ApiManager.
 * Success stores the user, publishes the login events and finishes. Failure hides the dialog,
 * shows a toast and publishes the failure while the screen stays open. Facebook and Google both
 * report back through onActivityResult, which routes by request code.
 */
package com.draviza.sdk.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.draviza.sdk.R;
import com.draviza.sdk.SdkManager;
import com.draviza.sdk.api.ApiManager;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.MapResultCallback;
import com.draviza.sdk.common.callback.UserUpdateCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.util.LoadingDialog;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.util.UiUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The account screen: the login-mode screen first, then the DraviZa login, sign-up and reset
 * screens; Facebook, Google and guest login. The intent carries sdk_params.
 */
public class MAPIAccountActivity extends BaseActivity {

    /**
     * Marks the Google result in onActivityResult; any other request code goes to Facebook's
     * callback manager.
     */
    static final int REQUEST_GOOGLE_SIGN_IN = 9001;

    /**
     * Null until the first facebookLogin, then replaced on every call. Results that arrive before
     * any Facebook login skip the hand-off.
     */
    private CallbackManager callbackManager;
    /**
     * Carries the bind flag across the Google sign-in round trip, because onActivityResult
     * receives no bind value. It lives only in memory, so it is false again if the activity is
     * recreated.
     */
    private boolean googleBind;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbg_activity_account);
        // Adds the first screen only on a fresh start. After recreation the fragment manager
        // restores the fragments itself, and replacing again would discard the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, new SelectLoginFragment(), SelectLoginFragment.TAG)
                    .commit();
        }
    }

    /**
     * Logs in with Facebook, or binds the current user to the Facebook account when bind is true.
     */
    public void facebookLogin(final boolean bind) {
        // A new CallbackManager per attempt; onActivityResult forwards only to this latest one.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook user id becomes the account parameter in signIn.
                signIn(OpenType.FACEBOOK, loginResult.getAccessToken().getUserId(), bind);
            }

            @Override
            public void onCancel() {
                // A cancel counts as a failed login, so the game hears the failure event as well.
                onLoginFailed("Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                onLoginFailed(error.getMessage());
            }
        });
        // Starts Facebook's login UI. Its result comes back through onActivityResult and then the
        // callback registered above.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    /**
     * Logs in with Google, or binds the current user to the Google account when bind is true.
     */
    public void googleLogin(boolean bind) {
        googleBind = bind;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        // The result arrives in onActivityResult under REQUEST_GOOGLE_SIGN_IN, where the account
        // id is the only value passed on to signIn.
        startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_GOOGLE_SIGN_IN);
    }

    /**
     * Logs in with this device's unique id.
     */
    public void guestLogin() {
        // Guest login never binds, and the device's unique id from SdkManager is the account.
        signIn(OpenType.DEVICE, SdkManager.getInstance().getUniqueId(), false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, which lands
                // in the catch with its status code.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                signIn(OpenType.GOOGLE, account.getId(), googleBind);
            } catch (ApiException e) {
                onLoginFailed("Google login failed: " + e.getStatusCode());
            }
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a two-entry map, for example openType set to OpenType.DEVICE and account set to the
     * device id for a guest. The loading dialog shown here is dismissed only in onLoginSuccess or
     * onLoginFailed, so every callback path must reach one of them.
     */
    private void signIn(String openType, String account, boolean bind) {
        Map<String, String> params = new HashMap<>();
        params.put("openType", openType);
        params.put("account", account);
        LoadingDialog.getInstance().showLoading(this);
        if (bind) {
            ApiManager.getInstance().bindAccount(this, params, new MapResultCallback() {
                @Override
                public void onSuccess(Map<String, String> result) {
                    // bindAccount yields only a map, so the user reported as logged in is the one
                    // SdkPreferences already holds. The bind event is published before it.
                    EventPublisher.instance().publish(SDKEventKey.ON_DEVICE_BIND_SUCCESS);
                    onLoginSuccess(SdkPreferences.getCurrentLoginUser(MAPIAccountActivity.this));
                }

                @Override
                public void onFail(int code, String msg) {
                    // A bind failure publishes the bind-failure event and, through onLoginFailed,
                    // the login failure too, so the game hears both.
                    EventPublisher.instance().publish(SDKEventKey.ON_DEVICE_BIND_FAIL, msg);
                    onLoginFailed(msg);
                }
            });
        } else {
            ApiManager.getInstance().authenticate(this, params, new UserUpdateCallback() {
                @Override
                public void onSuccess(MAPIUser user) {
                    onLoginSuccess(user);
                }

                @Override
                public void onFail(int code, String msg) {
                    onLoginFailed(msg);
                }
            });
        }
    }

    /**
     * Stores the user, tells the game (3 with the user id, 4 with the token) and closes; a newly
     * registered user is shown the agreement first.
     */
    public void onLoginSuccess(MAPIUser user) {
        LoadingDialog.getInstance().dismissLoadingDialog();
        // Saving first means the stored user is already the new one when the events below are
        // published.
        SdkPreferences.setCurrentLoginUser(this, user);
        EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS_USERID, user.getId());
        EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, user.getToken());
        // ProtocolActivity is started before finish, so the agreement screen remains after this
        // one closes.
        if (SdkPreferences.isProtocolDialogShown(this, user.getId(), 0)) {
            startActivity(new Intent(this, ProtocolActivity.class));
        }
        finish();
    }

    /**
     * Shows why the login failed and tells the game (5).
     */
    public void onLoginFailed(String message) {
        LoadingDialog.getInstance().dismissLoadingDialog();
        // Unlike success there is no finish here, so the account screen stays open.
        UiUtils.showToast(this, message);
        EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_FAILED, message);
    }
}
