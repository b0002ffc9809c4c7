/*
 * Shows the offer tasks in an expandable list, loads them from the server and opens the matching
 * screen when a task is picked. onResume picks what to load: the special campaign when
 * MainFragmentActivity.showHomeFirst is set, otherwise the task list when the shared
 * PreferenceStore.goals is null or empty, otherwise it only expands the first group. Background
 * tasks post the user's id and tokens as form fields. The task-list reply fills shared
 * PreferenceStore state that the adapter reads, and then either the task named by pendingTaskType
 * opens or the first group expands. A floating "other offers" view fades in or out with the scroll
 * position and scrolls past the tasks when tapped.
 */
package free.data.mobile;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.levelupstudio.recyclerview.ExpandableRecyclerView;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.Campaign;
import free.data.mobile.utils.Goal;
import free.data.mobile.utils.LogUtils;
import free.data.mobile.utils.OfferHelper;
import free.data.mobile.utils.PreferenceStore;
import free.data.mobile.utils.ResponseParser;

public class TaskListFragment extends BaseFragment implements View.OnClickListener, OnAdEventV2, SessionListener {

	public ExpandableRecyclerView taskList;
	private TaskListAdapter taskAdapter;
	private LinearLayoutManager layoutManager;
	private PreferenceStore settings;
	/**
	 * Rebuilt in onPreExecute by both TaskListTask and SpecialCampTask and read in their
	 * doInBackground, so each load depends on its own onPreExecute running first.
	 */
	private List<NameValuePair> postParams;
	/**
	 * Written by the background fetch and read again by handleTaskList on the main thread.
	 */
	String taskListJson = new String();	
	String specialCampJson = new String();
	/**
	 * Recomputed on every scroll event by the scroll listener.
	 */
	private int totalItemCount;
	private int selectedPosition;
	
	// Task type to open once the task list is loaded, -1 for none
	public static int pendingTaskType = -1;
	/**
	 * Lives in the activity's layout, not in this fragment's view, so other code can set its
	 * visibility directly.
	 */
	public TextView otherOffersTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.task_frag, null);
		settings = new PreferenceStore(getActivity());

		taskList = (ExpandableRecyclerView) view.findViewById(R.id.list1);
		layoutManager = new LinearLayoutManager(getActivity());
		taskList.setLayoutManager(layoutManager);
		// The adapter gets the shared static lists, so a change to PreferenceStore.goals shows
		// only after notifyDataSetChanged, as handleTaskList does.
		taskAdapter = new TaskListAdapter(this, PreferenceStore.goals, PreferenceStore.listsById);
		taskList.setExpandableAdapter(taskAdapter);
		
		// The activity must already hold otherOffersTV when this runs; it starts faded out and
		// hidden.
		otherOffersTextView = (TextView) getActivity().findViewById(R.id.otherOffersTV);
		hideOtherOffers();
		otherOffersTextView.setOnClickListener(this);
		selectedPosition = -1;
		setupScrollListener();
		
		// Nested scrolling and the bottom margin are applied only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			taskList.setNestedScrollingEnabled(true);
			((LinearLayout.LayoutParams)taskList.getLayoutParams()).setMargins(0, 0, 0, 8);
		}
		
		return view;
	}

	private void setupScrollListener() {
		taskList.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				
				// Shows the view at the top, hides it near the end. Example: 10 goals with an
				// expanded group of 4 children gives 14. With the first visible row at 8 and the
				// last at 12, 14-8=6 is less than 4+10=14, so it hides. With rows 1 to 3 visible,
				// 13 is not less than 2+10=12, so it shows.
				totalItemCount = getTotalItemCount();
				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
				int visibleItemCount = layoutManager.findLastVisibleItemPosition();
				
				if(firstVisibleItem == 0) {
					showOtherOffers();
				} else if((totalItemCount-firstVisibleItem) < ((visibleItemCount-firstVisibleItem) + PreferenceStore.goals.size())) {
					hideOtherOffers();
				} else {
					showOtherOffers();
				}
			}
		});
	}
	
	/**
	 * Counts goal rows plus the children of the last clicked group when one is set (index 0 or
	 * more). Example: 10 goals plus an expanded group of 4 gives 14.
	 */
	private int getTotalItemCount() {
		int totalItemCount = PreferenceStore.goals.size();
		if(taskAdapter.lastClickedPosition >= 0) {
			totalItemCount += taskAdapter.getChildCount(taskAdapter.lastClickedPosition);
		}
		return totalItemCount;
	}
	
	public void hideOtherOffers() {
		// Fades out over 500 ms and sets GONE only when the animation ends, so the view can still
		// be tapped while it fades.
		Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out); 
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				otherOffersTextView.setVisibility(View.GONE);
			}
		});
		otherOffersTextView.startAnimation(anim);
	}
	
	public void showOtherOffers() {
		// Unlike hiding, this shows the view at once with no animation.
		otherOffersTextView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.otherOffersTV:
			// Scrolls to the position equal to the row count, which is past the last goal row and
			// expanded child (14 in the example above).
			int positionToScrollTo = getTotalItemCount();
			taskList.smoothScrollToPosition(positionToScrollTo);
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Any exception here is ignored, for example when the fragment is no longer attached to a
		// MainFragmentActivity.
		try {
			((MainFragmentActivity) getActivity()).hideProgress();
		} catch (Exception e) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A pending task type above zero empties the shared goals, so the branches below reload
		// the list and handleTaskList can then open that task.
		if(pendingTaskType > 0) {
			PreferenceStore.goals.removeAll(PreferenceStore.goals);
		}
		if(taskAdapter != null) {
			taskAdapter.reset();
		}
		// The flag is cleared before the special campaign loads, so only the first resume after it
		// is set takes this path.
		if(MainFragmentActivity.showHomeFirst) {
			MainFragmentActivity.showHomeFirst = false;
			new SpecialCampTask().execute();
			
		} else if(PreferenceStore.goals == null) {
			new TaskListTask().execute();
			
		} else if(PreferenceStore.goals != null && PreferenceStore.goals.size() == 0) {
			new TaskListTask().execute();
			
		} else {
			// The list is already loaded: the first group is expanded, and the button shows only
			// while the front page pager is on page 0.
			taskList.expandGroup(0);
			if(FrontPageFragment.pager != null && FrontPageFragment.pager.getCurrentItem() == 0) {
				otherOffersTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows progress and disables the list. Five seconds later both are restored if the activity
	 * is still attached, but not for type id 13, which keeps them until something else hides the
	 * progress.
	 */
	public void onTaskSelected(final ArrayList<Goal> tasks, final int position) {
		((MainFragmentActivity) getActivity()).showProgress();
		taskList.setEnabled(false);
		taskList.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					if (tasks.get(position).getTypeId() != 13) {
						((MainFragmentActivity) getActivity()).hideProgress();
						taskList.setEnabled(true);
					}
				}
			}
		}, 5000);

		// The click is reported in the background with the task's type string, whichever screen
		// opens; type ids not in the switch below only get this report.
		SendTaskClickTask sendTaskClickTask = new SendTaskClickTask();
		sendTaskClickTask.execute(tasks.get(position).type);

		final MainFragmentActivity activity = (MainFragmentActivity) getActivity();
		OfferHelper offerHelper = new OfferHelper(getActivity());
		// Each type id picks a destination. 13 and 21 build a web URL from a settings base URL,
		// the user id, "-" and a string resource, and 21 also turns on the load timer. 4 and 23
		// open the activity's offer screens. 20 starts the monetization session that
		// createSessionCompleted continues.
		switch (tasks.get(position).getTypeId()) {
		case 6:
			WebViewFragment3 descFrag = new WebViewFragment3();
			activity.hideViews();
			activity.showFragment(descFrag, true);
			break;

		case 13:
			WebViewFragment3 cloneFrag = new WebViewFragment3();
			cloneFrag.startUrl = settings.getCloneCampUrl() + settings.getUserId() + "-" + getActivity().getString(R.string.mojo_clone_number);
			cloneFrag.urlPreset = true;
			activity.hideViews();
			activity.showFragment(cloneFrag, true);
			break;

		case 21:
			WebViewFragment3 videoFrag = new WebViewFragment3();
			videoFrag.startUrl = settings.getVideoCampUrl() + settings.getUserId() + "-" + getActivity().getString(R.string.mojo_clone_number);
			videoFrag.urlPreset = true;
			videoFrag.useLoadTimer = true;
			activity.hideViews();
			activity.showFragment(videoFrag, true);
			break;

		case 4:
			activity.showFyberOffers();
			activity.showOfferWall();
			break;

		case 23:
			activity.showFyberOffers();
			activity.showInterstitial();
			break;

		case 20:
			MonetizationManager.createSession(getActivity().getApplicationContext(), offerHelper.getNativexAppId(), settings.getUserId() + "-" + getActivity().getString(R.string.mojo_clone_number), this);
			break;
			
		}
	}

	/**
	 * Reports a task click and does nothing with the reply: the body is read and dropped, errors
	 * are printed, and the connection manager is always shut down in finally.
	 */
	class SendTaskClickTask extends AsyncTask<String, Void, Void> {

		protected Void postTaskClick(String... params) {
			HttpClient client = new DefaultHttpClient();
			try {
				ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("userId", settings.getUserId()));
				postParams.add(new BasicNameValuePair("type", params[0]));
				postParams.add(new BasicNameValuePair("token", settings.getToken()));
				postParams.add(new BasicNameValuePair("auth_token", settings.getAuthToken()));

				HttpPost post = new HttpPost(settings.getBaseUrl() + settings.getTaskClickPath());
				post.setEntity(new UrlEncodedFormEntity(postParams));
				HttpResponse response = client.execute(post);
				EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected Void doInBackground(String... params) {
			return postTaskClick(params);
		}
	}

	/**
	 * Order of calls: onPreExecute builds the form fields, clears the tasks-loaded flag and shows
	 * progress; fetchTaskList posts on a background thread; handleTaskList parses the reply on the
	 * main thread.
	 */
	private class TaskListTask extends AsyncTask<Void, Void, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("userId", settings.getUserId()));
			postParams.add(new BasicNameValuePair("token", settings.getToken()));
			postParams.add(new BasicNameValuePair("auth_token", settings.getAuthToken()));
			settings.setTasksLoaded(false);
			((MainFragmentActivity) getActivity()).showProgress();
		}

		/**
		 * Any failure returns null, which handleTaskList shows as no internet; on success the body
		 * is also stored in the taskListJson field.
		 */
		protected String fetchTaskList(Void... voids) {
			HttpClient client = new DefaultHttpClient();
			try {
				HttpPost post = new HttpPost(settings.getBaseUrl() + settings.getTaskListPath());
				post.setEntity(new UrlEncodedFormEntity(postParams));
				HttpResponse response = client.execute(post);
				taskListJson = EntityUtils.toString(response.getEntity());
				LogUtils.logInfo("Jordan====taskList====>" + taskListJson);
			} catch (Exception e) {
				return null;
			} finally {
				client.getConnectionManager().shutdown();
			}
			return taskListJson;
		}

		protected void handleTaskList(String taskListJson) {
			// handleTaskList is only called from onPostExecute, so this calls the superclass
			// post-execute step once.
			super.onPostExecute(taskListJson);
			if (getActivity() != null) {
				if (taskListJson == null) {
					try {
						AlertUtils.showNoInternet(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					ResponseParser parser = new ResponseParser();
					// Parses the outer taskListJson field that fetchTaskList set, not the method
					// parameter.
					if (TaskListFragment.this.taskListJson != null) {
						if (getActivity() != null) {
							parser.parseOfferWalls(TaskListFragment.this.taskListJson, getActivity());
							// The parser's status decides the result: "2" shows the
							// session-expired alert, "0" shows the server's stored message, and
							// any other value refreshes the list.
							if (parser.status.equals("2")) {
								AlertUtils.showSessionExpired(getActivity());
							} else if (parser.status.equals("0")) {
								AlertUtils.showMessage(getActivity(), settings.getServerMessage(), false);
							} else {
								taskAdapter.notifyDataSetChanged();
								boolean isCallDelayedScroll = true;
								// Opens the first goal whose type id equals pendingTaskType and
								// then skips expanding the first group. pendingTaskType returns to
								// -1 whether or not a match was found, so a request is acted on
								// only once.
								if (pendingTaskType >= 0) {
									int index = 0;
									for (Goal task : PreferenceStore.goals) {
										if (pendingTaskType == task.getTypeId()) {
											onTaskSelected(PreferenceStore.goals, index);
											isCallDelayedScroll = false;
											break;
										}
										index++;
									}
									pendingTaskType = -1;
								}

								if(isCallDelayedScroll) {
									// After 1.5 s, expands the first group and shows the
									// other-offers view.
									taskList.postDelayed(new Runnable() {
										@Override
										public void run() {
											taskList.expandGroup(0);
											otherOffersTextView.setVisibility(View.VISIBLE);
										}
									}, 1500);	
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
				}
				((MainFragmentActivity) getActivity()).hideProgress();
			}
		}

		@Override
		protected String doInBackground(Void... voids) {
			return fetchTaskList(voids);
		}

		@Override
		protected void onPostExecute(String taskListJson) {
			handleTaskList(taskListJson);
		}
	}

	/**
	 * Step in the type 20 flow: a successful session fetches an ad for the main menu placement,
	 * and onEvent shows it once it is fetched; a failed session shows a busy toast.
	 */
	@Override
	public void createSessionCompleted(boolean success, boolean isOfferWallEnabled, String sessionId) {
		if (getActivity() != null) {
			if (success) {
				MonetizationManager.fetchAd(getActivity(), NativeXAdPlacement.Main_Menu_Screen, this);
			} else {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "Server busy, Please try again later.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onEvent(AdEvent event, AdInfo adInfo, String message) {
		// FETCHED shows the ad at once; NO_AD and ERROR only show a toast, and only while the
		// fragment is attached.
		switch (event) {
		case FETCHED:
			MonetizationManager.showReadyAd(getActivity(), NativeXAdPlacement.Main_Menu_Screen, this);
			break;
		case NO_AD:
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "No ad to show.", Toast.LENGTH_LONG).show();
			}
			break;
		case ERROR:
			if (getActivity() != null) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	/**
	 * Becoming visible shows the other-offers view again. The null check covers calls made before
	 * onCreateView has found the view.
	 */
	@Override
	public void setMenuVisibility(boolean isVisible) {
		super.setMenuVisibility(isVisible);
		if (isVisible) {
			if (otherOffersTextView != null)
				otherOffersTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads the special campaign named by LoginActivity.specialCampId and opens its detail screen,
	 * without showing progress.
	 */
	private class SpecialCampTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			super.onPreExecute();
			postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("ciruserId", settings.getUserId()));
			postParams.add(new BasicNameValuePair("campId", LoginActivity.specialCampId));
			postParams.add(new BasicNameValuePair("token", settings.getToken()));
			postParams.add(new BasicNameValuePair("auth_token", settings.getAuthToken()));
		}

		protected Void fetchSpecialCamp(Void... voids) {
			HttpClient client = new DefaultHttpClient();
			try {
				// The path is fixed and added to the base URL from settings, unlike the task list
				// path, which also comes from settings.
				HttpPost post = new HttpPost(settings.getBaseUrl() + "mojo/special_camp.json");
				post.setEntity(new UrlEncodedFormEntity(postParams));
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				specialCampJson = EntityUtils.toString(entity);
			} catch (Exception e) {
				specialCampJson = "";	// no answer: the parser reports the failed connection
			} finally {
				client.getConnectionManager().shutdown();
			}
			return null;
		}

		/**
		 * Status 1 builds a Campaign from the special-campaign values in settings and
		 * PreferenceStore; its message, title and note fields carry the PS URL, the image URL and
		 * the tracking URL. Status 0 shows the server message, and any other status shows the
		 * already-completed text.
		 */
		protected void handleSpecialCampResult(Void result) {
			super.onPostExecute(result);
			ResponseParser parser = new ResponseParser();
			if (getActivity() != null) {
				int status = parser.parseCampaignDetail(specialCampJson, getActivity());
				if (status == 1) {

					Campaign campVO = new Campaign();
					campVO.campaignKey = settings.getSpecialCampId();
					campVO.name = settings.getSpecialCampName();
					campVO.points = settings.getSpecialCampPoints() + "";
					campVO.url = settings.getSpecialCampUrl();
					campVO.imageUrl = settings.getSpecialCampImage();

					campVO.message = PreferenceStore.specialCampPSUrl;
					campVO.title = PreferenceStore.specialCampImageUrl;
					campVO.note = PreferenceStore.specialCampTrackingUrl;
					campVO.isSpecialCamp = true;

					CampaignDetailFragment fragment = new CampaignDetailFragment();
					fragment.campaign = campVO;
					((MainFragmentActivity) getActivity()).showFragment(fragment, true);
				} else if (status == 0) {
					Toast.makeText(getActivity(), settings.getServerMessage(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.sorry_task_already_completed), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			return fetchSpecialCamp(voids);
		}

		@Override
		protected void onPostExecute(Void result) {
			handleSpecialCampResult(result);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Clears the shared image loader's memory cache when the fragment is destroyed,
			// ignoring any exception.
			ImageLoader.getInstance().clearMemoryCache();
		} catch (Exception e) {
			
		}
	}

    @Override
    public void cleanup() {
        // Both steps share one try, so if hideProgress throws, the memory cache is not cleared.
        try {
            ((MainFragmentActivity) getActivity()).hideProgress();
            ImageLoader.getInstance().clearMemoryCache();
        } catch (Exception e) {
            
        }
    }
    
}
