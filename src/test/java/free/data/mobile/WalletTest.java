package free.data.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import free.data.mobile.server.BackendServer;
import free.data.mobile.server.User;
import free.data.mobile.utils.GoogleSignIn;
import free.data.mobile.utils.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallet and payouts, from the title bar's wallet and data rows and the drawer's payout row. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
	private BackendServer server;
	private User user;
	private MainFragmentActivity main;

	@Before
	public void startServer() {
		server = AppRun.startServer();
		user = server.addUser("ann@example.com", "secret1");
		MainFragmentActivity.payoutUnlocked = false;
		GoogleSignIn.attach(null).accountName = null;	// the account picked in an earlier test
	}

	@After
	public void stopServer() {
		AppRun.stopServer(server);
	}

	@Test
	public void walletAndDataRowsOpenTheDialogTheBalancesAllow() throws Exception {
		user.amount = 4;
		user.totalData = 40;
		signIn("1", true);

		click(main.findViewById(R.id.walletTR));
		assertTrue(AppRun.message(), AppRun.message().contains("4\nYou need to have a minimum balance of \u20b9 10 in your wallet"));
		ShadowDialog.getLatestDialog().dismiss();
		click(main.findViewById(R.id.dataTR));
		assertTrue(AppRun.message(), AppRun.message().contains("40 MB\nYou must have minimum 100 MB"));
		ShadowDialog.getLatestDialog().dismiss();

		user.amount = 25;
		main.new UpdateTask().execute();
		AppRun.settle();
		click(main.findViewById(R.id.walletTR));
		assertTrue(AppRun.message(), AppRun.message().startsWith("Recharge\n\n25\n"));
		assertNotNull(dialog().findViewById(R.id.mobileNumET));
	}

	@Test
	public void redeemingADataPlanMovesItsDataIntoTheWallet() {
		user.amount = 5;
		user.totalData = 300;
		signIn("1", true);

		click(main.findViewById(R.id.dataTR));
		LinearLayout plans = (LinearLayout) dialog().findViewById(R.id.dataPlanLL);
		assertEquals(3, plans.getChildCount());
		assertEquals(View.INVISIBLE, plans.getChildAt(2).findViewById(R.id.redeemTV).getVisibility());	// 500 MB > 300 MB
		assertEquals("250 MB", text(plans.getChildAt(1), R.id.dataTV));
		click(plans.getChildAt(1).findViewById(R.id.redeemTV));

		assertEquals(50, user.totalData);
		assertEquals(32.0, user.amount, 0.001);
		assertEquals("32", text(main.findViewById(android.R.id.content), R.id.walletAmountTV));
		assertEquals("50 MB", text(main.findViewById(android.R.id.content), R.id.dataAmountTV));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Congratulations"));
	}

	@Test
	public void rechargeFromThePayoutRowTakesTheAmountOffTheWallet() throws Exception {
		user.amount = 50;
		user.payoutPassword = "pw123";
		signIn("1", true);

		click(main.findViewById(R.id.row_payout));
		type(R.id.mobileNumET, "9876543210");
		type(R.id.amountET, "20");
		((Spinner) dialog().findViewById(R.id.operatorSP)).setSelection(1);
		type(R.id.mojoPasswordET, "pw123");
		click(dialog().findViewById(R.id.rechargeTV));

		assertTrue(AppRun.message(), AppRun.message().contains("Recharge of 20 to 9876543210 is successful."));
		assertEquals(30.0, user.amount, 0.001);
		assertEquals("30", new PreferenceStore(main).getUserBalance());
		assertEquals("30", text(main.findViewById(android.R.id.content), R.id.walletAmountTV));	// the title bar's wallet
		JSONObject payout = user.records("payouts").get(0);
		assertEquals("recharge", payout.getString("mode"));
		assertEquals(20.0, payout.getDouble("amount"), 0.001);
		assertEquals("9876543210 VF", payout.getString("source"));
	}

	@Test
	public void rechargeFieldChecksSendNothing() {
		user.amount = 50;
		user.payoutPassword = "pw123";
		signIn("1", true);
		click(main.findViewById(R.id.walletTR));

		type(R.id.mobileNumET, "98765");
		assertRechargeRefused(R.string.enter_valid_number);
		type(R.id.mobileNumET, "9876543210");
		assertRechargeRefused(R.string.enter_valid_amount);
		type(R.id.amountET, "20");
		assertRechargeRefused(R.string.enter_valid_password);
		assertFalse(server.requests.contains("mojo/recharge_mobile.json"));
	}

	@Test
	public void serverRefusesARechargeAboveTheBalanceOrWithAWrongPassword() {
		user.amount = 50;
		user.payoutPassword = "pw123";
		signIn("1", true);
		click(main.findViewById(R.id.walletTR));
		Dialog recharge = dialog();
		type(R.id.mobileNumET, "9876543210");
		type(R.id.amountET, "20");
		type(R.id.mojoPasswordET, "nope");
		click(recharge.findViewById(R.id.rechargeTV));
		assertTrue(AppRun.message(), AppRun.message().contains("Wrong payout password."));
		dismissAlert();

		type(recharge, R.id.amountET, "80");
		type(recharge, R.id.mojoPasswordET, "pw123");
		click(recharge.findViewById(R.id.rechargeTV));
		assertTrue(AppRun.message(), AppRun.message().contains("Your wallet balance (50) is too low for a recharge of 80."));
		assertEquals(50.0, user.amount, 0.001);
		assertTrue(user.records("payouts").isEmpty());
	}

	@Test
	public void circleRechargeSendsTheOperatorAndCircleCodes() throws Exception {
		user.amount = 50;
		signIn("2", true);
		click(main.findViewById(R.id.walletTR));
		assertEquals(View.GONE, dialog().findViewById(R.id.operatorSP).getVisibility());
		assertEquals(View.GONE, dialog().findViewById(R.id.passwordTR).getVisibility());

		type(R.id.mobileNumET, "9876543210");
		type(R.id.amountET, "15");
		((Spinner) dialog().findViewById(R.id.acharyaOperatorSP)).setSelection(2);
		((Spinner) dialog().findViewById(R.id.acharyaCircleSP)).setSelection(4);
		click(dialog().findViewById(R.id.rechargeTV));

		assertEquals(35.0, user.amount, 0.001);
		assertEquals("9876543210 3 DL", user.records("payouts").get(0).getString("source"));
	}

	@Test
	public void internationalRechargeListsTheOperatorsAndTheirAmounts() throws Exception {
		user.amount = 50;
		signIn("3", true);
		click(main.findViewById(R.id.walletTR));
		Dialog recharge = dialog();
		assertEquals("+91", text(recharge.getWindow().getDecorView(), R.id.intCountryCodeTV));
		Spinner operators = (Spinner) recharge.findViewById(R.id.operatorSP);
		assertEquals(4, operators.getCount());		// "Select Any" and the country's three operators

		click(recharge.findViewById(R.id.rechargeTV));
		assertEquals(main.getString(R.string.enter_valid_number), ShadowToast.getTextOfLatestToast());
		type(R.id.intMobileNumET, "9123456789");
		click(recharge.findViewById(R.id.rechargeTV));
		assertEquals(main.getString(R.string.select_valid_operator), ShadowToast.getTextOfLatestToast());

		operators.setSelection(2);
		AppRun.settle();
		Spinner amounts = (Spinner) recharge.findViewById(R.id.acharyaCircleSP);
		assertEquals(3, amounts.getCount());
		operators.getOnItemSelectedListener().onItemSelected(operators, null, 2, 2);	// picked again before the
		operators.getOnItemSelectedListener().onItemSelected(operators, null, 2, 2);	// amounts came: listed once
		AppRun.settle();
		assertEquals(3, amounts.getCount());
		amounts.setSelection(1);
		click(recharge.findViewById(R.id.rechargeTV));

		assertEquals(20.0, user.amount, 0.001);
		JSONObject payout = user.records("payouts").get(0);
		assertEquals(30.0, payout.getDouble("amount"), 0.001);
		assertEquals("9123456789 Vodafone", payout.getString("source"));
	}

	@Test
	public void pickedContactFillsTheNumber() {
		AppRun.OneRow.column = Phone.NUMBER;
		AppRun.OneRow.value = "+91 98765 43210";
		Robolectric.setupContentProvider(AppRun.OneRow.class, "com.android.contacts");
		user.amount = 50;
		signIn("1", true);
		click(main.findViewById(R.id.walletTR));

		click(dialog().findViewById(R.id.pickContactIV));
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1003, pick.requestCode);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));

		assertEquals("9876543210", ((EditText) dialog().findViewById(R.id.mobileNumET)).getText().toString());
	}

	@Test
	public void catalogueShowsTheCountrysGiftCardsAndProductsAndTheirPayoutsTakeCoins() throws Exception {
		user.amount = 50;
		user.reward = 450;
		user.payoutPassword = "pw123";
		signIn("1", true);
		Dialog payouts = openOtherPayouts();
		Spinner countries = (Spinner) payouts.findViewById(R.id.countrySp);
		assertEquals("India", countries.getSelectedItem());
		assertEquals("Amazon giftcards\nPaytm payout\nFlipkart coupons\npaypal payout\n", payoutNames(payouts));
		select(countries, "United States");
		assertEquals("paypal payout\nAmazon giftcards\n", payoutNames(payouts));
		click(payouts.findViewById(R.id.productsTV));
		assertEquals("Power bank\n", AppRun.texts(payouts.findViewById(R.id.productRV)));
		select(countries, "India");
		assertEquals("Earphones\n", AppRun.texts(payouts.findViewById(R.id.productRV)));
		click(payouts.findViewById(R.id.giftcardTV));

		click(amount(payouts, "Amazon giftcards", "250"));		// 500 coins
		assertTrue(AppRun.message().startsWith(main.getString(R.string.sufficient_mojo_msg)));
		dismissAlert();
		click(amount(payouts, "Amazon giftcards", "100"));		// 200 coins
		type(R.id.etnewPass, "pw123");
		click(dialog().findViewById(R.id.btChange));
		assertTrue(AppRun.message(), AppRun.message().contains("Your Amazon payout request has been received."));
		assertEquals(250, user.reward);
		JSONObject payout = user.records("payouts").get(0);
		assertEquals("giftcard", payout.getString("mode"));
		assertEquals(100.0, payout.getDouble("amount"), 0.001);
		assertEquals(200, payout.getInt("coins"));
		dismissAlert();

		// a product at half its coins: the server counts the coins left
		click(payouts.findViewById(R.id.productsTV));
		click(((RecyclerView) payouts.findViewById(R.id.productRV)).getChildAt(0).findViewById(R.id.offerIV));
		click(dialog().findViewById(R.id.tvUpdateReferer));
		type(R.id.etnewPass, "pw123");
		click(dialog().findViewById(R.id.btChange));
		assertTrue(AppRun.message(), AppRun.message().contains("You need 400 coins for this payout; you have 250."));
		assertEquals(1, user.records("payouts").size());
	}

	@Test
	public void paypalPayoutNeedsThePayoutPasswordAndPaytmPayoutIsRecorded() throws Exception {
		user.reward = 600;
		user.amount = 50;
		user.payoutPassword = "pw123";
		signIn("1", true);
		Dialog payouts = openOtherPayouts();

		click(amount(payouts, "paypal payout", "5"));
		type(R.id.etoldPass, "ann@example.com");
		type(R.id.etnewPass, "wrong");
		click(dialog().findViewById(R.id.btChange));
		assertTrue(AppRun.message(), AppRun.message().contains("Wrong payout password."));
		assertEquals(600, user.reward);
		dismissAlert();

		click(amount(payouts, "Paytm payout", "50"));
		type(R.id.etoldPassPaytm, "9876543210");
		type(R.id.etnewPass, "pw123");
		click(dialog().findViewById(R.id.btChange));
		assertEquals(500, user.reward);
		JSONObject payout = user.records("payouts").get(0);
		assertEquals("paytm", payout.getString("mode"));
		assertEquals("Paytm 9876543210", payout.getString("source"));
	}

	@Test
	public void couponPayoutSendsTheOtpStepThenTheCode() throws Exception {
		user.reward = 600;
		user.amount = 50;
		signIn("1", true);
		Dialog payouts = openOtherPayouts();

		click(amount(payouts, "Flipkart coupons", "75"));
		assertEquals(View.VISIBLE, payouts.findViewById(R.id.otpRow).getVisibility());
		assertEquals(main.getString(R.string.coupon_payout), text(payouts.findViewById(R.id.otpRow), R.id.dialogTitle));
		type(payouts, R.id.etoldPass, "9876543210");
		click(payouts.findViewById(R.id.btChange));
		String sent = AppRun.message();
		assertTrue(sent, sent.contains("An OTP has been sent to 9876543210."));
		String otp = sent.replaceAll("(?s).*Your OTP is ([0-9]+).*", "$1");
		click(dialog().findViewById(R.id.dialogOkBtn));

		assertTrue(text(payouts.getWindow().getDecorView(), R.id.mobileTV).endsWith("9876543210"));
		type(payouts, R.id.etnewPass, otp);
		click(payouts.findViewById(R.id.btChange));
		assertTrue(AppRun.message(), AppRun.message().contains("Your Flipkart coupon code is FKC7Q2LM9X."));
		click(dialog().findViewById(R.id.dialogOkBtn));

		assertEquals(450, user.reward);
		assertEquals("coupon", user.records("payouts").get(0).getString("mode"));
		assertEquals("9876543210", new PreferenceStore(main).getMRupeeMobNum());

		// the next coupon's OTP refused for a missing verification: the screen is not left busy
		click(amount(payouts, "Flipkart coupons", "75"));
		type(payouts, R.id.etoldPass, "9876543210");
		click(payouts.findViewById(R.id.btChange));
		click(dialog().findViewById(R.id.dialogOkBtn));
		user.payoutVerificationType = "1";
		type(payouts, R.id.etnewPass, "123456");
		click(payouts.findViewById(R.id.btChange));
		assertTrue(AppRun.message(), AppRun.message().contains("Please verify your Google account to get payouts."));
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void googleAccountVerificationRunsBeforeTheRecharge() throws Exception {
		user.amount = 50;
		signIn("1", true);
		user.payoutVerificationType = "1";		// asked for after the sign-in: the server's refusal tells the app
		click(main.findViewById(R.id.walletTR));
		Dialog recharge = dialog();
		type(R.id.mobileNumET, "9876543210");
		type(R.id.amountET, "20");
		click(recharge.findViewById(R.id.rechargeTV));
		assertTrue(AppRun.message(), AppRun.message().contains("Please verify your Google account to get payouts."));
		dismissAlert();
		click(recharge.findViewById(R.id.rechargeTV));
		assertTrue(user.records("payouts").isEmpty());

		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1000, picker.requestCode);
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann.g@gmail.com"));
		AppRun.settle();

		assertTrue(server.requests.contains("oauth2/userinfo"));
		assertEquals("ann.g@gmail.com", new PreferenceStore(main).getPayoutEmailId());
		assertEquals(30.0, user.amount, 0.001);
		assertEquals(1, user.records("payouts").size());
	}

	@Test
	public void mobileVerificationRunsBeforeTheRecharge() throws Exception {
		user.amount = 50;
		user.payoutVerificationType = "2";
		signIn("1", true);
		click(main.findViewById(R.id.walletTR));
		type(R.id.mobileNumET, "9876543210");
		type(R.id.amountET, "20");
		click(dialog().findViewById(R.id.rechargeTV));

		AlertDialog verify = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppRun.message().contains(main.getString(R.string.mobile_verificaton_signup_msg)));
		editText(verify.getWindow().getDecorView()).setText("99001");	// refused: not kept, asked again
		click(verify.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("", new PreferenceStore(main).getPayoutMobileNum());
		verify = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(verify.getWindow().getDecorView()).setText("9876543210");
		click(verify.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(server.requests.contains("mojo/mobile_confirmation.json"));
		assertEquals("9876543210", new PreferenceStore(main).getPayoutMobileNum());

		// confirmed: the recharge asked for goes on, nothing asked again
		assertTrue(AppRun.message(), AppRun.message().contains("Recharge of 20 to 9876543210 is successful."));
		assertEquals(30.0, user.amount, 0.001);
		assertEquals(1, user.records("payouts").size());
	}

	@Test
	public void payoutsWaitForTheRatePrompt() {
		user.amount = 50;
		signIn("1", false);
		click(main.findViewById(R.id.walletTR));
		Dialog recharge = dialog();

		rateDialog(recharge, R.id.appirater_rate_later_button);
		assertFalse(dialog().isShowing());
		rateDialog(recharge, R.id.appirater_cancel_button);	// "later" kept payouts locked
		assertFalse(dialog().isShowing());
		rateDialog(recharge, R.id.appirater_rate_button);	// so did "no"

		assertEquals("market://details?id=free.data.mobile", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(new PreferenceStore(main).isReviewGiven());
		ShadowToast.reset();
		click(recharge.findViewById(R.id.rechargeTV));
		assertEquals(main.getString(R.string.enter_valid_number), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void staleSessionEndsInSignIn() {
		user.totalData = 300;
		signIn("1", true);
		user.newSession();

		click(main.findViewById(R.id.dataTR));

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	// signs in with the recharge form active_api chooses; reviewed: the app was rated, so payouts are open
	private void signIn(String activeApi, boolean reviewed) {
		try {
			server.catalogue().getJSONObject("settings").put("active_api", activeApi);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		main = AppRun.startSignedIn("ann@example.com", "secret1");
		new PreferenceStore(main).setReviewGiven(reviewed);
	}

	private static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(item)) {
				spinner.setSelection(i);
				AppRun.settle();
				return;
			}
		}
		throw new AssertionError("no " + item);
	}

	private Dialog openOtherPayouts() {
		click(main.findViewById(R.id.walletTR));
		click(dialog().findViewById(R.id.otherPayoutsTV));
		return dialog();
	}

	// the names of the gift card rows shown
	private static String payoutNames(Dialog payouts) {
		ViewGroup rows = (ViewGroup) payouts.findViewById(R.id.giftcardParentLL);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.append(text(rows.getChildAt(i), R.id.giftcardNameTV)).append('\n');
		}
		return names.toString();
	}

	// the page of the named gift card row that shows the amount
	private static View amount(Dialog payouts, String name, String amount) {
		ViewGroup rows = (ViewGroup) payouts.findViewById(R.id.giftcardParentLL);
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup pager = (ViewGroup) rows.getChildAt(i).findViewById(R.id.payoutPager);
			for (int page = 0; page < pager.getChildCount(); page++) {
				ViewGroup card = (ViewGroup) pager.getChildAt(page);
				if (text(rows.getChildAt(i), R.id.giftcardNameTV).equals(name) && AppRun.texts(card).equals(amount + "\n")) {
					return card.getChildAt(0);
				}
			}
		}
		throw new AssertionError("no amount " + amount + " of " + name);
	}

	// a tap on recharge shows the rate dialog; tapped button closes it
	private void rateDialog(Dialog recharge, int button) {
		click(recharge.findViewById(R.id.rechargeTV));
		assertTrue(AppRun.message(), AppRun.message().startsWith(main.getString(R.string.rate_mojo)));
		click(dialog().findViewById(button));
	}

	private void assertRechargeRefused(int message) {
		click(dialog().findViewById(R.id.rechargeTV));
		assertEquals(main.getString(message), ShadowToast.getTextOfLatestToast());
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void dismissAlert() {
		ShadowDialog.getLatestDialog().dismiss();
		AppRun.settle();
	}

	private static void type(int id, String value) {
		type(dialog(), id, value);
	}

	private static void type(Dialog dialog, int id, String value) {
		((EditText) dialog.findViewById(id)).setText(value);
	}

	private static void click(View view) {
		assertTrue(view.performClick());
		AppRun.settle();
	}

	private static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText field = editText(((ViewGroup) view).getChildAt(i));
			if (field != null) {
				return field;
			}
		}
		return null;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
