// Stand-in for Google+ (Play services plus; the service is shut down and no registry here serves it).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public class Plus {

	public static final Api<PlusOptions> API = new Api<PlusOptions>();

	public static final People PeopleApi = new People();

	public static class PlusOptions {

		public static Builder builder() {
			return new Builder();
		}

		public static class Builder {

			public PlusOptions build() {
				return new PlusOptions();
			}
		}
	}
}
