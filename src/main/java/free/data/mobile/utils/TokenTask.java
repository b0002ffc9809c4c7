/*
 * Requests a token for the stored account and scope from GoogleAuthUtil, returning null on any
 * failure. Recoverable auth errors go to the GoogleSignIn callback so the user can grant access,
 * and other auth errors go to the two-argument showError.
 */
package free.data.mobile.utils;

import android.content.Context;

public class TokenTask extends AuthTask {
	public TokenTask(Context context, GoogleSignIn host, String email, String scope) {
		super(context, host, email, scope);
	}

	@Override
	protected String getToken() {
		String accessToken = null;
		try {
			accessToken = com.google.android.gms.auth.GoogleAuthUtil.getToken(context, accountName, scope);
		} catch (com.google.android.gms.auth.UserRecoverableAuthException userRecEx) {
			callback.showError(userRecEx);
		} catch (com.google.android.gms.auth.GoogleAuthException unrecoverableException) {
			showError("Unrecoverable error " + unrecoverableException.getMessage(), unrecoverableException);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessToken;
	}
}
