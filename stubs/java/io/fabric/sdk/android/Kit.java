/*
 * Stand-in for the Fabric SDK's Kit: one module that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
