package free.data.mobile;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.c.a.b.d_2;
import com.c.a.b.e_2;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.zopim.android.sdk.api.ZopimChat;

import free.data.mobile.utils.AlertUtils;

public class MyApplication extends Application {

	public void onCreate() {
		super.onCreate();
		String consumer_key = getResources().getString(R.string.twitter_key);
		String consumer_secret = getResources().getString(R.string.twitter_secret);

		TwitterAuthConfig authConfig = new TwitterAuthConfig(consumer_key, consumer_secret);
		b.a.a.a.c_2.a(this,new com.b.a.a_2(),new Twitter(authConfig), new TweetComposer(),
				new Digits());

		Parse.initialize(this,  getString(R.string.parse_appid),  getString(R.string.parse_clientkey)); 


		ParseInstallation.getCurrentInstallation().saveInBackground();

		initImageLoader(getApplicationContext());
		ParseUser.enableAutomaticUser();   
		ParseUser.getCurrentUser().saveInBackground();

		digitsCallback = new AuthCallback() {
			@Override
			public void success(DigitsSession session, String phoneNumber) {
				AlertUtils.handleVerified(session,phoneNumber);
			}

			@Override
			public void failure(DigitsException exception) {
				Toast.makeText(MyApplication.this,exception.getMessage(),Toast.LENGTH_LONG).show();
			}
		};

		ZopimChat.init(getString(R.string.zopim_account_id)).build();
	}

	private AuthCallback digitsCallback;

	public AuthCallback getDigitsCallback() {
		return digitsCallback;
	}
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		android.support.b.a_2.a(this);
	}

	public static void initImageLoader(Context context) {
		// Global configuration of the shared image loader
		e_2 config = new e_2.a_2(context)
		.a(3)
		.a()
		.a(new com.c.a.a.a.b.c_2())
		.b(50 * 1024 * 1024)
		.a(com.c.a.b.a.g.LIFO)
		.b();
		d_2.a().a(config);
	}
}
