// Stand-in for the Facebook SDK's sharer types, which cannot be had here.
package com.facebook.share;

public interface Sharer {

	class Result {
	}
}
