/*
 * Shows the user's referral statistics and share link beside a grid of installed apps that accept
 * plain text. onResume fetches referral data through ReferralFetchTask until a non-empty reply
 * arrives after onCreateView. The task saves each field in PreferenceStore, and showReferralInfo
 * then fills the text views from those saved values, so later resumes redraw without another
 * request. loadShareTargets queries the PackageManager in the background for ACTION_SEND
 * text/plain handlers and appends them to the shareTargets list that ShareTargetAdapter reads
 * directly. Tapping a grid cell sends the referral message and the share link, with its
 * <ReferralCode> placeholder replaced by the user's code, to that app, and a long press on the
 * link copies it.
 */
package free.data.mobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import org.json.JSONObject;

import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.PreferenceStore;

public class ReferralFragment extends BaseFragment {

	/**
	 * Shared by loadShareTargets, the adapter and the click listener; the adapter holds this same
	 * list object, so appending to it and calling notifyDataSetChanged refreshes the grid.
	 */
	private ArrayList<ResolveInfo> shareTargets;
	private ShareTargetAdapter shareAdapter;

	private PreferenceStore userSession;

	private TextView shareMessageText;

	private TextView friendsReferredText;

	private TextView earnedReferralText;

	private TextView inactiveFriendsText;

	private TextView referralUrlText;
	
	/**
	 * Static, so every instance of this fragment shares it; onCreateView resets it, and
	 * ReferralFetchTask sets it on any non-empty reply, including one whose status reports an
	 * error.
	 */
	private static boolean referralLoaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.referral_frag, null);
		userSession = new PreferenceStore(getActivity());
		referralLoaded = false;
		LinearLayout parentLL = (LinearLayout) v
				.findViewById(R.id.parentLL);
		parentLL.setPadding(0, 0, 0, ((MainFragmentActivity)getActivity()).getActionBarHeight());

		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		shareTargets = new ArrayList<ResolveInfo>();
		shareAdapter = new ShareTargetAdapter(shareTargets);
		shareMessageText = (TextView) v.findViewById(R.id.share_message);
		friendsReferredText = (TextView) v.findViewById(R.id.friendsReferred);
		earnedReferralText = (TextView) v.findViewById(R.id.earnedReferral);
		inactiveFriendsText = (TextView) v.findViewById(R.id.inactiveFriends);
		referralUrlText = (TextView) v.findViewById(R.id.referralUrlTV);
		
		GridView sharingOptions = (GridView) v.findViewById(R.id.shareGrid);
		
		sharingOptions.setAdapter(shareAdapter);
		sharingOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions come from the adapter, which reads this same list; any exception while
				// building or launching the intent shows a generic toast instead.
				if (shareTargets != null) {

					try {
						ResolveInfo target = shareTargets.get(position);
						ActivityInfo activity = target.activityInfo;
						ComponentName name = new ComponentName(
								activity.applicationInfo.packageName,
								activity.name);
						Intent i = new Intent(Intent.ACTION_SEND);
						// The explicit component sends the text straight to the tapped app rather
						// than through a chooser, and NEW_TASK with RESET_TASK_IF_NEEDED starts it
						// in its own task.
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						i.setComponent(name);
						i.setType("text/plain");
						// Example: a share link of "x?ref=<ReferralCode>" and the code "abc" give
						// the message, a space, then "x?ref=abc".
						i.putExtra(
								Intent.EXTRA_TEXT,
								getString(R.string.referal_msg)
										+ " "
										+ userSession
												.getShareUrl()
												.replace(
														"<ReferralCode>",
														userSession
																.getReferralCode()));
						startActivity(i);
					} catch (Exception ex) {
						Toast.makeText(getActivity(), getString(R.string.something_wrong_msg), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		referralUrlText.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 

				// Copies the link exactly as displayed, which after showReferralInfo already has
				// the code substituted.
				ClipData clip = ClipData.newPlainText("Referral Link", referralUrlText.getText().toString());
 
				clipboard.setPrimaryClip(clip);
				
				Toast.makeText(getActivity(), getString(R.string.referral_copied), Toast.LENGTH_SHORT).show();
				
				
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
		
		loadShareTargets();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Once a non-empty reply has arrived since onCreateView, resume redraws from the saved
		// preferences instead of fetching again.
		if (referralLoaded) {
			showReferralInfo();
		} else {
			new ReferralFetchTask().execute();
		}
		((MainFragmentActivity)getActivity()).hideViews();
	}

	@Override
	public void cleanup() {

	}

	/**
	 * Posts the user id and session tokens to the referral endpoint in the background and
	 * interprets the JSON reply on the main thread.
	 */
	class ReferralFetchTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// getActivity() is null once the fragment is detached, so the progress UI is touched
			// only while it is attached.
			if (getActivity() != null)
				((MainFragmentActivity) getActivity()).showProgress();
		}

		@Override
		protected String doInBackground(Void... params) {
			String response = null;
			HttpClient httpClient = new DefaultHttpClient();
			try {
				ArrayList<NameValuePair> postValues = new ArrayList<NameValuePair>();
				postValues.add(new BasicNameValuePair("userId", userSession.getUserId()));
				postValues.add(new BasicNameValuePair("token", userSession.getAccessToken()));
				postValues.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
				postValues.add(new BasicNameValuePair("otherApp", getString(R.string.mojo_clone_number)));
				HttpPost post = new HttpPost(
						userSession.getBaseUrl()
								+ userSession.getReferralUrl());

				post.setEntity(new UrlEncodedFormEntity(postValues));

				HttpResponse httpResponse;

				httpResponse = httpClient.execute(post);
				HttpEntity httpEntity = httpResponse.getEntity();
				response = EntityUtils.toString(httpEntity);

			} catch (Exception e) {

			} finally {
				// Each task builds its own client, and its connection manager is shut down on
				// every path, failures included.
				httpClient.getConnectionManager().shutdown();
			}

			// Any exception above is swallowed and leaves response null, which onPostExecute
			// treats as no connection.
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			if (getActivity() != null) {
				if (response != null && response.trim().length() >= 1) {
					referralLoaded = true;
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(response);
						String status = jsonObject.getString("status");
						String serviceMessage = jsonObject.getString("message");
						// Status "2" means the session expired and "0" shows the server's message.
						// Any other status counts as success and must carry all six fields, or
						// getString throws into the generic error alert.
						if (status.equals("2")) {
							AlertUtils.showSessionExpired(getActivity());
						} else if (status.equals("0")) {
							AlertUtils.showMessage(getActivity(),
									serviceMessage, false);
						} else {
							// Values are saved before display because showReferralInfo reads only
							// from PreferenceStore, and later resumes reuse them.
							userSession.setShareUrl(jsonObject
									.getString("shareLink"));
							userSession.setShareText(jsonObject
									.getString("shareText"));
							userSession.setFriendReferred(jsonObject
									.getString("friendReferred"));
							userSession.setEarnedReferrals(jsonObject
									.getString("earnedReferrals"));
							userSession.setInactiveFriend(jsonObject
									.getString("inactiveFriend"));
							userSession.setReferralReward(jsonObject
									.getString("referralReward"));

							
							showReferralInfo();
						}

					} catch (Exception ex) {
						AlertUtils.showMessage(getActivity(), getString(R.string.something_wrong_msg), true);
					}

				} else {
					AlertUtils.showNoInternet(getActivity());
				}
				((MainFragmentActivity) getActivity()).hideProgress();
			}
		}

	}

	private void loadShareTargets() {
		// Queries the installed apps off the main thread; the intent carries the substituted link,
		// but only its action and type decide which activities match.
		AsyncTask<Void, Void, ArrayList<ResolveInfo>> appFetchTask = new AsyncTask<Void, Void, ArrayList<ResolveInfo>>() {

			@Override
			protected ArrayList<ResolveInfo> doInBackground(Void... params) {
				ArrayList<ResolveInfo> list = null;
				try {
					Intent baseIntent = new Intent();
					baseIntent.setAction(Intent.ACTION_SEND);
					baseIntent.setType("text/plain");
					baseIntent
							.putExtra(
									Intent.EXTRA_TEXT,
									userSession
											.getShareUrl()
											.replace("<ReferralCode>",
													userSession.getReferralCode()));
					PackageManager manager = getActivity()
							.getPackageManager();
					// Any exception here, such as a detached activity, leaves list null, and
					// onPostExecute then adds nothing.
					list = (ArrayList<ResolveInfo>) manager
							.queryIntentActivities(baseIntent,
									PackageManager.MATCH_DEFAULT_ONLY);

				} catch (Exception ex) {

				}
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<ResolveInfo> result) {

				super.onPostExecute(result);
				if (result != null) {
					// Results are appended to the shared list rather than replacing it, and the
					// notify call makes the grid redraw with them.
					shareTargets.addAll(result);
					shareAdapter.notifyDataSetChanged();
				}

			}

		};
		appFetchTask.execute();
	}

	/**
	 * Adapter over the shared shareTargets list; each cell is built in code as a vertical
	 * icon-over-label layout instead of being inflated.
	 */
	class ShareTargetAdapter extends BaseAdapter {
		private ArrayList<ResolveInfo> targets;

		@Override
		public Object getItem(int position) {
			return getTarget(position);
		}

		public ShareTargetAdapter(ArrayList<ResolveInfo> targets) {
			this.targets = targets;
		}

		@Override
		public int getCount() {
			return targets.size();
		}

		public ResolveInfo getTarget(int index) {
			return targets.get(index);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the click listener works from the position alone.
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {

			ShareTargetViewHolder holder;
			ResolveInfo target = getTarget(pos);
			// A recycled cell already carries its ShareTargetViewHolder in its tag, so views are
			// created only for new cells, while the icon and label below are set in both cases.
			if (v == null) {
				holder = new ShareTargetViewHolder();
				int padding = (int) getResources().getDimension(
						R.dimen.abc_action_bar_subtitle_bottom_margin_material);
				LinearLayout layout = new LinearLayout(getActivity());
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER);
				layout.setPadding(padding, padding, padding, padding);
				v = layout;
				holder.iconView = new ImageView(getActivity());
				holder.iconView.setScaleType(ScaleType.CENTER_INSIDE);
				holder.iconView.setAdjustViewBounds(true);
				holder.labelView = new TextView(getActivity());
				holder.labelView.setTextSize(
						TypedValue.COMPLEX_UNIT_SP, 12);
				holder.labelView.setTextColor(Color.BLACK);
				holder.labelView.setGravity(Gravity.CENTER);

				layout.addView(holder.iconView, new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				layout.addView(holder.labelView, new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				v.setTag(holder);
			} else {
				holder = (ShareTargetViewHolder) v.getTag();
			}
			holder.iconView.setImageDrawable(target.activityInfo
					.loadIcon(getActivity().getPackageManager()));
			holder.labelView.setText(target.activityInfo
					.loadLabel(getActivity().getPackageManager()));
			return v;
		}

		class ShareTargetViewHolder {
			ImageView iconView;
			TextView labelView;
		}
	}
	
	/**
	 * Reads every value from PreferenceStore rather than from a reply, so it serves both a fresh
	 * fetch and later resumes; the link gets the same <ReferralCode> substitution used for
	 * sharing.
	 */
	private void showReferralInfo() {
		shareMessageText.setText(Html.fromHtml(userSession.getShareText()));

		friendsReferredText.setText(Html.fromHtml(userSession
				.getFriendReferred()));

		earnedReferralText
				.setText(Html.fromHtml(userSession.getEarnedReferrals()));

		inactiveFriendsText
				.setText(Html.fromHtml(userSession.getInactiveFriend()));

		referralUrlText.setText(userSession.getShareUrl().replace(
				"<ReferralCode>", userSession.getReferralCode()));
	}

}
