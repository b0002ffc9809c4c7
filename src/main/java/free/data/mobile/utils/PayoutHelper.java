package free.data.mobile.utils;

import android.content.Context;

import free.data.mobile.R;
import free.data.mobile.WalletPayoutScreen;

public class PayoutHelper {

	/**
	 * 0: the payout identity the server asks for (payoutVerificationType "1" a Google account, "2" a mobile number)
	 * is verified, the payout may go on. Otherwise the check is started and its type returned; GoogleSignIn's
	 * handler resumes walletScreen.pendingAction once the account or the number is verified.
	 */
	public static int checkPayout(Context context, PreferenceStore prefs, WalletPayoutScreen walletScreen) {
		String type = prefs.getPayoutVerificationType();
		if (type.equals("1")) {
			GoogleSignIn accountHelper = GoogleSignIn.attach(walletScreen);
			if (accountHelper.accountName == null || prefs.getPayoutEmailUserId().length() == 0) {
				accountHelper.signIn(context);
				return 1;
			}
		} else if (type.equals("2")) {
			GoogleSignIn.attach(walletScreen);
			if (prefs.getPayoutMobileNum().length() == 0) {
				AlertUtils.showDigitsVerify(context, null, context.getString(R.string.mobile_verificaton_signup_msg));
				return 2;
			}
		}
		return 0;
	}
}
