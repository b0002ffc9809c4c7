/*
 * Shows a user's app-trial reward records in two tabbed lists, in progress and completed, and lets
 * the user claim an earned reward. Each tab loads through its own AsyncTask, which POSTs the
 * stored user id and tokens to a server path and keeps the raw body. On the main thread the body
 * goes to ResponseParser together with this fragment, and the task's result handler then reads the
 * public item lists and status/message fields to choose between a refresh, a session-expired alert
 * or a message. Claiming posts the chosen retention ids through ClaimRewardTask, opens the trial
 * app, and on success reloads the in-progress list.
 */
package free.data.mobile;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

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
import org.json.JSONObject;

import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.DeviceUtils;
import free.data.mobile.utils.PreferenceStore;
import free.data.mobile.utils.ResponseParser;
import free.data.mobile.view.CustomAlertDialog;

public class RetentionHistoryFragment extends BaseFragment
	implements OnClickListener
{
	/**
	 * The tab that is currently shown is the disabled one; onResume reads
	 * inProgressTab.isEnabled() to tell which tab is visible.
	 */
	private TextView completedTab, inProgressTab;
	private ListView inProgressList, completedList;
	private LinearLayout inProgressLayout, completedLayout;

	private CompletedAdapter completedAdapter;
	private InProgressAdapter inProgressAdapter;
	
	/**
	 * Public so the parser can fill them; the same list objects are handed to the adapters in
	 * onCreateView, so they must be filled in place, since a new list object would not be seen by
	 * the adapters.
	 */
	public ArrayList<LinkedHashMap<String, String>> completedItems;
	/**
	 * Values are Objects because each in-progress entry carries a JSONArray under "retention_data"
	 * next to its string fields.
	 */
	public ArrayList<LinkedHashMap<String, Object>> inProgressItems;
	
	/**
	 * When set, the next onResume switches to the completed tab once and clears the flag.
	 */
	public boolean showCompletedOnResume;
	/**
	 * A tab's list is requested again whenever its flag is false or its list is empty, so a
	 * successful but empty result is fetched again on each visit.
	 */
	private boolean inProgressLoaded;
	private boolean completedLoaded;
	
	private PreferenceStore settings;
	private ResponseParser responseParser;
	/**
	 * inProgressStatus and inProgressMessage are not assigned in this class; the result handler
	 * reads them after the parser has been given the fragment.
	 */
	public String inProgressStatus, inProgressMessage;
	public String completedStatus, completedMessage;

	private DisplayImageOptions imageOptions;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.retention_history, null);
		
		settings = new PreferenceStore(getActivity());
		responseParser = new ResponseParser();
		
		completedStatus = "";
		completedMessage = "";
			
		completedTab = (TextView) view.findViewById(R.id.tabCompleted);
		inProgressTab = (TextView) view.findViewById(R.id.tabInProgress);
		
		inProgressList = (ListView) view.findViewById(R.id.inProgressLV);
		completedList = (ListView) view.findViewById(R.id.completedLV);
		
		inProgressLayout = (LinearLayout) view.findViewById(R.id.inProgressLL);
		completedLayout = (LinearLayout) view.findViewById(R.id.completedLL);
		
		// The in-progress tab starts out selected, and onResume relies on this to start the first
		// load.
		inProgressTab.setEnabled(false);
		
		//add click listeners
		completedTab.setOnClickListener(this);
		inProgressTab.setOnClickListener(this);
		
		inProgressItems = new ArrayList<LinkedHashMap<String,Object>>();
		completedItems = new ArrayList<LinkedHashMap<String,String>>();
		
		// Both adapters wrap the shared item lists, which are still empty here; rows appear once a
		// load task fills them and notifies.
		completedAdapter = new CompletedAdapter(completedItems);
		inProgressAdapter = new InProgressAdapter(inProgressItems);
		
		// set the adapter to the list view
		inProgressList.setAdapter(inProgressAdapter);
		completedList.setAdapter(completedAdapter);
				
		// image options
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.mojologo_header)
				.showImageForEmptyUri(R.drawable.mojologo_header).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
				
		// No request starts here; the first load comes from onResume.
		return view;
	}

	@Override
	public void onClick(View view)
	{
		// Switching tabs swaps the enabled state and the visible layout, then fetches the new
		// tab's data only if it has not loaded yet or its list is empty.
		switch (view.getId())
		{
			case R.id.tabInProgress :
				
				inProgressTab.setEnabled(false);
				completedTab.setEnabled(true);
				completedLayout.setVisibility(View.GONE);
				inProgressLayout.setVisibility(View.VISIBLE);

				if(!inProgressLoaded || inProgressItems.size() < 1)
					new InProgressLoadTask().execute();
				break;
				
			case R.id.tabCompleted :
								
				showCompletedTab();
				break;

			default :
				break;
		}
	}
	
	/**
	 * The completed tab's counterpart of the tabInProgress case in onClick; it is also used by
	 * onResume when showCompletedOnResume is set.
	 */
	private void showCompletedTab()
	{
		inProgressTab.setEnabled(true);
		completedTab.setEnabled(false);
		completedLayout.setVisibility(View.VISIBLE);
		inProgressLayout.setVisibility(View.GONE);
		
		if(!completedLoaded || completedItems.size() < 1)
			new CompletedLoadTask().execute();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Example: on the first resume after creation the flag is false, inProgressLoaded is false
		// and the in-progress tab is disabled, so the in-progress list is requested.
		if(showCompletedOnResume)
		{
			showCompletedOnResume = false;
			showCompletedTab();
		}
		else if(!inProgressLoaded || inProgressItems.size() < 1)
		{
			// Loads only while the in-progress tab is the one on screen, so resuming on the
			// completed tab does not fetch the hidden list.
			if(!inProgressTab.isEnabled())
				new InProgressLoadTask().execute();
		}
	}
	
	/**
	 * Builds one dialog row for a retention day: a horizontal row, green when that day is complete
	 * and gray otherwise, followed by a thin divider, both appended to parent.
	 */
	private void addRetentionRow(String day, String reward, boolean complete, LinearLayout parent)
	{
		LinearLayout row = new LinearLayout(getActivity());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setWeightSum(100);
		
		if(complete)
			row.setBackgroundResource(R.color.green);
		else
			row.setBackgroundResource(R.drawable.gray_white_bg);
		
		// getDimension gives pixels as a float; the text-size dimension is reused as padding and
		// truncated to an int.
		int pad = (int)getResources().getDimension(R.dimen.abc_text_size_medium_material);
		
		row.setPadding(pad, pad, pad, pad);
				
		TextView dayText = new TextView(getActivity());
		dayText.setText(getString(R.string.try_app_for) + " " + day + " " + getString(R.string.days));
		dayText.setTextColor(Color.BLACK);
		dayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		TextView rewardText = new TextView(getActivity());
		// The reward value and the mojos string are joined with no space between them.
		rewardText.setText(reward + getString(R.string.mojos));
		rewardText.setTextColor(Color.BLACK);
		rewardText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		// Zero width lets the weights share the row: out of weightSum 100, the day text gets 70
		// and the reward 30.
		LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(0, 
				LayoutParams.WRAP_CONTENT);
		
		dayParams.weight = 70;
		
		LinearLayout.LayoutParams rewardParams = new LinearLayout.LayoutParams(0, 
				LayoutParams.WRAP_CONTENT);
		
		rewardParams.weight = 30;
		
		row.addView(dayText, dayParams);
		row.addView(rewardText, rewardParams);
		
		View divider = new View(getActivity());
		divider.setBackgroundResource(R.color.gray_b);
		
		parent.addView(row, new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// The divider's height of 2 is in pixels, not dp.
		parent.addView(divider, new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, 2));
	}

	/**
	 * Binds the in-progress entries to rows, wires the claim button, and shows a per-day dialog
	 * when a row is tapped.
	 */
	class InProgressAdapter extends BaseAdapter
	{
		ArrayList<LinkedHashMap<String, Object>> items;

		public InProgressAdapter(
			ArrayList<LinkedHashMap<String, Object>> items)
		{
			this.items = items;
		}
		
		@Override
		public int getCount()
		{
			return this.items.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return getItemAt(position);
		}
		
		public LinkedHashMap<String, Object> getItemAt(int position)
		{
			return this.items.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// Final so the click listeners created below capture this position's entry.
			final LinkedHashMap<String, Object> item = getItemAt(position);
			
			InProgressViewHolder holder;
			
			// Reuses a recycled row and its holder when one is given, and inflates a new row
			// otherwise.
			if(view == null)
			{
				view = getActivity()
					.getLayoutInflater().inflate(R.layout.custom_retention_inprogress, null);
				
				holder = new InProgressViewHolder();
				
				holder.icon = (ImageView) view.findViewById(R.id.appIconIV);
				holder.appName = (TextView) view.findViewById(R.id.appNameTV);
				holder.installDate = (TextView) view.findViewById(R.id.installedDateTV);
				holder.reward = (TextView) view.findViewById(R.id.rewardTV);
				holder.goal = (TextView) view.findViewById(R.id.goalTV);
				holder.claim = (TextView) view.findViewById(R.id.claimTV);
				
				holder.parentLayout = (LinearLayout) view.findViewById(R.id.parentLL);
				
				view.setTag(holder);
			}
			else
			{
				holder = (InProgressViewHolder) view.getTag();
			}
			
			holder.appName.setText((String) item.get("appName"));

			String totalMojo = (String) item.get("totalMojo");
			String maxDay = (String) item.get("maxDay");
			String leftDay = (String) item.get("leftDay");
			String isClaim = (String) item.get("isClaim");

			// isClaim "1", after trimming, shows the claim button with the total and hides the
			// plain reward; any other value does the reverse. Both branches set both views because
			// recycled rows keep their previous visibility.
			if (isClaim.trim().equals("1"))
			{
				holder.claim
					.setText(Html.fromHtml(getString(R.string.claim) + "<br><b><big>"
						+ totalMojo + "</b></big> " + getString(R.string.mojos)));

				holder.claim.setVisibility(View.VISIBLE);
				holder.reward.setVisibility(View.GONE);
			}
			else
			{
				holder.claim.setVisibility(View.GONE);
				holder.reward.setVisibility(View.VISIBLE);
			}

			holder.goal.setText(Html.fromHtml(getString(R.string.retention_info_one) + " <b><big>"
				+ maxDay + "</big></b> " + getString(R.string.retention_info_two) + " <b><big>"
				+ leftDay + "</big></b> " + getString(R.string.days) + "."));
			
			holder.reward.setText(Html.fromHtml("<b><big>"
				+ totalMojo + "</big></b> Mojo"));

			holder.installDate.setText(getString(R.string.install_date)
				+ ": " + (String) item.get("createDate"));

			// The icon view may be absent from the layout; an empty or missing URL skips image
			// loading.
			if (holder.icon != null)
			{
				String img = (String) item.get("imageUrl");

				if (img != null && img.trim().length() > 0)
				{
					ImageLoader.getInstance().displayImage(img, holder.icon,
						imageOptions);
				}
			}
			
			// Set again on every bind so the listener uses the entry now shown in this reused row.
			holder.claim.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Builds one object per retention entry with the app's install date and the
					// entry id; entries that cannot be read are skipped silently. Example: entries
					// with ids 7 and 9 yield
					// [{"lastInstall":date,"id":"7"},{"lastInstall":date,"id":"9"}].
					JSONArray retentionData = (JSONArray) item.get("retention_data");
					JSONArray sendData = new JSONArray();
					
					// Passes the entry's package name and the "yyyy-MM-dd" format to
					// DeviceUtils.getInstallDate.
					String lastInstall = DeviceUtils.getInstallDate((String)item.get("packageName"),
						"yyyy-MM-dd", getActivity());

					Intent intent;

					for (int c = 0; c < retentionData.length(); c++)
					{
						try
						{
							JSONObject json = new JSONObject();
							
							json.put("lastInstall", lastInstall);
							json.put("id", retentionData.getJSONObject(c).getString("id"));
							
							sendData.put(json);
						}
						catch (Exception ex)
						{
							
						}
					}
					
					// The claim request starts in the background and does not wait; opening the
					// app below happens right away.
					new ClaimRewardTask(sendData, (String) item.get("campId")).execute();

					// Opens the claimed app; any failure to get or start its launch intent is
					// ignored.
					try
					{
						intent = getActivity().getPackageManager()
							.getLaunchIntentForPackage((String) item.get("packageName"));
						
						startActivity(intent);
					}
					catch (Exception ex)
					{
						
					}
				}

			});

			// Tapping anywhere on the row shows the day-by-day breakdown of this entry.
			holder.parentLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showRetentionDialog((JSONArray) item.get("retention_data"));
				}
			});
						
			return view;
		}

		/**
		 * With null data nothing is shown; otherwise each readable entry becomes a row, colored by
		 * whether its status is exactly "complete", and the rows are placed in the dialog's
		 * content_frame before applyLayout and show are called.
		 */
		private void showRetentionDialog(JSONArray retentionData)
		{
			if (retentionData != null)
			{
				LinearLayout layout = (LinearLayout) getActivity()
					.getLayoutInflater().inflate(R.layout.retention_dialog, null);
					
				String status,day,reward;
				
				for (int c = 0; c < retentionData.length(); c++)
				{
					try
					{
						JSONObject json = retentionData.getJSONObject(c);

						day = json.getString("day");
						reward = json.getString("reward");
						status = json.getString("status");
							
						addRetentionRow(day, reward, status.equals("complete"), layout);
					}
					catch (Exception ex)
					{
						
					}
				}
				
				CustomAlertDialog dialog = new CustomAlertDialog(
					getActivity(), ViewGroup.LayoutParams.WRAP_CONTENT, R.color.white, false);

				LinearLayout contentFrame = (LinearLayout) dialog.findViewById(R.id.content_frame);

				contentFrame.addView(layout);

				dialog.applyLayout();
				dialog.setCancelable(true);
				dialog.show();
			}
		}
		
		class InProgressViewHolder
		{
			ImageView icon;
			TextView appName;
			TextView installDate;
			TextView reward;
			TextView goal;
			TextView claim;
			
			LinearLayout parentLayout;
		}
	}
	
	/**
	 * Binds completed or failed retention records, whose values are all strings, to rows.
	 */
	class CompletedAdapter extends BaseAdapter
	{
		ArrayList<LinkedHashMap<String, String>> items;

		public CompletedAdapter(
			ArrayList<LinkedHashMap<String, String>> items)
		{
			this.items = items;
		}
		
		@Override
		public int getCount()
		{
			return this.items.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return getItemAt(position);
		}
		
		public LinkedHashMap<String, String> getItemAt(int position)
		{
			return this.items.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			LinkedHashMap<String, String> item = getItemAt(position);
			
			CompletedViewHolder holder;
			
			if(view == null)
			{
				view = getActivity()
					.getLayoutInflater().inflate(R.layout.custom_retention_completed, null);
				
				holder = new CompletedViewHolder();
				
				holder.icon = (ImageView) view.findViewById(R.id.appIconIV);
				holder.name = (TextView) view.findViewById(R.id.appNameTV);
				holder.installDate = (TextView) view.findViewById(R.id.installedDateTV);
				holder.reward = (TextView) view.findViewById(R.id.rewardTV);

				view.setTag(holder);
			}
			else
			{
				holder = (CompletedViewHolder) view.getTag();
			}
			
			holder.name.setText(item.get("appName"));
			
			String mojo = item.get("reward");
			String day = item.get("day");
			
			holder.installDate.setText("Install Date: " + item.get("createDate"));
			
			// "complete" gives a green background with the completed text, and anything else gives
			// red with the failed text; both branches set the background so recycled rows do not
			// keep the previous color.
			if(item.get("status").equals("complete"))
			{
				holder.reward.setBackgroundResource(R.color.green);
				holder.reward.setText(Html
					.fromHtml(getString(R.string.retention_completed_one)
						+ " <b><big>" + day + "</big></b> "
						+ getString(R.string.retention_completed_two) + " <b><big>"
						+ mojo + "</big></b> " + getString(R.string.mojos) + "."));
			}
			else
			{
				holder.reward.setText(Html
					.fromHtml(getString(R.string.retention_failed_one)
						+ " <b><big>" + day + "</big></b> "
						+ getString(R.string.retention_failed_two) + " <b><big>"
						+ mojo + "</big></b> " + getString(R.string.mojos) + "."));

				holder.reward.setBackgroundResource(R.color.red);
			}
			
			if (holder.icon != null)
			{
				String img = item.get("imageUrl");

				if (img != null && img.trim().length() > 0)
				{
					ImageLoader.getInstance().displayImage(img, holder.icon,
						imageOptions);
				}
			}
			
			return view;
		}
		
		class CompletedViewHolder
		{
			ImageView icon;
			TextView name;
			TextView installDate;
			TextView reward;
		}
	}
		
	/**
	 * Hides the activity's progress indicator when the fragment is still attached.
	 */
	@Override
	public void cleanup()
	{
		if (getActivity() != null)
			((MainFragmentActivity) getActivity()).hideProgress();
	}
		
	/**
	 * Shows progress, fetches the in-progress list off the main thread, then parses it and updates
	 * the tab.
	 */
	class InProgressLoadTask extends AsyncTask<Void, Void, Boolean>
	{
		String response;	// parsed on the main thread: the parser fills the list the adapter shows

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			((MainFragmentActivity) getActivity()).showProgress();
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			return requestInProgressList(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// The && means the parser runs only when the request succeeded. Example: a network
			// error makes result false, parsing is skipped, and the handler gets false.
			showInProgressResult(result && responseParser.parseRetentionList(getActivity(), response,
				RetentionHistoryFragment.this));
		}
		
		/**
		 * Sends userId, token and auth_token as a form body to the base URL plus the in-progress
		 * path, and keeps the whole body as a string; any exception returns false.
		 */
		protected Boolean requestInProgressList(Void... voids)
		{
			try
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("userId", settings.getUserId()));
				params.add(new BasicNameValuePair("token", settings.getAccessToken()));
				params.add(new BasicNameValuePair("auth_token", settings
					.getAuthToken()));

				HttpClient client = new DefaultHttpClient();
				
				HttpPost post = new HttpPost(settings.getBaseUrl()
					+ settings.getInProgressRetentionUrl());

				post.setEntity(new UrlEncodedFormEntity(params));

				HttpResponse httpResponse = client.execute(post);

				response = EntityUtils.toString(httpResponse.getEntity());
				
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		
		/**
		 * Status "2" shows the session-expired alert, "1" marks the list loaded, and anything else
		 * shows the server message; on failure a non-empty message is shown as a toast. The
		 * getActivity check covers a task that finishes after the fragment has detached.
		 */
		protected void showInProgressResult(Boolean result)
		{
			super.onPostExecute(result);

			if (getActivity() != null)
			{
				if (result)
				{
					if (inProgressStatus.equals("2"))
						AlertUtils.showSessionExpired(getActivity());
					else if (inProgressStatus.equals("1"))
						inProgressLoaded = true;
					else
						AlertUtils.showMessage(getActivity(), inProgressMessage,
							true);
				}
				else if (getActivity() != null && inProgressMessage != null &&
					inProgressMessage.trim().length() > 0)
					Toast.makeText(getActivity(), inProgressMessage,
						Toast.LENGTH_LONG).show();

				// When the list is empty, a fresh adapter over the same list is attached before
				// the notify and invalidate below.
				if (inProgressItems.size() == 0)
				{
					inProgressAdapter = new InProgressAdapter(inProgressItems);
					inProgressList.setAdapter(inProgressAdapter);
				}

				inProgressAdapter.notifyDataSetChanged();
				inProgressList.invalidateViews();

				((MainFragmentActivity) getActivity()).hideProgress();
			}
		}
	}
	
	/**
	 * Same flow as InProgressLoadTask for the completed list, except that the adapter is notified
	 * only on status "1" and the adapter is never replaced.
	 */
	class CompletedLoadTask extends AsyncTask<Void, Void, Boolean>
	{
		String response;	// parsed on the main thread: the parser fills the list the adapter shows

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			((MainFragmentActivity) getActivity()).showProgress();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			return requestCompletedList(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			showCompletedResult(result && responseParser.parseRewardHistory(getActivity(), response,
				RetentionHistoryFragment.this));
		}
		
		/**
		 * Same form fields as the in-progress request, posted to the completed-retention path.
		 */
		protected Boolean requestCompletedList(Void... voids)
		{
			try
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("userId", settings.getUserId()));
				params.add(new BasicNameValuePair("token", settings.getAccessToken()));
				params.add(new BasicNameValuePair("auth_token", settings
					.getAuthToken()));
						
				HttpClient client = new DefaultHttpClient();
				
				HttpPost post = new HttpPost(settings.getBaseUrl()
					+ settings.getCompletedRetentionUrl());

				post.setEntity(new UrlEncodedFormEntity(params));

				HttpResponse httpResponse = client.execute(post);

				response = EntityUtils.toString(httpResponse.getEntity());
				
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		
		protected void showCompletedResult(Boolean result)
		{
			super.onPostExecute(result);

			if (getActivity() != null)
			{
				if (result)
				{
					if (completedStatus.equals("2"))
						AlertUtils.showSessionExpired(getActivity());
					else if (completedStatus.equals("1"))
					{
						completedLoaded = true;
						completedAdapter.notifyDataSetChanged();
					}
					else
						AlertUtils.showMessage(getActivity(), completedMessage,
							true);
				}
				else if (getActivity() != null && completedMessage != null &&
					completedMessage.trim().length() > 0)
					Toast.makeText(getActivity(), completedMessage,
						Toast.LENGTH_LONG).show();

				((MainFragmentActivity) getActivity()).hideProgress();
			}
		}
	}
	
	/**
	 * Posts a claim for one campaign with no progress indicator, then reports the outcome and
	 * reloads the in-progress list.
	 */
	class ClaimRewardTask extends AsyncTask<Void, Void, String>
	{
		JSONArray retentionData;
		String campaignId;
		
		public ClaimRewardTask(JSONArray retentionData, String campaignId)
		{
			this.retentionData = retentionData;
			this.campaignId = campaignId;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			return requestClaim(params);
		}
		
		/**
		 * Adds campId and rArray, the claim payload as JSON text, to the usual credentials; on any
		 * exception it prints the trace and returns null, which later shows the no-internet alert.
		 */
		protected String requestClaim(Void... voids)
		{
			try
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("userId", settings.getUserId()));
				params.add(new BasicNameValuePair("token", settings.getAccessToken()));
				params.add(new BasicNameValuePair("auth_token", settings
					.getAuthToken()));
				params.add(new BasicNameValuePair("campId", campaignId));
				params.add(new BasicNameValuePair("rArray", retentionData.toString()));
				
				HttpClient client = new DefaultHttpClient();
				
				HttpPost post = new HttpPost(settings.getBaseUrl()
					+ settings.getRetentionManualUrl());

				post.setEntity(new UrlEncodedFormEntity(params));

				HttpResponse httpResponse = client.execute(post);

				return EntityUtils.toString(httpResponse.getEntity());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				return null;
			}
		}
		
		/**
		 * Overrides AsyncTask.onPostExecute(String), since the result type is String.
		 */
		protected void onPostExecute(String result)
		{
			showClaimResult(result);
		}
		
		protected void showClaimResult(String result)
		{
			super.onPostExecute(result);

			if (result != null && getActivity() != null)
			{
				try
				{
					// The server reply must be JSON with "status" and "message"; a missing key or
					// bad JSON falls to the catch block and shows the generic error message.
					JSONObject json = new JSONObject(result);
					
					String status = json.getString("status");
					String message = json.getString("message");
					
					// The claim message is stored in completedMessage, so it replaces whatever the
					// completed tab last received.
					completedMessage = message;
					
					if (status.equals("2"))
						AlertUtils.showSessionExpired(getActivity());
					else if (status.equals("1"))
					{
						Toast.makeText(getActivity(), completedMessage, 
							Toast.LENGTH_LONG).show();
						
						// Clearing both flags makes the completed tab fetch again on its next
						// visit.
						completedLoaded = inProgressLoaded = false;
						
						// inProgressLoaded was just cleared, so this check always passes and the
						// in-progress list is requested again.
						if(!inProgressLoaded || inProgressItems.size() < 1)
							// load in progress list again
							new InProgressLoadTask().execute();
					
					}
					else
						AlertUtils.showMessage(getActivity(), message, true);
				}
				catch(Exception ex)
				{
					AlertUtils.showMessage(getActivity(), getString(R.string.something_wrong_msg), true);
				}
				
				// Runs after any parsed or failed reply, so the in-progress rows are redrawn even
				// before the reload finishes.
				inProgressAdapter.notifyDataSetChanged();
				inProgressList.invalidateViews();
			}
			else if (result == null)
				AlertUtils.showNoInternet(getActivity());
		}
	}
}
