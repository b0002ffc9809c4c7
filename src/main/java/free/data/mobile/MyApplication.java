/*
 * Sets up process-wide services once, when the application starts. attachBaseContext installs
 * MultiDex before onCreate runs. onCreate then starts the Fabric kits using Twitter credentials
 * from string resources, initializes Parse with an automatic user, configures the shared image
 * loader and starts the chat SDK. It also builds the Digits callback, which other code reads
 * through getDigitsCallback.
 */
package free.data.mobile;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.crashlytics.android.Crashlytics;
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

import io.fabric.sdk.android.Fabric;

import free.data.mobile.utils.AlertUtils;

public class MyApplication extends Application {

	public void onCreate() {
		super.onCreate();
		String consumerKey = getResources().getString(R.string.twitter_key);
		String consumerSecret = getResources().getString(R.string.twitter_secret);

		// The auth config must exist before Fabric.with, which registers the Twitter kit with it.
		TwitterAuthConfig authConfig = new TwitterAuthConfig(consumerKey, consumerSecret);
		Fabric.with(this,new Crashlytics(),new Twitter(authConfig), new TweetComposer(),
				new Digits());

		Parse.initialize(this,  getString(R.string.parse_appid),  getString(R.string.parse_clientkey)); 


		ParseInstallation.getCurrentInstallation().saveInBackground();

		initImageLoader(getApplicationContext());
		// Enabling automatic users first makes getCurrentUser return an anonymous user instead of
		// null.
		ParseUser.enableAutomaticUser();   
		ParseUser.getCurrentUser().saveInBackground();

		// getDigitsCallback returns null until this assignment has run.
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
		// Installing here makes classes in secondary dex files loadable before onCreate runs.
		android.support.multidex.MultiDex.install(this);
	}

	/**
	 * Loader threads run at priority NORM_PRIORITY - 2 = 3. The memory cache keeps one size per
	 * image, disk files get MD5 names, and the disk cache holds 50 * 1024 * 1024 = 52,428,800
	 * bytes. LIFO ordering serves the newest requests first.
	 */
	public static void initImageLoader(Context context) {
		// Global configuration of the shared image loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.diskCacheSize(50 * 1024 * 1024)
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		ImageLoader.getInstance().init(config);
	}
}
