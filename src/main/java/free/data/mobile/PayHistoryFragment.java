/*
 * Shows one history list (earnings, recharges or earned data), chosen by the "position" argument
 * read in onCreateView. The view is built in code as a RecyclerView with a hidden card on top that
 * replaces the list when a result is empty. onViewCreated attaches the matching adapter and may
 * start loading; setMenuVisibility repeats the load whenever the pager toggles the page, and each
 * load method skips the request once its list holds data. Earnings and recharges come from
 * AsyncTasks posting form data with Apache HttpClient, and their results are read back from static
 * lists in PreferenceStore that the adapters wrap. Earned data goes through ApiClient into a list
 * owned by this fragment, and progress and alerts go through the hosting activity.
 */
package free.data.mobile;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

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

import free.data.mobile.api.ApiClient;
import free.data.mobile.api.ResponseHandler;
import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.LogUtils;
import free.data.mobile.utils.Offer;
import free.data.mobile.utils.PreferenceStore;
import free.data.mobile.utils.ResponseParser;

public class PayHistoryFragment extends BaseFragment {

	private RecyclerView recyclerView;
	private PreferenceStore prefs;
    private CardView emptyCard;
    private TextView emptyText;

	private RechargeAdapter rechargeAdapter;
	private EarningsAdapter earningsAdapter;
	private EarnedDataAdapter earnedDataAdapter;

	private int tabPosition;
	/**
	 * Static, so shared by every instance; when true the next loadEarnings fetches even if
	 * earnings are already held.
	 */
	public static boolean reload;
	private ArrayList<JSONObject> earnedData;
	private DisplayImageOptions imageOptions;
	/**
	 * RechargeFetchTask writes the body here on its background thread, and showRecharges parses
	 * this field rather than its argument; on success both hold the same string.
	 */
	String responseBody = new String();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle args = getArguments();
		// Without arguments the activity goes back, and tabPosition keeps its default of 0, so the
		// rest of setup proceeds as the earnings tab.
		if (args != null) {
			this.tabPosition = args.getInt("position");
		} else {
			getActivity().onBackPressed();
		}

		int padding = (int)getResources().getDimension(R.dimen.abc_text_size_caption_material);
		RelativeLayout layout = new RelativeLayout(getActivity());
		recyclerView = new RecyclerView(getActivity());
		recyclerView.setBackgroundColor(Color.WHITE);
		recyclerView.setPadding(padding, padding, padding, 0);
		LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.addView(recyclerView, params);
		
		// Added after the list, so the card sits over it; it starts GONE and the load callbacks
		// switch visibility between the two.
		emptyCard = new CardView(getActivity());
		emptyCard.setCardElevation(4);
		int padding0 = (int)getResources().getDimension(R.dimen.abc_text_size_caption_material);
		emptyText = new TextView(getActivity());
		emptyText.setGravity(Gravity.CENTER);
		emptyText.setPadding(8,padding0,8,padding0);
		emptyText.setTextColor(getResources().getColor(R.color.gray_9));
		emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		emptyCard.addView(emptyText,childParams);
		emptyCard.setVisibility(View.GONE);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		params.setMargins(padding, padding, padding, 0);
		layout.addView(emptyCard,params);
		
		return layout;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		prefs = new PreferenceStore(getActivity());
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.mojologo_header)
		.showImageForEmptyUri(R.drawable.mojologo_header).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300)).build();

	    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

		// Earnings load at once; the other two tabs load here only when already the shown page,
		// since setMenuVisibility does nothing before the view exists.
		switch (tabPosition) {
		case 0:
			setupEarningsList();
			loadEarnings();
			break;
		case 1:
			setupRechargeList();
			if (isMenuVisible()) {	// created as the visible page: setMenuVisibility came before its view
				loadRecharges();
			}
			break;
		case 2:
			setupEarnedDataList();
			if (isMenuVisible()) {
				loadEarnedData();
			}
			break;
		}
		}

	/**
	 * The adapter wraps the static PreferenceStore.payouts list itself, so after the list changes
	 * the fetch task only needs notifyDataSetChanged.
	 */
	private void setupRechargeList() {
		rechargeAdapter = new RechargeAdapter(PreferenceStore.payouts);
		recyclerView.setAdapter(rechargeAdapter);
	}

	private void setupEarningsList() {
		earningsAdapter = new EarningsAdapter(PreferenceStore.earnings);
		recyclerView.setAdapter(earningsAdapter);
	}

    private void setupEarnedDataList() {
        // A new list each time the view is built, so earned data is fetched again whenever the
        // view is recreated.
        earnedData = new ArrayList<JSONObject>();
        earnedDataAdapter = new EarnedDataAdapter(earnedData);
        recyclerView.setAdapter(earnedDataAdapter);
    }

	public void loadRecharges() {
		// Once the shared list holds any entry, no request is made.
		if (PreferenceStore.payouts.size() < 1) {
			RechargeFetchTask fetchTask = new RechargeFetchTask();
			fetchTask.execute();
		}
	}

	public void loadEarnings() {
		// reload is cleared before the task starts, so a forced refresh happens once; an empty
		// list still triggers a request on every call.
		if (reload || PreferenceStore.earnings.size() < 1) {
			reload = false;
			EarningsFetchTask fetchTask = new EarningsFetchTask();
			fetchTask.execute();
		}
	}

    public void loadEarnedData() {
        if (earnedData.size() < 1) {
            fetchEarnedData();
        }
    }

    /**
     * Posts userId, token and auth_token to the data history URL; the callback treats status "1"
     * as success, "2" as an expired session and any other status as an error whose message is
     * shown.
     */
    private void fetchEarnedData() {
        ArrayList<org.apache.http.NameValuePair> nameValuePairs = new ArrayList<org.apache.http.NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("userId", prefs.getUserId()));
        nameValuePairs.add(new BasicNameValuePair("token", prefs.getAccessToken()));
        nameValuePairs.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
        new ApiClient().post(getActivity(), (prefs.getBaseUrl() + prefs.getDataHistoryUrl()), nameValuePairs, new ResponseHandler() {
            @Override
            public void onResponse(String response) {
                // The reply can arrive after the fragment has left its activity; returning early
                // keeps it from touching views and dialogs then.
                if(getActivity() == null)
                    return;
                if (response != null) {
                    try{
                        JSONObject res = new JSONObject(response);
                        String status = res.getString("status");
                        if (status.equals("1")) {
                            if (res.optJSONArray("response") != null) {
                                JSONArray results = res.getJSONArray("response");
                                // Emptied in place rather than replaced because the adapter holds
                                // this same list; with status "1" and no "response" array the
                                // earlier items stay and decide the empty check below.
                                earnedData.removeAll(earnedData);
                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject result = results.getJSONObject(i);
                                    earnedData.add(result);
                                }
                            }
                            if (earnedData.size() == 0){
                                recyclerView.setVisibility(View.GONE);
                                emptyCard.setVisibility(View.VISIBLE);
                                emptyText.setText("You have not started any data earning till now.");
                            }
                            else{
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyCard.setVisibility(View.GONE);
                            }
                            earnedDataAdapter.notifyDataSetChanged();
                        } else if (status.equals("2")) {
                            AlertUtils.showSessionExpired(getActivity());
                        } else {
                            AlertUtils.showMessage(getActivity(),res.optString("message"),true);
                        }
                    }catch(Exception e){
                        // Malformed JSON or a missing "status" key ends here and is only logged;
                        // the progress is still hidden afterwards.
                        LogUtils.logWarning(e.getMessage());
                    }
                } else {
                    // A null response is treated as no connectivity.
                    AlertUtils.showNoInternet(getActivity());
                }
                ((MainFragmentActivity)getActivity()).hideProgress();
            }
        });
    }

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (recyclerView != null) {
			switch (tabPosition) {
			case 0:
				loadEarnings();
				break;
			case 1:
				loadRecharges();
				break;
			case 2:
				loadEarnedData();
				break;
			}
		}
	}

	@Override
	public void cleanup() {	}

	public class EarnedDataAdapter extends RecyclerView.Adapter{
        ArrayList<JSONObject> items;

        public EarnedDataAdapter(ArrayList<JSONObject> items) {
            this.items = items;
        }

        public EarnedDataHolder createHolder(ViewGroup viewGroup, int viewType) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.pay_hist_row, viewGroup, false);
            return new EarnedDataHolder(v);
        }

        /**
         * Dates arrive as dd-MM-yyyy HH:mm:ss and are shown in 12-hour form, so 14:30:00 becomes
         * 02:30 PM on the same day; if parsing fails the raw text is shown. The data value gets an
         * " MB" suffix.
         */
        public void bindHolder(EarnedDataHolder holder, int position) {

            JSONObject item =  this.items.get(position);

            String dateText = item.optString("create_date");
            String tempDateText = dateText;
            try {
                SimpleDateFormat timestampformat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                Date d = timestampformat.parse(dateText);
                timestampformat.applyPattern("dd-MM-yyyy hh:mm aaa");
                tempDateText = timestampformat.format(d);
            }catch(Exception e){}
            holder.dateText.setText(tempDateText);
            holder.modeText.setText(item.optString("app_name"));
            String amount = items.get(position).optString("data");
            holder.amountText.setText(amount + " MB");

        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((EarnedDataHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        class EarnedDataHolder extends RecyclerView.ViewHolder {
            TextView modeText;
            TextView amountText;
            TextView dateText;

            public EarnedDataHolder(View v) {
                super(v);
                modeText = (TextView) v.findViewById(R.id.tvMode);
                amountText = (TextView) v.findViewById(R.id.tvAmount);
                dateText = (TextView) v.findViewById(R.id.tvDate);
            }
        }
    }

	public class EarningsAdapter extends RecyclerView.Adapter{
		ArrayList<Offer> items;

		public EarningsAdapter(ArrayList<Offer> items) {
			this.items = items;
		}

		public EarningsHolder createHolder(ViewGroup viewGroup, int viewType) {
			View v = getActivity().getLayoutInflater().inflate(R.layout.pay_hist_row, viewGroup, false);
			return new EarningsHolder(v);
		}

		public void bindHolder(EarningsHolder holder, int position) {
	    	
            String dateText = items.get(position).getDate();
            String tempDateText = dateText;
			try {
	            SimpleDateFormat timestampformat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
	            Date d = timestampformat.parse(dateText);
	            timestampformat.applyPattern("dd-MM-yyyy hh:mm aaa");
	            tempDateText = timestampformat.format(d);
			}catch(Exception e){}
			holder.dateText.setText(tempDateText);
			holder.modeText.setText(items.get(position).getMode());
			String amount = items.get(position).getCoins();
			// With a currency code that is neither empty nor "mojo" in any case, the amount is
			// prefixed by the code and passed through Html.fromHtml so markup in the code renders;
			// otherwise a coin icon is placed left of the bare amount.
			if(!prefs.getCurrencyCode().equalsIgnoreCase("mojo") && !prefs.getCurrencyCode().equals("")){
				holder.amountText.setText(Html.fromHtml(prefs.getCurrencyCode()+" "+amount));
			}else{
				Drawable icon = getResources().getDrawable(R.drawable.menu_coin);
				holder.amountText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);	
				holder.amountText.setText(amount);
			}

		}
		
		@Override
		public int getItemCount() {
			return items.size();
		}

		class EarningsHolder extends RecyclerView.ViewHolder {
			TextView modeText;
			TextView amountText;
			TextView dateText;
			
			public EarningsHolder(View v) {
				super(v);
				modeText = (TextView) v.findViewById(R.id.tvMode);
				amountText = (TextView) v.findViewById(R.id.tvAmount);
				dateText = (TextView) v.findViewById(R.id.tvDate);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((EarningsHolder)holder, position);
			
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}
	}
	
	public class EarningsFetchTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((MainFragmentActivity)getActivity()).showProgress();
		}

		/**
		 * Each call creates its own DefaultHttpClient and shuts it down in finally; any exception
		 * leaves the result null, which showEarnings reports as no internet.
		 */
		protected String requestEarnings(Void... params) {
			String response = null;
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost request = new HttpPost(prefs.getBaseUrl() + prefs.getCampHistUrl());
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("userId", prefs.getUserId()));
				parameters.add(new BasicNameValuePair("token", prefs.getAccessToken()));
				parameters.add(new BasicNameValuePair("auth_token", prefs
						.getAuthToken()));
				request.setEntity(new UrlEncodedFormEntity(parameters));
				HttpResponse httpResponse = httpClient.execute(request);
				HttpEntity entity = httpResponse.getEntity();
				response = EntityUtils.toString(entity);
			} catch (Exception exception) {
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return response;
		}

		protected void showEarnings(String response) {
			super.onPostExecute(response);

			// Stops before touching views when the fragment was detached during the request.
			if(getActivity()==null)
                return;

			if (response != null) {
				ResponseParser parser = new ResponseParser();
				if(getActivity()!=null){
					parser.parseHistory(response, getActivity());
					// Status "2" means an expired session; any other status falls through to the
					// size of PreferenceStore.earnings, which chooses between the list and the
					// empty card.
					if (parser.status.equals("2"))
						AlertUtils.showSessionExpired(getActivity());
					else {
						if (PreferenceStore.earnings.size() > 0){
							recyclerView.setVisibility(View.VISIBLE);
							emptyCard.setVisibility(View.GONE);
							earningsAdapter.notifyDataSetChanged();
						}
						else{
							PreferenceStore.earnings.clear();
							earningsAdapter.notifyDataSetChanged();
							recyclerView.setVisibility(View.GONE);
							emptyCard.setVisibility(View.VISIBLE);
							emptyText.setText("You have not earned till now.");
						}
					}
				}
			} else {
				try {
					AlertUtils.showNoInternet(getActivity());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			((MainFragmentActivity)getActivity()).hideProgress();
		}

		@Override
		protected String doInBackground(Void... params) {
			return requestEarnings(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showEarnings(result);
		}
	}
	
	/**
	 * Follows the same flow as EarningsFetchTask for payout history, but sends the user id as
	 * "user_id" and also stores the body in responseBody.
	 */
	private class RechargeFetchTask extends AsyncTask<Void, Void, String> {
		protected String requestRecharges(Void... params) {
            String response = null;
            HttpClient httpClient = new DefaultHttpClient();

            try {

                HttpPost request = new HttpPost((prefs.getBaseUrl() + prefs
                        .getPayoutHistoryUrl()));
                List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                parameters.add(new BasicNameValuePair("user_id", prefs.getUserId()));
                parameters.add(new BasicNameValuePair("token", prefs.getAccessToken()));
                parameters.add(new BasicNameValuePair("auth_token", prefs
                        .getAuthToken()));
                request.setEntity(new UrlEncodedFormEntity(parameters));
                HttpResponse httpResponse = httpClient.execute(request);
                HttpEntity entity = httpResponse.getEntity();
                responseBody = EntityUtils.toString(entity);
                response = responseBody;
            } catch (Exception e) {
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
			return response;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((MainFragmentActivity)getActivity()).showProgress();
		}

		protected void showRecharges(String response) {
			super.onPostExecute(response);
			ResponseParser parser = new ResponseParser();
			if (response != null && getActivity()!=null) {
				if(getActivity()!=null){
					parser.parsePayouts(responseBody, getActivity());
					if (parser.status.equals("2"))
						AlertUtils.showSessionExpired(getActivity());
					else {
						if (PreferenceStore.payouts.size() > 0){
							recyclerView.setVisibility(View.VISIBLE);
							emptyCard.setVisibility(View.GONE);
							rechargeAdapter.notifyDataSetChanged();
						}
						else {
							PreferenceStore.payouts.removeAll(PreferenceStore.payouts);
							rechargeAdapter.notifyDataSetChanged();
							recyclerView.setVisibility(View.GONE);
							emptyCard.setVisibility(View.VISIBLE);
							emptyText.setText("You have not recharged till now.");
						}
					}
				}
				((MainFragmentActivity)getActivity()).hideProgress();
			} else {
				try {
					AlertUtils.showNoInternet(getActivity());
					((MainFragmentActivity)getActivity()).hideProgress();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return requestRecharges(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showRecharges(result);
		}
	}
	
	public class RechargeAdapter extends RecyclerView.Adapter{
		ArrayList<Offer> items;

		public RechargeAdapter(ArrayList<Offer> items) {
			this.items = items;
		}

		public RechargeHolder createHolder(ViewGroup viewGroup, int viewType) {
			View v = getActivity().getLayoutInflater().inflate(R.layout.pay_hist_row, viewGroup, false);
			return new RechargeHolder(v);
		}

		public void bindHolder(final RechargeHolder holder, final int position) {
			
            String dateText = items.get(position).getDate();
            String tempDateText = dateText;
			try {
	            // Recharge dates come as yyyy-MM-dd HH:mm:ss, unlike the other lists, and are
	            // shown as dd-MM-yyyy hh:mm aaa.
	            SimpleDateFormat timestampformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	            Date d = timestampformat.parse(dateText);
	            timestampformat.applyPattern("dd-MM-yyyy hh:mm aaa");
	            tempDateText = timestampformat.format(d);
			}catch (Exception e) {}
			holder.dateText.setText(tempDateText);
			String amount = items.get(position).getCoins();

			if(!prefs.getCurrencyCode().equalsIgnoreCase("mojo") && !prefs.getCurrencyCode().equals("")){
				holder.amountText.setText(Html.fromHtml(prefs.getCurrencyCode()+" "+amount));
			}else{
				Drawable icon = getResources().getDrawable(R.drawable.menu_coin);
				holder.amountText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);	
				holder.amountText.setText(amount);
			}

			// Only rows whose mode is exactly "recharge" show the app name in small text after the
			// mode and a visible report button; other rows hide the button explicitly because
			// holders are reused across rows.
			if(!items.get(position).getMode().equals("recharge"))
			{
				holder.modeText.setText(items.get(position).getMode());
				holder.reportButton.setVisibility(View.GONE);
			}
			else
			{
				holder.modeText.setText(Html.fromHtml(items.get(position).getMode()+"\n<small>"+items.get(position).getAppName()+"</small>"));
				holder.reportButton.setVisibility(View.VISIBLE);
				final String dateString = tempDateText;
				
				holder.reportButton.setOnClickListener(new View.OnClickListener() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						// Disable the button briefly to prevent repeated reports
						holder.reportButton.setEnabled(false);
						holder.reportButton.postDelayed(new Runnable() {
							@Override
							public void run() {
								holder.reportButton.setEnabled(true);
							}
						}, 3000);
						// LinkedHashMap keeps insertion order for the report dialog; the date is
						// the text shown in the row, which is the raw value if parsing failed.
						LinkedHashMap<String, String> dataMap = new LinkedHashMap<String, String>();
						dataMap.put("app_name", items.get(position).getAppName());
						dataMap.put("mojo", items.get(position).getCoins());
						dataMap.put("date", dateString);
							dataMap.put("id", items.get(position).getId());
						AlertUtils.showReportDialog(getActivity(), dataMap, true);
					}
				});
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((RechargeHolder) holder, position);
			
		}
		
		@Override
		public int getItemCount() {
			return items.size();
		}

		class RechargeHolder extends RecyclerView.ViewHolder {
			TextView modeText;
			TextView amountText;
			TextView dateText;
			TextView reportButton;
			public RechargeHolder(View v) {
				super(v);
				modeText = (TextView) v.findViewById(R.id.tvMode);
				amountText = (TextView) v.findViewById(R.id.tvAmount);
				dateText = (TextView) v.findViewById(R.id.tvDate);
				reportButton = (TextView) v.findViewById(R.id.reportTV);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}
		
	}
}
