/*
 * Stand-in for OneStore v4's process type (the OneStore v4 library is not served by any
 * registry).
 */
package com.skplanet.dodo;

public enum ProcessType {
    FOREGROUND_ONLY, BACKGROUND_ONLY, FOREGROUND_IF_NEEDED
}
