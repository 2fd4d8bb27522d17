package com.facebook.login;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.util.Collections;
import java.util.Date;

/**
 * Builds the result FacebookActivity hands back to a login request, as the library builds it (its
 * result type is package-private).
 */
public class FacebookLoginResults {

    public static Intent success(Intent loginRequest, String userId) {
        Bundle extras = loginRequest.getBundleExtra(LoginFragment.REQUEST_KEY);
        LoginClient.Request request = extras.getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("token-" + userId, request.getApplicationId(), userId,
                Collections.singleton("public_profile"), null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3600000L), new Date(), null);
        Bundle result = new Bundle();
        result.putParcelable(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        return new Intent().putExtras(result);
    }
}
