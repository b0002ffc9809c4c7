// Stand-in for Twitter Kit's call result, which no registry here serves: a holds the data (Result.data).
package com.twitter.sdk.android.core;

public class Result<T> {

	public final T a;

	public Result(T data) {
		a = data;
	}
}
