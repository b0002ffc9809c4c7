// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics): no registry here serves it.
// It reports no crashes: nothing is recorded.
package com.crashlytics.android;

public class Crashlytics {
}
