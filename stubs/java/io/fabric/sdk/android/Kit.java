// Stand-in for Fabric's kit type (crash reporting service, no SDK here): the base of the kits Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
