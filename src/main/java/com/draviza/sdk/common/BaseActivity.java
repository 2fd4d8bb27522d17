/*
 * Base activity that logs its runtime class name when it is created and when it is destroyed, so
 * every subclass gets both lifecycle log lines without writing them itself.
 */
package com.draviza.sdk.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.draviza.sdk.log.LogHelper;

public class BaseActivity extends FragmentActivity {
    /**
     * Simple name of the actual subclass, not of BaseActivity, so log lines show which screen ran.
     */
    public final String className = this.getClass().getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.debug(className + " onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.debug(className + " onDestroy");
    }
}
