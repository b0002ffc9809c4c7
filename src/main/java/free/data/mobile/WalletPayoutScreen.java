/*
 * Builds and drives the wallet and payout dialogs: the balance view, the mobile recharge form,
 * data plan redemption, and an "other payouts" screen that shows giftcard pager rows and a product
 * carousel filtered by country. View references, adapters and lists are kept as fields, so an
 * entry method (showBalanceDialog, showRechargeDialog, showOtherPayouts or initWithActivity) has
 * to run first to set context and userPrefs before any click handler or task uses them. Requests
 * either go through ApiClient with a ResponseHandler or through AsyncTask subclasses that post
 * form-encoded pairs, and several of those tasks read the shared payloadParams field that the
 * submitting click handler fills just before execute. Payout and recharge clicks go through
 * PayoutHelper.checkPayout, with pendingAction and selectedOffer recording which flow asked.
 * handleActivityResult consumes results for request codes 1000 to 1003 when the host passes them
 * in.
 */
package free.data.mobile;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.digits.sdk.android.Digits;

import free.data.mobile.api.ApiClient;
import free.data.mobile.api.ResponseHandler;
import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BalanceAlert;
import free.data.mobile.utils.DealRequest;
import free.data.mobile.utils.GoogleSignIn;
import free.data.mobile.utils.LogUtils;
import free.data.mobile.utils.MessageUtil;
import free.data.mobile.utils.PayoutHelper;
import free.data.mobile.utils.PreferenceStore;
import free.data.mobile.utils.ResponseParser;
import free.data.mobile.utils.TextStyler;
import free.data.mobile.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that the recharge form's recharge button and contact-picker icon
 * both reach the single onClick below, which switches on the view id.
 */
public class WalletPayoutScreen implements OnClickListener {
	public final String giftsType = "gifts";
	public final String rechargesType = "recharges";
	/**
	 * Name given to the placeholder operator that OperatorLoadTask puts at index 0 of
	 * operatorList. Position 0 means nothing is chosen, both to the operator spinner listener and
	 * to the recharge validation in onClick.
	 */
	public final String selectAnyLabel = "Select Any";
	public final String countryLabel = "Country";
	/**
	 * Replaced by every entry method and read by every handler and task, so it reflects the
	 * context of the dialog that was opened most recently.
	 */
	private PreferenceStore userPrefs;
	/**
	 * Shared by giftcard rows and the product adapter. It is built in setupPayoutViews and again
	 * in the GiftOfferAdapter constructor, both times with memory and disk caching and a 300 ms
	 * fade-in.
	 */
	public DisplayImageOptions imageOptions;
	private TextView countryCodeText, circleText;
	private EditText mobileNumEt, amountEt, mojoPasswordEt, intMobileNumEt;
	private Spinner operatorSpinner, acharyaCircleSpinner, acharyaOperatorSpinner;
	private TableRow acharyaCircleRow, amountRow, intNumberRow;
	/**
	 * Each map is read through the keys "country", "value" (an ArrayList<DealRequest> whose first
	 * entry must exist) and "imgUrl". filteredGiftcards is the same list object that offerAdapter
	 * renders, and filterProducts refills it in place.
	 */
	public ArrayList<LinkedHashMap<String, Object>> giftcards, filteredGiftcards;
	/**
	 * Only the keys are used: after a successful CountryLoadTask they become the country spinner
	 * entries, in the map's insertion order.
	 */
	public LinkedHashMap<String, String> countryMap;
	private RechargeValueAdapter rechargeValueAdapter;
	private OperatorAdapter operatorAdapter;
	/**
	 * After a load, index 0 holds the placeholder operator, so spinner positions equal list
	 * indices for RechargeTask and RechargeValuesTask.
	 */
	private ArrayList<Operator> operatorList;
	/**
	 * Backs acharyaCircleSpinner in international mode, where that spinner lists amounts instead
	 * of circles. RechargeValuesTask refills it each time a real operator is picked.
	 */
	private ArrayList<RechargeValue> rechargeValues;
	/**
	 * Offer remembered, together with pendingAction, when a pager card or an offer-dialog option
	 * starts the verification check.
	 */
	public DealRequest selectedOffer;
	private TextView giftcardTab, productsTab;
	private RecyclerView productRecycler;
	private LinearLayout giftcardContainer, productContainer;
	private Spinner countrySpinner;
	/**
	 * Switches setupVerificationFields and its submit handler between step one (mobile and
	 * password, sent to OtpVerifyTask) and step two (OTP entry, sent to MrupeePayoutTask or
	 * PayoutSubmitTask). A status "1" verification reply sets it, and confirming the final reply's
	 * dialog clears it.
	 */
	private boolean otpSent = false;
	/**
	 * Number captured when step one is submitted. It is sent with the OTP in step two and saved as
	 * the stored number after a status "1" final reply.
	 */
	private String otpMobile;
	private GiftOfferAdapter offerAdapter;
	private ArrayList<String> countryNames;
	private ArrayAdapter<String> countryAdapter;
	/**
	 * Cast to Activity and to MainFragmentActivity throughout, so it has to be a
	 * MainFragmentActivity. Every entry method overwrites it.
	 */
	private Context context;
	public TextView titleText, mobileLabel, oldPassLabel, newPassLabel;
	public EditText mobileEt, newPassEt;
	/**
	 * Shared request body. Each submit handler assigns a fresh list and then starts a task whose
	 * doInBackground posts whatever list the field holds when that background step runs.
	 */
	private ArrayList<NameValuePair> payloadParams;
	public Button submitBtn, cancelBtn;
	public TableRow otpRow;
	// which payout flow started the current verification check: 1 recharge, 2 pager amount, 3 offer dialog
	public int pendingAction = 0;
	/**
	 * Shown in place of a payout or recharge when no review is recorded and payouts are not
	 * unlocked.
	 */
	private BalanceAlert ratePrompt;
	public String selectedCountry;
	/**
	 * Every entry method attaches it to this screen. After a status "3" reply with verification
	 * type "1", its accountName is cleared.
	 */
	public GoogleSignIn accountHelper;

	public WalletPayoutScreen() {

	}

	/**
	 * Shows the stored data total in MB when showData is true, otherwise the wallet balance with a
	 * minimum-recharge note. Nothing is requested from the server, and the dialog's recharge text
	 * only closes it.
	 */
	public void showBalanceDialog(Context context, boolean showData) {
		this.context = context;
		final Dialog dialog = new CustomAlertDialog(
				context,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				R.color.white, true);
		// The cast throws ClassCastException unless context is an Activity; the other dialog
		// builders below make the same cast.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View view = inflater.inflate(R.layout.wallet_layout, null);
		LinearLayout contentArea = (LinearLayout) dialog.findViewById(R.id.content_frame);
		contentArea.addView(view);
		dialog.show();
		// Rebuilt for every dialog so that the preferences, the rate prompt and the sign-in helper
		// are tied to the context that was just passed in.
		userPrefs = new PreferenceStore(context);
		ratePrompt = new BalanceAlert(context);
		accountHelper = GoogleSignIn.attach(WalletPayoutScreen.this);

		TextView balanceTv = (TextView) dialog.findViewById(R.id.amountTV),
				rechargeBtn = (TextView) dialog.findViewById(R.id.rechargeTV),
				messageTV = (TextView) dialog.findViewById(R.id.walletMsgTV);

		if (showData) {
			dialog.setTitle(this.context.getString(R.string.data));
			balanceTv.setText(userPrefs.getTotalData() + " MB");
			messageTV.setText("You must have minimum 100 MB to redeem data balance to your wallet.");
		} else {
			dialog.setTitle(this.context.getString(R.string.wallet));
			balanceTv.setText(Html.fromHtml(userPrefs.getUserBalance()));
			// When the currency code is "mojo" in any case, or empty, the rupee HTML entity
			// replaces it. For example, code "USD" with a minimum recharge of 50 reads "USD 50",
			// while code "" reads the rupee sign followed by 50.
			messageTV
					.setText(Html
							.fromHtml("You need to have a minimum balance of "
									+ ((userPrefs.getCurrencyCode()
											.equalsIgnoreCase("mojo"))
											|| (userPrefs.getCurrencyCode()).equals("") ? "&#8377;"
											: userPrefs.getCurrencyCode())
									+ " "
									+ userPrefs.getMinRecharge()
									+ " in your wallet to recharge."));
		}

		// This button only closes the dialog; it starts no recharge.
		rechargeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextStyler.applyFont(balanceTv, this.context);

	}

	/**
	 * Opens the recharge form and hands it to setupRechargeView. RechargeTask later reads the
	 * views that are captured there.
	 */
	public void showRechargeDialog(Context context, String mobile) {
		this.context = context;
		final Dialog dialog = new CustomAlertDialog(
				context,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				R.color.white, true);
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View view = inflater.inflate(R.layout.recharge_layout, null);
		LinearLayout contentArea = (LinearLayout) dialog.findViewById(R.id.content_frame);
		contentArea.addView(view);
		dialog.show();
		userPrefs = new PreferenceStore(context);
		ratePrompt = new BalanceAlert(context);
		accountHelper = GoogleSignIn.attach(this);
		setupRechargeView(view, dialog);

	}

	/**
	 * Picks one of three layouts from preferences, checked in this order: acharya (mobile field,
	 * acharya operator and circle spinners), international (server-loaded operators, amount list,
	 * international number), or otherwise the plain operator spinner with mobile and amount
	 * fields. onClick and RechargeTask test the flags in the same order, so they have to stay
	 * unchanged between showing the form and submitting it.
	 */
	private void setupRechargeView(View layout, final Dialog dialog) {
		dialog.setTitle("Recharge<br><br>" + "<big>"
				+ (userPrefs.getUserBalance()) + "</big>");

		// The password row is shown only for secured payouts; onClick requires a password in
		// exactly that case.
		if (userPrefs.isPayoutSecured()) {
			TableRow passwordRow = (TableRow) layout
					.findViewById(R.id.passwordTR);
			passwordRow.setVisibility(View.VISIBLE);
		} else {
			TableRow passwordRow = (TableRow) layout
					.findViewById(R.id.passwordTR);
			passwordRow.setVisibility(View.GONE);
		}

		TextView rechargeBtn = (TextView) layout
				.findViewById(R.id.rechargeTV), otherPayoutBtn = (TextView) layout
				.findViewById(R.id.otherPayoutsTV);
		ImageView pickContactBtn = (ImageView) layout
				.findViewById(R.id.pickContactIV);
		// All three views route to onClick, but the other-payouts button's listener is replaced
		// further down.
		rechargeBtn.setOnClickListener(WalletPayoutScreen.this);
		otherPayoutBtn.setOnClickListener(WalletPayoutScreen.this);
		pickContactBtn.setOnClickListener(this);

		mojoPasswordEt = (EditText) layout
				.findViewById(R.id.mojoPasswordET);
		mobileNumEt = (EditText) layout
				.findViewById(R.id.mobileNumET);
		amountEt = (EditText) layout.findViewById(R.id.amountET);
		operatorSpinner = (Spinner) layout
				.findViewById(R.id.operatorSP);
		acharyaCircleSpinner = (Spinner) layout
				.findViewById(R.id.acharyaCircleSP);
		acharyaOperatorSpinner = (Spinner) layout
				.findViewById(R.id.acharyaOperatorSP);
		acharyaCircleRow = (TableRow) layout
				.findViewById(R.id.acharyaCircleTR);
		circleText = (TextView) layout.findViewById(R.id.circleTV);
		amountRow = (TableRow) layout.findViewById(R.id.amountTR);
		intNumberRow = (TableRow) layout.findViewById(R.id.intNumberTR);
		countryCodeText = (TextView) layout.findViewById(R.id.intCountryCodeTV);
		intMobileNumEt = (EditText) layout.findViewById(R.id.intMobileNumET);

		// Fresh lists for every form. The adapters keep these same list objects, so later tasks
		// change them in place and then call notifyDataSetChanged.
		rechargeValues = new ArrayList<RechargeValue>();
		operatorList = new ArrayList<Operator>();
		operatorAdapter = new OperatorAdapter(operatorList);
		rechargeValueAdapter = new RechargeValueAdapter(rechargeValues);

		// The acharya flag wins when both flags are set, because it is tested first here, in
		// onClick and in RechargeTask.
		if (userPrefs.isAcharyaRechargeVisible()) {
			acharyaCircleRow.setVisibility(View.VISIBLE);
			acharyaOperatorSpinner.setVisibility(View.VISIBLE);
			mobileNumEt.setVisibility(View.VISIBLE);
			operatorSpinner.setVisibility(View.GONE);
			intNumberRow.setVisibility(View.GONE);
		} else if (userPrefs.isInternationalRechargeVisible()) {

			setupOperatorViews();
		} else {
			intNumberRow.setVisibility(View.GONE);
			acharyaCircleRow.setVisibility(View.GONE);
			acharyaOperatorSpinner.setVisibility(View.GONE);
			operatorSpinner.setVisibility(View.VISIBLE);
			mobileNumEt.setVisibility(View.VISIBLE);
		}

		// Replaces the listener set above, so this button closes the form and opens the
		// other-payouts screen instead of reaching onClick.
		otherPayoutBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				dialog.dismiss();
				showOtherPayouts(WalletPayoutScreen.this.context);
			}
		});
	}

	/**
	 * Reuses the circle row and spinner to list recharge amounts: the circle label becomes the
	 * amount label and the free-text amount row is hidden. Operators are loaded only when
	 * operatorList is empty, which is always true here because setupRechargeView has just
	 * recreated it.
	 */
	private void setupOperatorViews() {
		circleText.setText(context.getString(R.string.amount));
		acharyaCircleRow.setVisibility(View.VISIBLE);
		amountRow.setVisibility(View.GONE);
		acharyaOperatorSpinner.setVisibility(View.GONE);
		operatorSpinner.setVisibility(View.VISIBLE);
		mobileNumEt.setVisibility(View.GONE);
		intNumberRow.setVisibility(View.VISIBLE);
		operatorSpinner.setAdapter(operatorAdapter);
		acharyaCircleSpinner.setAdapter(rechargeValueAdapter);
		operatorSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view,
							int position,
							long id) {
						// Position 0 is the "Select Any" placeholder, so no amounts are fetched
						// for it. The list is cleared first so that the previous operator's
						// amounts are gone while the request runs.
						if (position > 0) {
							rechargeValues.removeAll(rechargeValues);
							rechargeValueAdapter.notifyDataSetChanged();
							RechargeValuesTask task = new RechargeValuesTask();
							task.execute();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		if (operatorList != null && operatorList.size() == 0) {
			OperatorLoadTask task = new OperatorLoadTask();
			task.execute();
		}
	}

	/**
	 * Entry point for the data plans flow. It sets the context and preferences and starts the plan
	 * request; the dialog appears only once the reply arrives.
	 */
	public void initWithActivity(MainFragmentActivity activity) {
		context = activity;
		userPrefs = new PreferenceStore(activity);
		showDataPlans(activity);
	}

	/**
	 * Adds one plan row to parentLayout. A plan larger than the user's stored data total is greyed
	 * out and gets no redeem action. For example, with a total of 150 MB, a 200 MB plan is greyed,
	 * while a 100 MB plan gets a listener that redeems by the plan's "id".
	 */
	private void addDataPlanRow(final MainFragmentActivity activity, LinearLayout parentLayout, final JSONObject dataPlanJson, final Dialog dialog) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.custom_data_plan_row, null);
		int dataInMb;
		// A missing or empty "data_in_mb" counts as 0. Any other non-numeric value throws here,
		// and the stored total throws on the next line, which ends the plan loop in the empty
		// catch inside showDataPlans.
		dataInMb = (dataPlanJson.optString("data_in_mb").equals("")) ? 0 : Integer.parseInt(dataPlanJson.optString("data_in_mb"));
		int userTotalData = Integer.parseInt(userPrefs.getTotalData());
		TextView dataTv, amountTv, redeemTv;
		dataTv = (TextView) view.findViewById(R.id.dataTV);
		amountTv = (TextView) view.findViewById(R.id.amountTV);
		redeemTv = (TextView) view.findViewById(R.id.redeemTV);
		dataTv.setText(dataInMb + " MB");
		String amount = dataPlanJson.optString("data_price");
		// With a "mojo" or empty currency, the price shows beside the coin drawable; otherwise it
		// is prefixed with the currency code and rendered as HTML.
		if (userPrefs.getCurrencyCode().equalsIgnoreCase("mojo")
				|| userPrefs.getCurrencyCode().equals("")) {

			Drawable mDrawable = activity.getResources().getDrawable(R.drawable.menu_coin);
			amountTv.setCompoundDrawablesWithIntrinsicBounds(mDrawable, null, null, null);
			amountTv.setText(amount);

		} else {
			amountTv.setText(Html.fromHtml(userPrefs.getCurrencyCode() + " "
					+ amount));
		}
		if (dataInMb > userTotalData) {
			redeemTv.setVisibility(View.INVISIBLE);
			dataTv.setTextColor(activity.getResources().getColor(R.color.gray_d));
			amountTv.setTextColor(activity.getResources().getColor(R.color.gray_d));
		} else {
			redeemTv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					redeemDataPlan(activity, dataPlanJson.optString("id"), dialog);
				}
			});
		}
		parentLayout.addView(view);

	}

	/**
	 * Posts auth_token, token and userId to the base URL joined with the data plan path. Status
	 * "1" builds the plan dialog, "2" reports an expired session, and any other status shows the
	 * server's "message". Exceptions thrown while parsing are logged or swallowed, so in that case
	 * the only visible outcome is that the progress indicator is hidden.
	 */
	private void showDataPlans(final MainFragmentActivity activity) {
		activity.showProgress();
		ApiClient apiClient = new ApiClient();
		final PreferenceStore preferenceStore = new PreferenceStore(activity);
		ArrayList<NameValuePair> payloadParams = new ArrayList<NameValuePair>();
		payloadParams.add(new BasicNameValuePair("auth_token", preferenceStore
				.getAuthToken()));
		payloadParams.add(new BasicNameValuePair("token", preferenceStore
				.getAccessToken()));
		payloadParams.add(new BasicNameValuePair("userId", preferenceStore
				.getUserId()));
		String url = preferenceStore.getBaseUrl()
				+ preferenceStore.getDataRechargePlanUrl();
		apiClient.post(activity, url, payloadParams,
				new ResponseHandler() {

					@Override
					public void onResponse(String response) {
						if (activity != null) {
							if (response != null) {
								String message;
								String status;
								try {
									JSONObject jsonObject = new JSONObject(response);
									status = jsonObject.getString("status");
									if (status.equals("1")) {
										try {
											// If "response" is missing, optJSONArray returns null
											// and the resulting NullPointerException lands in the
											// empty catch below, so no dialog is shown.
											JSONArray plansList = jsonObject.optJSONArray("response");
											ArrayList<JSONObject> dataPlans = new ArrayList<JSONObject>();
											for (int i = 0; i < plansList.length(); i++) {
												dataPlans.add(plansList.getJSONObject(i));
											}
											// The dialog is built only after every plan has
											// parsed, so a malformed entry means no dialog at all
											// rather than a partial list.
											final CustomAlertDialog dialog = new CustomAlertDialog(
													activity,
													0.78F,
													R.color.white, true);
											View layout = activity.getLayoutInflater().inflate(R.layout.wallet_layout, null);
											LinearLayout contentArea = (LinearLayout) dialog.findViewById(R.id.content_frame);
											contentArea.addView(layout);
											View exclamationIv = dialog.findViewById(R.id.exlamatoryIV);
											exclamationIv.setVisibility(View.GONE);
											// Hides the wallet layout's recharge area and warning
											// icon; the plan rows added to dataPlanLL take their
											// place.
											dialog.findViewById(R.id.rechargeBtnRL).setVisibility(View.GONE);
											dialog.setTitle(WalletPayoutScreen.this.context.getString(R.string.data));
											TextView balanceTv, messageTV;
											balanceTv = (TextView) layout.findViewById(R.id.amountTV);
											messageTV = (TextView) layout.findViewById(R.id.walletMsgTV);
											messageTV.setLineSpacing(2, 1);
											messageTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
											messageTV.setGravity(Gravity.CENTER);
											balanceTv.setText(preferenceStore.getTotalData() + " MB");
											messageTV.setText("Your data is converted in Rupees here. Once converted it will show in your wallet. You can recharge your number with any amount.");

											LinearLayout dataPlanLL;
											dataPlanLL = (LinearLayout) dialog.findViewById(R.id.dataPlanLL);
											dataPlanLL.setVisibility(View.VISIBLE);
											for (int i = 0; i < dataPlans.size(); i++) {
												addDataPlanRow(activity, dataPlanLL, dataPlans.get(i), dialog);
											}
											activity.hideProgress();
											dialog.show();
										} catch (Exception ex) {

										}
									} else if (status.equals("2")) {
										AlertUtils.showSessionExpired(activity);
									} else {
										message = jsonObject.getString("message");
										AlertUtils.showMessage(activity, message, true);
									}
								} catch (Exception e) {
									LogUtils.logWarning(e.getMessage());
								}
							} else {
								AlertUtils.showNoInternet(activity);
							}
							activity.hideProgress();
						}
					}
				});

	}

	/**
	 * Posts the chosen plan_id with the usual auth fields. The plan dialog closes only on status
	 * "1"; on any other outcome it stays open behind the message.
	 */
	private void redeemDataPlan(final MainFragmentActivity activity, String planId, final Dialog planDialog) {
		activity.showProgress();
		ApiClient apiClient = new ApiClient();
		final PreferenceStore prefStore = new PreferenceStore(activity);
		ArrayList<NameValuePair> payloadParams = new ArrayList<NameValuePair>();
		payloadParams.add(new BasicNameValuePair("auth_token", prefStore.getAuthToken()));
		payloadParams.add(new BasicNameValuePair("token", prefStore.getAccessToken()));
		payloadParams.add(new BasicNameValuePair("userId", prefStore.getUserId()));
		payloadParams.add(new BasicNameValuePair("plan_id", planId));
		String url = prefStore.getBaseUrl() + prefStore.getRedeemDataUrl();
		apiClient.post(activity, url, payloadParams, new ResponseHandler() {
			@Override
			public void onResponse(String response) {
				if (activity != null) {
					if (response != null) {
						String status;
						try {
							JSONObject jsonObject = new JSONObject(response);
							status = jsonObject.getString("status");
							if (status.equals("1")) {
								// The reply's balance and data total are stored before
								// updateBalances so that the activity reads the new figures.
								prefStore.setUserBalance(jsonObject.optString("main_balance"));
								prefStore.setTotalData(jsonObject.optString("total_data"));
								activity.updateBalances();
								activity.hideProgress();
								planDialog.dismiss();
								Toast.makeText(activity, "Congratulations you have successfully redeemed data to your main balance.", Toast.LENGTH_LONG).show();
							} else if (status.equals("2")) {
								AlertUtils.showSessionExpired(activity);
							} else {
								AlertUtils.showMessage(activity, jsonObject.getString("message"), true);
							}
						} catch (Exception e) {
							LogUtils.logWarning(e.getMessage());
						}
					} else {
						AlertUtils.showNoInternet(activity);
					}
					activity.hideProgress();

				}

			}
		});

	}

	/**
	 * Every click disables the clicked view for 3000 ms to absorb repeated taps. This happens
	 * before the switch, so it applies to every view id, including ids that have no case.
	 */
	@Override
	public void onClick(final View v) {
		v.setEnabled(false);
		v.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (v != null) {
					v.setEnabled(true);
				}
			}
		}, 3000);
		switch (v.getId()) {

			// The picked contact comes back with request code 1003 through handleActivityResult,
			// which fills the number field. If starting the picker throws, a no-data field error
			// is shown instead.
			case R.id.pickContactIV:
				try {
					Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
							Uri.parse("content://contacts"));
					contactPickerIntent
							.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
					((Activity) context).startActivityForResult(contactPickerIntent,
							1003);
				} catch (Exception e) {
					MessageUtil.showFieldError(context, v,
							context.getString(R.string.no_data_found));
				}
				break;

			// Checks run in this order: the review/unlock gate, field checks that match the layout
			// chosen in setupRechargeView, the password when payouts are secured, and then
			// PayoutHelper. RechargeTask starts here only when checkPayout returns 0.
			case R.id.rechargeTV:
				if (!userPrefs.isReviewGiven() && !MainFragmentActivity.payoutUnlocked) {
					ratePrompt.show(true);
				} else {
					// In international mode only the number and the operator are checked; position
					// 0 is the placeholder operator.
					if (userPrefs.isInternationalRechargeVisible()) {
						if (intMobileNumEt.getText().length() == 0) {
							MessageUtil
									.showFieldError(
											context,
											v,
											context.getString(R.string.enter_valid_number));
							return;
						} else if (operatorSpinner.getSelectedItemPosition() == 0) {
							MessageUtil
									.showFieldError(
											context,
											v,
											context.getString(R.string.select_valid_operator));
							return;
						}
					} else {
						// The acharya and domestic layouts both need a number of exactly 10
						// characters and a non-empty amount. The amount gets no range check here.
						if (mobileNumEt.getText().length() != 10) {
							MessageUtil
									.showFieldError(
											context,
											v,
											context.getString(R.string.enter_valid_number));
							return;
						} else if (amountEt.getText().length() <= 0) {
							MessageUtil
									.showFieldError(
											context,
											v,
											context.getString(R.string.enter_valid_amount));

							return;
						}
					}
					if (userPrefs.isPayoutSecured()) {
						if (mojoPasswordEt.getText().length() <= 0) {
							MessageUtil
									.showFieldError(
											context,
											v,
											context.getString(R.string.enter_valid_password));
							return;
						}
					}
					// Recorded before the check, so pendingAction already names the recharge flow
					// whatever checkPayout returns.
					pendingAction = 1;
					int result = PayoutHelper.checkPayout(context, userPrefs,
							WalletPayoutScreen.this);
					if (result == 0) {
						RechargeTask task = new RechargeTask();
						task.execute();
					}
				}

				break;
		}
	}

	/**
	 * Opens the other-payouts dialog, refreshes the collaborators for this context and wires its
	 * views in setupPayoutViews.
	 */
	public void showOtherPayouts(Context context) {
		this.context = context;
		final CustomAlertDialog dialog = new CustomAlertDialog(
				context,
				0.6F,
				R.color.gray_e, true);
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View view = inflater.inflate(R.layout.other_payout_layout, null);
		LinearLayout contentArea = (LinearLayout) dialog.findViewById(R.id.content_frame);
		contentArea.addView(view);
		dialog.applyLayout();
		dialog.show();
		userPrefs = new PreferenceStore(context);
		ratePrompt = new BalanceAlert(context);
		accountHelper = GoogleSignIn.attach(this);
		setupPayoutViews(view);
	}

	/**
	 * Starts on the giftcard tab, where the disabled tab marks the active one. giftcards is
	 * recreated just above the load check, so CountryLoadTask always runs. Its reply fills the
	 * country spinner, and filtering then happens from the country listener.
	 */
	private void setupPayoutViews(View layout) {
		setupPasswordViews(layout);

		giftcardTab = (TextView) layout.findViewById(R.id.giftcardTV);
		productsTab = (TextView) layout.findViewById(R.id.productsTV);
		giftcardContainer = (LinearLayout) layout
				.findViewById(R.id.giftcardParentLL);
		productContainer = (LinearLayout) layout
				.findViewById(R.id.productParentLL);
		productRecycler = (RecyclerView) layout.findViewById(R.id.productRV);
		LinearLayoutManager manager = new LinearLayoutManager(context);
		manager.setOrientation(LinearLayoutManager.HORIZONTAL);
		productRecycler.setLayoutManager(manager);

		giftcards = new ArrayList<LinkedHashMap<String, Object>>();
		filteredGiftcards = new ArrayList<LinkedHashMap<String, Object>>();
		countryMap = new LinkedHashMap<String, String>();
		offerAdapter = new GiftOfferAdapter(filteredGiftcards);
		productRecycler.setAdapter(offerAdapter);

		countrySpinner = (Spinner) layout.findViewById(R.id.countrySp);
		countryNames = new ArrayList<String>();
		countryAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_dropdown_item, countryNames);
		countrySpinner.setAdapter(countryAdapter);

		countrySpinner.setOnItemSelectedListener(countrySelectedListener);

		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		giftcardTab.setEnabled(false);
		giftcardTab.setOnClickListener(tabClickListener);
		productsTab.setOnClickListener(tabClickListener);

		if ((giftcards.size() <= 0) || (PreferenceStore.rechargeGroups.size() <= 0)) {
			CountryLoadTask task = new CountryLoadTask();
			task.execute();
		}
	}

	/**
	 * A tab's enabled state doubles as its selection: the visible tab is disabled so it cannot be
	 * clicked again, and the country listener reads these flags to decide which list to refilter.
	 */
	View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.giftcardTV) {
				giftcardTab.setEnabled(false);
				productsTab.setEnabled(true);
				giftcardContainer.setVisibility(View.VISIBLE);
				productContainer.setVisibility(View.GONE);
				filterGiftcards();
			} else if (v.getId() == R.id.productsTV) {
				giftcardTab.setEnabled(true);
				productsTab.setEnabled(false);
				giftcardContainer.setVisibility(View.GONE);
				productContainer.setVisibility(View.VISIBLE);
				filterProducts();
			}
		}
	};
	/**
	 * Lets the spinner's first selection through the review gate. Later changes by a user with no
	 * review and no unlock snap back to position 0 and show the rate prompt.
	 */
	boolean firstSelection = true;
	/**
	 * Refilters whichever tab is active. selectedCountry is updated only on the products path.
	 */
	OnItemSelectedListener countrySelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent,
									View view,
									int position,
									long id) {
			if (!userPrefs.isReviewGiven()) {
				if (MainFragmentActivity.payoutUnlocked != true && !firstSelection) {
					countrySpinner.setSelection(0);
					ratePrompt.show(true);
					return;
				}
			}
			// Cleared only after the gate, so the first selection that passes is the one that
			// turns it off.
			firstSelection = false;
			if (!giftcardTab.isEnabled()) {
				filterGiftcards();
			} else if (!productsTab.isEnabled()) {
				selectedCountry = countrySpinner.getSelectedItem()
						.toString();
				filterProducts();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Code 1000 is the account picker: the chosen name goes to accountHelper and to the stored
	 * payout email, then sign-in starts with progress shown. Codes 1001 and 1002 are passed to
	 * accountHelper on RESULT_OK only. Code 1003 is the contact picker started from onClick.
	 */
	public void handleActivityResult(int requestCode,
									 int resultCode,
									 Intent data) {
		if (requestCode == 1000) {
			if (resultCode == Activity.RESULT_OK) {
				// The account name is stored both on the helper and as the payout email before
				// sign-in begins, so both hold the same value even if sign-in fails.
				accountHelper.accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				accountHelper.signIn(context);
				userPrefs.setPayoutEmailId(accountHelper.accountName);
				((MainFragmentActivity) context).showProgress();
			} else if (resultCode == Activity.RESULT_CANCELED) {

				Toast.makeText(context, "You must pick an account",
						Toast.LENGTH_SHORT).show();

			}
		} else if (requestCode == 1001
				|| requestCode == 1002) {
			if (resultCode == Activity.RESULT_OK) {

				accountHelper.onActivityResult(resultCode, data);
			}
		} else if (requestCode == 1003
				&& resultCode == Activity.RESULT_OK) {
			Uri contactUri = data.getData();
			// Only the NUMBER column is needed
			String[] projection = { Phone.NUMBER };

			// loadInBackground is called directly, so the query runs on the calling thread. Only
			// the NUMBER column of the first row is read.
			Cursor cursor = new CursorLoader(context, contactUri, projection,
					null, null, null).loadInBackground();
			cursor.moveToFirst();

			// Retrieve the phone number from the NUMBER column
			int column = cursor.getColumnIndex(Phone.NUMBER);
			String number = cursor.getString(column);
			cursor.close();

			// In international mode the number is formatted against the country prefix shown in
			// the form; otherwise it is formatted with an empty prefix.
			if (userPrefs.isInternationalRechargeVisible()) {
				intMobileNumEt.setText(MessageUtil.formatPhoneNumber(number,
						countryCodeText.getText().toString()));
			} else {
				mobileNumEt.setText(MessageUtil.formatPhoneNumber(number, ""));
			}
		}
	}

	/**
	 * Inflates one giftcard row: the brand image and HTML name come from the map, and a ViewPager
	 * shows the group's offers through GiftcardPagerAdapter. Rows are appended, so filterGiftcards
	 * clears giftcardContainer before calling this.
	 */
	private void addGiftcardRow(
			LinkedHashMap<String, Object> offersMap) {
		final ArrayList<DealRequest> offers = (ArrayList<DealRequest>) offersMap
				.get("value");
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_giftcard_row, null);
		ViewPager payoutPager = (ViewPager) layout.findViewById(R.id.payoutPager);

		// The gap between pager cards comes from a dimension resource, so it scales with screen
		// density.
		final int pageMargin = (int) context.getResources().getDimension(R.dimen.abc_action_bar_default_padding_material);
		payoutPager.setPageMargin(pageMargin);
		GiftcardPagerAdapter payoutPagerAdapter = new GiftcardPagerAdapter(offers);
		payoutPager.setAdapter(payoutPagerAdapter);

		ImageView imageView = (ImageView) layout
				.findViewById(R.id.giftcardImgIV);
		ImageLoader.getInstance().displayImage(
				(String) offersMap.get("imgUrl"), imageView, imageOptions);
		((TextView) layout.findViewById(R.id.giftcardNameTV)).setText(Html.fromHtml((String) offersMap.get("name")));
		giftcardContainer.addView(layout);

	}

	/**
	 * Reached from a pager card once checkPayout returns 0. It needs stored rewards of at least
	 * offer.goalReward, then picks a dialog: payMode "paypal", goalType "Paytm" (tested on
	 * goalType, not payMode), payMode "giftcard", or payMode "coupon". Any other mode shows the
	 * update-app message. The first three build payloadParams on submit and start
	 * PayoutRequestTask; coupon switches to the two-step OTP fields.
	 */
	public void requestPayout(DealRequest offer) {
		if (context != null) {
			((MainFragmentActivity) context).hideProgress();
			// For example, with 450 rewards against a goalReward of 500, the user gets the
			// insufficient-rewards message and no dialog.
			if (userPrefs.getRewards() >= offer.goalReward) {
				if (offer.payMode.equals("paypal")) {
					final Dialog dialog = new CustomAlertDialog(
							context,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							R.color.white, false);
					LayoutInflater inflater = ((Activity) context).getLayoutInflater();
					View view = inflater.inflate(R.layout.password_change, null);
					LinearLayout contentArea = (LinearLayout) dialog.findViewById(R.id.content_frame);
					contentArea.addView(view);

					dialog.setTitle(context.getString(R.string.payment_details));
					// Reuses the password_change layout: the "old password" field becomes the
					// email input and the "new password" field becomes the payout password.
					final EditText emailEt = (EditText) dialog
							.findViewById(R.id.etoldPass), passEt = (EditText) dialog
							.findViewById(R.id.etnewPass);

					TextView passTv = (TextView) dialog.findViewById(R.id.tvnewpass);

					((TextView) dialog.findViewById(R.id.tvoldpass))
							.setText(context.getString(R.string.paypal_email));
					emailEt.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					passEt.setText("");
					emailEt.setText(userPrefs.getPaypalEmail());

					passTv.setText(context.getString(R.string.mojo_password));

					final Button submitBtn = (Button) dialog
							.findViewById(R.id.btChange),
							cancelBtn = (Button) dialog
									.findViewById(R.id.btCancel);
					submitBtn.setText(context.getString(R.string.payout));

					// When payouts are unsecured the password field is hidden but still sent, as
					// an empty string.
					if (!userPrefs.isPayoutSecured()) {
						passTv.setVisibility(View.GONE);
						passEt.setVisibility(View.GONE);
					}

					submitBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// A new list replaces the field, so PayoutRequestTask posts exactly
							// these pairs.
							payloadParams = new ArrayList<NameValuePair>();
							payloadParams.add(new BasicNameValuePair("user_id",
									userPrefs.getUserId()));
							payloadParams.add(new BasicNameValuePair("pay_mode",
									offer.payMode));
							payloadParams.add(new BasicNameValuePair(
									"paypal_email", emailEt.getText()
									.toString()));
							payloadParams.add(new BasicNameValuePair("password",
									passEt.getText().toString()));
							payloadParams.add(new BasicNameValuePair("goalType",
									offer.goalType));
							payloadParams.add(new BasicNameValuePair("goalId", offer.goalId
									+ ""));
							payloadParams.add(new BasicNameValuePair("token", userPrefs.getAccessToken()));
							payloadParams.add(new BasicNameValuePair("auth_token", userPrefs.getAuthToken()));
							payloadParams.add(new BasicNameValuePair("emailVerified",
									userPrefs.getPayoutEmailId()));
							payloadParams.add(new BasicNameValuePair("mailVerifedCode",
									userPrefs.getPayoutEmailUserId()));

							payloadParams.add(new BasicNameValuePair("mobile_verified",
									userPrefs.getPayoutMobileNum()));
							payloadParams.add(new BasicNameValuePair("mobile_code",
									userPrefs.getPayoutMobileId()));
							PayoutRequestTask task = new PayoutRequestTask();
							task.execute();

							dialog.dismiss();

						}
					});
					cancelBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else if (offer.goalType.equals("Paytm")) {
					final Dialog dialog = new CustomAlertDialog(
							context,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							R.color.white, false);
					LayoutInflater inflater = ((Activity) context).getLayoutInflater();
					View view = inflater.inflate(R.layout.password_change, null);
					LinearLayout contentArea = (LinearLayout) dialog.findViewById(R.id.content_frame);
					contentArea.addView(view);
					dialog.setTitle(context.getString(R.string.payment_details));
					dialog.findViewById(R.id.etoldPass).setVisibility(View.GONE);
					dialog.findViewById(R.id.paytmSpl).setVisibility(View.VISIBLE);
					// The Paytm entry uses its own input field, but it is prefilled from the
					// stored PayPal email like the branch above.
					final EditText emailEt = (EditText) dialog.findViewById(R.id.etoldPassPaytm), passEt = (EditText) dialog
							.findViewById(R.id.etnewPass);

					TextView passTv = (TextView) dialog.findViewById(R.id.tvnewpass);

					((TextView) dialog.findViewById(R.id.tvoldpass))
							.setText(context.getString(R.string.paytm_email));
					emailEt.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					passEt.setText("");
					emailEt.setText(userPrefs.getPaypalEmail());

					passTv.setText(context.getString(R.string.mojo_password));

					final Button submitBtn = (Button) dialog
							.findViewById(R.id.btChange),
							cancelBtn = (Button) dialog
									.findViewById(R.id.btCancel);
					submitBtn.setText(context.getString(R.string.payout));

					if (!userPrefs.isPayoutSecured()) {
						passTv.setVisibility(View.GONE);
						passEt.setVisibility(View.GONE);
					}

					final TextView numberTV = (TextView) dialog.findViewById(R.id.numberTV);
					emailEt.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s,
								int start,
								int before,
								int count) {
							// StringUtils.isNumeric is false for empty text, so the number hint
							// hides when the field is cleared and shows again for input such as
							// "98765".
							if (StringUtils.isNumeric(s)) {
								numberTV.setVisibility(View.VISIBLE);
							} else {
								numberTV.setVisibility(View.GONE);
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start,
								int count,
								int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});
					submitBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							payloadParams = new ArrayList<NameValuePair>();
							payloadParams.add(new BasicNameValuePair("user_id",
									userPrefs.getUserId()));
							payloadParams.add(new BasicNameValuePair("pay_mode",
									"paytm"));
							// The Paytm entry is sent under the "paypal_email" key, the same key
							// the PayPal branch uses.
							payloadParams.add(new BasicNameValuePair(
									"paypal_email", emailEt.getText()
									.toString()));
							payloadParams.add(new BasicNameValuePair("password",
									passEt.getText().toString()));
							payloadParams.add(new BasicNameValuePair("goalType",
									offer.goalType));
							payloadParams.add(new BasicNameValuePair("goalId", offer.goalId
									+ ""));
							payloadParams.add(new BasicNameValuePair("token", userPrefs.getAccessToken()));
							payloadParams.add(new BasicNameValuePair("auth_token", userPrefs.getAuthToken()));
							payloadParams.add(new BasicNameValuePair("emailVerified",
									userPrefs.getPayoutEmailId()));
							payloadParams.add(new BasicNameValuePair("mailVerifedCode",
									userPrefs.getPayoutEmailUserId()));

							payloadParams.add(new BasicNameValuePair("mobile_verified",
									userPrefs.getPayoutMobileNum()));
							payloadParams.add(new BasicNameValuePair("mobile_code",
									userPrefs.getPayoutMobileId()));
							PayoutRequestTask task = new PayoutRequestTask();
							task.execute();

							dialog.dismiss();

						}
					});
					cancelBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else if (offer.payMode.equals("giftcard")) {
					final Dialog dialog = new CustomAlertDialog(
							context,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							R.color.white, false);
					LayoutInflater inflater = ((Activity) context).getLayoutInflater();
					View view = inflater.inflate(R.layout.password_change, null);
					LinearLayout contentArea = (LinearLayout) dialog.findViewById(R.id.content_frame);
					contentArea.addView(view);

					dialog.setTitle(context.getString(R.string.payment_details));

					((EditText) dialog.findViewById(R.id.etoldPass))
							.setVisibility(View.GONE);
					((TextView) dialog.findViewById(R.id.tvoldpass))
							.setVisibility(View.GONE);
					// Only the password input stays visible; the email field and its label are
					// hidden above.
					final EditText passEt = (EditText) dialog
							.findViewById(R.id.etnewPass);

					final TextView newPasswordTV = (TextView) dialog.findViewById(R.id.tvnewpass);

					newPasswordTV.setText(context
							.getString(R.string.enter_mojo_password));

					final Button submitBtn = (Button) dialog
							.findViewById(R.id.btChange),
							cancelBtn = (Button) dialog
									.findViewById(R.id.btCancel);
					submitBtn.setText(context.getString(R.string.payout));

					submitBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// When payouts are unsecured the field is preset to "1" and hidden
							// further down, so this check passes and "1" is sent as the password.
							if (!passEt.getText().toString().equals("")) {
								payloadParams = new ArrayList<NameValuePair>();
								payloadParams.add(new BasicNameValuePair("user_id",
										userPrefs.getUserId()));
								payloadParams.add(new BasicNameValuePair(
										"pay_mode", offer.payMode));
								payloadParams.add(new BasicNameValuePair(
										"goalType", offer.goalType));
								payloadParams.add(new BasicNameValuePair(
										"password", passEt.getText()
										.toString()));
								payloadParams.add(new BasicNameValuePair(
										"goalId",
										offer.goalId + ""));
								payloadParams.add(new BasicNameValuePair("token", userPrefs.getAccessToken()));
								payloadParams.add(new BasicNameValuePair("auth_token", userPrefs.getAuthToken()));
								payloadParams.add(new BasicNameValuePair("emailVerified",
										userPrefs.getPayoutEmailId()));
								payloadParams.add(new BasicNameValuePair("mailVerifedCode",
										userPrefs.getPayoutEmailUserId()));

								payloadParams.add(new BasicNameValuePair("mobile_verified",
										userPrefs.getPayoutMobileNum()));
								payloadParams.add(new BasicNameValuePair("mobile_code",
										userPrefs.getPayoutMobileId()));
								PayoutRequestTask task = new PayoutRequestTask();
								task.execute();
								dialog.dismiss();
							} else {
								Toast.makeText(context,
										context.getString(R.string.enter_valid_password),
										Toast.LENGTH_LONG).show();
							}
						}
					});
					cancelBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					// Unsecured payouts turn the dialog into a confirmation titled "information",
					// using the hidden preset password.
					if (userPrefs.isPayoutSecured()) {
						dialog.show();
					} else {
						((TextView) dialog.findViewById(R.id.dialogTitle))
								.setText(context
										.getString(R.string.information));
						newPasswordTV.setText(context.getString(R.string.want_payout));
						passEt.setText("1");
						passEt.setVisibility(View.GONE);
						dialog.show();
					}
				} else if (offer.payMode.equals("coupon")) {
					// titleText and otpRow belong to the other-payouts layout bound by
					// setupPasswordViews, so this branch works only after showOtherPayouts has
					// run.
					titleText.setText(context.getString(R.string.coupon_payout));
					setupVerificationFields(offer);
				} else {
					AlertUtils
							.showMessage(context,
									context.getString(R.string.update_app_avail_service_msg),
									true);
				}
			} else {
				AlertUtils.showMessage(context,
						context.getString(R.string.sufficient_mojo_msg),
						false);
			}
		}
	}

	/**
	 * Binds the shared mobile and password fields of the payout layout.
	 */
	private void setupPasswordViews(View layout) {
		otpRow = (TableRow) layout.findViewById(R.id.otpRow);
		titleText = (TextView) layout.findViewById(R.id.dialogTitle);
		mobileLabel = (TextView) layout.findViewById(R.id.mobileTV);
		oldPassLabel = (TextView) layout.findViewById(R.id.tvoldpass);
		oldPassLabel.setGravity(Gravity.CENTER);
		((LinearLayout) oldPassLabel.getParent()).setGravity(Gravity.CENTER);
		mobileEt = (EditText) layout.findViewById(R.id.etoldPass);
		mobileEt.setInputType(InputType.TYPE_CLASS_PHONE);
		// Caps the mobile entry at 10 characters for the OTP flow.
		mobileEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				10) });
		newPassLabel = (TextView) layout.findViewById(R.id.tvnewpass);
		newPassLabel.setVisibility(View.GONE);
		newPassEt = (EditText) layout.findViewById(R.id.etnewPass);
		newPassEt.setVisibility(View.GONE);
		newPassEt.setInputType(InputType.TYPE_CLASS_TEXT);
		cancelBtn = (Button) layout.findViewById(R.id.btCancel);
		submitBtn = (Button) layout.findViewById(R.id.btChange);
		submitBtn.setText(context.getString(R.string.submit));
		cancelBtn.setText(context.getString(R.string.cancel));

	}

	/**
	 * Runs the two-step verification inside the inline otpRow. Step one (otpSent false) prefills
	 * the saved number and asks for the payout password, and its submit sends them with pay_mode
	 * to OtpVerifyTask. Step two (otpSent true) shows only the OTP field under a label carrying
	 * otpMobile, and its submit sends mobile and otp. Each call adds another TextWatcher to
	 * mobileEt and replaces the submit listener.
	 */
	private void setupVerificationFields(
			final DealRequest offer) {
		otpRow.setVisibility(View.VISIBLE);

		mobileLabel.setVisibility(View.GONE);

		newPassEt.setText("");
		mobileEt.setText("");

		// OtpVerifyTask calls this again after a status "1" reply, so the same dialog moves to
		// step two in place.
		if (!otpSent) {
			newPassLabel.setText(context.getString(R.string.mojo_password));
			mobileEt.setHint(context.getString(R.string.ten_digit_mob));
			newPassEt.setHint(context.getString(R.string.mojo_password));
			newPassEt.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mobileEt.setText(userPrefs.getMRupeeMobNum());
			mobileEt.setVisibility(View.VISIBLE);
			oldPassLabel.setVisibility(View.VISIBLE);
			newPassEt.setVisibility(View.VISIBLE);

			newPassLabel.setVisibility(View.VISIBLE);
			// The label reads enter_mobile_number when the field holds the saved number, and
			// enter_otp_msg otherwise. An empty saved number always gets enter_otp_msg at this
			// point because of the length test.
			if (mobileEt.getText().toString()
					.equals(userPrefs.getMRupeeMobNum())
					&& mobileEt.getText().toString().length() > 0) {
				oldPassLabel.setText(context
						.getString(R.string.enter_mobile_number));
			} else {
				oldPassLabel.setText(context.getString(R.string.enter_otp_msg));
			}

			// Applies the same rule on every edit but without the length test, so an empty field
			// that matches an empty saved number shows enter_mobile_number.
			mobileEt.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s,
						int start,
						int before,
						int count) {
					if (mobileEt.getText().toString()
							.equals(userPrefs.getMRupeeMobNum())) {

						oldPassLabel.setText(context.getString(R.string
								.enter_mobile_number));
					} else {
						oldPassLabel.setText(context.getString(R.string
								.enter_otp_msg));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s,
						int start,
						int count,
						int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			// With unsecured payouts the password is preset to "1" and hidden so that step one's
			// non-empty check passes.
			if (!userPrefs.isPayoutSecured()) {
				newPassEt.setVisibility(View.GONE);
				newPassEt.setText("1");
				newPassLabel.setVisibility(View.GONE);
			}
		} else {
			// Step two relabels the password field for the OTP and replaces the mobile input with
			// a label showing the captured number.
			newPassLabel.setText(context.getString(R.string.enter_recieved_otp));
			mobileLabel.setText(context.getString(R.string.mobile_hash)
					+ otpMobile);
			newPassLabel.setHint(context.getString(R.string.six_digit_otp));
			newPassEt.setInputType(InputType.TYPE_CLASS_TEXT);
			newPassEt.setVisibility(View.VISIBLE);
			newPassLabel.setVisibility(View.VISIBLE);
			mobileLabel.setVisibility(View.VISIBLE);
			mobileEt.setVisibility(View.GONE);
			oldPassLabel.setVisibility(View.GONE);
		}
		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whichever step is showing, both fields must be non-empty; otherwise a toast asks
				// for the compulsory fields.
				if (otpSent) {
					if (!newPassEt.getText().toString().equals("")) {
						payloadParams = new ArrayList<NameValuePair>();
						payloadParams.add(new BasicNameValuePair("user_id",
								userPrefs.getUserId()));
						payloadParams.add(new BasicNameValuePair("mobile",
								otpMobile));
						payloadParams.add(new BasicNameValuePair("otp", newPassEt
								.getText().toString()));
						payloadParams.add(new BasicNameValuePair("token", userPrefs.getAccessToken()));
						payloadParams.add(new BasicNameValuePair("goalId",
								offer.goalId + ""));
						payloadParams.add(new BasicNameValuePair("auth_token", userPrefs.getAuthToken()));
						payloadParams.add(new BasicNameValuePair("emailVerified",
								userPrefs.getPayoutEmailId()));
						payloadParams.add(new BasicNameValuePair("mailVerifedCode",
								userPrefs.getPayoutEmailUserId()));

						payloadParams.add(new BasicNameValuePair("mobile_verified",
								userPrefs.getPayoutMobileNum()));
						payloadParams.add(new BasicNameValuePair("mobile_code",
								userPrefs.getPayoutMobileId()));
						// Mode "mrupee" goes to the payout OTP URL; every other mode goes to the
						// giftcard OTP URL. Both handle the reply the same way.
						if (offer.payMode.equals("mrupee")) {
							MrupeePayoutTask task = new MrupeePayoutTask();
							task.execute();
						} else {
							PayoutSubmitTask task = new PayoutSubmitTask();
							task.execute();
						}
					} else {
						Toast.makeText(
								context,
								context.getString(R.string.fields_compulsary_msg),
								Toast.LENGTH_LONG).show();
					}

				} else {
					if (!newPassEt.getText().toString().equals("")
							&& !mobileEt.getText().toString().equals("")) {
						// Captured at submit time, so step two sends the number that was submitted
						// even if the field changes afterwards.
						otpMobile = mobileEt.getText().toString();
						payloadParams = new ArrayList<NameValuePair>();
						payloadParams.add(new BasicNameValuePair("user_id",
								userPrefs.getUserId()));
						payloadParams.add(new BasicNameValuePair("pay_mode",
								offer.payMode));
						payloadParams.add(new BasicNameValuePair("mobile",
								mobileEt.getText().toString()));
						payloadParams.add(new BasicNameValuePair("password",
								newPassEt.getText().toString()));
						payloadParams.add(new BasicNameValuePair("goalId",
								offer.goalId + ""));
						payloadParams.add(new BasicNameValuePair("token", userPrefs.getAccessToken()));
						payloadParams.add(new BasicNameValuePair("auth_token", userPrefs.getAuthToken()));
						payloadParams.add(new BasicNameValuePair("emailVerified",
								userPrefs.getPayoutEmailId()));
						payloadParams.add(new BasicNameValuePair("mailVerifedCode",
								userPrefs.getPayoutEmailUserId()));

						payloadParams.add(new BasicNameValuePair("mobile_verified",
								userPrefs.getPayoutMobileNum()));
						payloadParams.add(new BasicNameValuePair("mobile_code",
								userPrefs.getPayoutMobileId()));
						OtpVerifyTask task = new OtpVerifyTask(offer);
						task.execute();
					} else {
						Toast.makeText(
								context,
								context.getString(R.string.fields_compulsary_msg),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		// Only hides the row. otpSent is left as it is, so the next coupon payout resumes at the
		// same step.
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				otpRow.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Rebuilds the static PreferenceStore.filteredRechargeGroups from rechargeGroups, keeping
	 * groups whose country equals the spinner item or is "Global", unless the group's first offer
	 * lists that country in notShow. For example, with "India" selected, "India" and "Global"
	 * groups pass, except a "Global" group whose first offer's notShow contains "India". Every row
	 * is then rebuilt.
	 */
	private void filterGiftcards() {
		PreferenceStore.filteredRechargeGroups.removeAll(PreferenceStore.filteredRechargeGroups);
		for (LinkedHashMap<String, Object> offersObject : PreferenceStore.rechargeGroups) {
			if ((offersObject.get("country").equals(countrySpinner
					.getSelectedItem().toString()))
					|| (offersObject.get("country").equals("Global"))) {
				// Reads the first offer of each group, so every group's value list must be
				// non-empty.
				if (!((ArrayList<DealRequest>) offersObject.get("value")).get(0).notShow
						.contains(countrySpinner.getSelectedItem()
								.toString())) {
					PreferenceStore.filteredRechargeGroups.add(offersObject);
				}
			}
		}
		// Old rows are removed first because addGiftcardRow only appends.
		if (giftcardContainer != null) {
			if (giftcardContainer.getChildCount() > 0) {

				giftcardContainer.removeAllViews();
				giftcardContainer.refreshDrawableState();
			}
		}
		for (LinkedHashMap<String, Object> offersMap : PreferenceStore.filteredRechargeGroups) {
			addGiftcardRow(offersMap);
		}
	}

	/**
	 * Applies the same country, "Global" and notShow rule to giftcards, writing into
	 * filteredGiftcards, which offerAdapter shares. The list is cleared in place and then
	 * notifyDataSetChanged is called.
	 */
	private void filterProducts() {
		if (giftcards.size() <= 0) {
			// With no giftcards at all, the recycler's adapter is detached; only setupPayoutViews
			// sets it again.
			productRecycler.setAdapter(null);
		} else {
			filteredGiftcards.removeAll(filteredGiftcards);
			for (LinkedHashMap<String, Object> offersObject : giftcards) {
				if ((offersObject.get("country").equals(countrySpinner
						.getSelectedItem()))
						|| (offersObject.get("country").equals("Global"))) {
					if (!((ArrayList<DealRequest>) offersObject.get("value")).get(0).notShow
							.contains(countrySpinner.getSelectedItem()
									.toString())) {
						filteredGiftcards.add(offersObject);
					}
				}
			}
			offerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Giftcard-only counterpart of requestPayout, reached from the product offer dialog. It uses
	 * the same rewards check, the same password or confirmation dialog and PayoutRequestTask on
	 * submit; any other pay mode shows the update message.
	 */
	public void requestGiftcardPayout(final DealRequest offer) {
		((MainFragmentActivity) context).hideProgress();
		// Compared against the stored rewards; an offer costing more than the balance stops here
		// with a message.
		if (userPrefs.getRewards() >= offer.goalReward) {
			if (offer.payMode.equals("giftcard")) {
				final Dialog dialog = new CustomAlertDialog(
						context,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						R.color.white, false);
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				View view = inflater.inflate(R.layout.password_change, null);
				LinearLayout contentArea = (LinearLayout) dialog.findViewById(R.id.content_frame);
				contentArea.addView(view);

				dialog.setTitle(context.getString(R.string.payment_details));

				((EditText) dialog.findViewById(R.id.etoldPass))
						.setVisibility(View.GONE);
				((TextView) dialog.findViewById(R.id.tvoldpass))
						.setVisibility(View.GONE);
				final EditText passEt = (EditText) dialog
						.findViewById(R.id.etnewPass);

				final TextView newPasswordTV = (TextView) dialog.findViewById(R.id.tvnewpass);

				newPasswordTV.setText(context
						.getString(R.string.enter_mojo_password));

				final Button submitBtn = (Button) dialog
						.findViewById(R.id.btChange),
						cancelBtn = (Button) dialog
								.findViewById(R.id.btCancel);
				submitBtn.setText(context.getString(R.string.payout));

				submitBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!passEt.getText().toString().equals("")) {
							payloadParams = new ArrayList<NameValuePair>();
							payloadParams.add(new BasicNameValuePair("user_id",
									userPrefs.getUserId()));
							payloadParams.add(new BasicNameValuePair(
									"pay_mode", offer.payMode));
							payloadParams.add(new BasicNameValuePair(
									"goalType", offer.goalType));
							payloadParams.add(new BasicNameValuePair(
									"password", passEt.getText()
									.toString()));
							payloadParams.add(new BasicNameValuePair(
									"goalId",
									offer.goalId + ""));
							payloadParams.add(new BasicNameValuePair("token", userPrefs.getAccessToken()));
							payloadParams.add(new BasicNameValuePair("auth_token", userPrefs.getAuthToken()));
							payloadParams.add(new BasicNameValuePair("emailVerified",
									userPrefs.getPayoutEmailId()));
							payloadParams.add(new BasicNameValuePair("mailVerifedCode",
									userPrefs.getPayoutEmailUserId()));

							payloadParams.add(new BasicNameValuePair("mobile_verified",
									userPrefs.getPayoutMobileNum()));
							payloadParams.add(new BasicNameValuePair("mobile_code",
									userPrefs.getPayoutMobileId()));
							PayoutRequestTask task = new PayoutRequestTask();
							task.execute();
							dialog.dismiss();
						} else {
							Toast.makeText(context,
									context.getString(R.string.enter_valid_password),
									Toast.LENGTH_LONG).show();
						}
					}
				});
				cancelBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				if (userPrefs.isPayoutSecured()) {
					dialog.show();
				} else {
					((TextView) dialog.findViewById(R.id.dialogTitle))
							.setText(context
									.getString(R.string.information));
					newPasswordTV.setText(context.getString(R.string.want_payout));
					passEt.setText("1");
					passEt.setVisibility(View.GONE);
					dialog.show();
				}
			} else {
				AlertUtils
						.showMessage(context,
								context.getString(R.string.update_app_avail_service_msg),
								true);
			}
		} else {
			AlertUtils.showMessage(context,
					context.getString(R.string.sufficient_mojo_msg),
					false);
		}
	}

	/**
	 * Posts userId, token and auth_token to the payout main URL off the UI thread. Any exception
	 * leaves the result null, which shows the no-internet alert. ResponseParser is handed this
	 * screen and the reply, and its status picks the branch.
	 */
	class CountryLoadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String responeText = null;
			try {
				PreferenceStore prefrenceStore = new PreferenceStore(context);
				HttpClient client = new DefaultHttpClient();
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("userId", prefrenceStore
						.getUserId()));
				pairs.add(new BasicNameValuePair("token", prefrenceStore
						.getAccessToken()));
				pairs.add(new BasicNameValuePair("auth_token",
						prefrenceStore.getAuthToken()));
				HttpPost post = new HttpPost(prefrenceStore.getBaseUrl()
						+ prefrenceStore.getPayoutMainUrl());
				post.setEntity(new UrlEncodedFormEntity(pairs));
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				responeText = EntityUtils.toString(entity);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return responeText;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (context != null) {
				if (result == null) {
					AlertUtils.showNoInternet(context);
				} else {
					ResponseParser parser = new ResponseParser();
					parser.parseDeals(context, result, WalletPayoutScreen.this);
					// Status "2" reports an expired session, "1" refreshes the countries, and any
					// other status shows the message stored in preferences.
					if (parser.status.equals("2")) {
						AlertUtils.showSessionExpired(context);
					} else if (parser.status.equals("1")) {

						// The entries are replaced in place because countryAdapter holds this same
						// list.
						countryNames.removeAll(countryNames);
						Set<String> keys = countryMap.keySet();
						countryNames.addAll(keys);
						countryAdapter.notifyDataSetChanged();
					} else {
						AlertUtils.showMessage(context,
								userPrefs.getMessage(), false);
					}
				}

			}
		}

	}

	/**
	 * Renders filteredGiftcards in the horizontal product recycler; tapping an item's image opens
	 * showOfferDialog for that group.
	 */
	class GiftOfferAdapter
			extends
			RecyclerView.Adapter<OfferViewHolder> {
		private ArrayList<LinkedHashMap<String, Object>> items;

		public GiftOfferAdapter(ArrayList<LinkedHashMap<String, Object>> items) {
			// Overwrites the screen-wide imageOptions with the same settings, so it holds
			// identical options whichever of the two builders ran last.
			imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300)).build();
			this.items = items;
		}

		@Override
		public void onBindViewHolder(OfferViewHolder viewHolder, int position) {
			bindOffer(viewHolder, position);
		}

		@Override
		public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createOfferHolder(parent, viewType);
		}

		public void bindOffer(
				OfferViewHolder offerViewHolder, int position) {
			final LinkedHashMap<String, Object> map = items.get(position);
			offerViewHolder.imageView
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showOfferDialog(
									(ArrayList<DealRequest>) map.get("value"),
									map);
						}
					});
			// The caption is the first offer's goalType, rendered as HTML.
			offerViewHolder.descText.setText(Html
					.fromHtml(((ArrayList<DealRequest>) map.get("value"))
							.get(0).goalType));
			String url = (String) map.get("imgUrl");
			if (url != null && url.trim().length() > 0) {
				ImageLoader.getInstance().displayImage(url,
						offerViewHolder.imageView, imageOptions);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		public OfferViewHolder createOfferHolder(
				ViewGroup parent,
				int viewType) {
			LayoutInflater inflater = ((Activity) context)
					.getLayoutInflater();
			View view = inflater.inflate(R.layout.gift_pager_row, parent,
					false);
			return new OfferViewHolder(view);
		}

		/**
		 * Reuses the settings dialog with three entries hidden. The first option acts on offers[0]
		 * and the second on offers[1] when it exists, and tapping the image opens offers[0].url.
		 * Both options set pendingAction 3 and selectedOffer before PayoutHelper and call
		 * requestGiftcardPayout when it returns 0.
		 */
		private void showOfferDialog(final ArrayList<DealRequest> offers,
				LinkedHashMap<String, Object> map) {
			final Dialog dialog = new CustomAlertDialog(
					context,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					R.color.white, false);
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			View view = inflater.inflate(R.layout.settings_dialog, null);
			LinearLayout contentArea = (LinearLayout) dialog.findViewById(R.id.content_frame);
			contentArea.addView(view);
			((TextView) dialog.findViewById(R.id.tvChangePassword)).setVisibility(View.GONE);
			((TextView) dialog.findViewById(R.id.tvChangeName)).setVisibility(View.GONE);
			((TextView) dialog.findViewById(R.id.tvSecurePayout)).setVisibility(View.GONE);
			dialog.setTitle(context.getString(R.string.payout_options));
			TextView offerDescTV;
			ImageView imageView;
			final TextView updateAgeTv, updateRefererTv;
			offerDescTV = (TextView) dialog.findViewById(R.id.textTitle);
			imageView = (ImageView) dialog.findViewById(R.id.dialogIV);
			updateAgeTv = (TextView) dialog.findViewById(R.id.tvUpdateAge);
			updateRefererTv = (TextView) dialog
					.findViewById(R.id.tvUpdateReferer);
			TableRow tr = (TableRow) dialog.findViewById(R.id.tr);
			tr.setVisibility(View.VISIBLE);
			final PreferenceStore preferenceStore = new PreferenceStore(context);
			updateAgeTv.setText(context.getString(R.string.get_this_free));

			updateRefererTv.setText(context.getString(R.string.fifty_off));

			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The dialog closes only if the view intent starts; if it throws, the
						// trace is printed and the dialog stays open.
						String urlF = offers.get(0).url;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(urlF));
						context.startActivity(i);
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			String url = (String) map.get("imgUrl");
			if (url != null && url.trim().length() > 0) {
				ImageLoader.getInstance().displayImage(url, imageView,
						imageOptions);
			}
			offerDescTV.setText(Html.fromHtml(offers.get(0).decData));
			updateAgeTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With no offers the option only closes the dialog.
					if (offers.size() > 0) {
						final DealRequest offer = offers.get(0);
						updateAgeTv.setEnabled(false);
						updateAgeTv.postDelayed(new Runnable() {

							@Override
							public void run() {
								updateAgeTv.setEnabled(true);
							}
						}, 5000);
						// Marks the product dialog as the flow that asked for verification.
						pendingAction = 3;
						selectedOffer = offer;
						int result = PayoutHelper.checkPayout(context,
								preferenceStore, WalletPayoutScreen.this);
						if (result == 0) {

							requestGiftcardPayout(offer);
						}

					}
					dialog.dismiss();

				}
			});
			updateRefererTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The second option needs at least two offers; with one, it only closes the
					// dialog.
					if (offers.size() > 1) {
						final DealRequest offer = offers.get(1);
						updateRefererTv.setEnabled(false);
						updateRefererTv.postDelayed(new Runnable() {

							@Override
							public void run() {
								updateRefererTv.setEnabled(true);
							}
						}, 5000);
						pendingAction = 3;
						selectedOffer = offer;
						int result = PayoutHelper.checkPayout(context,
								preferenceStore, WalletPayoutScreen.this);
						if (result == 0) {
							requestGiftcardPayout(offer);
						}

					}
					dialog.dismiss();
				}
			});
			dialog.show();

		}
	}

	static class OfferViewHolder
			extends
			RecyclerView.ViewHolder {

		/**
		 * Bound from gift_pager_row by id; the adapter sets the click action and the caption on
		 * every bind.
		 */
		ImageView imageView;
		TextView descText;

		public OfferViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.offerIV);
			descText = (TextView) itemView.findViewById(R.id.descTV);
		}
	}

	/**
	 * Each page is a card built in code that shows one offer's amount, and a click starts the
	 * payout check for that offer.
	 */
	class GiftcardPagerAdapter extends PagerAdapter {
		private ArrayList<DealRequest> offers;

		public GiftcardPagerAdapter(ArrayList<DealRequest> offers) {
			this.offers = offers;
		}

		/**
		 * Each page takes 0.3 of the pager width, so about three cards and part of a fourth are
		 * visible (1 / 0.3 ≈ 3.3).
		 */
		@Override
		public float getPageWidth(int position) {
			return 0.3f;
		}

		@Override
		public int getCount() {
			return offers.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container,
									  final int position) {
			final DealRequest offer = offers.get(position);

			CardView parentView = new CardView(context);
			LinearLayout layout = new LinearLayout(context);
			layout.setGravity(Gravity.CENTER);

			TextView amountTv = new TextView(context);
			amountTv.setGravity(Gravity.CENTER);
			amountTv.setSingleLine();
			amountTv.setTextSize(context.getResources().getDimension(R.dimen.abc_text_size_caption_material));
			amountTv.setCompoundDrawablePadding(8);
			// A "mojo" or empty currency shows the coin icon and the bare amount. Otherwise the
			// offer's own currencyType is used as the prefix when it is non-empty; if not, the
			// stored code is used. For example, an empty currencyType, code "USD" and amount 5
			// render "USD 5".
			if (userPrefs.getCurrencyCode().equalsIgnoreCase("mojo")
					|| userPrefs.getCurrencyCode().equals("")) {
				amountTv.setCompoundDrawablesWithIntrinsicBounds(
					context.getResources().getDrawable(R.drawable.menu_coin), null, null, null);
				amountTv.setText("" + offer.amount);
			} else {
				// currencyType is joined to the amount with no space, while the fallback code
				// below gets a space.
				if (offer.currencyType.length() > 0) {
					amountTv.setText(Html.fromHtml(offer.currencyType + offer.amount));
				} else {
					amountTv.setText(Html.fromHtml("<big>" + userPrefs.getCurrencyCode() + "</big>" + " " + offer.amount));
				}
			}
			TextStyler.applyBoldFont(amountTv, context);
			layout.addView(amountTv);
			parentView.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Marks the pager card as the flow that asked for verification before
					// PayoutHelper runs.
					pendingAction = 2;
					selectedOffer = offer;
					int result = PayoutHelper.checkPayout(context,
							userPrefs,
							WalletPayoutScreen.this);
					if (result == 0) {
						requestPayout(offer);
					}
				}
			});

			((ViewPager) container).addView(parentView, 0);
			return parentView;
		}

		@Override
		public void destroyItem(ViewGroup container,
								int position,
								Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		@Override
		public int getItemPosition(Object object) {
			int index = POSITION_NONE;
			String title = ((GiftOfferFragment) object).getOfferTitle();
			if (title != null) {
				index = Integer.parseInt(title);
				if (index < 0)
					index = POSITION_NONE;
			}

			return index;
		}
	}

	/**
	 * Step-one request of the OTP flow. It posts payloadParams to the payout URL, then parses the
	 * reply and shows the message read back from preferences. Status "1" sets otpSent, so the OK
	 * button redraws the fields in OTP mode. Status "3" clears the saved verification: the account
	 * name for type "1" and the Digits session for type "2".
	 */
	private class OtpVerifyTask
			extends
			AsyncTask<Void, Void, String> {
		private DealRequest offer;

		public OtpVerifyTask(DealRequest offer) {
			this.offer = offer;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((MainFragmentActivity) context).showProgress();

		}

		@Override
		protected String doInBackground(Void... params) {
			String responseText = null;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(userPrefs.getBaseUrl()
						+ userPrefs.getPayoutUrl());
				post.setEntity(new UrlEncodedFormEntity(payloadParams));
				responseText = EntityUtils.toString(client
						.execute(post).getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseText;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result means the request threw in doInBackground.
			if (result == null) {
				try {
					AlertUtils.showNoInternet(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				ResponseParser parser = new ResponseParser();
				parser.parseVerification(result, context);
				// Any non-null reply hides the inline row, whatever its status; a status "1" reply
				// shows it again through setupVerificationFields when OK is pressed.
				otpRow.setVisibility(View.GONE);

				if (parser.status.equals("2")) {
					AlertUtils.showSessionExpired(context);
				} else {
					if (parser.status.equals("1")) {
						// Setting this before the dialog is built makes the OK handler below take
						// the step-two path.
						otpSent = true;
					} else if (parser.status.equals("3")) {
						AlertUtils.showMessage(context,
								userPrefs.getMessage(), true);
						// The verification type stored in preferences chooses which saved
						// verification is cleared, so the next payout asks again.
						if (userPrefs.getPayoutVerificationType().equals("1")) {
							accountHelper.accountName = null;

						} else if (userPrefs.getPayoutVerificationType()
								.equals("2")) {
							Digits.getSessionManager().clearActiveSession();

						}
					}
					// Every status except "2" and "3" ends in an HTML dialog whose OK button
					// decides what happens next.
					if (!parser.status.equals("3")) {
						ArrayList<Object> resultList = AlertUtils
								.showHtmlDialog(context,
										userPrefs.getMessage());
						final Dialog dialog = (Dialog) resultList.get(0);
						Button OKTV = (Button) resultList.get(1);
						OKTV.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Reached after status "1": the same offer's fields are rebuilt in
								// step-two mode.
								if (otpSent) {
									setupVerificationFields(offer);
								}
								dialog.dismiss();
							}
						});
					}
				}
			}

			((MainFragmentActivity) context).hideProgress();
		}
	}

	/**
	 * Step two for modes other than "mrupee". It posts the mobile and OTP pairs to the giftcard
	 * OTP URL, and confirming the result dialog resets otpSent for the next payout.
	 */
	private class PayoutSubmitTask
			extends
			AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((MainFragmentActivity) context).showProgress();

		}

		@Override
		protected String doInBackground(Void... params) {
			String responseText = null;
			try {
				HttpClient client = new DefaultHttpClient();
				// Uses the giftcard OTP path, unlike MrupeePayoutTask, which posts to the payout
				// OTP path.
				HttpPost post = new HttpPost(userPrefs.getBaseUrl()
						+ userPrefs.getGiftcardOtpUrl());
				post.setEntity(new UrlEncodedFormEntity(payloadParams));
				responseText = EntityUtils.toString(client
						.execute(post).getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseText;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				try {
					AlertUtils.showNoInternet(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				final ResponseParser parser = new ResponseParser();
				parser.parseVerification(result, context);
				otpRow.setVisibility(View.GONE);
				if (parser.status.equals("2")) {
					((MainFragmentActivity) context).hideProgress();

					AlertUtils.showSessionExpired(context);
				} else if (parser.status.equals("3")) {
					AlertUtils.showMessage(context, userPrefs.getMessage(),
							true);
					if (userPrefs.getPayoutVerificationType().equals("1")) {
						accountHelper.accountName = null;

					} else if (userPrefs.getPayoutVerificationType()
							.equals("2")) {
						Digits.getSessionManager().clearActiveSession();

					}
				} else {
					((MainFragmentActivity) context).hideProgress();

					ArrayList<Object> resultList = AlertUtils
							.showHtmlDialog(context,
									userPrefs.getMessage());
					final Dialog dialog = (Dialog) resultList.get(0);
					Button OKTV = (Button) resultList.get(1);
					OKTV.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Only a status "1" reply saves the submitted number, so the next step
							// one prefills it and labels it as the saved number.
							if (parser.status.equals("1")) {
								userPrefs.setMRupeeMobNum(otpMobile);
							}
							otpSent = false;
							dialog.dismiss();
						}
					});
				}
			}
			((MainFragmentActivity) context).hideProgress();

		}
	}

	/**
	 * Handles the reply the same way as PayoutSubmitTask but posts to the payout OTP URL; it is
	 * chosen when payMode is "mrupee".
	 */
	private class MrupeePayoutTask
			extends
			AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((MainFragmentActivity) context).showProgress();

		}

		@Override
		protected String doInBackground(Void... params) {
			String responseText = null;
			try {
				HttpClient client = new DefaultHttpClient();
				// The only difference from PayoutSubmitTask is the URL.
				HttpPost post = new HttpPost(userPrefs.getBaseUrl()
						+ userPrefs.getPayoutOtpUrl());
				post.setEntity(new UrlEncodedFormEntity(payloadParams));
				responseText = EntityUtils.toString(client
						.execute(post).getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseText;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				try {
					AlertUtils.showNoInternet(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				final ResponseParser parser = new ResponseParser();
				parser.parseVerification(result, context);
				otpRow.setVisibility(View.GONE);
				if (parser.status.equals("2")) {
					((MainFragmentActivity) context).hideProgress();

					AlertUtils.showSessionExpired(context);
				} else if (parser.status.equals("3")) {
					AlertUtils.showMessage(context, userPrefs.getMessage(),
							true);
					if (userPrefs.getPayoutVerificationType().equals("1")) {
						accountHelper.accountName = null;

					} else if (userPrefs.getPayoutVerificationType()
							.equals("2")) {
						Digits.getSessionManager().clearActiveSession();

					}
				} else {
					((MainFragmentActivity) context).hideProgress();

					ArrayList<Object> resultList = AlertUtils
							.showHtmlDialog(context,
									userPrefs.getMessage());
					final Dialog dialog = (Dialog) resultList.get(0);
					Button OKTV = (Button) resultList.get(1);
					OKTV.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (parser.status.equals("1")) {
								userPrefs.setMRupeeMobNum(otpMobile);
							}
							otpSent = false;
							dialog.dismiss();
						}
					});
				}
			}
			((MainFragmentActivity) context).hideProgress();

		}
	}

	/**
	 * Single-step payout for the PayPal, Paytm and giftcard dialogs, posting payloadParams to the
	 * same payout URL as OtpVerifyTask. Status "2" reports an expired session and "3" clears the
	 * saved verification; other statuses show the stored message in a dialog whose OK only closes
	 * it.
	 */
	private class PayoutRequestTask
			extends
			AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both callbacks check context for null before casting it to show or hide progress.
			if (context != null) {
				((MainFragmentActivity) context).showProgress();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String responseText = null;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(userPrefs.getBaseUrl()
						+ userPrefs.getPayoutUrl());
				post.setEntity(new UrlEncodedFormEntity(payloadParams));
				responseText = EntityUtils.toString(client
						.execute(post).getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseText;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The progress indicator is hidden after every non-null-context outcome, including a
			// null reply.
			if (context != null) {
				if (result == null) {
					try {
						AlertUtils.showNoInternet(context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					ResponseParser parser = new ResponseParser();
					parser.parseVerification(result, context);
					if (parser.status.equals("2")) {
						AlertUtils.showSessionExpired(context);
					} else if (parser.status.equals("3")) {
						AlertUtils.showMessage(context,
								userPrefs.getMessage(), true);
						if (userPrefs.getPayoutVerificationType().equals("1")) {
							accountHelper.accountName = null;
						} else if (userPrefs.getPayoutVerificationType()
								.equals("2")) {
							Digits.getSessionManager().clearActiveSession();
						}
					} else {
						ArrayList<Object> resultList = AlertUtils
								.showHtmlDialog(context,
										userPrefs.getMessage());
						final Dialog dialog = (Dialog) resultList.get(0);
						Button OKTV = (Button) resultList.get(1);
						OKTV.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					}
				}
				((MainFragmentActivity) context).hideProgress();
			}

		}
	}

	/**
	 * Copies every view value in onPreExecute, on the UI thread, so that doInBackground works only
	 * with plain fields. The background step then maps the spinner positions to codes and posts to
	 * the recharge URL.
	 */
	public class RechargeTask
			extends
			AsyncTask<Void, Void, String> {
		private String mobile, amount, password, countryCode, intMobile;
		private int operatorIndex, acharyaOperatorIndex, circleIndex;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (context != null) {

				((MainFragmentActivity) context).showProgress();
				password = mojoPasswordEt.getText().toString();
				amount = amountEt.getText().toString();
				mobile = mobileNumEt.getText().toString();
				countryCode = countryCodeText.getText().toString();
				intMobile = intMobileNumEt.getText().toString();
				// Only the positions the active mode needs are read; the others stay at 0.
				if (userPrefs.isAcharyaRechargeVisible()) {
					acharyaOperatorIndex = acharyaOperatorSpinner
							.getSelectedItemPosition();

					circleIndex = acharyaCircleSpinner.getSelectedItemPosition();
				} else if (userPrefs.isInternationalRechargeVisible()) {
					circleIndex = acharyaCircleSpinner.getSelectedItemPosition();
					operatorIndex = operatorSpinner.getSelectedItemPosition();
				} else {
					operatorIndex = operatorSpinner.getSelectedItemPosition();
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String responseText = null;
			try {
				// Fields that the active mode does not fill stay as empty strings and are still
				// sent.
				String passwordS = "", operator, amountS, mobileS = "", circleS = "", currencyCodeS = "";
				if (userPrefs.isPayoutSecured()) {
					passwordS = password != null ? password : "";
				}

				if (userPrefs.isAcharyaRechargeVisible()) {
					// Acharya mode maps spinner positions through the acharya_operator_code and
					// acharya_circle_code arrays, so each array's order has to match the entries
					// of its spinner.
					operator = context
							.getResources()
							.getStringArray(R.array.acharya_operator_code)[acharyaOperatorIndex];
					circleS = context
							.getResources()
							.getStringArray(R.array.acharya_circle_code)[circleIndex];

					amountS = amount != null ? amount : "";
					mobileS = mobile != null ? mobile : "";

				} else if (userPrefs.isInternationalRechargeVisible()) {
					// International mode takes the operator id from operatorList at the same
					// position; onClick has already rejected the placeholder at position 0. The
					// amount and currency come from rechargeValues. For example, operator position
					// 2 with amount position 0 sends operatorList[2].operatorId together with the
					// first value's operator_value and operator_currency.
					operator = operatorList.get(operatorIndex).operatorId;
					amountS = rechargeValues.get(circleIndex).value;
					currencyCodeS = rechargeValues.get(circleIndex).currency;

					mobileS = countryCode == null ? "" : intMobile;

				} else {
					// In domestic mode the typed amount is sent, and the operator code comes from
					// operator_code at the spinner position.
					amountS = amount;
					operator = context.getResources().getStringArray(
							R.array.operator_code)[operatorIndex];

					mobileS = mobile != null ? mobile : "";
				}
				// Every key is always sent; circle and currency_code are empty outside the modes
				// that use them.
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("pay_mode", "recharge"));
				pairs.add(new BasicNameValuePair("user_id", userPrefs.getUserId()));
				pairs.add(new BasicNameValuePair("password", passwordS));
				pairs.add(new BasicNameValuePair("mobile", mobileS));
				pairs.add(new BasicNameValuePair("amount", amountS));
				pairs.add(new BasicNameValuePair("currency_code",
						currencyCodeS));
				pairs.add(new BasicNameValuePair("operator", operator));
				pairs.add(new BasicNameValuePair("circle", circleS));
				pairs.add(new BasicNameValuePair("token", userPrefs.getAccessToken()));
				pairs.add(new BasicNameValuePair("auth_token", userPrefs.getAuthToken()));
				pairs.add(new BasicNameValuePair("emailVerified",
						userPrefs.getPayoutEmailId()));
				pairs.add(new BasicNameValuePair("mailVerifedCode",
						userPrefs.getPayoutEmailUserId()));
				pairs.add(new BasicNameValuePair("mobile_verified",
						userPrefs.getPayoutMobileNum()));
				pairs.add(new BasicNameValuePair("mobile_code",
						userPrefs.getPayoutMobileId()));

				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(userPrefs.getBaseUrl()
						+ userPrefs.getRechargeMobileUrl());
				post.setEntity(new UrlEncodedFormEntity(pairs));
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				responseText = EntityUtils.toString(entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseText;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null context skips all handling, including hiding the progress indicator.
			if (context != null) {
				if (result == null) {
					try {
						AlertUtils.showNoInternet(context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						LogUtils.logInfo("Recharge===" + result);
						JSONObject jsonObject = new JSONObject(result);
						String message;
						message = jsonObject.optString("message");
						String status;
						status = jsonObject.optString("status");
						// Status "2" reports an expired session. Statuses "0" and "3" store the
						// reply's payoutVerificationType, and "3" also clears the matching saved
						// verification. Any other status shows the message, and only "1"
						// additionally stores the verification type and the new balance from
						// "amount".
						if (status.equals("2")) {
							AlertUtils.showSessionExpired(context);
						} else if (status.equals("0")) {
							AlertUtils.showMessage(context, message, false);
							userPrefs
									.setPayoutVerificationType(jsonObject
											.optString("payoutVerificationType"));
						} else if (status.equals("3")) {
							AlertUtils.showMessage(context, message, true);
							userPrefs
									.setPayoutVerificationType(jsonObject
											.optString("payoutVerificationType"));
							if (userPrefs.getPayoutVerificationType()
									.equals("1")) {
								accountHelper.accountName = null;
							} else if (userPrefs
									.getPayoutVerificationType()
									.equals("2")) {
								Digits.getSessionManager().clearActiveSession();

							}
						} else {
							AlertUtils.showMessage(context, message, true);
							// getString throws if "amount" is missing, and the empty catch below
							// then skips updateBalances.
							if (status.equals("1")) {
								userPrefs
										.setPayoutVerificationType(jsonObject
												.optString("payoutVerificationType"));
								userPrefs
										.setUserBalance(jsonObject.getString("amount"));
								((MainFragmentActivity) context).updateBalances();
							}
						}
					} catch (Exception e) {
					}
				}

				((MainFragmentActivity) context).hideProgress();
			}
		}
	}

	/**
	 * Loads the operators for international recharge. On status "1" the reply's "prefix" fills the
	 * country code label, and operator_data.response.operators replaces operatorList behind a
	 * "Select Any" placeholder. A response status other than "ok" (in any case) shows a toast, and
	 * JSON errors are swallowed.
	 */
	class OperatorLoadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String responeText = null;
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("userId", userPrefs.getUserId()));
			pairs.add(new BasicNameValuePair("token", userPrefs
					.getAccessToken()));
			pairs.add(new BasicNameValuePair("auth_token", userPrefs.getAuthToken()));
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(userPrefs.getBaseUrl()
						+ userPrefs.getRechargeOperatorUrl());
				post.setEntity(new UrlEncodedFormEntity(pairs));
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				responeText = EntityUtils.toString(entity);
			} catch (Exception e) {

			}
			return responeText;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (context != null) {
				if (result == null) {
					try {
						AlertUtils.showNoInternet(context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String message;
						message = jsonObject.optString("message");
						String status = jsonObject.optString("status");
						if (status.equals("2")) {
							AlertUtils.showSessionExpired(context);
						} else if (status.equals("0")) {
							AlertUtils.showMessage(context, message, false);
						} else if (status.equals("1")) {
							// The prefix is also what handleActivityResult uses to format a picked
							// contact's number.
							String countryCode = jsonObject
									.optString("prefix");
							countryCodeText.setText(countryCode);
							// A "+91" prefix caps the international number at 10 characters; any
							// other prefix keeps the field's existing filters.
							if (countryCode.equals("+91")) {
								intMobileNumEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
										10) });
							}
							JSONObject response = jsonObject.getJSONObject(
									"operator_data").getJSONObject("response");
							// The nested response carries its own status, separate from the outer
							// "status" checked above.
							if (response.getString("status").equalsIgnoreCase(
									"ok")) {
								JSONArray operatorArray = response.getJSONArray(
										"operators");
								operatorList.removeAll(operatorList);
								rechargeValues.retainAll(rechargeValues);
								// The placeholder keeps positions aligned: spinner position n is
								// operatorList index n, and index 0 has an empty operatorId.
								Operator selectOperator = new Operator();
								selectOperator.operatorName = selectAnyLabel;
								operatorList.add(selectOperator);
								for (int i = 0; i < operatorArray.length(); i++) {
									JSONObject operatorObject = operatorArray
											.getJSONObject(i);
									Operator operator = new Operator();
									operator.operatorId = operatorObject
											.getString("id");
									operator.operatorName = operatorObject
											.getString("name");
									operator.countryId = operatorObject
											.getString("country_id");
									operator.mobileAccepted = operatorObject
											.getString("check_mobile_accepted");
									operatorList.add(operator);
								}
								operatorAdapter.notifyDataSetChanged();
								rechargeValueAdapter
										.notifyDataSetChanged();
							} else {
								Toast.makeText(
										context,
										"Currently recharge service is not available.",
										Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception ex) {

					}
				}

			}
		}
	}

	/**
	 * Filled from "id", "name", "country_id" and "check_mobile_accepted". Only operatorId and
	 * operatorName are read in this class.
	 */
	class Operator {
		String operatorId = "";
		String operatorName = "";

		String countryId = "";
		String mobileAccepted = "";
	}

	/**
	 * Spinner adapter over the live operatorList, showing operatorName; it sees in-place changes
	 * after notifyDataSetChanged.
	 */
	class OperatorAdapter extends BaseAdapter {
		private ArrayList<Operator> operators;

		@Override
		public Object getItem(int position) {
			return getOperatorAt(position);
		}

		public OperatorAdapter(ArrayList<Operator> operators) {
			this.operators = operators;
		}

		@Override
		public int getCount() {
			return operators.size();
		}

		public Operator getOperatorAt(int position) {
			return operators.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getDropDownView(int position,
									 View convertView,
									 ViewGroup parent) {
			LayoutInflater inflater = ((Activity) context)
					.getLayoutInflater();
			// Drop-down rows are inflated fresh on every call, so the passed convertView is not
			// reused.
			convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
			Operator operator = getOperatorAt(position);
			TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
			textView.setPadding(7, 7, 7, 7);
			textView.setText(operator.operatorName);
			return convertView;
		}

		@Override
		public View getView(int position,
							View convertView,
							ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				convertView = inflater.inflate(R.layout.custom_spinner, null);
				Operator operator = getOperatorAt(position);
				TextView textView = (TextView) convertView.findViewById(R.id.text1);
				textView.setPadding(7, 7, 7, 7);
				textView.setText(operator.operatorName);
			}
			return convertView;
		}
	}

	/**
	 * Filled from "operator_id", "check_mobile_accepted", "operator_currency" and
	 * "operator_value". RechargeTask sends value as the amount and currency as currency_code.
	 */
	class RechargeValue {
		String operatorId = "";
		String mobileAccepted = "";

		String currency = "";
		String value = "";
	}

	/**
	 * Fetches the amounts for the operator that was selected when the task started, posting its
	 * operator_id to the recharge amount URL, and replaces rechargeValues in place when the nested
	 * status is "ok".
	 */
	class RechargeValuesTask
			extends
			AsyncTask<Void, Void, String> {
		private int operatorIndex;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((MainFragmentActivity) context).showProgress();
			// Read on the UI thread before doInBackground uses it to look up the operator id.
			operatorIndex = operatorSpinner.getSelectedItemPosition();
		}

		@Override
		protected String doInBackground(Void... params) {
			String responeText = null;
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("userId", userPrefs.getUserId()));
			pairs.add(new BasicNameValuePair("token", userPrefs
					.getAccessToken()));
			pairs.add(new BasicNameValuePair("auth_token", userPrefs.getAuthToken()));
			// The spinner listener starts this task only for positions above 0, so the
			// placeholder's empty id is never sent from there.
			pairs.add(new BasicNameValuePair("operator_id", operatorList
					.get(operatorIndex).operatorId));
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(userPrefs.getBaseUrl()
						+ userPrefs.getRechargeAmountUrl());
				post.setEntity(new UrlEncodedFormEntity(pairs));
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				responeText = EntityUtils.toString(entity);
			} catch (Exception e) {

			}
			return responeText;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (context != null) {
				if (result == null) {
					try {
						AlertUtils.showNoInternet(context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String message;
						message = jsonObject.optString("message");
						String status = jsonObject.optString("status");
						if (status.equals("2")) {
							AlertUtils.showSessionExpired(context);
						} else if (status.equals("0")) {
							AlertUtils.showMessage(context, message, false);
						} else if (status.equals("1")) {
							JSONObject response = jsonObject.getJSONObject(
									"recharge_value").getJSONObject(
									"response");
							if (response.getString("status").equalsIgnoreCase(
									"ok")) {
								JSONArray valueArray = response.getJSONArray(
										"values");
								// Cleared in place so that rechargeValueAdapter, which holds this
								// list, shows only the new operator's amounts.
								rechargeValues
										.clear();
								for (int i = 0; i < valueArray.length(); i++) {
									JSONObject valueObject = valueArray
											.getJSONObject(i);
									RechargeValue rechargeValue = new RechargeValue();
									rechargeValue.operatorId = valueObject
											.getString("operator_id");
									rechargeValue.mobileAccepted = valueObject
											.getString("check_mobile_accepted");
									rechargeValue.currency = valueObject
											.getString("operator_currency");
									rechargeValue.value = valueObject
											.getString("operator_value");
									rechargeValues.add(rechargeValue);
								}
								rechargeValueAdapter
										.notifyDataSetChanged();
							} else {
								Toast.makeText(
										context,
										"Currently recharge service is not available.",
										Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception ex) {

					}
				}
				((MainFragmentActivity) context).hideProgress();
			}
		}
	}

	/**
	 * Spinner adapter over the live rechargeValues list, showing each entry's value text for the
	 * international amount spinner.
	 */
	class RechargeValueAdapter extends BaseAdapter {
		private ArrayList<RechargeValue> values;

		@Override
		public Object getItem(int position) {
			return getRechargeValueAt(position);
		}

		public RechargeValueAdapter(ArrayList<RechargeValue> values) {
			this.values = values;
		}

		@Override
		public int getCount() {
			return values.size();
		}

		public RechargeValue getRechargeValueAt(int position) {
			return values.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getDropDownView(int position,
									 View convertView,
									 ViewGroup parent) {
			LayoutInflater inflater = ((Activity) context)
					.getLayoutInflater();
			// As in OperatorAdapter, drop-down rows are inflated fresh on every call and show the
			// value string.
			convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
			RechargeValue value = getRechargeValueAt(position);
			TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
			textView.setPadding(7, 7, 7, 7);
			textView.setText(value.value);
			return convertView;
		}

		@Override
		public View getView(int position,
							View convertView,
							ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				convertView = inflater.inflate(R.layout.custom_spinner, null);
				RechargeValue value = getRechargeValueAt(position);
				TextView textView = (TextView) convertView
						.findViewById(R.id.text1);
				textView.setPadding(7, 7, 7, 7);
				textView.setText(value.value);
			}
			return convertView;
		}
	}
}
