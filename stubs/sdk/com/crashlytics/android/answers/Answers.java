// Stand-in for Fabric Answers (analytics), which no registry here serves: events are recorded nowhere.
package com.crashlytics.android.answers;

public class Answers {

	private static final Answers instance = new Answers();

	public static Answers getInstance() {
		return instance;
	}

	public void logCustom(CustomEvent event) {
	}
}
