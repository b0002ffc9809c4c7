// Stand-in for a Google Play services API key (e.g. Plus.API), which no registry here serves.
package com.google.android.gms.common.api;

public class Api<O> {
}
