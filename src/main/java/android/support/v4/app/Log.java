/*
 * Writes debug messages, and exceptions with their stack traces, to the platform log under one
 * fixed tag.
 */
package android.support.v4.app;

public class Log {

	private static final String TAG = "QVMain";

	public static void log(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void log(Exception e) {
		android.util.Log.e(TAG, String.valueOf(e), e);
	}
}
