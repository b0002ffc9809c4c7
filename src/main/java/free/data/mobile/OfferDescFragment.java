/*
 * Shows one offer (a Campaign) with its reward, description, image and optional retention
 * schedule, and drives the install task through a selection status kept in PreferenceStore.
 * onCreateView binds the views and builds the fixed instructions text. onResume reads the saved
 * status ("start", "complete"/"fail", or none) to show a dialog, stop the tracking service or
 * render the offer, fetching fresh details through loadOfferDetails when needed. A tap on install
 * leads, sometimes through a confirmation dialog, to startInstall, which records the selection,
 * marks it "start", posts device data, starts MyService and opens the offer link. Cancelling a
 * started task marks it "fail" and SubmitStatusTask reports that to the server.
 */
package free.data.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import free.data.mobile.api.ApiClient;
import free.data.mobile.api.ResponseHandler;
import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.AppState;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.Campaign;
import free.data.mobile.utils.DeviceUtils;
import free.data.mobile.utils.PreferenceStore;

import java.util.ArrayList;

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

public class OfferDescFragment extends BaseFragment {
	/**
	 * Intent used to start MyService in startInstall; the stop paths use it first and fall back to
	 * MyService.startIntent when this instance never started the service, for example after the
	 * fragment was recreated.
	 */
	public Intent serviceIntent = null;
	/**
	 * Must be set by the caller before the fragment resumes; onResume leaves the screen when it is
	 * null.
	 */
	public Campaign offer;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private TextView rewardView;
	private ImageView appImageView;
	private TextView installView;
	private LinearLayout daysOffersLayout;

	private TextView amountView;
	private TextView appNameView;
	private TextView detailedInstructionView;
	private TextView descView;
	/**
	 * Last dialog shown, kept so onPause can dismiss it when the fragment leaves the foreground.
	 */
	private Dialog currentDialog;
	private LinearLayout parentLayout;
	private PreferenceStore prefs;
	/**
	 * True when the stored currency code is "mojo" in any case or empty; picks between "<reward>
	 * Mojo" style labels and "<code> <reward>" labels everywhere below.
	 */
	private boolean isMojoCampaign;

	/**
	 * Without dialog text the install starts at once; with it, an HTML confirmation dialog is
	 * shown first and only its OK button starts the install.
	 */
	OnClickListener installClickListener = new OnClickListener() {

		@Override
		public void onClick(final View view) {

			if (offer.dialogText == null || offer.dialogText.trim().equals("")) {
				// An empty description means onResume has not rendered the offer yet, so the tap
				// is ignored.
				if (descView.getText().length() > 0) {
					// The button is disabled for 5000 ms by the posted runnable below, so quick
					// repeat taps cannot start the install twice.
					view.setEnabled(false);
					view.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (view != null) {
								view.setEnabled(true);
							}

						}
					}, 5000);
					((MainFragmentActivity) getActivity()).showProgress();
					startInstall();
				}
			} else {

				// showHtmlDialog returns the dialog, the yes button and the no button at indexes
				// 0, 1 and 2; the casts depend on that order.
				ArrayList<Object> result = AlertUtils.showHtmlDialog(
						getActivity(), offer.dialogText);
				final Dialog dialog = (Dialog) result.get(0);
				final Button yesBtn = (Button) result.get(1);
				final Button noBtn = (Button) result.get(2);
				noBtn.setVisibility(View.VISIBLE);
				yesBtn.setText(R.string.ok);
				noBtn.setText(R.string.cancel);
				yesBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// Unlike the direct path, this one neither disables the button nor shows
						// progress before starting.
						startInstall();
						dialog.dismiss();
					}
				});
				noBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						dialog.dismiss();

					}
				});
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.offer_desc_frag, null);
		((MainFragmentActivity) getActivity()).hideViews();
		// Built here and reused as the prefix of the instructions in loadOfferDetails and
		// SubmitStatusTask, so it must be set before either runs.
		instructionsHtml = "1. Click the button to be redirected to download the app.<br>2. Install and open the app.<br>3. Return to <b>"
				+ getString(R.string.app_name)
				+ "</b> to get credit for installing the app.";
		((MainFragmentActivity) getActivity()).updateBalances();
		prefs = new PreferenceStore(getActivity());
		isMojoCampaign = prefs.getCurrencyCode().equalsIgnoreCase("mojo")
				|| prefs.getCurrencyCode().equals("");

		// Shows the logo while loading or for an empty URI, caches in memory and on disk, and
		// fades each image in over 300 ms.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.mojologo_header)
				.showImageForEmptyUri(R.drawable.mojologo_header)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		rewardView = (TextView) view.findViewById(R.id.appRewardTV);
		appImageView = (ImageView) view.findViewById(R.id.appImageIV);
		installView = (TextView) view.findViewById(R.id.installTV);
		installView.setOnClickListener(installClickListener);
		daysOffersLayout = (LinearLayout) view.findViewById(R.id.daysOffersLL);
		amountView = (TextView) view.findViewById(R.id.appAmountTV);

		appNameView = (TextView) view.findViewById(R.id.appNameTV);
		descView = (TextView) view.findViewById(R.id.appDescTV);
		imageLoader = ImageLoader.getInstance();
		detailedInstructionView = (TextView) view
				.findViewById(R.id.detailedInstructionTV);
		parentLayout = (LinearLayout) view.findViewById(R.id.parentLL);
		detailedInstructionView.setText(Html.fromHtml(instructionsHtml));
		// Passing the list to its own removeAll empties the shared static goals list.
		PreferenceStore.goals.removeAll(PreferenceStore.goals);
		// Bottom padding equal to the action bar height keeps the last content from sitting under
		// the bar.
		int height = ((MainFragmentActivity) getActivity()).getActionBarHeight();
		parentLayout.setPadding(0, 0, 0, height);

		return view;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).hideViews();
		// "start" means a task was begun but not finished; OK only stops the tracking service and
		// keeps the status, while cancel also marks the task "fail" and reports it.
		if ("start".equals(prefs.getSelStatus())) {
			ArrayList<Object> result = AlertUtils.showHtmlDialog(getActivity(),
					getString(R.string.complete_current_task));
			final Dialog dialog = (Dialog) result.get(0);
			currentDialog = dialog;
			final Button yesBtn = (Button) result.get(1);
			final Button noBtn = (Button) result.get(2);
			noBtn.setText(getString(R.string.cancel_task));
			yesBtn.setText(getString(R.string.ok));
			noBtn.setVisibility(View.VISIBLE);
			yesBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					if (serviceIntent != null) {
						getActivity().stopService(serviceIntent);
					} else if (MyService.startIntent != null) {
						getActivity().stopService(MyService.startIntent);
					}
					dialog.dismiss();
				}
			});
			noBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					dialog.dismiss();
					if (serviceIntent != null) {
						getActivity().stopService(serviceIntent);
					} else if (MyService.startIntent != null) {
						getActivity().stopService(MyService.startIntent);
					}
					// The status must be "fail" before the task runs, because onPreExecute copies
					// getSelStatus into the request.
					prefs.setSelStatus("fail");
					new SubmitStatusTask().execute();

				}

			});
			// Returns so the offer is not rendered or refetched while this dialog is open.
			return;
		} else if ("complete".equals(prefs.getSelStatus())
				|| "fail".equals(prefs.getSelStatus())) {
			ArrayList<Object> result = AlertUtils.showHtmlDialog(getActivity(),
					getString(R.string.task_completed_inreview));
			final Dialog dialog = (Dialog) result.get(0);
			currentDialog = dialog;
			final Button yesBtn = (Button) result.get(1);
			yesBtn.setText(getString(R.string.ok));
			dialog.setCancelable(false);
			yesBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					// Clearing the status stops the review dialog from showing again on the next
					// resume; then the screen pops the back stack if it has entries, otherwise
					// shows FrontPageFragment.
					prefs.setSelStatus("");
					if (((MainFragmentActivity) getActivity())
							.getSupportFragmentManager()
							.getBackStackEntryCount() > 0) {
						getActivity().onBackPressed();
					} else {
						((MainFragmentActivity) getActivity())
								.showFragment(new FrontPageFragment(), false);
					}

					dialog.dismiss();
				}
			});
		} else if (serviceIntent != null) {
			getActivity().stopService(serviceIntent);
			getActivity().onBackPressed();
			return;
		} else if (MyService.startIntent != null) {
			getActivity().stopService(MyService.startIntent);
			getActivity().onBackPressed();
			return;
		}

		// Without an offer there is nothing to show, so it goes back, or to the front page when
		// the back stack is empty.
		if (offer == null) {
			if (((MainFragmentActivity) getActivity())
					.getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getActivity().onBackPressed();
			} else {
				((MainFragmentActivity) getActivity()).showFragment(
						new FrontPageFragment(), false);
			}
		} else {

			// The fields below render at once from the current offer; loadOfferDetails overwrites
			// them when its response arrives.
			if (offer.hasRetention || offer.needsDetails) {
				loadOfferDetails();
			}
			descView.setText(offer.appDesc);
			appNameView.setText(offer.appName.trim());
			imageLoader.displayImage(offer.imageUrl, appImageView, imageOptions);
			// For example reward "5" with currency code "USD" shows "USD 5", and with the mojo
			// currency shows "5 Mojo".
			rewardView.setText(Html
					.fromHtml(isMojoCampaign ? offer.reward + " Mojo" : prefs
							.getCurrencyCode() + " " + offer.reward));
			installView.setText(Html.fromHtml(offer.finalButtonText));
			// When appInstallData is "1" the file size is appended after " & ", e.g. "<earn> USD
			// 10 & 12MB"; otherwise only the total reward is shown.
			if (offer.appInstallData.equals("1")) {
				amountView.setText(Html.fromHtml(getString(R.string.earn)
						+ " "
						+ (isMojoCampaign ? (offer.totalReward + " " + getString(R.string.mojos))
								: (prefs.getCurrencyCode() + " " + offer.totalReward))
						+ " & " + offer.fileSize));
			} else {
				amountView.setText(Html.fromHtml(getString(R.string.earn)
						+ " "
						+ (isMojoCampaign ? (offer.totalReward + " " + getString(R.string.mojos))
								: (prefs.getCurrencyCode() + " " + offer.totalReward))));
			}

		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing here keeps a dialog from outliving the fragment's window.
		if (currentDialog != null && currentDialog.isShowing())
			currentDialog.dismiss();
	}

	private void startInstall() {

		if (offer != null) {
			// An app that is already installed cannot earn credit, so a dialog is shown whose OK
			// goes to the front page, and no tracking starts.
			if (DeviceUtils.isPackageInstalled(offer.packageName, getActivity())) {
				ArrayList<Object> result = AlertUtils.showHtmlDialog(
						getActivity(),
						getString(R.string.already_app_installed));
				currentDialog = (Dialog) result.get(0);
				final Button yesBtn = (Button) result.get(1);
				yesBtn.setText(getString(R.string.ok));
				yesBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						((MainFragmentActivity) getActivity()).showFragment(
								new FrontPageFragment(), false);

					}
				});
			} else {

				// The selection is recorded only when no task is being tracked, so an earlier
				// selection's package, category, time, campaign and reward are kept; a non-numeric
				// reward makes Float.parseFloat throw.
				if (!prefs.isTracking()) {
					prefs.setSelPackageName(offer.packageName);
					prefs.setSelPackageCat(offer.category);
					prefs.setSelPackageTime(offer.timeOpenedApp);
					prefs.setSelCampId(offer.campaignKey);
					prefs.setSelCampReward(Float.parseFloat(offer.reward));
				}
				// Joins user id, campaign key, current time in millis and the clone number
				// resource with hyphens, e.g. "u1-c9-123456-7".
				String uniqueId = prefs.getUserId()+"-"+offer.campaignKey+"-"+System.currentTimeMillis()+"-"+getString(R.string.mojo_clone_number);
				// Stored as the tracking value and later substituted as the click id in the client
				// URL.
				prefs.setSelTrackingUrl(uniqueId);
				// Status "start" is what onResume checks to show the unfinished-task dialog when
				// the user returns.
				prefs.setSelStatus("start");
				prefs.setTracking(true);
				// The return value is ignored; the data_type field below reads
				// DeviceUtils.networkType.
				DeviceUtils.isNetworkConnected(getActivity());
				// The registration POST runs on its own thread so network I/O stays off the main
				// thread; failures are only printed and the install continues either way.
				new Thread(new Runnable() {

					@Override
					public void run() {
						TelephonyManager tMgr = (TelephonyManager) getActivity()
								.getSystemService(Context.TELEPHONY_SERVICE);
						String imei = tMgr.getDeviceId();
						String deviceName = Build.MANUFACTURER;
						String deviceModel = Build.MODEL;

						// Falls back to the secure ANDROID_ID when the telephony device id is
						// null.
						if (imei == null) {
							imei = Secure.getString(getActivity()
									.getContentResolver(),
									Secure.ANDROID_ID);
						}

						// An empty SIM country falls back to the country of the current locale.
						String countryCode = tMgr.getSimCountryIso();
						if (countryCode == "" || countryCode.length() == 0) {
							countryCode = getActivity().getResources()
									.getConfiguration().locale.getCountry();
						}
						// post name value pairs

						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair(
								"deviceName", deviceName));
						nameValuePairs.add(new BasicNameValuePair(
								"deviceModel", deviceModel));
						nameValuePairs.add(new BasicNameValuePair("imei",
								imei));
						nameValuePairs.add(new BasicNameValuePair("userId",
								prefs.getUserId()));
						nameValuePairs.add(new BasicNameValuePair("campId",
								prefs.getSelCampId()));
						nameValuePairs.add(new BasicNameValuePair(
								"location", countryCode));
						nameValuePairs.add(new BasicNameValuePair("status",
								"start"));

						nameValuePairs.add(new BasicNameValuePair("token",
								prefs.getAccessToken()));
						nameValuePairs.add(new BasicNameValuePair(
								"auth_token", prefs.getAuthToken()));
						nameValuePairs.add(new BasicNameValuePair(
								"data_type",
								DeviceUtils.networkType + ""));
						if (prefs.getSelTrackingUrl() != "") {
							nameValuePairs.add(new BasicNameValuePair(
									"uniqueId",
									prefs.getSelTrackingUrl()));
						}

						try {
							HttpClient httpClient = new DefaultHttpClient();
							HttpPost httpPost = new HttpPost(
									prefs.getBaseUrl()
											+ prefs.getRegisterDeviceUrl());

							UrlEncodedFormEntity e = new UrlEncodedFormEntity(
									nameValuePairs);
							httpPost.setEntity(e);

							HttpResponse response = httpClient
									.execute(httpPost);
							HttpEntity entity = response.getEntity();
							String responseText = EntityUtils
									.toString(entity);

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}).start();

				// The click id placeholders in both brace and bracket forms and the {google_aid}
				// placeholder are replaced, e.g. "a=[click_id]" becomes "a=u1-c9-123456-7";
				// webLink 1 opens the URL in an external viewer, otherwise AppState loads it.
				if (offer.clientTrackingUrl.length() > 0) {// offer has its own tracking URL
					try {
						// Checking is set and the service started before the link opens; an
						// exception below shows a toast but leaves the service running.
						prefs.setChecking(true);
						serviceIntent = new Intent(getActivity(),
								MyService.class);
						getActivity().startService(serviceIntent);
						String clientUrl = (offer.clientTrackingUrl
								.replace("{click_id}",
										prefs.getSelTrackingUrl()))
								.replace("[click_id]",
										prefs.getSelTrackingUrl());
						clientUrl = clientUrl.replace("{google_aid}",
								prefs.getGoogleAdvertisementId());

						Uri url = Uri.parse(clientUrl);
						if (offer.webLink == 1) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									url);
							getActivity().startActivity(intent);
						} else {
							AppState.getInstance(getActivity()).loadUrl(clientUrl);
						}

					} catch (Exception exp) {
						Toast.makeText(getActivity(),
								getString(R.string.server_error),
								Toast.LENGTH_LONG).show();
					}
				} else {// open the Play Store listing
					// The market listing uses the stored package name, which is the earlier
					// selection's package when tracking was already on.
					prefs.setChecking(true);
					serviceIntent = new Intent(getActivity(),
							MyService.class);
					getActivity().startService(serviceIntent);
					Uri uri = Uri.parse("market://details?id="
							+ prefs.getSelPackageName());
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						getActivity().startActivity(intent);
					} catch (Exception exp) {
						Toast.makeText(getActivity(),
								getString(R.string.server_error),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	

	String emptyText = new String();

	// fetch offer details from the server
	private void loadOfferDetails() {
		if (getActivity() != null)
			((MainFragmentActivity) getActivity()).showProgress();
		ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("token", prefs
				.getAccessToken()));
		requestParams.add(new BasicNameValuePair("auth_token", prefs
				.getAuthToken()));
		requestParams.add(new BasicNameValuePair("userId", prefs.getUserId()));
		requestParams.add(new BasicNameValuePair("campId", offer.campaignKey));
		ApiClient api = new ApiClient();
		String strUrl = prefs.getBaseUrl() + prefs.getAppDetailsUrl();
		api.post(getActivity(), strUrl, requestParams, new ResponseHandler() {

			@Override
			public void onResponse(String response) {

				if (response != null && response.length() >= 1) {
					try {
						JSONObject jObj = new JSONObject(response);
						String status = jObj.getString("status");
						if (status.equals("2")) {// if session is expired
							AlertUtils.showSessionExpired(getActivity());

						} else if (status.equals("1")) {
							String otherDetails = "", detailedInst = jObj
									.getString("detailed_inst");
							String retention = jObj.getString("retention");
							offer.packageName = jObj.optString("packageName");
							offer.clientTrackingUrl = jObj.optString("clientTrackingUrl");
							// A missing or non-numeric category makes parseInt throw; the outer
							// catch then abandons the rest of this update.
							offer.category = Integer.parseInt(jObj.optString("category"));
							offer.campaignKey = jObj.optString("campaignKey");
							offer.pSUrl = jObj.optString("pSUrl");
							offer.shareText = jObj.optString("shareText");
							offer.hasRetention = retention.equals("1");
							offer.retentionText = jObj.optString("retention_text");
							offer.dialogText = jObj.optString("dialogText");
							offer.appDesc = jObj.optString("appDesc");
							offer.totalReward = jObj.optString("totalReward");
							offer.appName = jObj.optString("appName");
							offer.imageUrl = jObj.optString("imageUrl");
							offer.reward = jObj.optString("reward");
							offer.fileSize = jObj.optString("fileSize").trim();
							offer.webLink = jObj.optInt("web_link");
							offer.appInstallData = jObj.getString("app_install_data");
							offer.buttonText = jObj.optString("button_text");
							offer.finalButtonText = jObj.optString("final_button_text");
							// The extra details and retention table are shown only for retention
							// offers with non-empty instructions.
							if (detailedInst.length() > 0 && offer.hasRetention) {
								// Replaces literal backslash-n sequences from the server with HTML
								// line breaks.
								detailedInst = detailedInst.replace("\\n",
										"<br>");
								// The "other details" heading is added only when the instructions
								// are not blank.
								if (detailedInst.trim().length() > 0)
									otherDetails = "<br><br><big><b>"
											+ getString(R.string.other_details)
											+ "</b></big><br><br>"
											+ detailedInst;
								else
									otherDetails = detailedInst;

								detailedInstructionView.setText(Html
										.fromHtml(instructionsHtml
												+ otherDetails));

								JSONArray retentionArr = jObj
										.getJSONArray("retention_data");
								// Keeps the first child, the header row, and drops earlier
								// retention rows so a repeated load does not duplicate them.
								if(daysOffersLayout.getChildCount()>1){
									View head = daysOffersLayout.getChildAt(0);
									daysOffersLayout.removeAllViews();
									daysOffersLayout.addView(head);
								}

								// Each entry must have "day" and "mojo", or getString throws;
								// "text" is optional and addRetentionRow supplies a default.
								for (int j = 0; j < retentionArr.length(); j++) {
									JSONObject obj = retentionArr
											.getJSONObject(j);
									String day = obj.getString("day");
									String text = obj.optString("text");
									String mojo = obj.getString("mojo");
									addRetentionRow(day, text, mojo);
								}
							} else {
								detailedInstructionView.setText(Html
										.fromHtml(instructionsHtml));
							}

							descView.setText(offer.appDesc);
							appNameView.setText(offer.appName.trim());
							imageLoader.displayImage(offer.imageUrl, appImageView,
									imageOptions);
							rewardView.setText(Html.fromHtml(isMojoCampaign? offer.reward
											+ " Mojo" : prefs.getCurrencyCode()
											+ " " + offer.reward));
							installView.setText(Html.fromHtml(offer.finalButtonText));
							 if (offer.appInstallData.equals("1")) {
								 amountView.setText(Html.fromHtml(
											getString(R.string.earn)
											+ " "
											+ (isMojoCampaign ? (offer.totalReward + " " + getString(R.string.mojos))
													: (prefs.getCurrencyCode() + " " + offer.totalReward))
											+ " & " + offer.fileSize)); //earn + <reward> & file size
							 }else{
							 amountView.setText(Html.fromHtml(
										getString(R.string.earn)
										+ " "
										+ (isMojoCampaign ? (offer.totalReward + " " + getString(R.string.mojos))
												: (prefs.getCurrencyCode() + " " + offer.totalReward)
												)));
							 }
							 

						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					// A null or empty response is treated as no connection.
					AlertUtils.showNoInternet(getActivity());
				}
				// Progress is hidden on every path, but only while the fragment is still attached.
				if (getActivity() != null)
					((MainFragmentActivity) getActivity()).hideProgress();
			}
		});

	}

	private String instructionsHtml;

	// report the current task status to the server
	private class SubmitStatusTask extends AsyncTask<Void, Void, String> {

		ArrayList<NameValuePair> requestParams;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((MainFragmentActivity) getActivity()).showProgress();
			requestParams = new ArrayList<NameValuePair>();
			requestParams.add(new BasicNameValuePair("userId", prefs
					.getUserId()));
			requestParams.add(new BasicNameValuePair("campId", prefs
					.getSelCampId()));
			requestParams.add(new BasicNameValuePair("status", prefs
					.getSelStatus()));
			requestParams.add(new BasicNameValuePair("reward", prefs
					.getSelCampReward() + ""));
			requestParams.add(new BasicNameValuePair("token", prefs
					.getAccessToken()));
			requestParams.add(new BasicNameValuePair("auth_token", prefs
					.getAuthToken()));
			// The flags are cleared before the request, whatever its outcome.
			prefs.setTracking(false);
			prefs.setChecking(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			String responseText = null;
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(prefs.getBaseUrl() + prefs.getCompletedTaskUrl());
				UrlEncodedFormEntity e = new UrlEncodedFormEntity(
						requestParams);
				httpPost.setEntity(e);
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				responseText = EntityUtils.toString(entity);

			} catch (Exception ex) {
				ex.printStackTrace();

			}
			return responseText;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The status is cleared only when a body came back; after a failure it stays "fail",
			// so the next onResume shows the review dialog.
			if (result != null) {
				prefs.setSelStatus("");
				prefs.setTracking(false);
				prefs.setChecking(false);
			}
			if (getActivity() == null)// the user has left the screen
				return;
			((MainFragmentActivity) getActivity()).hideProgress();
			if (offer == null) {// return to previous screen
				getActivity().onBackPressed();
			} else {
				// An empty app name means details were never rendered, so they are fetched again.
				if (appNameView.getText().length() <= 0)
					loadOfferDetails();

				detailedInstructionView.setText(Html.fromHtml(instructionsHtml));
				appNameView.setText(offer.appName.trim());
				// Called without imageOptions, so the loader's default display options apply.
				imageLoader.displayImage(offer.imageUrl, appImageView);
				rewardView.setText(Html.fromHtml(isMojoCampaign ? offer.reward + " " + getString(R.string.mojos)
						: prefs.getCurrencyCode() + " " + offer.reward));
				amountView.setText(Html.fromHtml(getString(R.string.earn)
						+ " "
						+ (isMojoCampaign ? offer.totalReward + " " + getString(R.string.mojos)
								: prefs.getCurrencyCode() + " " + offer.totalReward)));

			}
		}
	}
	/**
	 * Adds one row to daysOffersLayout split 70/30 between the task text and the reward amount,
	 * followed by a 2 px divider.
	 */
	private void addRetentionRow(String day, String text, String mojo) {
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setWeightSum(100.0f);
		ll.setBackgroundResource(R.drawable.gray_white_bg);
		// Reuses a text-size dimension as padding on all four sides.
		int padding = (int) getResources().getDimension(R.dimen.abc_text_size_medium_material);
		ll.setPadding(padding, padding, padding, padding);

		TextView txtView = new TextView(getActivity());
		// A blank text falls back to "<try_app_for> <day> <days>" built from string resources.
		if (text.trim().length() == 0)
			txtView.setText(getString(R.string.try_app_for) + " " + day + " "
					+ getString(R.string.days));
		else
			txtView.setText(text);
		txtView.setTextColor(Color.BLACK);
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		TextView txtAmount = new TextView(getActivity());
		txtAmount.setText(Html.fromHtml(
				(isMojoCampaign ? mojo + " " + getString(R.string.mojos)
						: prefs.getCurrencyCode() + " " + mojo)));
		txtAmount.setTextColor(Color.BLACK);
		txtAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txtAmount.setGravity(Gravity.CENTER);

		android.widget.LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT);
		first.weight = 70;
		android.widget.LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT);
		second.weight = 30;
		ll.addView(txtView, first);
		ll.addView(txtAmount, second);
		View divider = new View(getActivity());
		divider.setBackgroundResource(R.color.gray_b);
		daysOffersLayout.addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		daysOffersLayout.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
	}

	/**
	 * Hides the progress indicator; any exception, such as from a detached activity, is swallowed.
	 */
	@Override
	public void cleanup() {
		try {

			((MainFragmentActivity) getActivity()).hideProgress();
		} catch (Exception e) {

		}
	}

}
