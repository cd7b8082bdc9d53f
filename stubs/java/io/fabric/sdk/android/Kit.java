// Stand-in for Fabric's Kit (io.fabric.sdk.android, served by no public registry): the base type of
// the kits handed to Fabric.with; kits here do nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
