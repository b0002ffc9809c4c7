// Stand-in for the Facebook SDK's failure type, which cannot be had here.
package com.facebook;

public class FacebookException extends RuntimeException {
}
