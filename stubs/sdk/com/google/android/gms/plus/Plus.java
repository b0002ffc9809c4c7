// Stand-in for Google+ (Play services plus; the service is shut down and no registry here serves it), under the
// obfuscated field and method names the app calls.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public class Plus {

	/** API */
	public static final Api<PlusOptions> c = new Api<PlusOptions>();

	/** PeopleApi */
	public static final People g = new People();

	public static class PlusOptions {

		/** builder() */
		public static Builder a() {
			return new Builder();
		}

		public static class Builder {

			/** build() */
			public PlusOptions a() {
				return new PlusOptions();
			}
		}
	}
}
