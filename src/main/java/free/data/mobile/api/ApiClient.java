package free.data.mobile.api;

import android.content.Context;
import android.os.AsyncTask;

import free.data.mobile.R;
import free.data.mobile.utils.LogUtils;
import free.data.mobile.utils.PreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ApiClient {

	/*
	 * Returns String as Response
	 */
	@SuppressWarnings("unused")
	private class RequestTask extends AsyncTask<Void, Void, String> {
		Context context;
		String url;
		String tokenUrl;
		ArrayList<NameValuePair> params;
		ResponseHandler handler;

		public RequestTask(Context context, String url, ArrayList<NameValuePair> params, ResponseHandler handler ) {
			this.url = url;
			this.tokenUrl = null;
			this.context = context;
			this.params = params;
			this.handler = handler;
		}

		@Override
		protected String doInBackground(Void... params) {

			String response = null;
			try {
				if(tokenUrl != null){
					HttpClient client = new DefaultHttpClient();
					HttpPost request = new HttpPost(url);	//Getting Access token first
					HttpResponse responseForToken = client.execute(request);
					String tokenResponse = EntityUtils.toString(responseForToken.getEntity());
					JSONObject json = new JSONObject(tokenResponse);
					String accessToken = json.getString("access_token");

					this.params.add(new BasicNameValuePair("token", accessToken));
					new PreferenceStore(context).setAccessToken(accessToken);

					request = new HttpPost(tokenUrl);
					request.setEntity(new UrlEncodedFormEntity(this.params));
					HttpResponse httpResponse = client.execute(request);
					response = EntityUtils.toString(httpResponse.getEntity());

				} else
				if(this.params != null){
					HttpClient client = new DefaultHttpClient();
					HttpPost request = new HttpPost(url);
					request.setEntity(new UrlEncodedFormEntity(this.params));
					HttpResponse httpResponse = client.execute(request);
					response = EntityUtils.toString(httpResponse.getEntity());
				}
				else{
					HttpClient client = new DefaultHttpClient();
					HttpGet request = new HttpGet(url);
					HttpResponse httpResponse = client.execute(request);
					response = EntityUtils.toString(httpResponse.getEntity());
				}
				LogUtils.logInfo("Server Response for url: " + url + " is: " +  response);
			}
			catch (Exception e) {
				LogUtils.logWarning(e.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			deliverResult(result);
		}

		protected void deliverResult(String result) {
			super.onPostExecute(result);
			if (context != null) {
				handler.onResponse(result);
			}
		}
	}

	public void post(Context context, String url, ArrayList<NameValuePair> params, ResponseHandler handler) {

		if (params == null) {
			throw new NullPointerException("Param can't be left null. Can send empty arraylist");
		}

		if (handler == null) {
			throw new NullPointerException("ResponseHandler can't be left null.");
		}

		if (context != null) {
			RequestTask task = new RequestTask(context, url, params, handler);
			task.execute();
		}
	}

	public void get(Context context, String url, ResponseHandler handler) {

		if (handler == null) {
			throw new NullPointerException("ResponseHandler can't be left null.");
		}

		if (context != null) {
			RequestTask task = new RequestTask(context, url, null, handler);
			task.execute();
		}
	}

	/************** Image Upload Task *****************/

	public void uploadImage(Context context, String imagePath, ResponseHandler handler) {
		
		if(imagePath == null) {
			throw new NullPointerException("imagePath can't be left null.");
		}
		
		if(handler == null) {
			throw new NullPointerException("ResponseHandler can't be left null.");
		}
		
		ImageUploadTask task = new ImageUploadTask(imagePath, context, handler);
		task.execute();
		
	}

	// Image Upload Task
	private class ImageUploadTask extends AsyncTask<Void, Void, String> {
		String filePath;
		Context context;
		ResponseHandler handler;

		public ImageUploadTask(String filePath, Context context, ResponseHandler handler) {
			this.filePath = filePath;
			this.context = context;
			this.handler = handler;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			PreferenceStore session = new PreferenceStore(context);
			String response = null;
			try {
				HttpClient client = new DefaultHttpClient();
				 HttpPost request = new HttpPost(session.getBaseUrl() + session.getChangePicUrl());
				 File file = new File(filePath);
				 request.setEntity(MultipartEntityBuilder.create()
						 .addTextBody("userId", session.getUserId(), ContentType.create("text/plain", Consts.ASCII))
						 .addTextBody("token", session.getAccessToken(), ContentType.create("text/plain", Consts.ASCII))
						 .addTextBody("auth_token", session.getAuthToken(), ContentType.create("text/plain", Consts.ASCII))
						 .addBinaryBody("uploadedfile", new FileInputStream(file), ContentType.DEFAULT_BINARY, file.getName())
						 .build());
				 HttpResponse httpResponse = client.execute(request);	// Sending
				 response = EntityUtils.toString(httpResponse.getEntity());
			} 
			catch (FileNotFoundException e1) {
				e1.printStackTrace();
				response = "{\"status\":\"0\",\"message\":\"" + context.getString(R.string.valid_image_msg) + "\"}";
			}
			catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			deliverResult(result);
		}

		protected void deliverResult(String result) {
			super.onPostExecute(result);
			if (context != null) {
				handler.onResponse(result);
			}
		}
	}
}
