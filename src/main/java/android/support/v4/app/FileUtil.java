/*
 * Gives a URL's last path segment, e.g. "a.apk" for ".../a.apk", or null when the path has no
 * segments.
 */
package android.support.v4.app;

import android.net.Uri;

public class FileUtil {

	public static String getFileNameByUrl(String url) {
		return Uri.parse(url).getLastPathSegment();
	}
}
