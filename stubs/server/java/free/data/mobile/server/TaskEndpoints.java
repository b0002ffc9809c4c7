/*
 * Server replacement (see BackendServer, which stands in for the app's backend that does not exist here):
 * the task list, offer walls, campaigns and install tracking.
 */
package free.data.mobile.server;

public class TaskEndpoints {

	public static void register(final BackendServer server) {
	}
}
