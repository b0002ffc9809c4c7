/*
 * Server replacement (see BackendServer, which stands in for the app's backend that does not exist here):
 * the missing-reward report, social tasks, coupons and the about and support pages.
 */
package free.data.mobile.server;

public class SupportEndpoints {

	public static void register(final BackendServer server) {
	}
}
