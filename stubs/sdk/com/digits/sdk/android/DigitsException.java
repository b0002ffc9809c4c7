// Stand-in for Digits' failure type, which no registry here serves.
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {
}
