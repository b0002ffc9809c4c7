// Stand-in for the Google+ people API (shut down; no registry here serves it): the signed-in person of a connected
// client, with neutral values, and a visible-people list that holds nobody.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public class People {

	/** getCurrentPerson(client) */
	public Person a(GoogleApiClient client) {
		return client.isConnected() ? new Person() : null;
	}

	/** loadVisible(client, pageToken) */
	public PendingResult<LoadPeopleResult> a(GoogleApiClient client, String pageToken) {
		return new PendingResult<LoadPeopleResult>(new LoadPeopleResult());
	}

	public static class LoadPeopleResult {

		/** getStatus(): success */
		public Status b() {
			return new Status(0);
		}

		/** getPersonBuffer() */
		public PersonBuffer c() {
			return new PersonBuffer();
		}
	}

	public static class PersonBuffer {

		/** close(): it holds nothing */
		public void c() {
		}
	}
}
