package free.data.mobile.utils;

public class LogUtils {

	// Logging is disabled; these calls do nothing.
	public static void logInfo(final String msg) {
	}
	/**
	 * Messages are discarded here as well.
	 */
	public static void logWarning(final String msg) {
	}
}
