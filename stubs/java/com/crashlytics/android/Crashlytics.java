// Stand-in for Crashlytics (a crash-reporting service, not served here): a Fabric kit that records
// nothing remote.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
