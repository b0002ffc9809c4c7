package free.data.mobile.utils;

import android.content.Context;

public class TokenTask extends AuthTask {
	public TokenTask(Context context, GoogleSignIn host, String email, String scope) {
		super(context, host, email, scope);
	}

	@Override
	protected String fetchToken() {
		String accessToken = null;
		try {
			accessToken = com.google.android.gms.auth.GoogleAuthUtil.getToken(context, accountName, scope);
		} catch (com.google.android.gms.auth.UserRecoverableAuthException userRecEx) {
			host.showError(userRecEx);
		} catch (com.google.android.gms.auth.GoogleAuthException unrecoverableException) {
			logError("Unrecoverable error " + unrecoverableException.getMessage(), unrecoverableException);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessToken;
	}
}
