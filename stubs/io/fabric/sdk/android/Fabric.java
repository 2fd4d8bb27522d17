/*
 * Stand-in for Fabric (not served by any registry): keeps the kits and the debug flag it is
 * started with, in memory.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static volatile Fabric singleton;

    private final Context context;
    private final List<Kit> kits;
    private final boolean debuggable;

    private Fabric(Context context, List<Kit> kits, boolean debuggable) {
        this.context = context;
        this.kits = kits;
        this.debuggable = debuggable;
    }

    /** Starts Fabric with the given set-up; the latest call wins. */
    public static Fabric with(Fabric fabric) {
        // This replaces any earlier set-up, unlike Fabric, which keeps the first instance and
        // returns it.
        singleton = fabric;
        return fabric;
    }

    public static class Builder {
        private final Context context;
        private List<Kit> kits = Collections.emptyList();
        private boolean debuggable;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder kits(Kit... kits) {
            // The kits are only stored here and never started, unlike Fabric.
            this.kits = Arrays.asList(kits);
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(context.getApplicationContext(), kits, debuggable);
        }
    }
}
