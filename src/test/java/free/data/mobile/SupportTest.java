package free.data.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import free.data.mobile.server.BackendServer;
import free.data.mobile.server.User;
import free.data.mobile.utils.PreferenceStore;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Help, the missing-reward report, the coupon, the about and support pages and sign-out, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
	private BackendServer server;
	private MainFragmentActivity main;
	private User user;

	@Before
	public void signIn() {
		server = AppRun.startServer();
		main = AppRun.startSignedIn("sam@example.com", "secret5");
		user = server.userByEmail("sam@example.com");
	}

	@After
	public void stopServer() {
		AppRun.stopServer(server);
	}

	@Test
	public void helpOpensKnowledgeBaseTicketsAndLiveChat() {
		main.navDrawerFragment.toggleDrawer();
		slideDrawer();
		assertTrue(main.navDrawerFragment.isDrawerOpen());
		tap(R.id.row_support);
		slideDrawer();
		assertTrue(page() instanceof HelpFragment);
		assertFalse(main.navDrawerFragment.isDrawerOpen());

		tap(R.id.kbRL);
		assertEquals(SupportActivity.class.getName(), nextActivity());
		AnonymousIdentity identity = (AnonymousIdentity) ZendeskConfig.INSTANCE.identity;	// the user, as the code names them
		assertEquals("sam@example.com-" + user.id + "-1", identity.emailIdentifier);
		assertEquals(user.id + "-1", identity.externalIdentifier);

		tap(R.id.rtRL);
		Dialog ticket = ShadowDialog.getLatestDialog();
		Button create = (Button) ticket.findViewById(R.id.dialogOkBtn);
		Button history = (Button) ticket.findViewById(R.id.dialogSecondBtn);
		assertEquals("Create New", create.getText().toString());
		assertEquals(View.VISIBLE, history.getVisibility());
		create.performClick();
		assertEquals(ContactZendeskActivity.class.getName(), nextActivity());
		tap(R.id.rtRL);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogSecondBtn).performClick();
		assertEquals(RequestActivity.class.getName(), nextActivity());

		tap(R.id.lcRL);
		assertEquals(ZopimChatActivity.class.getName(), nextActivity());
		VisitorInfo visitor = ZopimChat.visitorInfo;
		assertEquals("sam@example.com|sam|" + user.id + "-1", visitor.email + "|" + visitor.name + "|" + visitor.phoneNumber);
	}

	@Test
	public void missingRewardReportIsRecordedAndTheFormClears() throws Exception {
		main.findViewById(R.id.subMenuIV).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_report));
		AppRun.settle();
		assertTrue(page() instanceof ReportFragment);

		((EditText) main.findViewById(R.id.nameTV)).setText("Quiz Game");
		((EditText) main.findViewById(R.id.mojoTV)).setText("40");
		tap(R.id.dateTV);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2024, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		assertEquals("05 Mar 2024", text(R.id.dateTV));
		((ToggleButton) main.findViewById(R.id.deviceDownloadedTB)).setChecked(true);
		tap(R.id.reportTV);

		JSONObject report = user.records("reports").get(0);
		assertEquals("Quiz Game", report.getString("app_name"));
		assertEquals("40", report.getString("mojo"));
		assertEquals("05 Mar 2024", report.getString("missing_date"));
		assertEquals("1", report.getString("app_ever"));
		assertEquals("0", report.getString("app_before"));
		assertEquals(main.getString(R.string.missing_report_received), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.nameTV) + text(R.id.mojoTV) + text(R.id.dateTV));
		assertFalse(((ToggleButton) main.findViewById(R.id.deviceDownloadedTB)).isChecked());
	}

	@Test
	public void emptyReportOrCouponFieldGetsTheCodesMessageAndSendsNothing() {
		main.showFragment(new ReportFragment(), true);		// as the popup menu and a deep link open it
		AppRun.settle();
		((EditText) main.findViewById(R.id.nameTV)).setText("Quiz Game");
		((EditText) main.findViewById(R.id.mojoTV)).setText("40");
		tap(R.id.reportTV);
		assertTrue(AppRun.message().startsWith(main.getString(R.string.enter_valid_data)));

		tap(R.id.couponEnter);
		assertEquals(main.getString(R.string.no_coupon_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(server.requests.contains("mojo/missing_mojo.json") || server.requests.contains("mojo/coupon.json"));
	}

	@Test
	public void leavingBeforeTheAnswerArrivesKeepsTheAppRunning() {
		main.showFragment(new ReportFragment(), true);
		AppRun.settle();
		((EditText) main.findViewById(R.id.nameTV)).setText("Quiz Game");
		((EditText) main.findViewById(R.id.mojoTV)).setText("40");
		((TextView) main.findViewById(R.id.dateTV)).setText("05 Mar 2024");
		main.findViewById(R.id.reportTV).performClick();
		main.onBackPressed();		// left before the server answers
		AppRun.settle();
		assertEquals(1, user.records("reports").size());

		tap(R.id.row_about);
		tap(R.id.privacyTV);
		WebView web = (WebView) main.findViewById(R.id.webview);
		main.onBackPressed();
		AppRun.settle();
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://127.0.0.1/");	// comes late
		WebViewFragment3 offer = new WebViewFragment3();		// as the task list opens a campaign's page
		offer.urlPreset = true;
		offer.startUrl = "http://127.0.0.1/";
		main.showFragment(offer, true);
		AppRun.settle();
		web = (WebView) offer.getView().findViewById(R.id.webview);
		main.onBackPressed();
		AppRun.settle();
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://127.0.0.1/");

		int before = user.reward;
		((EditText) main.findViewById(R.id.couponET)).setText("welcome10");
		main.findViewById(R.id.couponEnter).performClick();
		main.recreate();		// the screen turns before the server answers
		AppRun.settle();
		assertEquals(before + 10, user.reward);
	}

	@Test
	public void couponCreditsItsCoinsWithTheServersMessage() {
		int before = user.reward;
		enterCoupon("welcome10");

		assertEquals(before + 10, user.reward);
		assertEquals("Coupon WELCOME10 applied: 10 coins added to your balance.", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.couponET));
	}

	@Test
	public void usedOrUnknownCouponGetsTheServersMessageAndCreditsNothing() {
		enterCoupon("FREEDATA25");
		int after = user.reward;

		enterCoupon("FREEDATA25");
		assertEquals("You have already used the coupon FREEDATA25.", ShadowToast.getTextOfLatestToast());
		enterCoupon("NOPE");
		assertEquals("The coupon code NOPE is not valid.", ShadowToast.getTextOfLatestToast());
		assertEquals(after, user.reward);
	}

	@Test
	public void aboutLinksComeFromTheServerAndOpenLikeTheSupportPage() {
		tap(R.id.row_about);
		assertTrue(page() instanceof AboutFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.termsTV).getVisibility());

		tap(R.id.privacyTV);
		String privacy = new PreferenceStore(main).getPpUrl();
		assertTrue(privacy, privacy.startsWith(main.getString(R.string.base_url) + "files/"));
		assertEquals(privacy, ((WebViewFragment) page()).url);
		assertEquals(privacy, shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());

		main.onBackPressed();
		AppRun.settle();
		tap(R.id.supportTV);
		assertEquals(main.getString(R.string.base_url) + "mojo/support.html",
				shadowOf((WebView) page().getView()).getLastLoadedUrl());
	}

	@Test
	public void signOutClearsTheSessionAndTheNextStartSignsIn() {
		tap(R.id.logoutIV);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.logout_confirm_msg), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
		assertEquals("", new PreferenceStore(main).getAuthToken());
		LoginActivity login = (LoginActivity) AppRun.start(null);
		server.requests.clear();
		AppRun.signIn(login, "kim@example.com", "secret9");
		assertTrue(server.requests.contains("mojo/task_list.json"));	// the next account loads its own tasks
	}

	private void enterCoupon(String code) {
		((EditText) main.findViewById(R.id.couponET)).setText(code);
		tap(R.id.couponEnter);
	}

	// the drawer's slide moves on as the screen is drawn
	private void slideDrawer() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
	}

	private void tap(int id) {
		main.findViewById(id).performClick();
		AppRun.settle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private Fragment page() {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private String nextActivity() {
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}
}
