/*
 * Server replacement (see BackendServer, which stands in for the app's backend that does not exist here):
 * deals, shops, free data, in-progress tasks and retention usage.
 */
package free.data.mobile.server;

public class DealEndpoints {

	public static void register(final BackendServer server) {
	}
}
