package free.data.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import free.data.mobile.server.BackendServer;
import free.data.mobile.server.User;
import free.data.mobile.utils.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push notifications (MyCustomReceiver) and the pages their deep links open (SplashScreen, DeepLinkNavigator). */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private BackendServer server;
	private MainFragmentActivity main;
	private User user;
	private String image;

	@Before
	public void signIn() {
		server = AppRun.startServer();
		main = AppRun.startSignedIn("pat@example.com", "secret7");
		user = server.userByEmail("pat@example.com");
		image = main.getString(R.string.base_url) + "files/image";
	}

	@After
	public void stopServer() {
		AppRun.stopServer(server);
	}

	@Test
	public void pushIsStoredCountedRefreshesBalancesAndOpensItsCampaign() throws Exception {
		user.amount = 80;
		Notification shown = push(new JSONObject().put("case", 3).put("campaign_id", "77"), 3);

		PreferenceStore prefs = new PreferenceStore(main);
		assertEquals(1, prefs.getNotificationCount());
		assertTrue(prefs.getNotification().contains("\"adstuck_val\":\"Message 3\""));
		assertEquals("80", ((TextView) main.findViewById(R.id.walletAmountTV)).getText().toString());
		assertNotNull(shown.bigContentView);		// with the image
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
		assertEquals("77", open.getStringExtra("campId"));

		Notification later = push(new JSONObject().put("case", 3).put("campaign_id", "78"), 4);	// before the first is tapped
		assertEquals("77", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("campId"));
		assertEquals("78", shadowOf(later.contentIntent).getSavedIntent().getStringExtra("campId"));
	}

	@Test
	public void eachCaseOpensItsTarget() throws Exception {
		assertEquals(SplashScreen.class.getName(), opens(new JSONObject().put("case", 0), 10).getComponent().getClassName());
		assertEquals("http://127.0.0.1:8089/offers", opens(new JSONObject().put("case", 1).put("customdata", "http://127.0.0.1:8089/offers"), 11).getDataString());
		assertEquals("market://details?id=free.data.mobile", opens(new JSONObject().put("case", 2), 12).getDataString());
		assertEquals("mojo://page/5/0", opens(new JSONObject().put("case", 4).put("customdata", "mojo://page/5/0"), 14).getStringExtra("deepLinkUrl"));
	}

	@Test
	public void pushWithoutImagePostsThePlainNotification() throws Exception {
		image = "";
		Notification shown = push(new JSONObject().put("case", 1).put("customdata", "http://127.0.0.1:8089/offers"), 5);

		assertNull(shown.bigContentView);
		assertEquals("Message 5", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(Intent.ACTION_VIEW, shadowOf(shown.contentIntent).getSavedIntent().getAction());
	}

	@Test
	public void deepLinksOpenTheirPages() {
		assertTrue(pageOf("mojo://page/4/0") instanceof ProfileFragment);
		assertTrue(pageOf("mojo://page/5/0") instanceof HistoryFragment);
		assertTrue(pageOf("mojo://page/7/0") instanceof HelpFragment);
		assertFalse(pageOf("mojo://page/11/0").getView().findViewById(R.id.tabCompleted).isEnabled());	// the completed tab
		assertTrue(pageOf("mojo://page/15/0") instanceof ReportFragment);
		assertTrue(pageOf("mojo://page/13/5") instanceof TaskListFragment);

		// a running main screen (single task) gets SplashScreen's intent and opens the page on itself
		Activity splash = AppRun.launch(new Intent(main, SplashScreen.class).putExtra("deepLinkUrl", "mojo://page/4/0"));
		main.onNewIntent(shadowOf(splash).getNextStartedActivity());
		AppRun.settle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);

		String[] links = {"16", "3", "14"}, shown = {"You don't have any pending or on-going tasks.\n", "Today's deals\nGadget Hub\n", ""};
		int[] items = {0, 2, 3};
		for (int tab = 1; tab <= 3; tab++) {	// the front page's IN PROGRESS, DEALS and SHOP tabs, each with its list loaded
			FrontPageFragment front = (FrontPageFragment) pageOf("mojo://page/" + links[tab - 1] + "/0");
			assertEquals(tab, FrontPageFragment.pager.getCurrentItem());
			View page = front.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
			assertEquals(items[tab - 1], ((RecyclerView) page.findViewById(R.id.dealsRV)).getAdapter().getItemCount());
			assertTrue(AppRun.texts(page), AppRun.texts(page).startsWith(shown[tab - 1]));
		}
	}

	@Test
	public void unknownDeepLinkTypeOpensTheFrontPage() {
		assertEquals(0, ((FrontPageFragment) pageOf("mojo://page/99/1")).initialTab);
	}

	/** Sends the push broadcast (its message "Message " + id) and gives the notification it posts. */
	private Notification push(JSONObject data, int id) throws Exception {
		data.put("adstuck_val", "Message " + id).put("id", id).put("icon", image);
		main.sendBroadcast(new Intent("free.data.mobile.UPDATE_STATUS").putExtra("com.parse.Data", data.toString()));
		AppRun.settle();
		Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		assertNotNull("notification " + id, shown);
		return shown;
	}

	private Intent opens(JSONObject data, int id) throws Exception {
		return shadowOf(push(data, id).contentIntent).getSavedIntent();
	}

	/** The page the main screen shows when the app is started with the deep link. */
	private Fragment pageOf(String deepLinkUrl) {
		Activity next = AppRun.start(new Intent().putExtra("deepLinkUrl", deepLinkUrl));
		return ((MainFragmentActivity) next).getSupportFragmentManager().findFragmentById(R.id.container);
	}
}
