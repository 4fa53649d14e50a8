package com.quabelia.psgn.expansion;

/** One app's use of one expansion version: a line of that app's usage file. */
public class Usage {
	public final int expansionUID;
	public final int version;
	public final String packageName;
	public final long time;
	public PSGNExpansion expansion;

	public Usage(int expansionUID, int version, String packageName, long time) {
		this.expansionUID = expansionUID;
		this.version = version;
		this.packageName = packageName;
		this.time = time;
	}

	static String getUIDandVersionString(int uid, int version) {
		return uid + "_" + version;
	}

	static int[] parseUIDandVersionString(String str) {
		int sep = str.indexOf('_');
		return new int[]{Integer.parseInt(str.substring(0, sep)), Integer.parseInt(str.substring(sep + 1))};
	}
}
