/*
 * Server replacement (see BackendServer, which stands in for the app's backend that does not exist here):
 * the wallet: data plans, recharges and payouts.
 */
package free.data.mobile.server;

public class WalletEndpoints {

	public static void register(final BackendServer server) {
	}
}
