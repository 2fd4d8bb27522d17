/*
 * Probes the addresses from the server config on one background thread and logs, per address,
 * whether it answered within 3 seconds and how long that took. Results are only logged, never
 * returned.
 */
package com.draviza.sdk.util;

import android.content.Context;

import com.draviza.sdk.log.LogHelper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NetworkAnalyzer {

    /**
     * Off the main thread, probes each address the server config lists and logs whether it was
     * reached and how long that took.
     */
    public static void initNetworkAnalysis(Context context, List addresses) {
        // A null list starts no thread.
        if (addresses == null) {
            return;
        }
        // Copies the raw list, so later changes by the caller don't reach the thread.
        final List<Object> targets = new ArrayList<Object>(addresses);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Object address : targets) {
                    long start = System.currentTimeMillis();
                    boolean reachable;
                    try {
                        // Each element is turned into text and resolved by name; the 3000 ms
                        // timeout covers only the reachability check, not the lookup.
                        reachable = InetAddress.getByName(String.valueOf(address)).isReachable(3000);
                    } catch (Exception e) {
                        reachable = false;
                    }
                    // The time logged includes the name lookup, and addresses are probed one after
                    // another.
                    LogHelper.info("network analysis: " + address + " reachable=" + reachable
                            + " time=" + (System.currentTimeMillis() - start) + "ms");
                }
            }
        }).start();
    }
}
