// Stand-in for the Zendesk SDK's new-ticket screen, which no registry here serves: an Activity that opens.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;

public class ContactZendeskActivity extends Activity {
}
