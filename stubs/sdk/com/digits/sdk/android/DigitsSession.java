// Stand-in for a Digits verified-phone session, which no registry here serves.
package com.digits.sdk.android;

public class DigitsSession {
}
