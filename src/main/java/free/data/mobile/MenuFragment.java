/*
 * Serves as the navigation drawer menu: it shows five menu rows, a profile header, a logout icon
 * and a coupon entry box, and hands navigation off to the hosting MainFragmentActivity. Row clicks
 * go through the one onClick, which keeps a single row highlighted and dispatches by view id in
 * onRowSelected. The host must call setUpDrawer once the fragment is attached; the drawer toggle
 * then refreshes the profile picture, name and phone number from the PreferenceStore each time the
 * drawer opens. Coupon submission runs in CouponSubmitTask, which posts the code with the
 * session's credentials and reports the reply through toasts or alerts.
 */
package free.data.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.DeviceUtils;
import free.data.mobile.utils.PreferenceStore;
import free.data.mobile.utils.TextStyler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MenuFragment extends BaseFragment implements View.OnClickListener {


	private ImageView profileImage;
	private DisplayImageOptions imageOptions;
	/**
	 * Created in onCreateView, so it is null until the view exists; the drawer-open callback and
	 * the coupon task both read from it.
	 */
	PreferenceStore session;
	private DrawerLayout drawerLayout;
	private View drawerContainer;
	private ActionBarDrawerToggle drawerToggle;


	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout_ attributes are not resolved against
		// the container.
		View view=inflater.inflate(R.layout.list, null);
		session = new PreferenceStore(getActivity());
		return view;
	}

	private TextView taskRow,payoutRow,historyRow,supportRow,aboutRow,nameView,emailView;
	private EditText couponField;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		profileImage = (ImageView) view.findViewById(R.id.ivProfile);
		// Shows profile_pic while loading and when the URI is empty, caches in memory and on disk,
		// and fades in over 300 ms.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_pic)
				.showImageForEmptyUri(R.drawable.profile_pic).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		TextView copyright=(TextView)view.findViewById(R.id.copyright);
		copyright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://publisher.example/"));
				startActivity(browserIntent);
			}
		});
		taskRow=(TextView)view.findViewById(R.id.row_task);
		payoutRow=(TextView)view.findViewById(R.id.row_payout);
		historyRow=(TextView)view.findViewById(R.id.row_history);
		supportRow=(TextView)view.findViewById(R.id.row_support);
		aboutRow=(TextView)view.findViewById(R.id.row_about);
		emailView=(TextView)view.findViewById(R.id.emailId);
		nameView=(TextView)view.findViewById(R.id.nameTV);
		RelativeLayout profileRl=(RelativeLayout)view.findViewById(R.id.userDetailsRL);
		ImageView logoutIcon=(ImageView)view.findViewById(R.id.logoutIV);
		profileRl.setOnClickListener(userDetailsListener);
		logoutIcon.setOnClickListener(logoutListener);
		// The task row is the default highlight before any click.
		taskRow.setSelected(true);
		taskRow.setOnClickListener(this);
		payoutRow.setOnClickListener(this);
		historyRow.setOnClickListener(this);
		supportRow.setOnClickListener(this);
		aboutRow.setOnClickListener(this);
		TextStyler.applyStyle(taskRow,getActivity());
		TextStyler.applyStyle(payoutRow,getActivity());
		TextStyler.applyStyle(historyRow,getActivity());
		TextStyler.applyStyle(supportRow,getActivity());
		TextStyler.applyStyle(aboutRow,getActivity());

		//initialise coupon variables
		couponField = (EditText)view.findViewById(R.id.couponET);
		TextView couponButton = (TextView)view.findViewById(R.id.couponEnter);
		TextStyler.applyStyle(couponButton, getActivity());
		TextStyler.applyStyle(couponField,getActivity());
		TextStyler.applyHeaderStyle(copyright,getActivity());
		couponButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only an empty string is refused; whitespace-only text still starts the task.
				if(!couponField.getText().toString().equals("")){
					new CouponSubmitTask().execute();
				}else
					Toast.makeText(getActivity(), getString(R.string.no_coupon_msg), Toast.LENGTH_LONG).show();
			}
		});


	}
	/**
	 * The profile header opens the profile screen and clears the row highlight, since no menu row
	 * stands for it.
	 */
	View.OnClickListener userDetailsListener = new View.OnClickListener() {
		public void onClick(View v) {
			((MainFragmentActivity)getActivity()).showFragment(new ProfileFragment() ,true);
            clearRowSelection();
		}
	};

	View.OnClickListener logoutListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertUtils.showLogoutConfirm(getActivity());
		}
	};
	/**
	 * Does nothing when the fragment is not attached; frame is looked up in the activity's views,
	 * not this fragment's, and must be the drawer child passed to open and close.
	 */
	public void setUpDrawer(int frame, DrawerLayout layout) {

		if (getActivity() != null) {
			drawerContainer = getActivity().findViewById(frame);
			drawerLayout = layout;
			drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
					GravityCompat.START);
			drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
					R.string.app_name, R.string.app_name) {

				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					// Drawer callbacks can arrive after the fragment is detached, when getActivity
					// would return null.
					if (isAdded()) {
						getActivity().supportInvalidateOptionsMenu();
						DeviceUtils.hideKeyboard(getActivity());
					}
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					if (isAdded()) {
						getActivity().supportInvalidateOptionsMenu();
						DeviceUtils.hideKeyboard(getActivity());
						if(profileImage != null){
							// A null, empty or blank stored path falls back to the placeholder;
							// for example "  " trims to length 0 and shows profile_pic.
							if (session.getProfileImage() != null
									&& session.getProfileImage().trim()
									.length() > 0 && !session.getProfileImage().equals("")) {
								ImageLoader.getInstance().displayImage(
										session
												.getProfileImage(),
										profileImage, imageOptions);
							} else {
								profileImage.setImageResource(
										R.drawable.profile_pic);
							}
						}
						// emailView is filled with the stored mobile number, not an email.
						emailView.setText(session.getUserMobileNum());
						nameView.setText(session.getUserName());
					}
				}
			};
			// syncState is posted so it runs after the drawer's layout pass, when the open or
			// closed state is known.
			drawerLayout.post(new Runnable() {
				@Override
				public void run() {
					drawerToggle.syncState();
				}
			});
			drawerLayout.setDrawerListener(drawerToggle);
		}
	}

	public void toggleDrawer() {
		// A no-op until setUpDrawer has stored both the layout and the drawer view.
		if (drawerLayout != null && drawerContainer != null) {
			if (isDrawerOpen()) {
				drawerLayout.closeDrawer(drawerContainer);
			} else {
				drawerLayout.openDrawer(drawerContainer);
			}
		}
	}

	/**
	 * Reports closed before setUpDrawer has run.
	 */
	public boolean isDrawerOpen() {
		if (drawerLayout != null) {
			return drawerLayout.isDrawerOpen(drawerContainer);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Clearing every row before selecting the clicked one keeps exactly one row highlighted.
		clearRowSelection();
		v.setSelected(true);
		onRowSelected(v.getId());
	}

	public void onRowSelected(int id) {
		if (getActivity() != null) {
			switch (id) {
			case R.id.row_task:
				FrontPageFragment fragment=new FrontPageFragment();
				// Opens the front page on its first tab.
				fragment.initialTab=0;
				((MainFragmentActivity) getActivity()).showFragment(fragment,true);
				break;
			case R.id.row_payout:
				// The drawer is open when a row is clicked, so toggling closes it before a dialog
				// appears. The wallet screen is created once and kept on the activity for reuse;
				// the balance check picks the recharge dialog or the balance dialog.
				toggleDrawer();
                MainFragmentActivity activity = ((MainFragmentActivity)getActivity());
                if(activity.walletScreen == null)
                    activity.walletScreen = new WalletPayoutScreen();
                if(activity.hasEnoughBalance()){
                    activity.walletScreen.showRechargeDialog(activity, null);
                }else{
                    activity.walletScreen.showBalanceDialog(activity, false);
                }
				break;
			case R.id.row_history:

				((MainFragmentActivity) getActivity()).showFragment(new HistoryFragment(),true);
				break;
			case R.id.row_support:
				((MainFragmentActivity) getActivity()).showFragment(new HelpFragment(),true);
				break;
			case R.id.row_about:
				((MainFragmentActivity) getActivity()).showFragment(new AboutFragment(),true);
				break;
			default:
				break;

			}
		}
	}

	/**
	 * The rows are non-null only after onViewCreated; the activity check skips the reset when
	 * detached.
	 */
	private void clearRowSelection() {
		if (getActivity() != null) {
			taskRow.setSelected(false);
			payoutRow.setSelected(false);
			historyRow.setSelected(false);
			supportRow.setSelected(false);
			aboutRow.setSelected(false);
		}
	}

	@Override
	public void cleanup() {
		// Any exception, such as a cast or null failure when no activity is attached, is ignored
		// so cleanup never throws.
		try{
		((MainFragmentActivity)getActivity()).hideProgress();
		}catch(Exception e){}
	}
	/** Sends the entered coupon code to the server and shows the result. */
	class CouponSubmitTask extends AsyncTask<Void, Void, String>{

		/**
		 * Read on the UI thread in onPreExecute so the background work touches no views.
		 */
		String couponCode = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((MainFragmentActivity)getActivity()).showProgress();
			couponCode = couponField.getText().toString();
		}
		@Override
		protected String doInBackground(Void... params) {
			return submitCoupon(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onCouponResponse(result);
		}

		/**
		 * Form-posts userId, code, token and auth_token to the base URL joined with the coupon
		 * path. Any failure while sending or reading leaves the result null, and the connection
		 * manager is shut down on every path.
		 */
		protected String submitCoupon(Void... params) {
			String result = null;
			HttpClient httpclient = new DefaultHttpClient();
			try{
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("userId", session.getUserId()));
				nameValuePairs.add(new BasicNameValuePair("code", couponCode));
				nameValuePairs.add(new BasicNameValuePair("token",session.getAccessToken()));
				nameValuePairs.add(new BasicNameValuePair("auth_token", session.getAuthToken()));
				HttpPost httppost = new HttpPost(session.getBaseUrl()+session.getCouponUrl());
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				result = EntityUtils.toString(response.getEntity());

			}catch(Exception e){ }
			finally{
				httpclient.getConnectionManager().shutdown();
			}
			return result;
		}

		/**
		 * A null reply or one that is not JSON shows the no-internet alert; a status of "2" shows
		 * the session-expired alert; otherwise a non-empty message is toasted.
		 */
		protected void onCouponResponse(String response) {
			super.onPostExecute(response);
			String status = "";
			String message = "";
			if(getActivity() != null){
				if (response != null) { 
					try {
						JSONObject json=new JSONObject(response);
						status =json.optString("status");
						message = json.optString("message");
						if((status.trim()).equals("2")){
							AlertUtils.showSessionExpired(getActivity());
						}
						else {
							if(!message.equals(""))
								Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						AlertUtils.showNoInternet(getActivity());
					}
				} else {
					AlertUtils.showNoInternet(getActivity());
				}
			}
			// The field is cleared even when the activity is gone, while the progress indicator is
			// hidden only when it is still present.
			couponField.setText("");
			if(getActivity() != null)
				((MainFragmentActivity) getActivity()).hideProgress();
		}

	}
}
