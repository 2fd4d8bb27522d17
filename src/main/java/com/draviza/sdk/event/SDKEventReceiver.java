package com.draviza.sdk.event;

/**
 * The receiver a game extends to hear SDK events: mark its methods with {@link Subscribe}.
 */
public abstract class SDKEventReceiver extends BaseReceiver {
}
