/*
 * Singleton that runs Google sign-in for WalletPayoutScreen. With no account name it opens the
 * account picker; otherwise it starts a TokenTask for a profile-scope OAuth2 token. attach stores
 * the screen statically, and the Handler resumes that screen's pending action when sent message 1.
 * signIn must run before showMessage or showError, which cast the stored context to Activity.
 */
package free.data.mobile.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import free.data.mobile.WalletPayoutScreen;

public class GoogleSignIn {
	
	/**
	 * When null, signIn opens the picker instead of requesting a token.
	 */
	public String accountName;
	
	private Context context;
	
	static GoogleSignIn instance = new GoogleSignIn();
	
	/**
	 * Static so attach and the handler share it; holds whichever screen was attached last.
	 */
	private static WalletPayoutScreen walletScreen;
	
	
	private GoogleSignIn() {
	}
	
	
	public static GoogleSignIn attach(WalletPayoutScreen screen) {
		walletScreen = screen;
		return instance;
	}
	
	
	public void onActivityResult(int resultCode, Intent data) {
		// A null Intent is reported as an unknown error, whatever the result code.
		if(data == null) {
			showMessage("Unknown error, click the button again");
		} else {
			if(resultCode == Activity.RESULT_OK)
				createTokenTask(this, accountName, "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
			else if(resultCode == Activity.RESULT_CANCELED) {
				showMessage("User rejected authorization.");
			} else
				showMessage("Unknown error, click the button again");
		}
	}
	
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Only what == 1 with a screen attached is handled. pendingAction 1 runs a recharge, 2
			// a payout and 3 a gift card, with 2 and 3 skipped when no offer is selected. Other
			// messages return false.
			if(msg.what == 1 && walletScreen != null) {
                if(walletScreen.pendingAction == 1) {
                	walletScreen.new RechargeTask().execute();
                } else if(walletScreen.pendingAction == 2) {
                	if(walletScreen.selectedOffer != null)
                		walletScreen.requestPayout(walletScreen.selectedOffer);
                } else if(walletScreen.pendingAction == 3) {
                	if(walletScreen.selectedOffer != null)
                		walletScreen.requestGiftcardPayout(walletScreen.selectedOffer);
                }
            } else {
            	return false;
            }
			return true;
		}
	});
	
	
	public void signIn(Context context) {
		// Stored even when null, because the later helpers read this field.
		this.context = context;
		if(context != null) {
			if(accountName == null) {
				startAccountPicker();
			}
			else
			{
				if(isNetworkAvailable())
					createTokenTask(this, accountName, "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
				else {
					Toast.makeText(context, "No network connection available", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	private void startAccountPicker() {
		try {
			// Limits the picker to Google accounts; its result comes back under request code 1000.
			Intent intent = com.google.android.gms.common.AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
			((Activity) context).startActivityForResult(intent, 1000);
		} catch (Exception e) {
			Toast.makeText(context, "Unknown error, click the button again", Toast.LENGTH_LONG).show();
		}
	}
	
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Unlike DeviceUtils, a network that is only connecting does not count.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	public void showMessage(final String message) {
		((Activity)context).runOnUiThread(new Runnable() { 
			public void run() {
				Toast.makeText(context, "Message: " + message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public void showError(final Exception error) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				// Other exception types show nothing; both recoverable paths use request code
				// 1002.
				if(error instanceof GooglePlayServicesAvailabilityException) {
					// The Google Play services APK is old, disabled, or not present.
					// Show a dialog created by Google Play services that allows
					// the user to update the APK
					int statusCode = ((GooglePlayServicesAvailabilityException)error).getConnectionStatusCode();
					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, (Activity)context, 1002);
					dialog.show();
				} else if(error instanceof UserRecoverableAuthException) {
					// Unable to authenticate, such as when the user has not yet granted
					// the app access to the account, but the user can fix this.
					// Forward the user to an activity in Google Play services.
					Intent intent = ((UserRecoverableAuthException)error).getIntent();
					((Activity)context).startActivityForResult(intent, 1002);
				}
			}
		});
	}

	private AuthTask createTokenTask(GoogleSignIn host, String accountName, String scope) {
		// Uses the context stored by signIn.
		return new TokenTask(context, host, accountName, scope);
	}
}
