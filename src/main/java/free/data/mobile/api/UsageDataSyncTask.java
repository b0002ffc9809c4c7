package free.data.mobile.api;

import android.content.Context;
import android.os.AsyncTask;

import free.data.mobile.utils.DeviceUtils;
import free.data.mobile.utils.PreferenceStore;

import java.util.ArrayList;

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

public class UsageDataSyncTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	PreferenceStore session;

	public UsageDataSyncTask(Context context) {
		this.context = context;
		session = new PreferenceStore(context);
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpClient client;
		String response;

		try {
			ArrayList<NameValuePair> urlParams = new ArrayList<NameValuePair>();
			urlParams.add(new BasicNameValuePair("userId", session.getUserId()));
			urlParams.add(new BasicNameValuePair("token", session.getAccessToken()));
			urlParams.add(new BasicNameValuePair("auth_token", session.getAuthToken()));

			client = new DefaultHttpClient();
			HttpPost request = new HttpPost(session.getBaseUrl() + session.getRetentionCheckListUrl());
			request.setEntity(new UrlEncodedFormEntity(urlParams));
			HttpResponse httpResponse = client.execute(request);
			response = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			return null;
		}

		try {
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = new JSONArray();
			if (json.getString("status").equals("1")) {
				JSONArray appJsonArray = json.getJSONArray("response");
				for (int i = 0; i < appJsonArray.length() && context != null; i++) {

					JSONObject app = appJsonArray.getJSONObject(i);
					String packageName = app.getString("packageName");
					boolean isAppInstalled = DeviceUtils.isPackageInstalled(packageName, context);
					String installationDate = DeviceUtils.getInstallDate(packageName, "yyyy-MM-dd", context);

					JSONObject appdataInJson = new JSONObject();
					appdataInJson.put("id", app.getString("id"));
					appdataInJson.put("isAppInstalled", isAppInstalled ? "1" : "0");
					appdataInJson.put("appInstalledDate", installationDate);

					jsonArray.put(appdataInJson);
				}

				ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("userId", session.getUserId()));
				postParams.add(new BasicNameValuePair("token", session.getAccessToken()));
				postParams.add(new BasicNameValuePair("auth_token", session.getAuthToken()));
				postParams.add(new BasicNameValuePair("rArray", jsonArray.toString()));
				HttpPost request = new HttpPost(session.getBaseUrl() + session.getRetentionUpdateListUrl());
				request.setEntity(new UrlEncodedFormEntity(postParams));
				HttpResponse httpResponse = client.execute(request);
				EntityUtils.toString(httpResponse.getEntity());
			}

		} catch (Exception e) {

		}
		return null;
	}
}
