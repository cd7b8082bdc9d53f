// Stand-in for the Crashlytics NDK kit (com.crashlytics.android.ndk, served by no public registry):
// a no-op kit for Fabric.with.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
