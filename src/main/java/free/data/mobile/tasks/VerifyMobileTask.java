package free.data.mobile.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.digits.sdk.android.Digits;

import free.data.mobile.MainFragmentActivity;
import free.data.mobile.R;
import free.data.mobile.utils.AlertUtils;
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
import org.json.JSONObject;

public class VerifyMobileTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private PreferenceStore session;

    public VerifyMobileTask(Context context) {
        this.context = context;
        session = new PreferenceStore(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        String response = null;
        HttpClient client = new DefaultHttpClient();

        try {
            ArrayList<NameValuePair> urlParams = new ArrayList<NameValuePair>();
            urlParams.add(new BasicNameValuePair("mobile_verified", session.getPayoutMobileNum()));
            urlParams.add(new BasicNameValuePair("mobile_code", session.getPayoutMobileId()));
            urlParams.add(new BasicNameValuePair("userId", session.getUserId()));
            urlParams.add(new BasicNameValuePair("token", session.getAccessToken()));
            urlParams.add(new BasicNameValuePair("auth_token", session.getAuthToken()));

            HttpPost request = new HttpPost(session.getBaseUrl() + session.getMobileConfirmationUrl());
            request.setEntity(new UrlEncodedFormEntity(urlParams));
            HttpResponse httpResponse = client.execute(request);
            response = EntityUtils.toString(httpResponse.getEntity());

        } catch (Exception e) {
            response = null;
        } finally {
            client.getConnectionManager().shutdown();
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);

        if (context != null) {
            if (result == null) {
                try {
                    AlertUtils.showNoInternet(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JSONObject json = new JSONObject(result);
                    final String message = json.optString("message");
                    String status = json.optString("status");

                    if (status.equals("2")) {
                        AlertUtils.showSessionExpired(context);
                    } else if (status.equals("0")) {
                        AlertUtils.showMessage(context, message, false);
                    } else if(status.equals("3")){
                        Digits.getSessionManager().clearActiveSession();
                        AlertUtils.showDigitsVerify(context, null,  context.getString(R.string.mobile_verificaton_signup_msg));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AlertUtils.showMessage(context, message, false);
                            }
                        }, 1000);

                    } else if (status.equals("1")) {
                        Intent intent = new Intent(context, MainFragmentActivity.class);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    AlertUtils.showNoInternet(context);
                }
            }
        }
    }
}
