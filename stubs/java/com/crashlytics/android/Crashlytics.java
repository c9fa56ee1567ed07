// Stand-in for Crashlytics (crash reporting service, no account or SDK here): a kit that Fabric.with only logs.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * This body is empty, while the real Crashlytics kit sets up crash reporting once Fabric starts
 * it.
 */
public class Crashlytics extends Kit {
}
