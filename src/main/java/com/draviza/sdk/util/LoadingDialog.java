/*
 * Keeps at most one shared ProgressDialog for all SDK screens. Showing posts to the activity's UI
 * thread, dismisses any dialog already open and creates a new one unless the activity is
 * finishing. dismissLoadingDialog clears it from whatever thread calls it.
 */
package com.draviza.sdk.util;

import android.app.Activity;
import android.app.ProgressDialog;

import com.draviza.sdk.R;

/**
 * The one loading indicator the SDK's screens share.
 */
public class LoadingDialog {

    /**
     * Holds the dialog currently shown, possibly from another activity; null when none is shown.
     */
    private ProgressDialog dialog;

    private LoadingDialog() {
    }

    public static LoadingDialog getInstance() {
        return DialogHolder.sInstance;
    }

    private static class DialogHolder {
        static final LoadingDialog sInstance = new LoadingDialog();
    }

    public void showLoading(Activity activity) {
        // The activity must be non-null; its string resource supplies the default message.
        showLoadingWithMessage(activity, activity.getString(R.string.bbg_text_loading));
    }

    /**
     * Shows the indicator with a message, replacing one already shown.
     */
    public void showLoadingWithMessage(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing first means two show calls replace the dialog rather than stack it.
                dismissLoadingDialog();
                // A finishing activity gets no new dialog, though any old one has already been
                // dismissed.
                if (activity.isFinishing()) {
                    return;
                }
                dialog = new ProgressDialog(activity);
                dialog.setMessage(message);
                // Back can't close it; only dismissLoadingDialog does.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    public void dismissLoadingDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // the activity that showed it is gone
            }
            dialog = null;
        }
    }
}
