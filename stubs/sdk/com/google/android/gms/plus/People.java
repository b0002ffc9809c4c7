// Stand-in for the Google+ people API (shut down; no registry here serves it): the signed-in person of a connected
// client, with neutral values, and a visible-people list that holds nobody.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

public class People {

	public Person getCurrentPerson(GoogleApiClient client) {
		return client.isConnected() ? new Person() : null;
	}

	public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
		return new PendingResult<LoadPeopleResult>(new LoadPeopleResult());
	}

	public static class LoadPeopleResult {

		/** Success. */
		public Status getStatus() {
			return new Status(0);
		}

		public PersonBuffer getPersonBuffer() {
			return new PersonBuffer();
		}
	}
}
