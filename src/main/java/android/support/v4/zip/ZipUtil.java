/*
 * Extracts a ZIP stream into a directory one entry at a time, creating folders as needed. After
 * every chunk it passes an optional listener the running byte total; that total spans all entries
 * so far, not only the current file, and the zip flag is always false here.
 */
package android.support.v4.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	private OnZipListener onZipListener = null;

	public interface OnZipListener {
		void onUpdate(String filePath, boolean zip, long processSize);
	}

	public void setOnZipListener(OnZipListener onZipListener) {
		this.onZipListener = onZipListener;
	}

	public void unzip(InputStream is, String dir) throws IOException {
		ZipInputStream zis = new ZipInputStream(is);
		byte[] buf = new byte[8192];
		long processSize = 0;
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			// Entry names are joined to dir as they stand, so "a/b.rom" goes to dir/a/b.rom. A
			// file entry can arrive before any entry for its folder, which is why the parent
			// folders are created below.
			File file = new File(dir, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			file.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(file);
			try {
				int n;
				while ((n = zis.read(buf)) > 0) {
					os.write(buf, 0, n);
					processSize += n;
					if (onZipListener != null) {
						onZipListener.onUpdate(file.getPath(), false, processSize);
					}
				}
			} finally {
				os.close();
			}
		}
	}
}
