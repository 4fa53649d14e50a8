/*
 * Streams an HTTP resource into a file on whichever thread runs it, reporting progress after each
 * chunk. A failed download deletes the partly written file, and an optional flag makes a finished
 * file read-only. The listener, if any, hears onDownloadComplete once at the very end, whatever
 * happened.
 */
package com.quabelia.psgn.expansion;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a URL into a file, reporting progress and always ending with onDownloadComplete. */
public class URLDownloader implements Runnable {
	public interface Listener {
		void onProgress(long alreadyDownloaded, long leftToDownload);
		void onDownloadComplete(boolean success);
	}

	final String tag;
	final URL url;
	final String filename;
	final Listener listener;
	boolean markAsReadOnlyOnSuccess;

	public URLDownloader(String tag, URL url, String filename, Listener listener) {
		this.tag = tag;
		this.url = url;
		this.filename = filename;
		this.listener = listener;
	}

	public void setMarkAsReadOnlyOnSuccess(boolean markAsReadOnlyOnSuccess) {
		this.markAsReadOnlyOnSuccess = markAsReadOnlyOnSuccess;
	}

	/** Opens the URL, failing unless the answer is 200 OK. */
	static HttpURLConnection connect(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Any code other than 200, including 204 or 206, throws, so callers never store an error
		// page as content.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
		}
		return conn;
	}

	@Override
	public void run() {
		boolean success = false;
		File file = new File(filename);
		try {
			HttpURLConnection conn = connect(url);
			// The content length is -1 when the server sends none, and onProgress then gets -1 as
			// the remaining count. For example, with a total of 20000, after 8192 bytes the
			// remaining count is 11808.
			long total = conn.getContentLengthLong();
			long done = 0;
			byte[] buf = new byte[8192];
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
					done += n;
					if (listener != null) {
						listener.onProgress(done, total < 0 ? -1 : total - done);
					}
				}
			} finally {
				// These closes run before success is set, so a failing close counts as a failed
				// download and the file is removed.
				out.close();
				in.close();
			}
			success = true;
			if (markAsReadOnlyOnSuccess) {
				file.setReadOnly();
			}
			Log.d(tag, "Downloaded " + url + " to " + filename + ": " + done + " bytes");
		} catch (Exception e) {
			Log.e(tag, "Failed to download " + url + " to " + filename, e);
		}
		if (!success) {
			file.delete();
		}
		if (listener != null) {
			listener.onDownloadComplete(success);
		}
	}
}
