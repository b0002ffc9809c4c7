package free.data.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import free.data.mobile.server.BackendServer;
import free.data.mobile.server.User;
import free.data.mobile.utils.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** History (earnings, recharges, earned data) and retention history, opened from the drawer and the popup menu. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	private BackendServer server;
	private User user;

	@Before
	public void startServer() {
		server = AppRun.startServer();
		user = server.addUser("ann@example.com", "secret1");
		PreferenceStore.earnings.clear();	// the lists the history tabs keep between screens
		PreferenceStore.payouts.clear();
	}

	@After
	public void stopServer() {
		AppRun.stopServer(server);
	}

	@Test
	public void historyTabsListEarningsRechargesAndData() throws Exception {
		user.earn(30, "Cool App", "install");
		user.records("payouts").add(new JSONObject().put("id", "1").put("mode", "recharge").put("amount", 12.5)
				.put("coins", 0).put("source", "9876543210").put("status", "success").put("date", "2024-05-01 14:30:00"));
		user.records("data").add(new JSONObject().put("appName", "Free App").put("data", 25).put("date", "2024-05-02 09:00:00"));
		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");

		ViewPager pager = openHistory(main);
		String earnings = AppRun.texts(tab(main, 0));
		assertTrue(earnings, earnings.contains("Cool App\n30\n"));

		pager.setCurrentItem(2);	// EARNED DATA tapped straight from EARNINGS
		AppRun.settle();
		assertEquals("Free App\n25 MB\n02-05-2024 09:00 AM\n", AppRun.texts(tab(main, 2)));

		pager.setCurrentItem(1);
		AppRun.settle();
		String recharges = AppRun.texts(tab(main, 1));
		assertTrue(recharges, recharges.contains("recharge 9876543210\n12.50\n01-05-2024 02:30 PM\nReport"));
		findText(tab(main, 1), "Report").performClick();
		assertTrue(AppRun.message(), AppRun.message().contains("9876543210\n12.50\n01-05-2024 02:30 PM"));
		findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Report").performClick();
		AppRun.settle();
		assertTrue(server.requests.contains("mojo/missing_mojo.json"));
	}

	@Test
	public void emptyHistoryShowsEachTabsMessageUntilAPushReloads() throws Exception {
		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");

		ViewPager pager = openHistory(main);
		assertEquals("You have not earned till now.\n", AppRun.texts(tab(main, 0)));
		pager.setCurrentItem(1);
		AppRun.settle();
		assertEquals("You have not recharged till now.\n", AppRun.texts(tab(main, 1)));

		// a push after a credit: the earnings tab loads again when shown
		user.earn(40, "New App", "install");
		main.sendBroadcast(new Intent(main.getPackageName() + ".UPDATE_STATUS").putExtra("com.parse.Data", "{}"));
		pager.setCurrentItem(0);
		AppRun.settle();
		assertTrue(AppRun.texts(tab(main, 0)), AppRun.texts(tab(main, 0)).startsWith("New App\n40\n"));

		pager.setCurrentItem(2);
		AppRun.settle();
		assertEquals("You have not started any data earning till now.\n", AppRun.texts(tab(main, 2)));
	}

	@Test
	public void expiredSessionEndsInSignIn() {
		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");
		user.newSession();		// signed in elsewhere

		openHistory(main);

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void retentionHistoryShowsDaysAndClaimsDueDayOnce() throws Exception {
		JSONArray days = new JSONArray().put(day("501", 1, "complete", "2024-05-02 00:00:00"))
				.put(day("502", 2, "start", "2024-05-03 00:00:00")).put(day("503", 3, "start", "2999-01-01 00:00:00"));
		user.records("retention").add(new JSONObject().put("campId", "77").put("packageName", "com.example.keep")
				.put("appName", "Keep App").put("imageUrl", "").put("maxDay", 3).put("totalMojo", 30)
				.put("createDate", User.now()).put("retention_data", days));
		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");
		PackageInfo installed = new PackageInfo();		// the claim sends the app's install date
		installed.packageName = "com.example.keep";
		installed.firstInstallTime = System.currentTimeMillis();
		shadowOf(main.getPackageManager()).installPackage(installed);
		int coins = user.reward;

		main.findViewById(R.id.subMenuIV).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_retention_history));
		AppRun.settle();
		View page = page(main);
		String inProgress = AppRun.texts(page.findViewById(R.id.inProgressLV));
		assertTrue(inProgress, inProgress.contains("Keep App\n"));
		assertTrue(inProgress, inProgress.contains("Keep the app for 3 days. Remaining: 3 days.\nClaim\n10/30 Mojos"));

		// the day list of the app
		((ListView) page.findViewById(R.id.inProgressLV)).getChildAt(0).performClick();
		assertTrue(AppRun.message(), AppRun.message().contains("Try the app for 1 days\n10 Mojos\nTry the app for 2 days"));
		ShadowDialog.getLatestDialog().dismiss();

		View claim = page.findViewById(R.id.claimTV);
		claim.performClick();
		AppRun.settle();
		claim.performClick();
		AppRun.settle();
		assertEquals(coins + 10, user.reward);
		inProgress = AppRun.texts(page.findViewById(R.id.inProgressLV));
		assertTrue(inProgress, inProgress.contains("20/30 Mojo") && !inProgress.contains("Claim"));

		page.findViewById(R.id.tabCompleted).performClick();
		AppRun.settle();
		String completed = AppRun.texts(page.findViewById(R.id.completedLV));
		assertTrue(completed, completed.contains("You kept the app for 2 days and earned 10 Mojos."));
		assertTrue(completed, completed.contains("You kept the app for 1 days and earned 10 Mojos."));
	}

	private static JSONObject day(String id, int day, String status, String due) throws Exception {
		return new JSONObject().put("id", id).put("day", day).put("reward", 10).put("status", status).put("due", due);
	}

	private static ViewPager openHistory(MainFragmentActivity main) {
		main.findViewById(R.id.row_history).performClick();
		AppRun.settle();
		return (ViewPager) page(main).findViewById(R.id.pager);
	}

	private static View page(MainFragmentActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
	}

	/** The view of the history's tab at position. */
	private static View tab(MainFragmentActivity main, int position) {
		Fragment history = main.getSupportFragmentManager().findFragmentById(R.id.container);
		return history.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	private static View findText(View root, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(found.size() - 1);
	}
}
