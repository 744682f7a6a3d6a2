/*
 * Decodes Base64 text and reads the bytes as UTF-8; malformed Base64 throws.
 */
package android.support.v4.app;

import android.util.Base64;

public class Du {

	public static String decrypt(String data) throws Exception {
		return new String(Base64.decode(data, Base64.DEFAULT), "UTF-8");
	}
}
