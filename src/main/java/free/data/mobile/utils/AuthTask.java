/*
 * Background task that obtains an access token from a subclass, queries the user-info URL with it,
 * and saves the returned id through PreferenceStore as the payout email user id. Success is
 * signalled by sending message 1 to callback.handler. Failures go to callback.showMessage. A null
 * token from getToken ends the task with no message at all.
 */
package free.data.mobile.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthTask extends AsyncTask<Void, Void, Void> {
    protected String accountName, scope;
    protected Context context;
    protected GoogleSignIn callback;

    @Override
    protected Void doInBackground(Void... params) {
        return runTask(params);
    }

    /**
     * Package-private, so only subclasses in this package can call it. accountName and scope are
     * stored for their getToken.
     */
    AuthTask(Context context, GoogleSignIn callback, String accountName, String scope) {
        this.context = context;
        this.callback = callback;
        this.accountName = accountName;
        this.scope = scope;
    }

    /**
     * IO and JSON failures become user messages. Other exceptions are not caught here.
     */
    protected Void runTask(Void... params) {
        try {
            fetchUserInfo();
        } catch (IOException e) {
            String msg = "Following Error occured, please try again. " + e.getMessage();
            showError(msg, e);
        } catch (JSONException e) {
            String msg = "Bad response: " + e.getMessage();
            showError(msg, e);
        }
        return null;
    }

    /**
     * Called on the background thread. Returning null stops the task quietly.
     */
    protected abstract String getToken() ;

    /**
     * Runs on the background thread, so callback.showMessage is called off the UI thread.
     */
    protected void showError(String msg, Exception e) {
        if (e != null)
            Log.e("TokenInfoTask", "Exception: ", e);

        callback.showMessage(msg);
    }

    private void fetchUserInfo() throws IOException, JSONException {
        PreferenceStore store = new PreferenceStore(context);
        String token = getToken();

        if (token == null) {
            return;
        }

        // The token is appended as the access_token query parameter to the URL taken from
        // resources.
        URL url = new URL(context.getString(free.data.mobile.R.string.google_userinfo_url) + "?access_token=" + token);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        int statusCode = con.getResponseCode();

        // On 200 the body is read, its "id" field is stored, and then message 1 is sent to the
        // callback's handler.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = con.getInputStream();
            String response = readStream(inputStream);
            store.setPayoutEmailUserId(parseId(response));

            Message message = Message.obtain(callback.handler, 1);
            message.sendToTarget();

            inputStream.close();
            return;
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            com.google.android.gms.auth.GoogleAuthUtil.invalidateToken(context, token);
            String msg = "Server auth error, please try again.";
            showError(msg, null);
            Log.i("TokenInfoTask", "Server auth error: " + readStream(con.getErrorStream()));
            return;
        } else {
            String msg = "Server returned the following error code: " + statusCode;
            showError(msg, null);
            return;
        }
    }

    /**
     * Collects the whole stream in 2048-byte chunks before decoding it as UTF-8, so a multi-byte
     * character split across chunks still decodes correctly.
     */
    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[2048];
        int n;
        while ((n = in.read(b, 0, b.length)) != -1) {
            bo.write(b, 0, n);
        }
        return new String(bo.toByteArray(), "UTF-8");
    }

    /**
     * getString throws JSONException when "id" is missing, and runTask reports that as a bad
     * response.
     */
    private String parseId(String response) throws JSONException {
        JSONObject userInfo = new JSONObject(response);
        return userInfo.getString("id");
    }
}
