/*
 * Collects a missing-mojo report: an app name, a mojo value, a date and two yes/no toggles, and
 * posts it to the server. onClick opens a date picker for the date field, checks that all three
 * text fields are non-empty before starting SubmitReportTask, or goes back on cancel.
 * SubmitReportTask reads the fields in the background and posts them with the session tokens. A
 * status of "1" shows a confirmation and clears the form, and other replies show the server's
 * message when it has one.
 */
package free.data.mobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Calendar;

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

public class ReportFragment extends BaseFragment implements View.OnClickListener{
	
	private TextView nameText;
	private TextView mojoText;
	private TextView dateText;
	
	private ToggleButton deviceDownloadedToggle;
	private ToggleButton mojoDownloadToggle;
	
	private PreferenceStore userSession;
	
	/**
	 * Set to today's date each time the date field is tapped and used only to seed the picker.
	 */
	private int selectedYear, selectedMonth, selectedDay;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.report_frag, null);
		userSession = new PreferenceStore(getActivity());
		
		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		nameText = (TextView) v.findViewById(R.id.nameTV);
		mojoText = (TextView) v.findViewById(R.id.mojoTV);
		dateText = (TextView) v.findViewById(R.id.dateTV);
		dateText.setOnClickListener(this);
		
		((TextView)v.findViewById(R.id.reportTV)).setOnClickListener(this);
		((TextView)v.findViewById(R.id.cancelTV)).setOnClickListener(this);
		
		deviceDownloadedToggle = (ToggleButton) v.findViewById(R.id.deviceDownloadedTB);
		mojoDownloadToggle = (ToggleButton) v.findViewById(R.id.mojoDownloadTB);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dateTV:
			
			// The picker always opens on the current date, not on a date chosen earlier;
			// Calendar.MONTH is zero-based, so January is passed as 0.
			final Calendar calendar = Calendar.getInstance();

			selectedYear= calendar.get(Calendar.YEAR);
			selectedMonth = calendar.get(Calendar.MONTH);
			selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
			AlertUtils.showDatePicker(getActivity(), dateText, selectedDay, selectedMonth, selectedYear);
			break;
		case R.id.reportTV:
			
			String message = getString(R.string.enter_valid_data);
			
			// Only emptiness is checked; the toggles need no check, since each is always sent as
			// "1" or "0".
			if ((nameText.getText().length() <= 0) || (mojoText.getText().length() <= 0) || (dateText.getText().length() <= 0)) {
				AlertUtils.showMessage(getActivity(), message, false);
			} else {
				new SubmitReportTask().execute();
			}
			
			break;
		case R.id.cancelTV:
			// Cancel leaves through the activity's back handling, dropping whatever was entered.
			getActivity().onBackPressed();
			break;
		
		}
	}

	@Override
	public void cleanup() {
		// Hiding progress may fail while the activity is gone or of another type, and any such
		// exception is ignored.
		try {
			((MainFragmentActivity) getActivity()).hideProgress();
		} catch(Exception ex) {
			
		}
	}

	class SubmitReportTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((MainFragmentActivity)getActivity()).showProgress();
		}

		@Override
		protected String doInBackground(Void... params) {
			String response = null;
			HttpClient httpClient = new DefaultHttpClient();
			try {
				ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("userId", userSession.getUserId()));
				// The field values are read when doInBackground runs, not at the moment the report
				// button was tapped.
				pairs.add(new BasicNameValuePair("app_name", nameText.getText().toString()));
				pairs.add(new BasicNameValuePair("mojo", mojoText.getText().toString()));
				pairs.add(new BasicNameValuePair("missing_date", dateText.getText().toString()));
				// Each toggle is sent as "1" when checked and "0" otherwise.
				pairs.add(new BasicNameValuePair("app_ever", deviceDownloadedToggle.isChecked() ? "1" : "0"));
				pairs.add(new BasicNameValuePair("app_before", mojoDownloadToggle.isChecked() ? "1" : "0"));
				pairs.add(new BasicNameValuePair("token", userSession.getAccessToken()));
				pairs.add(new BasicNameValuePair("auth_token", userSession.getAuthToken()));
				HttpPost post = new HttpPost( userSession.getBaseUrl()
						+ userSession.getMissingMojoUrl());
				post.setEntity(new UrlEncodedFormEntity(pairs));
				HttpResponse httpResponse = httpClient.execute(post);
				HttpEntity httpEntity = httpResponse.getEntity();
				response = EntityUtils.toString(httpEntity);
			} catch (Exception ex) {
				// On any error response stays null, which onPostExecute reports as no internet.
				ex.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			
			return response;
			
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// A null result takes the else branch and shows the no-internet alert.
			if (result != null && getActivity() != null) {
				try {
					JSONObject jObj = new JSONObject(result);
					
					// Success clears every field and toggle so the form is ready for another
					// report; any other status shows the server message only when it is non-blank,
					// and otherwise shows nothing.
					if (jObj.getString("status").equals("1")) {
						Toast.makeText(getActivity(), getString(R.string.missing_report_received), Toast.LENGTH_LONG).show();
						
						nameText.setText("");
						mojoText.setText("");
						dateText.setText("");
						deviceDownloadedToggle.setChecked(false);
						mojoDownloadToggle.setChecked(false);
						
					} else if ((jObj.optString("message").trim().length()>0)){
						AlertUtils.showMessage(getActivity(), jObj.getString("message"), false);
					}
				
				} catch (Exception ex) {
					// Reached on unparseable JSON or a reply without a status field.
					AlertUtils.showMessage(getActivity(), getString(R.string.server_error), false);
				}
				
			} else {
				AlertUtils.showNoInternet(getActivity());
			}
			
			// Progress is hidden after every outcome, provided the fragment is still attached.
			if (getActivity() != null)
				((MainFragmentActivity)getActivity()).hideProgress();
			
		}
		
	}
	
}
