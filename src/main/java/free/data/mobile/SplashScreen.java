package free.data.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import free.data.mobile.utils.DeepLinkNavigator;
import free.data.mobile.utils.PreferenceStore;

/**
 * The launcher: a signed-in user goes to the main screen, anyone else to the sign-in. A notification's
 * campaign ("campId") and page ("deepLinkUrl", e.g. mojo://page/13/5: the first path segment is the page type)
 * are handed on.
 */
public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceStore session = new PreferenceStore(this);

		String campId = getIntent().getStringExtra("campId");
		if (campId != null) {
			LoginActivity.specialCampId = campId;
			MainFragmentActivity.showHomeFirst = true;
		}
		String deepLinkUrl = getIntent().getStringExtra("deepLinkUrl");
		if (deepLinkUrl != null) {
			try {
				int type = Integer.parseInt(Uri.parse(deepLinkUrl).getPathSegments().get(0));
				DeepLinkNavigator.getInstance().url = deepLinkUrl;
				DeepLinkNavigator.getInstance().setType(type);
			} catch (Exception e) {
			}
		}

		boolean signedIn = session.getAuthToken().length() > 0 && session.getUserId().length() > 0;
		startActivity(new Intent(this, signedIn ? MainFragmentActivity.class : LoginActivity.class));
		finish();
	}
}
