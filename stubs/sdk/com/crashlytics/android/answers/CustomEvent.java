// Stand-in for Fabric Answers' custom event, which no registry here serves: Answers records nothing, so it keeps nothing.
package com.crashlytics.android.answers;

public class CustomEvent {

	public CustomEvent(String eventName) {
	}

	public CustomEvent putCustomAttribute(String key, String value) {
		return this;
	}
}
