// Stand-in for the Zendesk SDK's ticket-history screen, which no registry here serves: an Activity that opens.
package com.zendesk.sdk.requests;

import android.app.Activity;

public class RequestActivity extends Activity {
}
