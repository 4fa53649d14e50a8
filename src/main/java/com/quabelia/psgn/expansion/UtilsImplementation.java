/*
 * Talks to the expansion server over HTTP: request fetches a JSON object from a path under
 * serverUrl. Each *Impl method starts a new thread so its caller returns at once. Server lists go
 * to ExpansionUtils, and downloads go to a URLDownloader that writes the zip at its binary file
 * name. Results reach the ExpansionReceiver on those worker threads, not on the caller's thread.
 */
package com.quabelia.psgn.expansion;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Client of the expansion server; network work runs on its own threads. */
public class UtilsImplementation {
	static final String TAG = ExpansionUtils.TAG;

	/** The expansion server's address, ending with '/'. */
	public static volatile String serverUrl = "http://localhost:8080/";

	/**
	 * Reads the whole body before parsing it as UTF-8. A non-200 answer throws from connect, and a
	 * body that is not a JSON object throws JSONException.
	 */
	static JSONObject request(String path) throws IOException, JSONException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = URLDownloader.connect(new URL(serverUrl + path)).getInputStream();
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return new JSONObject(body.toString("UTF-8"));
	}

	static JSONArray arrayOrEmpty(JSONObject json, String name) {
		JSONArray res = json.optJSONArray(name);
		// A missing or non-array member yields ExpansionUtils.__emptyArray, so
		// handleServerExpansions never receives null.
		return res != null ? res : ExpansionUtils.__emptyArray;
	}

	static void getServerExpansionsImpl(final String type, final boolean filterOlderVersions, final ExpansionReceiver handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer;
				try {
					answer = request("expansions?type=" + URLEncoder.encode(type, "UTF-8") + "&package=" + ExpansionUtils.myPackageName);
				} catch (Exception e) {
					Log.e(TAG, "Can't get expansions of type " + type + " from " + serverUrl, e);
					handler.cantReceiveExpansions();
					return;
				}
				ExpansionUtils.handleServerExpansions(arrayOrEmpty(answer, "public"), arrayOrEmpty(answer, "private"), filterOlderVersions, handler);
			}
		}).start();
	}

	static void getExpansionImpl(final Context context, final int id, final ExpansionReceiver handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Passing true makes url required in the answer, since the zip is fetched from it.
				final PSGNExpansion expansion = new PSGNExpansion(true);
				try {
					if (expansion.fillFromJSON(request("expansion?id=" + id + "&package=" + context.getPackageName()))) {
						ExpansionUtils.download(expansion, new URLDownloader.Listener() {
							@Override
							public void onProgress(long alreadyDownloaded, long leftToDownload) {
							}

							@Override
							public void onDownloadComplete(boolean success) {
								if (handler == null) {
									return;
								}
								// After a successful download the expansion is looked up again
								// among installed ones by type, name and version, so the receiver
								// gets the local copy. A failed lookup also ends in
								// cantReceiveExpansions.
								PSGNExpansion res = success ? ExpansionUtils.getLocalExpansion(context, expansion.type, expansion.name, expansion.version) : null;
								if (res != null) {
									handler.receiveExpansions(new PSGNExpansion[]{res});
								} else {
									handler.cantReceiveExpansions();
								}
							}
						});
						// Returning here keeps the failure path below from also calling the
						// handler; from this point the download listener gives the answer.
						return;
					}
				} catch (Exception e) {
					Log.e(TAG, "Can't get expansion " + id + " from " + serverUrl, e);
				}
				if (handler != null) {
					handler.cantReceiveExpansions();
				}
			}
		}).start();
	}

	static void downloadImpl(PSGNExpansion expansion, URLDownloader.Listener listener) throws IOException {
		URLDownloader dwn = new URLDownloader(TAG, new URL(expansion.url), ExpansionUtils.getBinaryFileName(expansion), listener);
		dwn.setMarkAsReadOnlyOnSuccess(true);
		new Thread(dwn).start();
	}
}
