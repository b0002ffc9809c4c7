package free.data.mobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import free.data.mobile.api.UsageDataSyncTask;
import free.data.mobile.utils.AdManager;
import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.DeepLinkNavigator;
import free.data.mobile.utils.PreferenceStore;
import free.data.mobile.utils.ResponseParser;
import free.data.mobile.view.PagerSlidingTabStrip;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The main screen: title bar (AdManager) with the balances, drawer menu, tab strips and the page container.
 */
public class MainFragmentActivity extends AppCompatActivity {
	public static MainFragmentActivity instance;
	public static boolean rateLaterClicked;
	public static boolean typedBackStack;	// an open web page handles the back key first
	public static boolean webViewOpen;		// WebViewFragment
	public static boolean supportPageOpen;	// WebViewFragment2 (support page)
	public static boolean webViewVisible;	// WebViewFragment3
	public static boolean showHomeFirst;	// a notification's campaign (LoginActivity.specialCampId) opens first
	public static boolean payoutUnlocked;

	public AdManager adManager;
	public MenuFragment navDrawerFragment;
	public WalletPayoutScreen walletScreen;
	public PagerSlidingTabStrip tabStrip, secondTabStrip;
	public boolean contentLoaded;

	private PreferenceStore session;
	private View progressBar, otherOffersView;
	private TextView walletText, dataText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;
		session = new PreferenceStore(this);
		adManager = AdManager.create(this);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		secondTabStrip = (PagerSlidingTabStrip) findViewById(R.id.historyTabs);
		progressBar = findViewById(R.id.progressBar);
		otherOffersView = findViewById(R.id.otherOffersTV);
		walletText = (TextView) findViewById(R.id.walletAmountTV);
		dataText = (TextView) findViewById(R.id.dataAmountTV);

		navDrawerFragment = new MenuFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.drawer_frame, navDrawerFragment).commitNow();
		navDrawerFragment.setUpDrawer(R.id.drawer_frame, (DrawerLayout) findViewById(R.id.drawer_layout));

		BaseFragment page = deepLinkPage();
		showFragment(page != null ? page : new FrontPageFragment(), false);

		updateBalances();
		new UsageDataSyncTask(this).execute();
		new UpdateTask().execute();
	}

	// the main screen is single: a notification's page, handed on by SplashScreen, opens on the running one
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		BaseFragment page = deepLinkPage();
		if (page != null) {
			showFragment(page, true);
		} else if (showHomeFirst) {		// a notification's campaign: the front page's task list opens it
			showFragment(new FrontPageFragment(), true);
		}
	}

	// back from another app (e.g. a free-data app): the FREE DATA tab sends the usage again
	@Override
	protected void onRestart() {
		super.onRestart();
		DealsFragment3.needsRefresh = true;
	}

	/** The page a deep link asked for (SplashScreen set it), once; null when none. */
	private BaseFragment deepLinkPage() {
		BaseFragment page = DeepLinkNavigator.getInstance().createPage(this);
		DeepLinkNavigator.getInstance().setType(0);
		return page;
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public void updateBalances() {
		walletText.setText(Html.fromHtml(session.getUserBalance()));
		dataText.setText(session.getTotalData() + " MB");
	}

	public void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	public void showFragment(BaseFragment fragment, boolean addToBackStack) {
		if (navDrawerFragment.isDrawerOpen()) {
			navDrawerFragment.toggleDrawer();
		}
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
		if (current instanceof BaseFragment) {
			((BaseFragment) current).cleanup();
		}
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
	}

	public void popFragment() {
		getSupportFragmentManager().popBackStack();
	}

	/** A page of its own: no tab strips or offers button, the back icon instead of the menu icon. */
	public void hideViews() {
		tabStrip.setVisibility(View.GONE);
		secondTabStrip.setVisibility(View.GONE);
		otherOffersView.setVisibility(View.GONE);
		adManager.showBackButton();
	}

	/** The front page: its tab strip and the title bar's balances, the menu icon. */
	public void showMainViews(boolean showTabs, boolean showBalances) {
		tabStrip.setVisibility(showTabs ? View.VISIBLE : View.GONE);
		secondTabStrip.setVisibility(View.GONE);
		if (showBalances) {
			adManager.showAll();
			updateBalances();
		}
		adManager.showMenuButton();
	}

	public int getActionBarHeight() {
		TypedValue value = new TypedValue();
		if (getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
		}
		return 0;
	}

	/** The wallet holds at least the minimum recharge amount. */
	public boolean hasEnoughBalance() {
		try {
			String amount = Html.fromHtml(session.getUserBalance()).toString().replaceAll("[^0-9.]", "");
			return Float.parseFloat(amount) >= session.getMinRecharge();
		} catch (Exception e) {
			return false;
		}
	}

	/** The data balance reaches the 100 MB that can be redeemed. */
	public boolean isDataFull() {
		try {
			return Integer.parseInt(session.getTotalData()) >= 100;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_retention_history:
				showFragment(new RetentionHistoryFragment(), true);
				return true;
			case R.id.action_report:
				showFragment(new ReportFragment(), true);
				return true;
		}
		return false;
	}

	// The ad offer walls (Fyber) are a service not rebuilt here: the user is told no offers are available.
	public void showFyberOffers() {
		Toast.makeText(this, getString(R.string.no_offers_msg), Toast.LENGTH_LONG).show();
	}

	public void showOfferWall() {
	}

	public void showInterstitial() {
	}

	@Override
	public void onBackPressed() {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
		if (typedBackStack) {
			if (webViewOpen && current instanceof WebViewFragment && ((WebViewFragment) current).goBackIfPossible()) {
				return;
			}
			if (supportPageOpen && current instanceof WebViewFragment2 && ((WebViewFragment2) current).goBack()) {
				return;
			}
			if (webViewVisible && current instanceof WebViewFragment3 && ((WebViewFragment3) current).handleBack()) {
				return;
			}
		}
		if (current instanceof BaseFragment) {
			((BaseFragment) current).cleanup();
		}
		// popped later, as a page's onResume may ask for it while the fragments resume
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else if (!(current instanceof FrontPageFragment)) {
			showFragment(new FrontPageFragment(), false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode >= 1000 && requestCode <= 1003 && walletScreen != null) {
			walletScreen.handleActivityResult(requestCode, resultCode, data);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		// results the fragments asked for through the activity (e.g. SocialFragment's 5533)
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
		if ((requestCode >> 16) == 0 && current != null) {
			current.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Refreshes the user's details from the server into the title bar. */
	public class UpdateTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("userId", session.getUserId()));
				nameValuePairs.add(new BasicNameValuePair("token", session.getAccessToken()));
				nameValuePairs.add(new BasicNameValuePair("auth_token", session.getAuthToken()));
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(session.getBaseUrl() + session.getUserDetailsUrl());
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(post);
				return EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String response) {
			if (isFinishing()) {
				return;
			}
			ResponseParser parser = new ResponseParser();
			parser.parseUserDetails(response, MainFragmentActivity.this);
			if (parser.status.equals("2")) {
				AlertUtils.showSessionExpired(MainFragmentActivity.this);
			} else {
				updateBalances();
			}
		}
	}
}
