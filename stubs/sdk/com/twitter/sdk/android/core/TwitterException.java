// Stand-in for Twitter Kit's failure type, which no registry here serves.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
}
