package free.data.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import free.data.mobile.server.BackendServer;
import free.data.mobile.server.User;
import free.data.mobile.utils.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile (from the drawer's header) and referral (from the title bar's referral row). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private BackendServer server;
	private User user;
	private MainFragmentActivity main;

	@Before
	public void startServer() {
		server = AppRun.startServer();
		user = server.addUser("ann@example.com", "secret1");
		user.age = "30";
		user.mobile = "9876543210";
		user.dataEarned = 120;
		main = AppRun.startSignedIn("ann@example.com", "secret1");
	}

	@After
	public void stopServer() {
		AppRun.stopServer(server);
	}

	@Test
	public void profileShowsDetailsAndSavesNameAndAge() {
		View page = openProfile();
		assertEquals("ann\nann@example.com\n9876543210\n120 MB\nAge\n30\nChange password\nSecure mode\nPayPal details\nReferral details\n", AppRun.texts(page));

		page.findViewById(R.id.nameFL).performClick();
		((EditText) page.findViewById(R.id.nameET)).setText("Ann Lee");
		page.findViewById(R.id.nameFL).performClick();
		AppRun.settle();
		assertEquals("Your name has been changed.", ShadowToast.getTextOfLatestToast());
		page.findViewById(R.id.ageTR).performClick();
		((EditText) page.findViewById(R.id.ageET)).setText("31");
		page.findViewById(R.id.ageTR).performClick();
		AppRun.settle();
		assertEquals("Your age has been changed.", ShadowToast.getTextOfLatestToast());
		assertEquals("Ann Lee", user.userName);
		assertEquals("31", user.age);
		assertTrue(AppRun.texts(page).startsWith("Ann Lee\n"));

		// an empty name is not sent
		int sent = server.requests.size();
		page.findViewById(R.id.nameFL).performClick();
		((EditText) page.findViewById(R.id.nameET)).setText("");
		page.findViewById(R.id.nameFL).performClick();
		AppRun.settle();
		assertEquals(main.getString(R.string.fields_compulsary_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, server.requests.size());
	}

	@Test
	public void pictureUploadsFromCameraAndGallery() throws Exception {
		View page = openProfile();
		PreferenceStore session = new PreferenceStore(main);
		AppRun.OneRow.column = MediaStore.Images.Media.DATA;
		Robolectric.setupContentProvider(AppRun.OneRow.class, "media");

		byte[] photo = {1, 2, 3, 4};
		pickPicture(page, "Camera");
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		write(new File(session.getPictureFilePath()), photo);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		AppRun.settle();
		assertEquals(user.profileImage, session.getProfileImage());
		assertArrayEquals(photo, server.getFile(Uri.parse(user.profileImage).getLastPathSegment()));

		byte[] picked = {5, 6, 7};
		AppRun.OneRow.value = new File(main.getCacheDir(), "picked.png").getPath();
		write(new File(AppRun.OneRow.value), picked);
		pickPicture(page, "Gallery");
		ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		AppRun.settle();
		assertTrue(user.profileImage.endsWith(".png"));
		assertEquals(user.profileImage, session.getProfileImage());
		assertArrayEquals(picked, server.getFile(Uri.parse(user.profileImage).getLastPathSegment()));

		// a picked picture with no file path: not uploaded, the user is told
		AppRun.OneRow.column = MediaStore.Images.Media.DISPLAY_NAME;
		pickPicture(page, "Gallery");
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8")));
		AppRun.settle();
		assertEquals(main.getString(R.string.valid_image_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordChangesOnlyWithTheOldOneAndResets() {
		View page = openProfile();

		changePassword(page, "wrong", "secret2");
		assertEquals("Your old password is wrong.", ShadowToast.getTextOfLatestToast());
		assertEquals("secret1", user.password);
		int sent = server.requests.size();
		changePassword(page, "secret1", "");		// no new password: not sent
		assertEquals(main.getString(R.string.fields_compulsary_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, server.requests.size());
		changePassword(page, "secret1", "secret2");
		assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
		assertEquals("secret2", user.password);

		page.findViewById(R.id.passwordTR).performClick();
		click(ShadowDialog.getLatestDialog(), "Forgot password");
		click(ShadowDialog.getLatestDialog(), "OK");
		AppRun.settle();
		assertEquals("A link to reset your password has been sent to ann@example.com.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, user.records("password_resets").size());
	}

	@Test
	public void secureModeSetAndRemovedAndPaypalEmailSet() {
		View page = openProfile();
		PreferenceStore session = new PreferenceStore(main);

		// on: the account's password becomes the payout password
		page.findViewById(R.id.secureModeTR).performClick();
		click(ShadowDialog.getLatestDialog(), "OK");
		click(ShadowDialog.getLatestDialog(), "OK");
		AppRun.settle();
		assertEquals("secret1", user.payoutPassword);
		assertTrue(session.isPayoutSecured());

		// the PayPal e-mail then asks for it
		page.findViewById(R.id.paypalSettingTR).performClick();
		Dialog paypal = ShadowDialog.getLatestDialog();
		((EditText) paypal.findViewById(R.id.etoldPass)).setText("ann.pay@example.com");
		((EditText) paypal.findViewById(R.id.etnewPass)).setText("secret1");
		paypal.findViewById(R.id.btChange).performClick();
		AppRun.settle();
		assertTrue(AppRun.message(), AppRun.message().contains("Your PayPal e-mail is now ann.pay@example.com."));
		assertEquals("ann.pay@example.com", user.paypalEmail);
		assertEquals("ann.pay@example.com", session.getPaypalEmail());
		ShadowDialog.getLatestDialog().dismiss();

		// off: with the payout password
		page.findViewById(R.id.secureModeTR).performClick();
		click(ShadowDialog.getLatestDialog(), "OK");
		click(ShadowDialog.getLatestDialog(), "OK");
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.etnewPass)).setText("secret1");
		password.findViewById(R.id.btChange).performClick();
		AppRun.settle();
		assertEquals("", user.payoutPassword);
		assertFalse(session.isPayoutSecured());
	}

	@Test
	public void referrerCodeIsAddedOnceAndCreditsTheReferrer() {
		User bob = server.addUser("bob@example.com", "secret9");
		View page = openProfile();

		addReferrer(page, "999");
		assertEquals("The referral code 999 does not exist.", ShadowToast.getTextOfLatestToast());
		addReferrer(page, bob.referralCode);
		assertEquals("Referrer added: bob thanks you!", ShadowToast.getTextOfLatestToast());
		assertEquals(bob.id, user.referredBy);
		assertEquals(20, bob.reward);
		assertEquals(20, bob.referralIncome);

		// once: the dialog no longer offers it
		page.findViewById(R.id.referrerTV).performClick();
		String dialog = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(dialog, dialog.contains(user.referralCode + "\nShare\nReferrer added\n"));
	}

	@Test
	public void referralShowsCountsSharesLinkAndCopiesIt() throws Exception {
		User bob = server.addUser("bob@example.com", "secret9");
		bob.referredBy = user.id;
		user.referralIncome = 20;
		ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
		IntentFilter takesText = new IntentFilter(Intent.ACTION_SEND);
		takesText.addCategory(Intent.CATEGORY_DEFAULT);
		takesText.addDataType("text/plain");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(chat);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(chat, takesText);

		main.findViewById(R.id.referralTR).performClick();
		AppRun.settle();
		View page = page();
		String link = "https://play.google.com/store/apps/details?id=free.data.mobile&referrer=" + user.referralCode;
		assertEquals("Get 20 Mojos for every friend who joins with your code.\nFriends referred: 1\n"
				+ "Earned from referrals: 20\nFriends not active yet: 1\n" + link + "\ncom.example.chat.Share\n", AppRun.texts(page));

		GridView grid = (GridView) page.findViewById(R.id.shareGrid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(chat, share.getComponent());
		assertEquals(main.getString(R.string.referal_msg) + " " + link, share.getStringExtra(Intent.EXTRA_TEXT));

		page.findViewById(R.id.referralUrlTV).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(main.getString(R.string.referral_copied), ShadowToast.getTextOfLatestToast());
	}

	private View openProfile() {
		main.findViewById(R.id.userDetailsRL).performClick();
		AppRun.settle();
		return page();
	}

	private View page() {
		return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
	}

	private void pickPicture(View page, String source) {
		page.findViewById(R.id.userIV).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btChange).performClick();
		click(ShadowDialog.getLatestDialog(), source);
	}

	private void changePassword(View page, String oldPassword, String newPassword) {
		page.findViewById(R.id.passwordTR).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etoldPass)).setText(oldPassword);
		((EditText) dialog.findViewById(R.id.etnewPass)).setText(newPassword);
		dialog.findViewById(R.id.btChange).performClick();
		AppRun.settle();
	}

	private void addReferrer(View page, String code) {
		page.findViewById(R.id.referrerTV).performClick();
		click(ShadowDialog.getLatestDialog(), "Add referrer");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etoldPass)).setText(code);
		dialog.findViewById(R.id.btChange).performClick();
		AppRun.settle();
	}

	/** Clicks the (last) view of the dialog showing the text. */
	private static void click(Dialog dialog, String text) {
		ArrayList<View> found = new ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(found.size() - 1).performClick();
	}

	private static void write(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}
}
