/*
 * Resolves resource IDs from their names at runtime, within the app's own package. getIdentifier
 * returns 0 when no resource of that name and type exists, so callers get 0 rather than an
 * exception.
 */
package android.support.v4.app;

import android.content.Context;

public class IdUtil {

	public static int getLayoutId(String name, Context context) {
		return getId(name, "layout", context);
	}

	public static int getStringId(String name, Context context) {
		return getId(name, "string", context);
	}

	public static int getIdId(String name, Context context) {
		return getId(name, "id", context);
	}

	private static int getId(String name, String type, Context context) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
