/*
 * Shows the free-data campaigns the server offers, marks each as installed or not on this device,
 * and keeps a locally saved record of running campaigns in step with the server. The saved record,
 * read and written through PreferenceStore.getSavedData/setSavedData, is a JSON array. Its element
 * 0 lists campaign keys, and each later element holds one stored deal object per key, in the same
 * order. loadDeals fetches the list, reconciles the record and refreshes the adapter;
 * startCampaign adds to the record; refreshDataUsage uploads the record's usage figures, resets
 * them and can then call loadDeals.
 */
package free.data.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import free.data.mobile.api.ApiClient;
import free.data.mobile.api.ResponseHandler;
import free.data.mobile.reciever.DataUsageCalculatorService;
import free.data.mobile.utils.AesCipher;
import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.Campaign;
import free.data.mobile.utils.DeviceUtils;
import free.data.mobile.utils.JsonArrayUtils;
import free.data.mobile.utils.LogUtils;
import free.data.mobile.utils.PreferenceStore;
import free.data.mobile.view.CustomAlertDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment listing free data campaigns
 */
public class DealsFragment3 extends BaseFragment {
	private RecyclerView dealsList;		// list holding all deals
	private CardView messageCard;		// card to show messages
	private TextView messageText;
	/**
	 * Static, so shared by every instance and settable from other classes. When true, the next
	 * resume or page show uploads usage first and reloads afterwards instead of loading right
	 * away. Both paths clear it before acting, so one flag leads to one upload.
	 */
	public static boolean needsRefresh = false;

	private DealsAdapter adapter;		// list adapter

	/**
	 * The same list object is handed to the adapter, so it is emptied and refilled in place rather
	 * than replaced; a new list would leave the adapter showing the old rows.
	 */
	private ArrayList<JSONObject> deals;	// list of deals

	/**
	 * Set true on each view creation and cleared when the prompt is shown, so the
	 * not-on-mobile-data dialog appears at most once per view.
	 */
	public boolean shouldShowDataPrompt;	// whether to show data prompt or not
	private DisplayImageOptions imageOptions;
	private PreferenceStore prefs;

	/**
	 * Initializes all views
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.frag_deals, null);
		prefs = new PreferenceStore(getActivity());

		imageOptions = new DisplayImageOptions
				.Builder()
				.showImageOnLoading(R.drawable.mojologo_header)
				.showImageForEmptyUri(R.drawable.mojologo_header)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();

		// A fresh view uploads usage on its own below, so a flag left from an earlier view is
		// dropped rather than causing a second upload on the next show.
		needsRefresh = false;

		messageCard = (CardView) fragment.findViewById(R.id.msgCV);
		messageText = (TextView) fragment.findViewById(R.id.msgTV);
		dealsList = (RecyclerView) fragment.findViewById(R.id.dealsRV);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();		// set animation for recycler view
		itemAnimator.setAddDuration(1000);
		itemAnimator.setChangeDuration(1000);
		itemAnimator.setRemoveDuration(1000);
		dealsList.setItemAnimator(itemAnimator);

		dealsList.setLayoutManager(layoutManager);
		// Reuses two AppCompat dimension resources as list spacing: the first sets the top
		// padding, the second both sides; the bottom padding is zero.
		int vPadding = (int) getResources().getDimension(R.dimen.abc_action_bar_overflow_padding_end_material);
		int hPadding = (int) getResources().getDimension(R.dimen.abc_action_bar_subtitle_bottom_margin_material);
		dealsList.setPadding(hPadding, vPadding, hPadding, 0);

		deals = new ArrayList<>();
		adapter = new DealsAdapter(deals);
		dealsList.setAdapter(adapter);

		// Uploads stored usage without reloading; the list itself loads only below, or when the
		// page later becomes visible.
		refreshDataUsage(false);

		shouldShowDataPrompt = true;

		if(isMenuVisible()) {	// created as the visible page: setMenuVisibility came before its view
			loadDeals();
		}

		return fragment;
	}
	
	/**
	 * Posts the user's tokens to the free-data endpoint. On status "1" it rebuilds the list and
	 * reconciles the saved record. On status "2" it shows the session-expired alert. Any other
	 * status shows the server's message in place of the list. The progress shown here is hidden at
	 * the end of every response that arrives while the fragment is still attached, including after
	 * a parse error.
	 */
	private void loadDeals() {
		((MainFragmentActivity) getActivity()).showProgress();
		
		ApiClient apiClient = new ApiClient();
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
		params.add(new BasicNameValuePair("token", prefs.getAccessToken()));
		params.add(new BasicNameValuePair("userId", prefs.getUserId()));

		apiClient.post(getActivity(), prefs.getBaseUrl() + prefs.getFreeDataUrl(), params, new ResponseHandler() {
			
			@Override
			public void onResponse(String response) {
				// A response that arrives after the fragment has detached is ignored, since
				// getActivity() would be null for the alerts and casts below.
				if(getActivity() != null) {
					if(response != null) {
						try {
							JSONObject responseObject = new JSONObject(response);
							String status = responseObject.getString("status");
							
							if(status.equals("1")) {	// success
								JSONArray allDeals = responseObject.getJSONArray("response");		// get all campaigns

								// Clears the rows of a previous load so repeated loads don't
								// duplicate deals.
								deals.removeAll(deals);

								// With nothing saved yet, an empty key list is added as element 0,
								// so index 0 exists for the lookups below; syncDealState and
								// addCampaignEntry use the same fallback.
								JSONArray savedArray = new JSONArray(prefs.getSavedData());
								JSONArray runningCampaigns;
								if(savedArray.length() > 0) {
									runningCampaigns = savedArray.getJSONArray(0);
								} else {
									runningCampaigns = new JSONArray();
									savedArray.put(runningCampaigns);
								}

								for(int i = 0; i < allDeals.length(); i++) {
									JSONObject curDeal = allDeals.getJSONObject(i);

									// Every deal is listed either way; the flag only decides how
									// bindItem draws it and what a tap does.
									if(DeviceUtils.isPackageInstalled(curDeal.getString("packageName"), getActivity())) {
										curDeal.put("isInstalledCheck", true);
										deals.add(curDeal);
									} else {
										curDeal.put("isInstalledCheck", false);
										deals.add(curDeal);
									}

									String curKey = curDeal.getString("campaignKey");

									// A recorded key whose deal now has start_camp 0 is removed
									// with its entry. A deal with start_camp 1 that is not yet
									// recorded is added. Other combinations leave the record as it
									// is.
									if(JsonArrayUtils.indexOf(curKey, runningCampaigns) != -1) {
										if(curDeal.optInt("start_camp") == 0) {
											savedArray = new JSONArray(prefs.getSavedData());		// with the entries added above
											runningCampaigns = savedArray.getJSONArray(0);
											int indexInRunning = JsonArrayUtils.indexOf(curKey, runningCampaigns);
											runningCampaigns = JsonArrayUtils.removeAt(indexInRunning, runningCampaigns);
											savedArray.put(0, runningCampaigns);

											// The deal object sits one place after its key's index
											// because element 0 is the key list: a key at index 2
											// has its entry at element 3.
											savedArray = JsonArrayUtils.removeAt(indexInRunning + 1, savedArray);
											prefs.setSavedData(savedArray.toString());
										}
									} else {
										if(curDeal.optInt("start_camp") == 1) {
											addCampaignEntry(curDeal, curKey);
										}
									}
								}

								// Runs after the loop so it sees every entry written above.
								syncDealState(allDeals);
								
								// An empty server list or one with no deals leaves only the
								// message card visible.
								if(deals.size() == 0) {		// no deals
									messageCard.setVisibility(View.VISIBLE);
									messageText.setText("Your device do not contain applications on which we are providing free data. Please visit 'NEW' tab to get those application installed.");
									dealsList.setVisibility(View.GONE);
								}
								else {						// at least one deal
									messageCard.setVisibility(View.GONE);
									dealsList.setVisibility(View.VISIBLE);
								}
								adapter.notifyDataSetChanged();
							}
							else if(status.equals("2")) {	// unauthorized
								AlertUtils.showSessionExpired(getActivity());
							}
							else {							// error
								// The server's message is shown both as an alert and in the card
								// that replaces the list.
								AlertUtils.showMessage(getActivity(), responseObject.optString("message"), true);
								messageCard.setVisibility(View.VISIBLE);
								messageText.setText(responseObject.optString("message"));
								dealsList.setVisibility(View.GONE);
							}
						} catch(Exception e) {		// error
							LogUtils.logWarning(e.getMessage());
						}
					}
					else {		// no internet
						AlertUtils.showNoInternet(getActivity());
					}
					
					((MainFragmentActivity) getActivity()).hideProgress();
				}
			}
		});
	}

	/**
	 * Syncs campaign data with running campaigns
	 *
	 * @param deals the deals returned by the server
	 * @throws JSONException if there is an error in JSON parsing
	 */
	private void syncDealState(JSONArray deals) throws JSONException {
		/*
		 * [
		 * 		[
		 * 			app1key, app2key, app3key
		 * 		],
		 * 		[
		 * 			app1,
		 * 			app2,
		 * 			app3
		 * 		]
		 * ]
		 */

		JSONArray savedArray = new JSONArray(prefs.getSavedData());
		JSONArray runningCampaigns;
		if(savedArray.length() > 0) {
			runningCampaigns = savedArray.getJSONArray(0);
		} else {
			runningCampaigns = new JSONArray();
			savedArray.put(runningCampaigns);
		}

		if(savedArray.length() > 0) {
			JSONArray runningDeals = savedArray.getJSONArray(0);
			// Looks for a recorded key that no longer appears in the server's deals. The test is a
			// substring check on the whole response text, so a key also counts as present if it
			// occurs inside any other value. Because of the break, only the first missing key is
			// removed, together with its entry at the next index; any others are handled by later
			// loads.
			for(int i = 0; i < runningDeals.length(); i++) {
				String curRunningDeal = runningDeals.optString(i);
				if(!deals.toString().contains(curRunningDeal)) {
					int dealAt = JsonArrayUtils.indexOf(curRunningDeal, runningCampaigns);
					runningCampaigns = JsonArrayUtils.removeAt(dealAt, runningCampaigns);
					savedArray.put(0, runningCampaigns);
					savedArray = JsonArrayUtils.removeAt(dealAt + 1, savedArray);
					break;
				}
			}

			// Written back even when nothing was removed.
			prefs.setSavedData(savedArray.toString());
		}
	}

	/**
	 * Starts given campaign
	 *
	 * @param campId id of campaign to be started
	 * @param deal the campaign object
	 */
	private void startCampaign(final String campId, final JSONObject deal) {
		((MainFragmentActivity) getActivity()).showProgress();

		// Asks the server to start campaign campId. On success it records the deal locally,
		// switches usage tracking on only when the current network is mobile data, and launches
		// the deal's app if it has a launch intent.
		ApiClient apiClient = new ApiClient();
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
		params.add(new BasicNameValuePair("token", prefs.getAccessToken()));
		params.add(new BasicNameValuePair("userId", prefs.getUserId()));
		params.add(new BasicNameValuePair("campId", campId));

		apiClient.post(getActivity(), prefs.getBaseUrl() + prefs.getStartFreeDataUrl(), params, new ResponseHandler() {

			@Override
			public void onResponse(String response) {
				if(getActivity() != null) {
					if(response != null) {
						try {
							JSONObject responseObject = new JSONObject(response);
							String status = responseObject.getString("status");

							if(status.equals("1")) {	// success
								addCampaignEntry(deal, campId);

								// The static stopped flag is set false only on mobile data, and
								// then the service is started. On Wi-Fi or with no connection it
								// is set true and no service starts.
								if(DeviceUtils.isNetworkConnected(getActivity())) {
									if(DeviceUtils.networkType == ConnectivityManager.TYPE_MOBILE) {		// start calculating data usage if user is on mobile data
										DataUsageCalculatorService.stopped = false;
										Intent intent = new Intent(getActivity(), DataUsageCalculatorService.class);
										getActivity().startService(intent);
									} else {
										DataUsageCalculatorService.stopped = true;
									}
								} else {
									DataUsageCalculatorService.stopped = true;
								}

								Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(deal.optString("packageName"));
								if(launchIntent != null) {
									startActivity(launchIntent);
								}
							}
							else if(status.equals("2")) {	// unauthorized
								AlertUtils.showSessionExpired(getActivity());
							}
							else {							// error
								// Unlike loadDeals, failures here show a generic message rather
								// than the server's text.
								AlertUtils.showMessage(getActivity(), getString(R.string.something_wrong_msg), true);
							}
						} catch(Exception e) {		// error
							LogUtils.logWarning(e.getMessage());
						}
					}
					else {		// no internet
						AlertUtils.showNoInternet(getActivity());
					}

					((MainFragmentActivity) getActivity()).hideProgress();
				}
			}
		});
	}

	/**
	 * Adds entry to running campaigns
	 *
	 * @param deal the deal whose entry has to be added
	 * @param campId id of campaign
	 */
	private void addCampaignEntry(JSONObject deal, String campId) {
		// Copies the deal through its JSON text, so stripping fields below never alters the object
		// shown in the list.
		try {
			JSONObject dealClone = new JSONObject(deal.toString());
			JSONArray savedArray = new JSONArray(prefs.getSavedData());
			JSONArray pendingDeals;
			if(savedArray.length() > 0) {
				pendingDeals = savedArray.getJSONArray(0);
			} else {
				pendingDeals = new JSONArray();
				savedArray.put(pendingDeals);
			}

			// A key already recorded is ignored, so a repeated call for a started campaign leaves
			// the record unchanged. The key and its entry are appended together, which keeps key
			// index k paired with element k + 1.
			if(JsonArrayUtils.indexOf(campId, pendingDeals) == -1) {
				pendingDeals.put(campId);

				// isApp 0 keeps this entry through the next successful upload, which drops only
				// entries with isApp 1.
				dealClone.put("data", 0);
				dealClone.put("last_data_count", 0);
				dealClone.put("isApp", 0);
				dealClone.remove("imageUrl");
				dealClone.remove("data_size");
				dealClone.remove("start_data");
				dealClone.remove("start_camp");
				savedArray.put(dealClone);
			}

			// Any parse failure skips this write, leaving the saved record unchanged.
			prefs.setSavedData(savedArray.toString());
		} catch(Exception e) {
		}
	}

	/**
	 * Refreshes data usage by sending data statistics to server
	 *
	 * @param refreshList whether to reload the running list after data refresh or not
	 */
	private void refreshDataUsage(final boolean refreshList) {
		// Both tokens must be at least 16 characters, since their first 16 characters are passed
		// to AesCipher. Otherwise nothing is sent, and even with refreshList true no reload
		// follows.
		if(prefs.getAuthToken().length() >= 16 && prefs.getAccessToken().length() >= 16) {
			ApiClient apiClient = new ApiClient();
			AesCipher aes = new AesCipher(prefs.getAuthToken().substring(0, 16), prefs.getAccessToken().substring(0, 16));
			String encData = "";

			try {
				JSONArray savedArray = new JSONArray(prefs.getSavedData());
				if(savedArray.length() > 0) {
					savedArray = JsonArrayUtils.removeAt(0, savedArray);		// remove list of pending campaigns
				}
				for(int i = 0; i < savedArray.length(); i++) {
					JSONObject currentApp = savedArray.getJSONObject(i);
					// Converts the byte counter to megabytes with a divisor of 1024 × 1000:
					// 1,536,000 becomes 1.5 and is sent as "1.5", and 2,048,000 becomes "2", since
					// ##.## keeps at most two decimals and drops trailing zeros. Only this parsed
					// copy changes; the stored record keeps raw counts.
					float dataInMb = currentApp.optLong("data", 0) / (1024f * 1000f);
					currentApp.put("data", new DecimalFormat("##.##").format(dataInMb));
				}

				encData = savedArray.toString();
				encData = encData.trim();

				// Sends the entries without the key list; if reading the saved array fails, the
				// parameter is an empty string.
				encData = aes.encrypt(encData);
			} catch(Exception e) {
				e.printStackTrace();
			}

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
			params.add(new BasicNameValuePair("token", prefs.getAccessToken()));
			params.add(new BasicNameValuePair("userId", prefs.getUserId()));
			params.add(new BasicNameValuePair("rArraydata", encData.trim()));

			apiClient.post(getActivity(), prefs.getBaseUrl() + prefs.getSendDataUrl(), params, new ResponseHandler() {

				@Override
				public void onResponse(String response) {
					if(getActivity() != null) {
						if(response != null) {
							try {
								JSONObject responseObject = new JSONObject(response);
								String status = responseObject.getString("status");

								if(status.equals("1")) {		// success
									try {
										// Rebuilds the record once the server has accepted the
										// upload. Element 0 stays the key list, and each kept
										// entry's data counter restarts at zero. An entry with
										// isApp 1 is dropped together with its key, which keeps
										// keys and entries paired by index.
										JSONArray savedArray = new JSONArray(prefs.getSavedData());
										JSONArray newArray = new JSONArray();
										JSONArray runningCampaigns = new JSONArray();
										if(savedArray.length() > 0) {
											runningCampaigns = savedArray.getJSONArray(0);
											newArray.put(runningCampaigns);
										}

										for(int i = 1; i < savedArray.length(); i++) {
											JSONObject curDeal = savedArray.getJSONObject(i);
											curDeal.put("data", 0);
											if(curDeal.optInt("isApp") == 1) {
												runningCampaigns = JsonArrayUtils.removeAt(JsonArrayUtils.indexOf(curDeal.optString("campaignKey"), runningCampaigns), runningCampaigns);
												newArray.put(0, runningCampaigns);


											} else {
												newArray.put(curDeal);
											}
										}

										prefs.setSavedData(newArray.toString());
									} catch(Exception e) {
									}
								}
								else if(status.equals("2")) {    // unauthorized
									AlertUtils.showSessionExpired(getActivity());
								}
							} catch(Exception e) {    // error
								LogUtils.logWarning(e.getMessage());
							}
						} else {
							AlertUtils.showNoInternet(getActivity());
						}

						((MainFragmentActivity) getActivity()).hideProgress();

						// The reload waits for the upload's response, so the list reflects the
						// server's state after the new usage.
						if(refreshList) {
							loadDeals();
						}
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Covers returning to an already-created page; setMenuVisibility covers swiping to it.
		if(needsRefresh) {
			needsRefresh = false;
			refreshDataUsage(true);
		}
	}

	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);

		// The pager calls this as pages change. adapter is null until onCreateView has run, and
		// onCreateView does the first load itself if the page is already visible.
		if(visible && adapter != null) {
			if(needsRefresh) {
				needsRefresh = false;
				refreshDataUsage(true);
			} else {
				loadDeals();
			}

			// Hides the NEW tab's other-offers text whenever this page is shown.
			FrontPageFragment parent = (FrontPageFragment) getParentFragment();
			if(parent != null && parent.newTabFragment != null) {
				parent.newTabFragment.otherOffersTextView.setVisibility(View.GONE);
			}

			adapter.notifyDataSetChanged();

			// With no connection at all no prompt is shown; only a connection other than mobile
			// data triggers it.
			if(DeviceUtils.isNetworkConnected(getActivity())) {
				if(DeviceUtils.networkType != ConnectivityManager.TYPE_MOBILE && shouldShowDataPrompt) {
					shouldShowDataPrompt = false;
					// showHtmlDialog returns the dialog and its two buttons at indexes 0 to 2,
					// which the casts below rely on.
					ArrayList<Object> objects = AlertUtils.showHtmlDialog(getActivity(), "You are currently not connected to the mobile data. Click Setting button to turn it on.");
					final Dialog dialog = (Dialog) objects.get(0);
					Button okButton = (Button) objects.get(1);
					Button noButton = (Button) objects.get(2);

					noButton.setVisibility(View.VISIBLE);
					okButton.setText("Settings");
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							startActivity(new Intent(Settings.ACTION_SETTINGS));		// all settings
						}
					});

					noButton.setText("Cancel");
					noButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			}
		}
	}

	@Override
	public void cleanup() {
	}

	/**
	 * Adapter for deals list
	 */
	class DealsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * The fragment's deals list itself, not a copy.
		 */
		ArrayList<JSONObject> items;
		/**
		 * Highest position animated in the current downward run; see animateItem.
		 */
		int lastAnimatedPosition = 0;
		/**
		 * Kept in a field because the confirm listener is built before createOfferDialog returns,
		 * so it cannot refer to a local variable holding the dialog.
		 */
		private CustomAlertDialog pendingDialog;

		class DealViewHolder extends RecyclerView.ViewHolder {
			CardView card;
			ImageView icon, triangleIcon;
			TextView nameText, rewardText, description, installText;
			ProgressBar progressBar;
			RelativeLayout installLayout;

			public DealViewHolder(View itemView) {
				super(itemView);
				card = (CardView) itemView.findViewById(R.id.parentCV);
				icon = (ImageView) itemView.findViewById(R.id.appIconIV);
				description = (TextView) itemView.findViewById(R.id.appDescTV);
				rewardText = (TextView) itemView.findViewById(R.id.rewardData);
				nameText = (TextView) itemView.findViewById(R.id.appNameTV);
				progressBar = (ProgressBar) itemView.findViewById(R.id.dataProgress);
				installText = (TextView) itemView.findViewById(R.id.installTV);
				installLayout = (RelativeLayout) itemView.findViewById(R.id.installRL);
				triangleIcon = (ImageView) itemView.findViewById(R.id.triangleIV);
			}
		}

		public DealsAdapter(ArrayList<JSONObject> items) {
			this.items = items;
		}

		/**
		 * Draws one of three states: not installed (install prompt), installed but not started
		 * (reward offer), or installed and running (progress). For a running deal with use_data
		 * 150 and data_size 500, the text reads "150.0MB of 500MB added" and the bar shows (150 /
		 * 500) × 100 = 30.
		 */
		public void bindItem(final DealViewHolder holder, int position) {
			animateItem(holder.card, position);

			final JSONObject curItem = items.get(position);
			final String dataVal = curItem.optString("data_size") + "MB";
			holder.nameText.setText(curItem.optString("appName").trim());
			holder.rewardText.setText("Get " + dataVal);

			if(curItem.optBoolean("isInstalledCheck")) {
				holder.installLayout.setVisibility(View.GONE);
				holder.triangleIcon.setVisibility(View.VISIBLE);
				if(curItem.optInt("start_camp") == 1) {
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.rewardText.setVisibility(View.INVISIBLE);
					double dataUsed = curItem.optDouble("use_data");
					holder.description.setText(dataUsed + "MB of " + dataVal + " added");
					int percent = ((int)((dataUsed / curItem.optInt("data_size")) * 100));
					holder.progressBar.setProgress(percent);
				} else {
					holder.progressBar.setVisibility(View.INVISIBLE);
					holder.rewardText.setVisibility(View.VISIBLE);
					holder.description.setText("Use " + dataVal + " & Get " + dataVal + " back");
				}
			} else {
				holder.installLayout.setVisibility(View.VISIBLE);
				holder.triangleIcon.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.rewardText.setVisibility(View.VISIBLE);
				holder.description.setText("Install & use to get " + dataVal + " back");
			}

			// imageOptions show the header logo while loading and for an empty URI, and cache
			// results in memory and on disk.
			ImageLoader.getInstance().displayImage(curItem.optString("imageUrl"), holder.icon, imageOptions);

			// A tap follows the same three states as the drawing above, read from curItem when the
			// tap happens.
			holder.card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(curItem.optBoolean("isInstalledCheck")) {
						if(curItem.optInt("start_camp") == 1) {
							if(DeviceUtils.isNetworkConnected(getActivity())) {
								if(DeviceUtils.networkType == ConnectivityManager.TYPE_MOBILE) {		// start calculating data usage if user is on mobile data
									DataUsageCalculatorService.stopped = false;
									Intent intent = new Intent(getActivity(), DataUsageCalculatorService.class);
									getActivity().startService(intent);
								} else {
									DataUsageCalculatorService.stopped = true;
								}
							} else {
								DataUsageCalculatorService.stopped = true;
							}

							Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(curItem.optString("packageName"));
							if(launchIntent != null) {		// none: no launcher activity, or uninstalled since the list loaded
								startActivity(launchIntent);
							}
						} else {
							// Confirming starts the campaign on the server; the row is not redrawn
							// until the next load.
							pendingDialog = AlertUtils.createOfferDialog(getActivity(), curItem.optString("appName"), dataVal, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									pendingDialog.dismiss();
									startCampaign(curItem.optString("campaignKey"), curItem);
								}
							});
						}
					} else {
						// Uninstalled apps open the offer details page, given only the campaign
						// key with needsDetails set.
						Campaign offer = new Campaign();
						offer.campaignKey = curItem.optString("campaignKey");
						offer.needsDetails = true;

						OfferDescFragment offerDetailFragment = new OfferDescFragment();
						offerDetailFragment.offer = offer;

						((MainFragmentActivity) getActivity()).showFragment(offerDetailFragment, true);
					}
				}
			});
		}

		public DealViewHolder createItemView(ViewGroup parent, int viewType) {
			View itemView = getActivity().getLayoutInflater().inflate(R.layout.custom_free_data, parent, false);
			return new DealViewHolder(itemView);
		}

		@Override
		public long getItemId(int position) {
			// Default behaviour; rows have no stable ids.
			return super.getItemId(position);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Scales a row in only when its position is beyond the last animated one, so rows animate
		 * while scrolling down. Moving up lowers the mark, so those rows animate again on the next
		 * downward scroll. Position 0 never animates, since the mark starts at 0.
		 */
		private void animateItem(View view, int position) {
			if(position > lastAnimatedPosition) {
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in);
				anim.setDuration(400);
				view.startAnimation(anim);
				lastAnimatedPosition = position;
			} else if(position < lastAnimatedPosition) {
				lastAnimatedPosition = position;
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			bindItem((DealViewHolder) viewHolder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemView(parent, viewType);
		}
	}
}
