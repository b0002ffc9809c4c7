package free.data.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import free.data.mobile.reciever.DataUsageCalculatorService;
import free.data.mobile.server.BackendServer;
import free.data.mobile.server.User;
import free.data.mobile.utils.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Deals, shops, free data, the In progress tab and the retention usage sync, from the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {
	private static final long INSTALLED_AT = 1700000000000L;
	private static final String PAST = "2020-01-01 00:00:00", FUTURE = "2999-01-01 00:00:00";

	private BackendServer server;

	@Before
	public void startServer() {
		server = AppRun.startServer();
	}

	@After
	public void stopServer() {
		AppRun.stopServer(server);
	}

	@Test
	public void dealOpensItsDetailsAndBuyOpensItsPage() {
		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");
		RecyclerView list = tab(main, "DEALS");
		assertEquals(2, list.getChildCount());
		assertTrue(AppRun.texts(list).contains("Gadget Hub\nWireless earphones, 20 hours of music\n40% off\n$50/$30"));

		list.getChildAt(0).findViewById(R.id.dealsCV).performClick();
		AppRun.settle();
		View detail = current(main).getView();
		assertTrue(AppRun.texts(detail).contains("Gadget Hub\nWireless earphones, 20 hours of music\n40% off\n$50/$30\nToday\n"));
		assertTrue(AppRun.texts(detail).contains("*\tFree delivery"));
		Spanned price = (Spanned) ((TextView) detail.findViewById(R.id.dealsPrice)).getText();
		StrikethroughSpan strike = price.getSpans(0, price.length(), StrikethroughSpan.class)[0];
		assertEquals("$50", price.subSequence(price.getSpanStart(strike), price.getSpanEnd(strike)).toString());

		detail.findViewById(R.id.buyTV).performClick();
		AppRun.settle();
		WebViewFragment page = (WebViewFragment) current(main);
		assertEquals(main.getString(R.string.base_url) + "files/deal-0.html", shadowOf(page.webView).getLastLoadedUrl());
		assertEquals("Gadget Hub", main.getTitle());
		main.onBackPressed();	// opened without the back stack: back goes to the front page
		AppRun.settle();
		assertTrue(current(main) instanceof FrontPageFragment);
	}

	@Test
	public void tabOfAnUnknownIdIsLeftOutAndThePagesMatchTheirTitles() throws Exception {
		server.catalogue().put("menu_data", new JSONArray("[{\"id\":\"1\",\"name\":\"NEW\"},{\"id\":\"9\",\"name\":\"LATER\"},"
				+ "{\"id\":\"3\",\"name\":\"DEALS\"}]"));
		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");
		assertEquals(2, ((ViewGroup) main.tabStrip.getChildAt(0)).getChildCount());	// NEW and DEALS
		assertTrue(AppRun.texts(tab(main, "DEALS")).contains("Gadget Hub\nWireless earphones, 20 hours of music\n40% off\n$50/$30"));
	}

	@Test
	public void shopTileOpensItsWebLink() {
		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");
		RecyclerView grid = tab(main, "SHOP");
		assertEquals(3, grid.getAdapter().getItemCount());

		grid.getChildAt(1).performClick();
		AppRun.settle();
		WebViewFragment page = (WebViewFragment) current(main);
		assertEquals(main.getString(R.string.base_url) + "files/shop-1.html", shadowOf(page.webView).getLastLoadedUrl());
	}

	@Test
	public void startedFreeDataRunsTheUsageServiceAndTheUsageIsCredited() throws Exception {
		install("com.example.game");
		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");
		User user = server.userByEmail("ann@example.com");
		RecyclerView list = tab(main, "FREE DATA");
		assertEquals(3, list.getChildCount());
		String texts = AppRun.texts(list);
		assertTrue(texts, texts.contains("Puzzle Game\nUse 50MB & Get 50MB back\nGet 50MB"));
		assertTrue(texts, texts.contains("Daily News\nInstall & use to get 30MB back"));

		list.getChildAt(0).findViewById(R.id.parentCV).performClick();
		button(main.getString(R.string.get_this_free)).performClick();
		AppRun.settle();
		assertEquals("fd-game", user.records("free_data").get(0).getString("campaignKey"));
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(DataUsageCalculatorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("com.example.game", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
		JSONArray saved = savedData();
		assertEquals("[\"fd-game\"]", saved.getJSONArray(0).toString());

		// the service has added 5 MB of the game's traffic; coming back from the game sends it
		saved.getJSONObject(1).put("data", 5 * 1024 * 1000);
		new PreferenceStore(app).setSavedData(saved.toString());
		int totalData = user.totalData;
		AppRun.comeBack(main);
		assertEquals(totalData + 5, user.totalData);
		JSONObject earned = user.records("data").get(0);
		assertEquals("Puzzle Game 5", earned.getString("appName") + " " + earned.getInt("data"));
		assertEquals(0, savedData().getJSONObject(1).getInt("data"));
		list = tab(main, "FREE DATA");
		assertTrue(AppRun.texts(list).contains("5.0MB of 50MB added"));

		list.getChildAt(2).findViewById(R.id.parentCV).performClick();		// not installed: its offer page
		AppRun.settle();
		String page = AppRun.texts(current(main).getView());
		assertTrue(page, page.startsWith("Daily News\n0 Mojo\nEarn 0 Mojos & 30 MB\n") && page.contains("\nInstall\n"));
	}

	@Test
	public void sentUsageDropsUninstalledAppsAndKeepsTheOthersOnce() throws Exception {
		User user = server.addUser("ann@example.com", "secret1");
		running(user, "fd-chat", "Chat Now");
		running(user, "fd-news", "Daily News");
		running(user, "fd-game", "Puzzle Game");
		new PreferenceStore(RuntimeEnvironment.getApplication()).setSavedData("[[\"fd-chat\",\"fd-news\",\"fd-game\"],"
				+ "{\"campaignKey\":\"fd-chat\",\"packageName\":\"com.example.chat\",\"data\":2048000,\"last_data_count\":0,\"isApp\":1},"
				+ "{\"campaignKey\":\"fd-news\",\"packageName\":\"com.example.news\",\"data\":0,\"last_data_count\":0,\"isApp\":1},"
				+ "{\"campaignKey\":\"fd-game\",\"packageName\":\"com.example.game\",\"data\":3072000,\"last_data_count\":9,\"isApp\":0}]");

		AppRun.startSignedIn("ann@example.com", "secret1");
		assertEquals(5, user.totalData);
		JSONArray saved = savedData();
		assertEquals(2, saved.length());
		assertEquals("[\"fd-game\"]", saved.getJSONArray(0).toString());
		assertEquals("fd-game", saved.getJSONObject(1).getString("campaignKey"));
		assertEquals(9, saved.getJSONObject(1).getInt("last_data_count"));
	}

	@Test
	public void usageOfAnAppWithAnAccentedNameIsCredited() throws Exception {
		User user = server.addUser("ann@example.com", "secret1");
		running(user, "fd-game", "Puzzle Game");
		new PreferenceStore(RuntimeEnvironment.getApplication()).setSavedData("[[\"fd-game\"],{\"campaignKey\":\"fd-game\","
				+ "\"appName\":\"Caf\u00e9 Puzzle\",\"packageName\":\"com.example.game\",\"data\":3072000,\"last_data_count\":0,\"isApp\":0}]");

		AppRun.startSignedIn("ann@example.com", "secret1");
		assertEquals(3, user.totalData);
	}

	@Test
	public void campaignStoppedOnTheServerIsForgottenAndAnAppWithoutLauncherOpensNothing() throws Exception {
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);	// no launcher activity
		User user = server.addUser("ann@example.com", "secret1");
		running(user, "fd-game", "Puzzle Game");
		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");
		new PreferenceStore(main).setSavedData("[[\"fd-chat\"],{\"campaignKey\":\"fd-chat\",\"packageName\":\"com.example.chat\",\"data\":0,\"last_data_count\":0,\"isApp\":0}]");

		RecyclerView list = tab(main, "FREE DATA");		// fd-chat is no longer started, fd-game is
		JSONArray saved = savedData();
		assertEquals("[\"fd-game\"]", saved.getJSONArray(0).toString());
		assertEquals("fd-game 2", saved.getJSONObject(1).getString("campaignKey") + " " + saved.length());

		list.getChildAt(0).findViewById(R.id.parentCV).performClick();
		AppRun.settle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void usageTheServerCannotDecryptCreditsNothingAndIsKept() throws Exception {
		User user = server.addUser("ann@example.com", "secret1");
		running(user, "fd-game", "Puzzle Game");
		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");
		PreferenceStore prefs = new PreferenceStore(main);
		prefs.setSavedData("[[\"fd-game\"],{\"campaignKey\":\"fd-game\",\"packageName\":\"com.example.game\",\"data\":5120000,\"last_data_count\":0,\"isApp\":0}]");
		prefs.setAccessToken("0123456789abcdef0123456789abcdef");	// encrypts with a key that is not the session's

		AppRun.start(null);
		assertTrue(server.requests.lastIndexOf("mojo/send_data.json") > server.requests.indexOf("mojo/send_data.json"));
		assertEquals(0, user.totalData);
		assertTrue(user.records("data").isEmpty());
		assertEquals(5120000, savedData().getJSONObject(1).getInt("data"));
	}

	@Test
	public void inProgressVerifiesAnInstallAndCreditsADueRetentionDayOnce() throws Exception {
		install("com.example.game");
		install("com.example.chat");
		User user = server.addUser("ann@example.com", "secret1");
		JSONObject task = task(user, "501", "com.example.game", "Puzzle Game");
		retention(user, "c-chat", "com.example.chat", "Chat Now");

		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");
		RecyclerView list = tab(main, "IN PROGRESS");
		String texts = AppRun.texts(list);
		assertTrue(texts, texts.contains("Puzzle Game\nInstalled on 14 Nov 2023\n40 Install\nVerify\n"));
		assertTrue(texts, texts.contains("Chat Now\nInstalled on 14 Nov 2023\n30 Install\n10 keep 1 days\n10 keep 2 days\nVerify\n10 keep 3 days\nPending\n"));
		List<View> verify = verifyButtons(list);

		verify.get(0).performClick();
		AppRun.settle();
		assertTrue(AppRun.message().contains("Your installation has been found and we are verifying it."));
		assertEquals("1", task.getString("postBack"));
		ShadowDialog.getLatestDialog().dismiss();

		int coins = user.reward;
		verify.get(1).performClick();
		AppRun.settle();
		assertEquals("10 coins credited for keeping Chat Now.", ShadowToast.getTextOfLatestToast());
		assertEquals(coins + 10, user.reward);
		assertTrue(AppRun.texts(list).contains("10 keep 2 days\n10 keep 3 days\nPending\n"));
		assertEquals("com.example.chat", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

		verify.get(1).performClick();	// the same day again
		AppRun.settle();
		assertEquals(coins + 10, user.reward);
		assertTrue(AppRun.message().contains("There is no reward of Chat Now to claim now."));
	}

	@Test
	public void offerNotInstalledCanBeTriedAgain() throws Exception {
		User user = server.addUser("ann@example.com", "secret1");
		JSONObject task = task(user, "502", "com.example.news", "Daily News");
		task(user, "503", "com.example.chat", "Chat Now");
		user.pendingReward = 40;
		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");
		RecyclerView list = tab(main, "IN PROGRESS");

		verifyButtons(list).get(0).performClick();
		AppRun.settle();
		assertTrue(AppRun.message().contains("It seems you could not complete the offer. You can try again."));
		button(main.getString(R.string.cancel_retry)).performClick();
		AppRun.settle();
		assertEquals("fail", task.getString("status"));
		assertEquals(0, user.pendingReward);
		assertEquals("c-502", ((OfferDescFragment) current(main)).offer.campaignKey);

		verifyButtons(list).get(1).performClick();	// Chat Now, not installed either
		AppRun.settle();
		server.stop();		// the connection fails: the progress goes and the user is told
		button(main.getString(R.string.cancel_retry)).performClick();
		AppRun.settle();
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
		assertEquals("Connection error.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		verifyButtons(list).get(1).performClick();
		AppRun.settle();
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
		assertEquals("Connection error.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aListTabShownFirstLoadsItsList() throws Exception {
		task(server.addUser("ann@example.com", "secret1"), "501", "com.example.game", "Puzzle Game");
		AppRun.startSignedIn("ann@example.com", "secret1");
		for (String first : new String[] {"6 FREE DATA", "4 SHOP", "3 DEALS", "2 IN PROGRESS"}) {
			new PreferenceStore(RuntimeEnvironment.getApplication()).setTabsArray("[{\"id\":\"" + first.substring(0, 1) + "\",\"name\":\""
					+ first.substring(2) + "\"},{\"id\":\"1\",\"name\":\"NEW\"}]");
			MainFragmentActivity main = (MainFragmentActivity) AppRun.start(null);
			assertTrue(first, tab(main, first.substring(2)).getAdapter().getItemCount() > 0);
		}
	}

	@Test
	public void usageSyncReportsWhichRetentionAppsAreInstalled() throws Exception {
		install("com.example.chat");
		User user = server.addUser("ann@example.com", "secret1");
		JSONObject chat = retention(user, "c-chat", "com.example.chat", "Chat Now");
		JSONObject news = retention(user, "c-news", "com.example.news", "Daily News");

		AppRun.startSignedIn("ann@example.com", "secret1");
		assertTrue(server.requests.contains("mojo/retention_update_list.json"));
		assertEquals("1 " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(INSTALLED_AT)),
				chat.getString("isAppInstalled") + " " + chat.getString("appInstalledDate"));
		assertEquals("0 ", news.getString("isAppInstalled") + " " + news.getString("appInstalledDate"));
	}

	@Test
	public void emptyListsShowTheirCards() throws Exception {
		for (String kind : new String[] {"deals", "shops", "free_data"}) {
			server.catalogue().put(kind, new JSONArray());
		}
		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");
		assertEquals("No deals are available in your region currently.", card(main, "DEALS"));
		assertEquals("No deals are available in your region currently.", card(main, "SHOP"));
		assertEquals("You don't have any pending or on-going tasks.", card(main, "IN PROGRESS"));
		assertTrue(card(main, "FREE DATA").startsWith("Your device do not contain applications"));
	}

	@Test
	public void expiredSessionOnATabEndsInSignIn() {
		for (String name : new String[] {"SHOP", "FREE DATA", "IN PROGRESS"}) {
			MainFragmentActivity main = AppRun.startSignedIn("cat@example.com", "secret3");
			server.userByEmail("cat@example.com").newSession();		// signed in elsewhere
			tab(main, name);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(name, LoginActivity.class.getName(), next.getComponent().getClassName());
		}
	}

	/** Taps the main screen's tab named `name`, settles and returns its page's list, laid out. */
	private static RecyclerView tab(MainFragmentActivity main, String name) {
		ViewGroup tabs = (ViewGroup) main.tabStrip.getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (((TextView) tabs.getChildAt(i)).getText().toString().equals(name)) {
				tabs.getChildAt(i).performClick();
				AppRun.settle();
				Fragment page = current(main).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
				RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.dealsRV);
				list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 1080, 8000);
				return list;
			}
		}
		throw new AssertionError("no tab " + name);
	}

	/** The message card's text of the tab's page. */
	private static String card(MainFragmentActivity main, String name) {
		View page = (View) tab(main, name).getParent();
		assertEquals(View.VISIBLE, page.findViewById(R.id.msgCV).getVisibility());
		return ((TextView) page.findViewById(R.id.msgTV)).getText().toString();
	}

	private static Fragment current(MainFragmentActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The button with the text in the dialog showing. */
	private static Button button(String text) {
		List<View> found = new ArrayList<View>();
		views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, found);
		for (View button : found) {
			if (((Button) button).getText().toString().equals(text)) {
				return (Button) button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** The In progress rows' Verify buttons, in order. */
	private static List<View> verifyButtons(RecyclerView list) {
		List<View> found = new ArrayList<View>(), verify = new ArrayList<View>();
		views(list, TextView.class, found);
		for (View view : found) {
			if (view.getId() == R.id.verifyBtn && ((TextView) view).getText().toString().equals("Verify")) {
				verify.add(view);
			}
		}
		return verify;
	}

	private static void views(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	/** Installs an app that can be launched. */
	private static void install(String packageName) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.firstInstallTime = INSTALLED_AT;
		shadowOf(pm).installPackage(info);
		ComponentName activity = new ComponentName(packageName, packageName + ".Main");
		shadowOf(pm).addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(activity, filter);
	}

	private static JSONArray savedData() throws Exception {
		return new JSONArray(new PreferenceStore(RuntimeEnvironment.getApplication()).getSavedData());
	}

	/** A free-data offer the user started on the server. */
	private static void running(User user, String key, String appName) throws Exception {
		user.records("free_data").add(new JSONObject().put("campaignKey", key).put("appName", appName).put("use_data", 0));
	}

	/** An install offer the user started (the server records these at register_device). */
	private static JSONObject task(User user, String id, String packageName, String appName) throws Exception {
		JSONObject task = new JSONObject().put("deviceTracId", id).put("campaignKey", "c-" + id).put("packageName", packageName)
				.put("appName", appName).put("imageUrl", "").put("clientTrackingUrl", "").put("reward", "40").put("totalReward", "60")
				.put("category", "1").put("timeOpenedApp", "30").put("createDate", "2023-11-14 10:00:00").put("status", "start")
				.put("postBack", "0");
		user.records("tasks").add(task);
		return task;
	}

	/** An installed app with three retention days: the first claimed, the second due, the third to come. */
	private static JSONObject retention(User user, String campId, String packageName, String appName) throws Exception {
		JSONArray days = new JSONArray()
				.put(new JSONObject().put("id", campId + "-1").put("day", "1").put("reward", 10).put("status", "complete").put("due", PAST))
				.put(new JSONObject().put("id", campId + "-2").put("day", "2").put("reward", 10).put("status", "start").put("due", PAST))
				.put(new JSONObject().put("id", campId + "-3").put("day", "3").put("reward", 10).put("status", "start").put("due", FUTURE));
		JSONObject app = new JSONObject().put("campId", campId).put("packageName", packageName).put("appName", appName)
				.put("imageUrl", "").put("maxDay", "3").put("totalMojo", "30").put("createDate", PAST).put("retention_data", days);
		user.records("retention").add(app);
		return app;
	}
}
