/*
 * Stand-in for Fabric's Kit type (not served by any registry): a part that Fabric starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
