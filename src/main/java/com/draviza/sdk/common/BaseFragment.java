/*
 * Every message helper ends in one of two UiUtils toasts, and each checks getActivity first. A
 * call made after the fragment is detached, for instance from a late network callback, is
 * therefore dropped instead of failing. showToast and showErrorMessage simply forward to
 * showMessage.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.draviza.sdk.util.UiUtils;

/**
 * The SDK's screens: messages to the user go through these.
 */
public class BaseFragment extends Fragment {

    /**
     * A short message for the result of an action.
     */
    public void showMessage(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            UiUtils.showToast(activity, message);
        }
    }

    /**
     * A short message.
     */
    public void showToast(String message) {
        showMessage(message);
    }

    /**
     * A short message in the middle of the screen.
     */
    public void showTips(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            UiUtils.showToastCentered(activity, message);
        }
    }

    /**
     * A message about a failure.
     */
    public void showErrorMessage(String message) {
        showMessage(message);
    }
}
