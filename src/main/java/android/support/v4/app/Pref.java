/*
 * Returns the default shared preferences after first storing a random UUID under "uid" if none
 * exists, so every caller sees the same id from then on.
 */
package android.support.v4.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class Pref {

	public static SharedPreferences getPref(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (!sp.contains("uid")) {
			sp.edit().putString("uid", UUID.randomUUID().toString()).commit();
		}
		return sp;
	}
}
