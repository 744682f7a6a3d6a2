/*
 * Performs a plain GET, reads the whole body into memory, and either returns it as UTF-8 text or
 * writes it to a file. Any status other than 200 becomes an IOException that names the status code
 * and the URL.
 */
package android.support.v4.util;

import android.support.v4.app.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

public class HttpURLConnectionUtil {

	public static String doGet(String url, Map<String, String> headers) throws IOException {
		return new String(get(url, headers), "UTF-8");
	}

	/**
	 * Returns false instead of throwing and logs the cause. If the file has no parent folder,
	 * getParentFile gives null, and the resulting exception is caught here too, so that case also
	 * yields false.
	 */
	public static boolean downLoadFile(String url, File file) {
		try {
			byte[] data = get(url, null);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), data);
			return true;
		} catch (Exception e) {
			Log.log(e);
			return false;
		}
	}

	private static byte[] get(String url, Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// With a non-empty buffer, read returns at least 1 until the end of the stream, where
			// it returns -1, so the test > 0 stops exactly at the end.
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			// Runs whether the body was read or an exception was thrown.
			conn.disconnect();
		}
	}
}
