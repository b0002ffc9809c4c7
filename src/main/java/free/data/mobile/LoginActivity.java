package free.data.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import free.data.mobile.api.ApiClient;
import free.data.mobile.api.ResponseHandler;
import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.PreferenceStore;
import free.data.mobile.utils.ResponseParser;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sign-in with e-mail and password (the server signs up an e-mail it does not know yet).
 */
public class LoginActivity extends AppCompatActivity {
	public static String specialCampId;		// a notification's campaign, opened first on the main screen

	private EditText emailField, passwordField;
	private PreferenceStore session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		session = new PreferenceStore(this);
		emailField = (EditText) findViewById(R.id.emailET);
		passwordField = (EditText) findViewById(R.id.passwordET);
		findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	private void signIn() {
		final String email = emailField.getText().toString().trim();
		String password = passwordField.getText().toString();
		if (email.equals("") || password.equals("")) {
			Toast.makeText(this, getString(R.string.fields_compulsary_msg), Toast.LENGTH_LONG).show();
			return;
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		new ApiClient().post(this, session.getBaseUrl() + session.getLoginUrl(), params, new ResponseHandler() {
			@Override
			public void onResponse(String response) {
				if (isFinishing()) {
					return;
				}
				if (response == null) {
					AlertUtils.showNoInternet(LoginActivity.this);
				} else if (new ResponseParser().parseLogin(response, LoginActivity.this)) {
					try {
						session.setAccessToken(new JSONObject(response).getString("token"));
					} catch (Exception e) {
					}
					getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("email", email).commit();
					startActivity(new Intent(LoginActivity.this, MainFragmentActivity.class));
					finish();
				} else {
					AlertUtils.showMessage(LoginActivity.this, session.getMessage(), false);
				}
			}
		});
	}
}
