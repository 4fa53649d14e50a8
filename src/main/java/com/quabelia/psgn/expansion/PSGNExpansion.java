/*
 * Holds one expansion's description, filled from a JSON object by fillFromJSON, together with the
 * usages recorded for it. Its uid and version form its unique file name. getBinaryPath first
 * records that the calling app uses the expansion and then returns the installed zip's path.
 */
package com.quabelia.psgn.expansion;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PSGNExpansion {
	public int expansionUID;
	public int version;
	public String type;
	public String name;
	public long size;
	public String url;
	public String iconUrl;
	public final ArrayList<Usage> usages = new ArrayList<Usage>();
	JSONObject jsonDesc;

	/** true when the description comes from the server, which must give the zip's URL */
	final boolean fromServer;

	public PSGNExpansion(boolean fromServer) {
		this.fromServer = fromServer;
	}

	/**
	 * Returns false and logs the cause when id, version, type, name or size is missing or
	 * unreadable, or when url is missing from a server description. Fields assigned before the
	 * failing one stay set, and jsonDesc keeps its old value.
	 */
	boolean fillFromJSON(JSONObject json) {
		try {
			expansionUID = json.getInt("id");
			version = json.getInt("version");
			type = json.getString("type");
			name = json.getString("name");
			size = json.getLong("size");
			url = fromServer ? json.getString("url") : json.optString("url");
			iconUrl = json.optString("icon", null);
			jsonDesc = json;
			return true;
		} catch (JSONException e) {
			Log.w(ExpansionUtils.TAG, "Incomplete expansion description " + json + ": " + e.getMessage());
			return false;
		}
	}

	/** The path of the installed zip; records that the calling app uses this expansion. */
	public String getBinaryPath(Context context) {
		ExpansionUtils.markUsage(this, context.getPackageName(), expansionUID);
		return ExpansionUtils.getBinaryFileName(this);
	}

	/**
	 * For uid 4 and version 3 this gives "4_3".
	 */
	String getUniqueFilename() {
		return Usage.getUIDandVersionString(expansionUID, version);
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return type + "/" + name + " #" + expansionUID + " v" + version;
	}
}
