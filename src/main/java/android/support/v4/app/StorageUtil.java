/*
 * Returns the number of bytes this app can use on the primary external storage volume.
 */
package android.support.v4.app;

import android.os.Environment;

public class StorageUtil {

	public static long getAvailableExternalMemorySize() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}
}
