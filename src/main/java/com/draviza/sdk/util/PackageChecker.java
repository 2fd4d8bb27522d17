/*
 * Reports to the server which packages from a server-supplied list are installed. The calls must
 * come in order: fetchPackageList stores the list asynchronously, attestDevice checks it against
 * the PackageManager, and uploadPackages posts the result. Until a list has arrived, the other two
 * do nothing. Both lists are volatile and are replaced whole rather than edited, so readers see
 * either the old list or the new one.
 */
package com.draviza.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.lib.network.callback.ResponseCallback;
import com.draviza.sdk.log.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports which packages of the server's list are installed, when the server config asks for
 * checks. With no list nothing is sent.
 */
public class PackageChecker {

    /**
     * Null until the server answers with code 0 and a data array; that null is what gates the
     * other two methods.
     */
    private static volatile List<String> packageList;
    /**
     * Starts empty, so an upload before attestDevice sends an empty packages value.
     */
    private static volatile List<String> installedPackages = new ArrayList<>();

    /**
     * Reads the list of packages to look for from the server.
     */
    public static void fetchPackageList(Context context) {
        NetworkClient.getInstance().get(ApiUrls.getInstance().getExpPackagesUrl(), null, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray data = response.optJSONArray("data");
                // A missing code defaults to 1 and counts as failure; only code 0 with an array is
                // used.
                if (response.optInt("code", 1) != 0 || data == null) {
                    return;
                }
                List<String> list = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    list.add(data.optString(i));
                }
                // Replaced whole, so a fetch that keeps failing leaves any earlier list in place.
                packageList = list;
            }

            @Override
            public void onError(int code, String message) {
                LogHelper.warn("package list: " + code + " " + message);
            }
        });
    }

    /**
     * Finds which of the listed packages are installed on this device.
     */
    public static void attestDevice(Activity activity) {
        // Reads the volatile field once, so the loop works on one consistent list.
        List<String> list = packageList;
        if (list == null) {
            return;
        }
        List<String> installed = new ArrayList<>();
        PackageManager packageManager = activity.getPackageManager();
        for (String packageName : list) {
            try {
                // Throws NameNotFoundException when the package isn't installed; otherwise the
                // name is added.
                packageManager.getPackageInfo(packageName, 0);
                installed.add(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        installedPackages = installed;
    }

    /**
     * Sends the params with the installed listed packages.
     */
    public static void uploadPackages(Map<String, String> params) {
        // Gated on the fetched list, not on attestDevice having run.
        if (packageList == null) {
            return;
        }
        // Copies params so the caller's map is left unchanged; a null map throws here.
        Map<String, String> report = new HashMap<>(params);
        // Comma-joined, for example [a.b, c.d] gives "a.b,c.d" and none gives "".
        report.put("packages", TextUtils.join(",", installedPackages));
        NetworkClient.getInstance().post(ApiUrls.getInstance().getExpPackageReportUrl(), report, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogHelper.debug("package report: " + response);
            }

            @Override
            public void onError(int code, String message) {
                LogHelper.warn("package report: " + code + " " + message);
            }
        });
    }
}
