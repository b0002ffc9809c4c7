// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics, obfuscated com.b.a.a): no registry here serves it.
// It reports no crashes: nothing is recorded.
package com.b.a;

public class a_2 {
}
