/*
 * Server replacement (see BackendServer, which stands in for the app's backend that does not exist here):
 * history, retention history, referral and profile.
 */
package free.data.mobile.server;

public class HistoryEndpoints {

	public static void register(final BackendServer server) {
	}
}
