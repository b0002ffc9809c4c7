// Stand-in for the Digits kit (phone verification, a Fabric kit), which no registry here serves: started with the app, it needs nothing.
package com.digits.sdk.android;

public class Digits {
}
