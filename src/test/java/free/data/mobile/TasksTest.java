package free.data.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import free.data.mobile.server.BackendServer;
import free.data.mobile.server.TaskEndpoints;
import free.data.mobile.server.User;
import free.data.mobile.utils.AppState;
import free.data.mobile.utils.PreferenceStore;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The NEW tab: offer walls, click offers, install offers (MyService), the special campaign and offer-wall pages. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
	private BackendServer server;

	@Before
	public void startServer() {
		newProcess();
		server = AppRun.startServer();
	}

	/** A new process: the app's static lists and flags start empty. */
	private static void newProcess() {
		PreferenceStore.goals.clear();
		PreferenceStore.listsById.clear();
		AppState.instance = null;
		MainFragmentActivity.showHomeFirst = false;
	}

	@After
	public void stopServer() {
		AppRun.stopServer(server);
	}

	@Test
	public void taskListShowsOneOpenGroupAtATime() throws Exception {
		User user = server.addUser("ann@example.com", "secret1");
		user.records("tasks").add(new JSONObject().put("campaignKey", "102").put("status", "complete"));
		JSONObject news = TaskEndpoints.catalogue.getJSONArray("campaigns").getJSONObject(3);
		news.remove("category");	// an offer the server gives no category or open time
		news.remove("timeOpenedApp");

		MainFragmentActivity main = openNewTab("ann@example.com");
		String list = listTexts(main);
		// the first group (apps) is open from the start; the campaign the user completed is gone
		assertTrue(list, list.contains("Word Puzzle") && list.contains("NativeX offers"));
		assertFalse(list, list.contains("Run Tracker"));

		tapGroup(main, "Visit our partners' offers");
		list = listTexts(main);
		assertTrue(list, list.contains("Shop Deals") && list.contains("News Daily") && !list.contains("Word Puzzle"));

		tapGroup(main, "Share Free Data Mobile with friends");
		list = listTexts(main);
		assertTrue(list, list.contains("Like us on Facebook") && !list.contains("Shop Deals"));
	}

	@Test
	public void clickOfferReportsItsStartAndOpensItsUrl() throws Exception {
		MainFragmentActivity main = openNewTab("bob@example.com");
		User user = server.userByEmail("bob@example.com");
		tapGroup(main, "Visit our partners' offers");

		// open mode 1: the browser
		tapOffer(main, "Shop Deals");
		String clickId = new PreferenceStore(main).getSelTrackingUrl();
		assertTrue(clickId, clickId.matches(user.id + "-201-\\d+-1"));
		assertEquals("http://127.0.0.1:8089/files/offer.html?id=com.example.shopdeals&click_id=" + clickId + "&gaid=",
				shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals("clicks", record(user, "clicks", "path", "mojo/offer_wall.json").getString("type"));
		assertEquals(clickId, record(user, "clicks", "path", "mojo/click_start.json").getString("uniqueId"));
		assertEquals(user.referralCode, new PreferenceStore(main).getReferralCode());

		// open mode 0: AppState's web dialog (its watchdog runs until the page hands on to the store)
		row(main, "News Daily").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = (WebView) dialog.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1:8089/files/offer.html?id=com.example.newsdaily&click_id="
				+ new PreferenceStore(main).getSelTrackingUrl(), shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.example.newsdaily");
		assertEquals("market://details?id=com.example.newsdaily", shadowOf(main).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());

		// a device with no app for the store link: the dialog closes with a message and its watchdog ends
		row(main, "News Daily").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(main.getApplication()).checkActivities(true);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.example.newsdaily");
		assertFalse(dialog.isShowing());
		assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
		AppRun.settle();
	}

	@Test
	public void installOfferCompletesInMyServiceAndIsCredited() throws Exception {
		TaskEndpoints.catalogue.getJSONArray("campaigns").getJSONObject(1).put("app_install_data", "1").put("fileSize", "25 MB");
		MainFragmentActivity main = openNewTab("cat@example.com");
		User user = server.userByEmail("cat@example.com");
		int balance = user.reward, data = user.totalData;
		tapOffer(main, "Run Tracker");
		String page = AppRun.texts(main.findViewById(R.id.container));
		assertTrue(page, page.contains("Earn 70 Mojos") && page.contains("Try the app for 3 days\n10 Mojos")
				&& page.contains("Use it for a week\n20 Mojos"));

		main.findViewById(R.id.installTV).performClick();
		AppRun.settle();
		String clickId = new PreferenceStore(main).getSelTrackingUrl();
		assertEquals("start", record(user, "tasks", "deviceTracId", clickId).getString("status"));
		assertEquals("http://127.0.0.1:8089/files/offer.html?id=com.example.runtracker&click_id=" + clickId + "&gaid=",
				shadowOf(main).getNextStartedActivity().getDataString());

		// the system runs MyService; the user installs the app, then opens it (category 1: foreground)
		MyService service = Robolectric.buildService(MyService.class, shadowOf(main).getNextStartedService()).create()
				.startCommand(0, 1).get();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.example.runtracker", 4321, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		// set before the service reads it: Robolectric's setProcesses empties the list for a moment
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
		install(main, "com.example.runtracker");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(server.requests.contains("mojo/completed_task.json"));
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		AppRun.settle();

		assertEquals("complete", record(user, "tasks", "deviceTracId", clickId).getString("status"));
		assertEquals(balance + 40, user.reward);
		assertEquals(data + 25, user.totalData);	// the data it promises
		assertEquals(40, record(user, "earnings", "appName", "Run Tracker").getInt("reward"));
		assertEquals(2, record(user, "retention", "campId", "102").getJSONArray("retention_data").length());
		assertTrue(shadowOf(service).isStoppedBySelf());

		AppRun.comeBack(main);	// the user comes back: the offer's page closes
		assertTrue(current(main) instanceof FrontPageFragment);
	}

	@Test
	public void cancelledTaskReportsFailAndIsNotCredited() throws Exception {
		MainFragmentActivity main = openNewTab("dan@example.com");
		User user = server.userByEmail("dan@example.com");
		int balance = user.reward;
		tapOffer(main, "Word Puzzle");
		main.findViewById(R.id.installTV).performClick();
		AppRun.settle();
		assertEquals("market://details?id=com.example.wordpuzzle", shadowOf(main).getNextStartedActivity().getDataString());
		JSONObject task = record(user, "tasks", "campaignKey", "101");

		// back in the list the started offer reads "Open"; it leads to the running task, which the user cancels
		main.onBackPressed();
		AppRun.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(AppRun.texts(row(main, "Word Puzzle")).contains("Open"));
		tapOffer(main, "Word Puzzle");
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing() && AppRun.texts(ask.getWindow().getDecorView()).contains(main.getString(R.string.complete_current_task)));
		// MyService, started by the install tap, still waits for the install (run here: the settles above wait for it)
		Robolectric.buildService(MyService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		ask.findViewById(R.id.dialogSecondBtn).performClick();
		AppRun.settle();

		assertEquals("fail", task.getString("status"));
		assertEquals(1, java.util.Collections.frequency(server.requests, "mojo/completed_task.json"));	// MyService reports nothing
		assertEquals(balance, user.reward);
		assertTrue(user.records("earnings").isEmpty());
		assertFalse(new PreferenceStore(main).isTracking());
	}

	@Test
	public void startedTaskIsFoundAgainAfterTheAppRestarts() throws Exception {
		MainFragmentActivity main = openNewTab("joe@example.com");
		tapOffer(main, "Word Puzzle");
		main.findViewById(R.id.installTV).performClick();
		AppRun.settle();

		// the system ends the app while the user is in the store; its status comes back from the stored preferences
		main = restartApp("joe@example.com");
		assertTrue(AppRun.texts(row(main, "Word Puzzle")).contains("Open"));
		tapOffer(main, "Word Puzzle");
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing() && AppRun.texts(ask.getWindow().getDecorView()).contains(main.getString(R.string.complete_current_task)));
		// cancelled with the connection lost, the user leaving the page at once: the task stays failed
		server.unanswered.add("mojo/completed_task.json");
		ask.findViewById(R.id.dialogSecondBtn).performClick();
		main.onBackPressed();
		AppRun.settle();

		main = restartApp("joe@example.com");
		tapOffer(main, "Word Puzzle");
		Dialog review = ShadowDialog.getLatestDialog();
		assertTrue(review.isShowing() && AppRun.texts(review.getWindow().getDecorView()).contains(main.getString(R.string.task_completed_inreview)));
		review.findViewById(R.id.dialogOkBtn).performClick();
		assertEquals("", new PreferenceStore(main).getSelStatus());
	}

	@Test
	public void alreadyInstalledAppGetsTheMessage() {
		MainFragmentActivity main = openNewTab("eve@example.com");
		install(main, "com.example.wordpuzzle");
		tapOffer(main, "Word Puzzle");
		main.findViewById(R.id.installTV).performClick();
		AppRun.settle();

		assertTrue(AppRun.message(), AppRun.message().contains(main.getString(R.string.already_app_installed)));
		assertFalse(server.requests.contains("mojo/register_device.json"));
		assertNull(shadowOf(main).getNextStartedService());
	}

	@Test
	public void notificationOpensSpecialCampaign() throws Exception {
		MainFragmentActivity main = openNewTab("fay@example.com");
		User user = server.userByEmail("fay@example.com");
		main.findViewById(R.id.row_history).performClick();	// tapped while History shows: the running main screen opens it
		AppRun.settle();
		main.onNewIntent(shadowOf(AppRun.launch(new Intent(main, SplashScreen.class).putExtra("campId", "101"))).getNextStartedActivity());
		AppRun.settle();
		String page = AppRun.texts(main.findViewById(R.id.container));
		assertTrue(page, page.contains("Word Puzzle\n30 Mojos"));

		// its start goes on in OfferDescFragment, which loads the campaign's details
		main.findViewById(R.id.campStartTV).performClick();
		AppRun.settle();
		page = AppRun.texts(main.findViewById(R.id.container));
		assertTrue(page, page.contains("Word Puzzle") && page.contains("Find the hidden words."));

		// a campaign the user has done
		user.records("tasks").add(new JSONObject().put("campaignKey", "102").put("status", "complete"));
		AppRun.start(new Intent().putExtra("campId", "102"));
		assertEquals(main.getString(R.string.sorry_task_already_completed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offerWallPagesOpenInWebView() throws Exception {
		MainFragmentActivity main = openNewTab("gus@example.com");
		User user = server.userByEmail("gus@example.com");
		tapGroup(main, "More offers from Everbadge");
		WebView web = (WebView) main.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1:8089/offers/everbadge?sub_id=" + user.id + "-1", shadowOf(web).getLastLoadedUrl());
		assertEquals("everbadge", record(user, "clicks", "path", "mojo/task_click.json").getString("type"));
		// a link in the page: the back key goes back inside the page first, then leaves it
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8089/offers/everbadge/2");
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		main.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(current(main) instanceof WebViewFragment3);
		main.onBackPressed();
		AppRun.settle();
		assertTrue(current(main) instanceof FrontPageFragment);

		tapGroup(main, "Partner campaigns");
		web = (WebView) main.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1:8089/mojo/clone_camp.html?sub_id=" + user.id + "-1", shadowOf(web).getLastLoadedUrl());
		main.onBackPressed();
		AppRun.settle();

		// the video page: a page that stays loaded with nothing more for its load timer's time is given up
		row(main, "Watch videos and earn").findViewById(R.id.taskRowRL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		web = (WebView) main.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1:8089/mojo/video_camp.html?sub_id=" + user.id + "-1", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AppRun.waitFor("the video page to give up", new AppRun.Check() {
			@Override
			public boolean holds() {
				return main.getString(R.string.something_wrong_msg).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		AppRun.settle();
		assertTrue(current(main) instanceof FrontPageFragment);
	}

	@Test
	public void adOfferWallsShowTheNoAdAnswer() {
		MainFragmentActivity main = openNewTab("hal@example.com");
		tapGroup(main, "Fyber offer wall");
		assertEquals(main.getString(R.string.no_offers_msg), ShadowToast.getTextOfLatestToast());
		tapGroup(main, "NativeX offers");
		assertEquals("No ad to show.", ShadowToast.getTextOfLatestToast());
		tapGroup(main, "Fyber videos");
		assertEquals(main.getString(R.string.no_offers_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(3, java.util.Collections.frequency(server.requests, "mojo/task_click.json"));
	}

	@Test
	public void taskListShowsServerMessageOrEndsExpiredSession() throws Exception {
		// "0": no offers now
		JSONArray walls = TaskEndpoints.catalogue.getJSONArray("offer_walls");
		TaskEndpoints.catalogue.put("offer_walls", new JSONArray());
		MainFragmentActivity main = openNewTab("ivy@example.com");
		assertTrue(AppRun.message(), AppRun.message().contains("No offers are available right now. Please come back later."));

		// "2": the session's access token has expired when the app opens again
		TaskEndpoints.catalogue.put("offer_walls", walls);
		server.userByEmail("ivy@example.com").accessToken = "expired-expired-expired";
		Activity again = AppRun.start(null);
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", new PreferenceStore(main).getAuthToken());
	}

	/** Signs in and waits for the NEW tab's list and its first group, which opens after 1.5 s. */
	private MainFragmentActivity openNewTab(String email) {
		MainFragmentActivity main = AppRun.startSignedIn(email, "secret1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppRun.settle();
		return main;
	}

	/** The system has ended the app's process and the user opens it again: memory starts anew, the preferences are read from their file. */
	private MainFragmentActivity restartApp(String email) {
		newProcess();
		ShadowContextImpl.reset();
		return openNewTab(email);
	}

	/** The row of the NEW tab's list whose texts hold text, scrolled into view. */
	private static View row(Activity main, String text) {
		RecyclerView list = (RecyclerView) main.findViewById(R.id.list1);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			if (holder != null && AppRun.texts(holder.itemView).contains(text)) {
				return holder.itemView;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static String listTexts(Activity main) {
		RecyclerView list = (RecyclerView) main.findViewById(R.id.list1);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			texts.append(AppRun.texts(list.findViewHolderForAdapterPosition(i).itemView));
		}
		return texts.toString();
	}

	private static void tapGroup(Activity main, String description) {
		row(main, description).findViewById(R.id.taskRowRL).performClick();
		AppRun.settle();
	}

	private static void tapOffer(Activity main, String appName) {
		row(main, appName).performClick();
		AppRun.settle();
	}

	private static void install(Activity main, String packageName) {
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = packageName;
		shadowOf(main.getPackageManager()).installPackage(app);
	}

	private static Object current(MainFragmentActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The user's record of the kind whose key has the value, once the server has it (some requests run on threads). */
	private JSONObject record(final User user, final String kind, final String key, final String value) {
		final JSONObject[] found = new JSONObject[1];
		AppRun.waitFor(kind + " record " + key + "=" + value, new AppRun.Check() {
			@Override
			public boolean holds() {
				synchronized (server) {
					for (JSONObject record : user.records(kind)) {
						if (record.optString(key).equals(value)) {
							found[0] = record;
						}
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}
}
