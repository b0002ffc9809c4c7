/*
 * Shows the user's pending and ongoing offers in a RecyclerView and lets them verify installs or
 * claim retention rewards. LoadDealsTask posts the user's credentials to a server, hands the reply
 * and this fragment to a parser, and then shows either the list or an empty-state card. It runs
 * when the fragment is created as the visible page or becomes visible, but only if the list is
 * empty or needsRefresh is set. An ongoing row's Verify button starts VerifyInstallTask or opens a
 * dialog whose retry path runs ClaimRewardTask, while retention rows send RetentionSubmitTask.
 * These tasks share the fragment fields needsRefresh, status, message and selectedCampaign, and
 * each can start a new LoadDealsTask for some server answers.
 */
package free.data.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.Campaign;
import free.data.mobile.utils.DeviceUtils;
import free.data.mobile.utils.LogUtils;
import free.data.mobile.utils.PreferenceStore;
import free.data.mobile.utils.ResponseParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the list and all of its network tasks; the tasks are inner classes, so they read and write
 * this fragment's fields and call getActivity() directly.
 */
public class DealsFragment4 extends BaseFragment{

	/**
	 * Supplies the user id, tokens, base URL, endpoint paths and currency code used by requests
	 * and rows; it is created in onCreateView, so no task may start before that runs.
	 */
	private PreferenceStore prefs;
	private RecyclerView dealsList;
	private CardView messageCard;
	private TextView messageText;

	/**
	 * When true, the next loadDeals call reloads even if the list already has items; the tasks set
	 * it after server answers that can change the list.
	 */
	private boolean needsRefresh;
	/**
	 * Results of the last list load, read by LoadDealsTask.onPostExecute; status is never assigned
	 * in this file and is compared with equals(), so a successful load requires it to be non-null.
	 * RetentionSubmitTask also overwrites message.
	 */
	public String status, message;

	private DisplayImageOptions imageOptions;

	/**
	 * Shared by reference with adapter, so rows appear by filling this list and calling
	 * notifyDataSetChanged; each map is one offer keyed by names such as appName, historyType and
	 * retention_data.
	 */
	public ArrayList<LinkedHashMap<String, Object>> deals;
	public DealsAdapter adapter;
	/**
	 * Built when an ongoing row's Verify is tapped; ClaimRewardTask later opens it in
	 * OfferDescFragment, so a claim depends on that earlier tap.
	 */
	private Campaign selectedCampaign;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View v = inflater.inflate(R.layout.frag_deals, null);

		dealsList = (RecyclerView) v.findViewById(R.id.dealsRV);
		messageCard = (CardView) v.findViewById(R.id.msgCV);
		messageText = (TextView) v.findViewById(R.id.msgTV);

		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		dealsList.setLayoutManager(llm);
		Resources res = getResources();
		dealsList.setBackgroundColor(Color.WHITE);
		// Insets the list on the left and top only, both by the same support-library dimension,
		// and leaves the right and bottom at zero.
		dealsList.setPadding((int) res.getDimension(R.dimen.abc_button_inset_vertical_material), (int) res.getDimension(R.dimen.abc_button_inset_vertical_material), 0, 0);

		// The list is recreated with each view, so after the view is rebuilt deals is empty and
		// loadDeals fetches again.
		deals = new ArrayList<LinkedHashMap<String, Object>>();

		adapter = new DealsAdapter(deals);
		dealsList.setAdapter(adapter);

		prefs = new PreferenceStore(getActivity());
		// Shows the header drawable while an icon loads or when its URL is empty, caches in memory
		// and on disk, and fades images in over 300 ms.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.mojologo_header).showImageForEmptyUri(R.drawable.mojologo_header)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300))
		.build();

		if(isMenuVisible()){	// created as the visible page: setMenuVisibility came before its view
			loadDeals();
		}

		return v;
	}

	/**
	 * Fetches only when a refresh was requested or nothing is shown yet; the flag is cleared
	 * first, so a repeat call with items present does nothing until a task sets needsRefresh
	 * again.
	 */
	private void loadDeals(){
		if((needsRefresh) || (deals.size() < 1)){
			needsRefresh = false;
			new LoadDealsTask().execute();
		}
	}

	@Override
	public void cleanup(){

	}

	private class LoadDealsTask extends AsyncTask<Void, Void, Boolean>{

		/**
		 * Shows the activity's progress indicator, which onPostExecute hides; the cast requires
		 * the host to be a MainFragmentActivity.
		 */
		protected void onPreExecute(){
			super.onPreExecute();
			((MainFragmentActivity)getActivity() ).showProgress();
		}

		@Override
		protected Boolean doInBackground(Void... voids){

			// Ends up as the parser's result; any exception in the request, the body read or the
			// parse turns it false.
			Boolean dataOk = true;
			try{

				List<NameValuePair> list = new ArrayList<NameValuePair>();

				// Form fields for the list request are the user id plus both tokens, URL-encoded
				// into the POST body.
				list.add(new BasicNameValuePair("userId", prefs.getUserId()));
				list.add(new BasicNameValuePair("token", prefs.getAccessToken()));
				list.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));

				HttpClient httpClient = new DefaultHttpClient();
				// The endpoint is the stored base URL joined directly to the stored pending-list
				// path, with no separator added here.
				HttpPost httpPost = new HttpPost(prefs.getBaseUrl() + prefs.getEarningPendingUrl());
				httpPost.setEntity(new UrlEncodedFormEntity(list));
				HttpResponse response = httpClient.execute(httpPost);
				String responseString = EntityUtils.toString(response.getEntity());

				LogUtils.logInfo(responseString);

				ResponseParser parser = new ResponseParser();

				// The parser receives this fragment as well as the text, which gives it access to
				// the public deals, status and message fields read in onPostExecute.
				dataOk = parser.parseHistoryList(getActivity(), responseString, DealsFragment4.this);
			}catch (Exception e){
				dataOk = false;
			}

			return dataOk;

		}

		@Override
		protected void onPostExecute(Boolean dataOk){
			super.onPostExecute(dataOk);

			// The fragment may have been detached while the request ran; without an activity no
			// dialog, toast or progress call can be made, so the result is dropped.
			if(getActivity() == null){
				return;
			}

			if(dataOk){
				// Status "2" shows the session-expired alert, "1" counts as success, and any other
				// code shows the server message as an alert.
				if(status.equals("2")){
					AlertUtils.showSessionExpired(getActivity());
				}else if(status.equals("1")){
					needsRefresh = false;
				}else{
					AlertUtils.showMessage(getActivity(), message, false);
				}
			}else{
				// On failure, a toast appears only when a non-blank message is held; otherwise the
				// user sees just the list or the empty state.
				if((getActivity() != null) && (message != null) && (message.trim().length() > 0)){
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				}
			}

			// The empty-state check runs on both outcomes, so a failed first load shows the "no
			// pending tasks" card instead of a blank list.
			if(deals.size() == 0){
				messageCard.setVisibility(View.VISIBLE);
				messageText.setText("You don't have any pending or on-going tasks.");
				dealsList.setVisibility(View.GONE);

			}else{
				messageCard.setVisibility(View.GONE);
				dealsList.setVisibility(View.VISIBLE);
			}

			// Needed because the adapter reads deals by reference and is not told of changes in
			// any other way in this file.
			adapter.notifyDataSetChanged();

			((MainFragmentActivity)getActivity() ).hideProgress();

		}

	}

	@Override
	public void setMenuVisibility(boolean visible){
		// Called as the page is shown or hidden; adapter stays null until onCreateView has run, so
		// a visible call before then is ignored.
		super.setMenuVisibility(visible);
		if(visible && (adapter != null)){
			loadDeals();

			// When the page is shown, it hides the sibling tab's otherOffersTextView through the
			// parent fragment; the cast requires the parent to be a FrontPageFragment.
			FrontPageFragment parent = (FrontPageFragment) getParentFragment();
			if(parent != null){
				if(parent.newTabFragment != null){
					parent.newTabFragment.otherOffersTextView.setVisibility(View.GONE);
				}
			}

			// Rebinds rows even when no load starts, so they pick up the current currency code.
			adapter.notifyDataSetChanged();
		}
	}

	//My Offers List view
	public class DealsAdapter extends RecyclerView.Adapter<DealViewHolder> {

		/**
		 * The same list object as the fragment's deals, not a copy.
		 */
		ArrayList<LinkedHashMap<String, Object>> items;

		public DealsAdapter(ArrayList<LinkedHashMap<String, Object>> items){
			this.items = items;
		}

		public LinkedHashMap<String, Object> getItem(int position){
			return items.get(position);
		}

		/**
		 * Binds the fixed part of a row (name, date and icon), then rebuilds its option panel from
		 * the offer's data.
		 */
		public void populateRow(DealViewHolder holder, int position){

			LinkedHashMap<String, Object> mapRow = getItem(position);
			if(mapRow == null){
				return;
			}

			holder.nameText.setText(mapRow.get("appName").toString().trim());
			holder.dateText.setText(getString(R.string.installed_on) + mapRow.get("createDate"));

			// The icon loads only when the holder has an icon view and imageUrl is non-blank.
			if((holder.icon != null) && (mapRow.get("imageUrl") != null) && (mapRow.get("imageUrl").toString().trim().length() > 0)){
				ImageLoader.getInstance().displayImage(mapRow.get("imageUrl").toString(), holder.icon, imageOptions);
			}

			// Holders are recycled, so the old dynamic rows must be removed; without this, each
			// rebind would append more.
			holder.optionPanel.removeAllViews();

			// A missing key or bad JSON in one offer is logged and leaves that row partly built,
			// instead of failing the whole list.
			try{
				bindDealRows(mapRow, holder);
			}catch (Exception e){
				LogUtils.logInfo(e.getMessage());
			}
		}

		/**
		 * historyType "0" yields one ongoing row with a Verify action. Any other value yields a
		 * header row plus one row per retention_data entry, so three entries give four rows, all
		 * from the same dynamic_ongoing_row layout.
		 */
		private void bindDealRows(LinkedHashMap<String, Object> mapRow, DealViewHolder holder) throws JSONException{

			View view = null;
			if(mapRow.get("historyType").equals("0")){
				view = getActivity().getLayoutInflater().inflate(R.layout.dynamic_ongoing_row, holder.optionPanel, false);
				bindOngoingRow(mapRow, view, holder);
			}else{
				view = getActivity().getLayoutInflater().inflate(R.layout.dynamic_ongoing_row, holder.optionPanel, false);
				bindRetentionRow(mapRow, view, holder, null);

				// retention_data must be a JSONArray; if it is missing or of another type, an
				// exception is thrown and caught in populateRow.
				JSONArray array = (JSONArray) mapRow.get("retention_data");

				JSONObject obj = null;

				for(int i = 0; i < array.length(); i++){

					view = getActivity().getLayoutInflater().inflate(R.layout.dynamic_ongoing_row, holder.optionPanel, false);
					obj = array.getJSONObject(i);

					bindRetentionRow(mapRow, view, holder, obj);

				}
			}

		}

		/**
		 * Fills one ongoing row and wires its Verify button, which either opens the verify dialog
		 * directly or asks the server first.
		 */
		private void bindOngoingRow(final LinkedHashMap<String, Object> mapRow, View dynamicRow, DealViewHolder holder){

			final TextView verifyButton = (TextView) dynamicRow.findViewById(R.id.verifyBtn);
			final TextView amountText = (TextView) dynamicRow.findViewById(R.id.amountInfoTV);

			// A currency code equal to the literal checked here, in any case, or an empty one gets
			// a coin icon and the bare reward, e.g. reward 50 gives "50 Install"; any other code
			// is written before the amount, e.g. "USD 50 Install".
			if((prefs.getCurrencyCode().equalsIgnoreCase("mojo")) || (prefs.getCurrencyCode().equals(""))){
				amountText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.menu_coin), null, null, null);
				amountText.setText(Html.fromHtml("<big> " + mapRow.get("reward").toString() + " </big><small>Install</small>"));
			}else{
				amountText.setText(Html.fromHtml("<big>" + prefs.getCurrencyCode() + " " + mapRow.get("reward").toString() + " </big><small>Install</small>"));
			}

			verifyButton.setBackgroundColor(getResources().getColor(R.color.dark_blue));
			verifyButton.setText("Verify");
			verifyButton.setTextColor(Color.WHITE);
			// Removes compound drawables so that only the text label shows.
			verifyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			verifyButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v){
						// Disables the button for 3000 ms, so a quick repeat tap cannot start a
						// second request or dialog.
						verifyButton.setEnabled(false);
						verifyButton.postDelayed(new Runnable(){
								@Override
								public void run(){
									verifyButton.setEnabled(true);
								}
							}, 3000);

						// Copies the offer into selectedCampaign before any request, because
						// ClaimRewardTask opens it if the user later picks retry; category and
						// timeOpenedApp must hold integer text.
						selectedCampaign = new Campaign();
						selectedCampaign.campaignKey = mapRow.get("campaignKey").toString();
						selectedCampaign.appName = mapRow.get("appName").toString();
						selectedCampaign.category = Integer.parseInt(mapRow.get("category").toString());
						selectedCampaign.clientTrackingUrl = mapRow.get("clientTrackingUrl").toString();
						selectedCampaign.reward = mapRow.get("reward").toString();
						selectedCampaign.imageUrl = mapRow.get("imageUrl").toString();
						selectedCampaign.packageName = mapRow.get("packageName").toString();
						selectedCampaign.totalReward = mapRow.get("totalReward").toString();
						selectedCampaign.timeOpenedApp = Integer.parseInt(mapRow.get("timeOpenedApp").toString());
						selectedCampaign.needsDetails = true;

						// Install state is checked at tap time, not at bind time, and it decides
						// both the dialog text and what the dialog's second button does.
						boolean installed = DeviceUtils.isPackageInstalled(mapRow.get("packageName").toString(), getActivity());
						// Report data for AlertUtils.showReportDialog: mojo carries totalReward,
						// both date fields carry createDate, and the time is fixed at midnight.
						LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
						params.put("id", mapRow.get("campaignKey").toString());
						params.put("app_name", mapRow.get("appName").toString());
						params.put("mojo", mapRow.get("totalReward").toString());
						params.put("missing_date", mapRow.get("createDate").toString());
						params.put("missing_time", "00:00:00");
						params.put("date", mapRow.get("createDate").toString());

						// When postBack is "1", the dialog opens straight away with a waiting
						// message and no server call; any other value sends VerifyInstallTask
						// first.
						if(mapRow.get("postBack").equals("1")){

							String msg = (installed) ? "You have completed the offer and system is verifying it." + "We need to wait for maximum 72 hours."
								: "You have completed the offer and system is verifying it." + "We need to wait for maximum 72 hours. "
								+ "By Clicking cancel you can go and retry the app.";

							showVerifyDialog(msg, mapRow.get("campaignKey").toString(), mapRow.get("deviceTracId").toString(),
											 installed, params);

						}else{

							(new VerifyInstallTask(params, mapRow.get("campaignKey").toString(),
												   mapRow.get("deviceTracId").toString(), mapRow.get("packageName").toString(), installed)).execute();
						}
					}

				});

			holder.optionPanel.addView(dynamicRow);

		}

		/**
		 * With retentionData null, builds the header row, showing a check icon and totalMojo.
		 * Otherwise it builds one retention step showing its reward and day count, plus either a
		 * status label or a Verify button.
		 */
		private void bindRetentionRow(final LinkedHashMap<String, Object> mapRow, View dynamicRow, DealViewHolder holder, final JSONObject retentionData) throws JSONException{

			final TextView verifyButton = (TextView) dynamicRow.findViewById(R.id.verifyBtn);
			final TextView amountText = (TextView) dynamicRow.findViewById(R.id.amountInfoTV);

			if(retentionData == null){

				verifyButton.setBackgroundColor(Color.TRANSPARENT);
				verifyButton.setText("");
				verifyButton.setTextColor(Color.TRANSPARENT);
				verifyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.button_check_on, 0);
				// Unlike the other amounts, this one writes the currency code in every case, with
				// no coin icon.
				amountText.setText(Html.fromHtml("<big> " + prefs.getCurrencyCode() + " " + mapRow.get("totalMojo").toString() + " </big><small>Install</small>"));
				holder.optionPanel.addView(dynamicRow);
			}else{

				String days = retentionData.getString("day");
				String rewards = retentionData.getString("reward");
				String status = retentionData.getString("status");

				if((prefs.getCurrencyCode().equalsIgnoreCase("mojo")) || (prefs.getCurrencyCode().equals(""))){
					amountText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.menu_coin), null, null, null);
					// For example, day "7" and reward "20" give "20 keep 7 days" with a coin icon.
					amountText.setText(Html.fromHtml("<big> " + rewards + " </big><small>keep " + days + " days</small>"));
				}else{
					amountText.setText(Html.fromHtml("<big>" + prefs.getCurrencyCode() + " " + rewards + " </big><small>keep " + days + " days</small>"));
				}

				// isClaim "1" is checked before status, so a claimable step shows Verify whatever
				// its status; otherwise "complete" shows a check, "start" shows Pending, and any
				// other value shows Failed.
				if(retentionData.getString("isClaim").equals("1")){

					verifyButton.setBackgroundColor(getResources().getColor(R.color.dark_blue));
					verifyButton.setText("Verify");
					verifyButton.setTextColor(Color.WHITE);
					verifyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					verifyButton.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v){
								try{
									verifyButton.setEnabled(false);
									verifyButton.postDelayed(new Runnable(){
											@Override
											public void run(){
												verifyButton.setEnabled(true);
											}
										}, 3000);

									JSONArray tempArray = new JSONArray();

									//Check last install
									String date = DeviceUtils.getInstallDate((String) mapRow.get("packageName"), "yyyy-MM-dd", getActivity());

									// If building the entry fails, the error is dropped and an
									// empty array is still sent.
									try{
										JSONObject obj = new JSONObject();
										obj.put("lastInstall", date);
										obj.put("id", retentionData.getString("id"));

										tempArray.put(obj);
									}catch (Exception e){}

									(new RetentionSubmitTask(tempArray, (String) mapRow.get("campId"))).execute();

								}catch (Exception e){
									// An error before the submit task starts returns here, so the
									// app is not launched.
									LogUtils.logInfo(e.getMessage());
									return;
								}

								//Now Launching The Application
								try{
									// After submitting, opens the offer's app through its launch
									// intent; any failure to open it is ignored.
									Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage((String) mapRow.get("packageName"));
									startActivity(intent);
								}catch (Exception e){

								}
							}

						});

				}else if(status.equals("complete")){

					verifyButton.setBackgroundColor(Color.TRANSPARENT);
					verifyButton.setText("");
					verifyButton.setTextColor(Color.TRANSPARENT);
					verifyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.button_check_on, 0);

				}else if(status.equals("start")){

					verifyButton.setBackgroundColor(Color.TRANSPARENT);
					verifyButton.setText(Html.fromHtml("<small>Pending</small>"));
					verifyButton.setTextColor(getResources().getColor(R.color.dark_blue));
					verifyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}else{

					verifyButton.setBackgroundColor(Color.TRANSPARENT);
					verifyButton.setText(Html.fromHtml("<small>Failed</small>"));
					verifyButton.setTextColor(getResources().getColor(R.color.red));
					verifyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}

				// The row is added for every non-null retention step, whichever branch set up its
				// button.
				holder.optionPanel.addView(dynamicRow);

			}
		}

		@Override
		public int getItemCount(){
			return items.size();
		}

		@Override
		public DealViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
			return createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(DealViewHolder holder, int position){
			populateRow(holder, position);
		}

		/**
		 * Row shell comes from custom_inprogress_row; the dynamic rows go into its optionPanel.
		 */
		public DealViewHolder createHolder(ViewGroup root, int viewType){
			View rowView = getActivity().getLayoutInflater().inflate(R.layout.custom_inprogress_row, root, false);
			return new DealViewHolder(rowView);
		}

	}

	/**
	 * Caches the views of one row shell; optionPanel is emptied and refilled on every bind.
	 */
	public static class DealViewHolder extends RecyclerView.ViewHolder{

		ImageView icon;
		TextView dateText;
		TextView nameText;
		LinearLayout optionPanel;

		public DealViewHolder(View v){
			super(v);
			icon = (ImageView) v.findViewById(R.id.appIconIV);
			dateText = (TextView) v.findViewById(R.id.installedDateTV);
			nameText = (TextView) v.findViewById(R.id.appNameTV);
			optionPanel = (LinearLayout) v.findViewById(R.id.optionPanel);
		}

	}



	//AsyncTask for ClaimReward
	class ClaimRewardTask extends AsyncTask<Void, Void, String>{

		/**
		 * Campaign key and device tracking id from the row, sent as campId and id to the try-again
		 * endpoint.
		 */
		String campaignId, deviceTrackId;

		public ClaimRewardTask(String campaignId, String deviceTrackId){
			this.campaignId = campaignId;
			this.deviceTrackId = deviceTrackId;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Without an activity the progress indicator is skipped, but the request still runs.
			if(getActivity() == null){
				return;
			}
			((MainFragmentActivity)getActivity() ).showProgress();
		}

		@Override
		protected String doInBackground(Void... voids){

			// Stays null when any step fails, and onPostExecute turns a null into the
			// connection-error toast.
			String responseString = null;
			try{
				List<NameValuePair> list = new ArrayList<NameValuePair>();

				list.add(new BasicNameValuePair("userId", prefs.getUserId()));
				list.add(new BasicNameValuePair("campId", campaignId));
				list.add(new BasicNameValuePair("id", deviceTrackId));
				list.add(new BasicNameValuePair("token", prefs.getAccessToken()));
				list.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(prefs.getBaseUrl() + prefs.getEarningTryAgainUrl());
				httpPost.setEntity(new UrlEncodedFormEntity(list));
				HttpResponse response = httpClient.execute(httpPost);
				responseString = EntityUtils.toString(response.getEntity());

			}catch (Exception e){
			}

			return responseString;

		}

		@Override
		protected void onPostExecute(String responseString){
			super.onPostExecute(responseString);

			if(getActivity() == null){	// no answer (null) ends in "Connection error." below, which hides the progress
				return;
			}


			try{
				JSONObject json = new JSONObject(responseString);

				String status = json.getString("status");
				String message = json.getString("message");

				if(status.equals("2")){
					AlertUtils.showSessionExpired(getActivity());
				}else if(status.equals("1")){
					// Status "1" opens OfferDescFragment for the selectedCampaign set by the
					// earlier Verify tap.
					OfferDescFragment fragment = new OfferDescFragment();
					fragment.offer = selectedCampaign;
					((MainFragmentActivity)getActivity() ).showFragment(fragment, true);
				}else{
					AlertUtils.showMessage(getActivity(), message, false);
				}

				// Every parsed answer, whatever its status, marks the list stale and reloads it at
				// once.
				needsRefresh = true;

				(new LoadDealsTask() ).execute();

			}catch (Exception e){
				Toast.makeText(getActivity(), "Connection error.", Toast.LENGTH_LONG).show();
			}

			((MainFragmentActivity)getActivity()).hideProgress();

		}

	}


	// Verification AsyncTask
	class VerifyInstallTask extends AsyncTask<Void, Void, String>{

		/**
		 * installed and params are kept so the same verify dialog can be rebuilt once the server
		 * answers.
		 */
		private String campaignId, deviceTrackId, packageName;
		private boolean installed;
		private LinkedHashMap<String, String> params;

		public VerifyInstallTask(LinkedHashMap<String, String> params, String campaignId, String deviceTrackId, String packageName, boolean installed){
			this.campaignId = campaignId;
			this.deviceTrackId = deviceTrackId;
			this.packageName = packageName;
			this.installed = installed;
			this.params = params;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			((MainFragmentActivity)getActivity()).showProgress();
		}

		@Override
		protected String doInBackground(Void... voids){

			String response = null;
			try{

				// Install date as yyyy-MM-dd, or empty text when the lookup returns null, so the
				// form never carries a null value.
				String date = DeviceUtils.getInstallDate(packageName, "yyyy-MM-dd", getActivity());
				date = (date == null) ? "" : date;

				List<NameValuePair> list = new ArrayList<NameValuePair>();

				list.add(new BasicNameValuePair("userId", prefs.getUserId()));
				list.add(new BasicNameValuePair("campId", campaignId));
				list.add(new BasicNameValuePair("appInstalledDate", date));
				// Install state captured at tap time, sent as "1" or "0".
				list.add(new BasicNameValuePair("isAppInstalled", (installed) ? "1" : "0"));
				list.add(new BasicNameValuePair("token", prefs.getAccessToken()));
				list.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(prefs.getBaseUrl() + prefs.getEarningCheckUrl());
				httpPost.setEntity(new UrlEncodedFormEntity(list));
				HttpResponse servResponse = httpClient.execute(httpPost);
				response = EntityUtils.toString(servResponse.getEntity());

			}catch (Exception e){
			}

			return response;

		}

		@Override
		protected void onPostExecute(String response){
			super.onPostExecute(response);

			if(getActivity() == null){	// no answer (null) ends in "Connection error." below, which hides the progress
				return;
			}

			try{
				JSONObject json = new JSONObject(response);

				String status = json.getString("status");
				String message = json.getString("message");

				// Status "2" means the session expired; "1" and "3" reopen the verify dialog with
				// a found or not-completed message and reload the list; other codes show the
				// server message.
				if(status.equals("2")){

					AlertUtils.showSessionExpired(getActivity());

				}else if(status.equals("1")){

					String msg = "Your installation has been found and we are verifying it.";
					showVerifyDialog(msg, campaignId, deviceTrackId, installed, params);

					needsRefresh = true;

					(new LoadDealsTask() ).execute();

				}else if(status.equals("3")){

					String msg = "It seems you could not complete the offer. You can try again.";
					showVerifyDialog(msg, campaignId, deviceTrackId, installed, params);

					needsRefresh = true;

					(new LoadDealsTask() ).execute();

				}else{
					AlertUtils.showMessage(getActivity(), message, false);
				}

				// Set for every parsed answer, so even after the message branch the next
				// visible-page check reloads.
				needsRefresh = true;

			}catch (Exception e){
				Toast.makeText(getActivity(), "Connection error.", Toast.LENGTH_LONG).show();
			}

			((MainFragmentActivity)getActivity()).hideProgress();

		}

	}



	//Verification Popup
	private void showVerifyDialog(String message, final String campaignId, final String deviceTrackId, final boolean installed, final LinkedHashMap<String, String> params){
		// The dialog needs an activity; without one nothing is shown.
		if(getActivity() == null){
			return;
		}

		// showHtmlDialog returns the dialog at index 0, the wait button at index 1 and the retry
		// button at index 2; when it returns null, nothing else happens.
		ArrayList<Object> controls = AlertUtils.showHtmlDialog(getActivity(), message);
		if(controls == null){
			return;
		}

		final Dialog dialog = (Dialog) controls.get(0);
		Button retryButton = (Button) controls.get(2);

		retryButton.setText(getString(R.string.cancel_retry));
		retryButton.setVisibility(View.VISIBLE);
		// Both buttons are given the same width of 7 ems.
		retryButton.setEms(7);

		// When the app is installed, the retry button becomes a report button whose click opens
		// the report dialog with params; otherwise its click cancels and retries through
		// ClaimRewardTask.
		if(installed){
			retryButton.setText(R.string.report);
		}

		Button waitButton = (Button) controls.get(1);
		waitButton.setText(getString(R.string.will_wait));
		waitButton.setEms(7);

		retryButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v){
					//Report if app installed.
					if(installed){
						AlertUtils.showReportDialog(getActivity(), params, false);
					}else{
						// Cancel & Retry again
						(new ClaimRewardTask(campaignId, deviceTrackId) ).execute();
					}

					// Dismissed after either action, so this dialog closes before the report
					// dialog or the claim result appears.
					dialog.dismiss();
				}

			});

		waitButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v){
					dialog.dismiss();
				}

			});

	}


	//Sending Rentention data to server
	class RetentionSubmitTask extends AsyncTask<Void, Void, String>{

		/**
		 * Array of {lastInstall, id} objects, sent as JSON text in the rArray form field together
		 * with the row's campId.
		 */
		JSONArray retentionData;
		String campaignId;

		public RetentionSubmitTask(JSONArray retentionData, String campaignId){
			this.retentionData = retentionData;
			this.campaignId = campaignId;
		}

		@Override
		protected void onPreExecute(){
			// No progress indicator is shown for this task, unlike the others.
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... voids){

			String responseString = null;
			try{
				List<NameValuePair> list = new ArrayList<NameValuePair>();

				list.add(new BasicNameValuePair("userId", prefs.getUserId()));
				list.add(new BasicNameValuePair("token", prefs.getAccessToken()));
				list.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
				list.add(new BasicNameValuePair("campId", campaignId));
				list.add(new BasicNameValuePair("rArray", retentionData.toString()));

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(prefs.getBaseUrl() + prefs.getRetentionManualUrl());
				httpPost.setEntity(new UrlEncodedFormEntity(list));
				HttpResponse response = httpClient.execute(httpPost);
				responseString = EntityUtils.toString(response.getEntity());

			}catch (Exception e){
				e.printStackTrace();
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String responseString){
			super.onPostExecute(responseString);

			// A failed request or a detached fragment ends silently, with no toast.
			if((responseString == null) || (getActivity() == null)){
				return;
			}

			try{
				JSONObject json = new JSONObject(responseString);

				String status = json.getString("status");
				// Writes the fragment's shared message field, which LoadDealsTask may later show
				// after a failed load.
				message = json.getString("message");

				if(status.equals("2")){
					AlertUtils.showSessionExpired(getActivity());
				}else if(status.equals("1")){
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					needsRefresh = false;
					if((!needsRefresh) || (deals.size() < 1)){
						(new LoadDealsTask() ).execute();
					}
				}else{
					AlertUtils.showMessage(getActivity(), message, true);
				}

			}catch (Exception e){
				Toast.makeText(getActivity(), "Connection error.", Toast.LENGTH_LONG).show();
			}
		}
	}

}
