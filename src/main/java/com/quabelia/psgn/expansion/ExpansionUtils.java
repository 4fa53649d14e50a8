/*
 * Manages expansion packages kept as files in one shared folder on external storage. Each
 * expansion has a JSON description (.desc), a binary (.zip) and an optional icon (.img), and each
 * app keeps a .usage properties file that maps UID/version keys to last-use times in milliseconds.
 * updateLocal scans the folder, builds expansions from descriptions whose binary has the expected
 * size, attaches the usages, can keep only the newest version per UID, and publishes the result in
 * localExpansions for the lookup methods. Server queries and downloads go through
 * UtilsImplementation, and their results come back through ExpansionReceiver or
 * URLDownloader.Listener callbacks.
 */
package com.quabelia.psgn.expansion;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpansionUtils {
	public static final String TAG = "PSGNExpan";
	
	static final String BINARY_EXT = ".zip";
	static final String IMAGE_EXT = ".img";
	static final String DESC_EXT = ".desc";
	static final String USAGE_EXT = ".usage";
	
	private static final String expansionFolderName = "PSGNShared"; 
	/**
	 * Resolved once, when the class loads, from the external storage root.
	 */
	private static final String expansionStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + expansionFolderName;
	private static final File expansionFolder = new File(expansionStoragePath);
	
	/**
	 * Sixty seconds in milliseconds; markUsage uses it to limit how often the usage file is
	 * rewritten.
	 */
	static final long USAGE_UPDATE_INTERVAL = 60 * 1000;
	
	/**
	 * Set by getMyUsageFile from the first package name it gets, and cached after that.
	 */
	static File __myUsageFile;
	/**
	 * updateLocal replaces this array as a whole and never edits it in place. Readers copy the
	 * reference into a local variable before they iterate, so each loop sees one consistent array.
	 */
	static volatile PSGNExpansion[] localExpansions = new PSGNExpansion[0];
	/**
	 * Filled from the Context on the first public lookup or by getMyUsageFile; download writes it
	 * into descriptions as the installer.
	 */
	static String myPackageName;
	
	/**
	 * In-memory copy of this app's usage file; markUsage reloads it and writes it back.
	 */
	static final Properties myUsage = new Properties();
	
	static final JSONArray __emptyArray = new JSONArray();
	
	/**
	 * All three names share the expansion's unique file name and differ only in extension, which
	 * is what lets readFile find the binary by swapping the extension of the .desc path.
	 */
	static String getBinaryFileName(PSGNExpansion expansion) {
		return expansionFolder.getAbsolutePath() + File.separatorChar + expansion.getUniqueFilename() + BINARY_EXT;
	}
	
	static String getDescFileName(PSGNExpansion expansion) {
		return expansionFolder.getAbsolutePath() + File.separatorChar + expansion.getUniqueFilename() + DESC_EXT;
	}

	static String getImageFileName(PSGNExpansion expansion) {
		return expansionFolder.getAbsolutePath() + File.separatorChar + expansion.getUniqueFilename() + IMAGE_EXT;
	}
	
	static {
		// The result of mkdirs is ignored because it is false when the folder already exists; the
		// check below covers both cases. Throwing here makes class initialization fail, so every
		// later use of the class fails too.
		expansionFolder.mkdirs();
		if (!expansionFolder.exists() || !expansionFolder.isDirectory()) {
			throw new RuntimeException("Can't create dir in external storage, please ensure the app has WRITE_EXTERNAL_STORAGE permission");
		}
	}
	
	/**
	 * Returns true only when every file was removed. The icon is optional and is deleted only if
	 * present. The description is deleted only after the binary and icon are gone, so a failed
	 * deletion leaves it in place.
	 */
	public static boolean deleteExpansion(PSGNExpansion exp) {
		Log.d(TAG, "Deleting expansion "+exp);
		boolean res = true;
		File f = new File(getBinaryFileName(exp));
		if (!f.delete()) {
			Log.w(TAG, "Failed to delete binary file of "+exp);
			res = false;
		}
		
		f = new File(getImageFileName(exp));
		if (f.exists()) {
			if (!f.delete()) {
				Log.w(TAG, "Failed to delete image file of "+exp);
				res = false;
			}
		}
		
		if (res) {
			if (!new File(getDescFileName(exp)).delete()) {
				Log.w(TAG, "Failed to delete desc file of "+exp);
				res = false;
			}
		}
		
		// Runs whether or not the files could be deleted.
		deleteUsagesOfExpansion(exp);
		
		if (res) {
			Log.d(TAG, "Expansion "+exp+" deleted");
		}
		
		return res;
	}
	
	/**
	 * Visits the .usage file of every app in the shared folder and rewrites a file only when it
	 * held this expansion's key. The Properties object is reused, so it is cleared for each file.
	 * A failure on one file is printed and the loop moves on.
	 */
	static void deleteUsagesOfExpansion(PSGNExpansion expansion) {
		String key = Usage.getUIDandVersionString(expansion.expansionUID, expansion.version);
		Properties props = new Properties();
		File[] files = expansionFolder.listFiles();
		for (File f : files) {
			String fileName = f.getName();
			// The package name is the file name without its last extension, so "a.b.usage" gives
			// "a.b".
			String packageName = fileName.substring(0, fileName.lastIndexOf('.'));
			if (!fileName.endsWith(USAGE_EXT)) {
				continue;
			}
			props.clear();
			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(f);
				props.load(inStream);
				if (props.remove(key)!=null) {
					Log.d(TAG, "Package "+f.getName()+" used expansion "+expansion+", removing...");
					writeUsage(f, props);
				}
				else {
					Log.w(TAG, "Usage of expansion "+expansion+" by "+packageName+" not found in file "+fileName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Rescans the folder on every call, and never deletes anything. With a null type the shared
	 * array itself is returned; otherwise a new array holds only exact type matches.
	 */
	public static PSGNExpansion[] getLocalExpansions(Context context, String type, boolean filterOlderVersions) {
		if (myPackageName == null) {
			myPackageName = context.getPackageName();
		}
		
		updateLocal(filterOlderVersions, false);

		if (type == null) {
			return localExpansions; 
		}
		else {
			ArrayList<PSGNExpansion> res = new ArrayList<PSGNExpansion>();
			PSGNExpansion[] locals = localExpansions;
			for (int i=0; i<locals.length; ++i) {
				PSGNExpansion exp = locals[i];
				if (exp.getType().equals(type)) {
					res.add(exp);
				}
			}
			return res.toArray(new PSGNExpansion[res.size()]);
		}
	}
	
	/**
	 * Same rescan, but older versions are also deleted from disk, leaving one version per UID.
	 */
	static PSGNExpansion[] cleanUpLocal(Context context) {
		if (myPackageName == null) {
			myPackageName = context.getPackageName();
		}
		
		updateLocal(true, true);
		return localExpansions;
	}
	
	/**
	 * Keeps the higher version per UID in the map. When an existing entry is v2 and cur is v3,
	 * append replaces the key's value with v3 and v2 becomes the one to delete. With equal
	 * versions the existing entry stays and cur is deleted.
	 */
	static void processNewerVersion(SparseArray<PSGNExpansion> expansions, PSGNExpansion cur, boolean deleteOlderVersions) {
		PSGNExpansion existing = expansions.get(cur.expansionUID);
		if (existing == null) {
			expansions.append(cur.expansionUID, cur);
		} else {
			PSGNExpansion toDelete = cur;
			if (existing.version < cur.version) {
				expansions.append(cur.expansionUID, cur);
				toDelete = existing;
			}
			if (deleteOlderVersions) {
				Log.d(TAG, "Expansion "+toDelete+" is outdated and will be deleted");
				deleteExpansion(toDelete);
			}
		}
	}
	
	/**
	 * Rebuilds res in place. Because SparseArray keeps its keys sorted, the result is ordered by
	 * ascending UID, not by the original order.
	 */
	static void filterOldVersions(ArrayList<PSGNExpansion> res, boolean deleteOlderVersions) {
		SparseArray<PSGNExpansion> expansionsMap = new SparseArray<PSGNExpansion>();
		for (int i=0; i<res.size(); ++i) {
			processNewerVersion(expansionsMap, res.get(i), deleteOlderVersions);
		}
		res.clear();
		for (int i=0; i<expansionsMap.size(); ++i) {
			res.add(expansionsMap.valueAt(i));
		}
	}
	
	/**
	 * Only regular files are read. Usages from all apps are collected first and attached before
	 * filtering, so every version found gets its usage list.
	 */
	static void updateLocal(boolean filterOldVersions, boolean deleteOlderVersions) {
		ArrayList<PSGNExpansion> res = new ArrayList<PSGNExpansion>();
		ArrayList<Usage> usages = new ArrayList<Usage>();
		File[] files = expansionFolder.listFiles();
		for (int i=0; i<files.length; ++i) {
			File f = files[i];
			if (!f.isFile()) {
				continue;
			}
			String name = f.getName();
			if (name.endsWith(DESC_EXT)) {
				PSGNExpansion cur = readFile(f);
				if (cur!=null) {
					res.add(cur);
				}
			}
			else if (name.endsWith(USAGE_EXT)) {
				readUsages(usages, f);
			}
		}
		
		groupUsages(res, usages);
		if (filterOldVersions) {
			filterOldVersions(res, deleteOlderVersions);
		}
		// A single write to the volatile field publishes the new list.
		localExpansions = res.toArray(new PSGNExpansion[res.size()]);
	}
	
	public static PSGNExpansion getLocalExpansion(Context context, String type, String name, int version) {
		// A negative version means any version. In that case filtering is on, so only the newest
		// per UID remains. With versions 1 and 3 named "maps", -1 returns v3, while 1 turns
		// filtering off and returns v1.
		PSGNExpansion[] locals = getLocalExpansions(context, type, version < 0);
		for (int i=0; i<locals.length; ++i) {
			PSGNExpansion expansion = locals[i];
			if (expansion.getName().equals(name)) {
				if (version<0 || version == expansion.version) {
					return expansion;
				}
			}
		}
		return null;
	}
	
	public static PSGNExpansion getExpansion(Context context, final String type, final String name, boolean downloadIfAbsent) {
		// A version of -1 asks for the newest, and no callback is given.
		return getExpansion(context, type, name, -1, downloadIfAbsent, null);
	}
	
	/**
	 * Returns a local match at once, without calling the handler. Otherwise it returns null; if a
	 * download is requested, it asks the server, downloads the match and hands the handler the
	 * copy read back from disk. Bad arguments, no server match or a failed download each end in
	 * cantReceiveExpansions.
	 */
	public static PSGNExpansion getExpansion(final Context context, final String type, final String name, final int version,
											boolean downloadIfAbsent, final ExpansionReceiver handler) {
		
		if (type == null || type.length() == 0 || name == null || name.length() == 0) {
			Log.e(TAG, "Incorrect data in request: type="+type+", name="+name);
			if (handler != null) {
				handler.cantReceiveExpansions();
			}
			return null;
		}
		
		PSGNExpansion local = getLocalExpansion(context, type, name, version);
		
		if (local == null) {
			if (downloadIfAbsent) {
				ExpansionUtils.getServerExpansions(context, type, version < 0, new ExpansionReceiver() {
					@Override
					public void receiveExpansions(PSGNExpansion[] expansions) {
						PSGNExpansion newest = null;
						int maxVersion = -1;
						for (int i=0; i<expansions.length; ++i) {
							PSGNExpansion cur = expansions[i];
							// For a negative version, every entry is scanned for the highest
							// version with this name; for a given version, the first exact match
							// ends the loop.
							if (version<0) {
								if (cur.version>maxVersion && cur.getName().equals(name)) {
									maxVersion = cur.version;
									newest = cur;
								}
							}
							else if (cur.version==version && cur.getName().equals(name)) {
								newest = cur;
								break;
							}
						}
						
						if (newest != null) {
							ExpansionUtils.download(newest, new URLDownloader.Listener() {
								@Override
								public void onProgress(long alreadyDownloaded, long leftToDownload) {
								}
								
								@Override
								public void onDownloadComplete(boolean success) {
									if (success) {
										// Reads from disk again so the handler gets the object
										// built by readFile, with its usages attached, rather than
										// the server entry.
										PSGNExpansion res = ExpansionUtils.getLocalExpansion(context, type, name, version);
										if (res != null) {
											if (handler != null) {
												handler.receiveExpansions(new PSGNExpansion[]{res});
											}
											return;
										}
									}
									
									if (handler != null) {
										handler.cantReceiveExpansions();
									}
								}
								
								@Override
								public String toString() {
									// Appears in the log message download writes.
									return handler!=null ? "getExpansion() inner handler on behalf of "+handler : "getExpansion() inner handler";
								}
							});
						}
						else if (handler != null) {
							handler.cantReceiveExpansions();
						}
							
					}
					@Override
					public void cantReceiveExpansions() {
						if (handler != null) {
							handler.cantReceiveExpansions();
						}
					}
				});
			}
			return null;
		}
		else {
			return local;	
		}
	}
	
	/**
	 * Adds one Usage per key: the key is parsed into UID and version, and the value into a time.
	 * The file is held under an exclusive lock while loading, the same lock writeUsage takes. A
	 * bad entry stops the file with false, but usages added before it stay in the list.
	 */
	static boolean readUsages(ArrayList<Usage> usages, File f) {
		String packageName;
		FileInputStream inStream = null;
		RandomAccessFile raf = null;
		FileLock lock = null;
		try {
			packageName = f.getName();
			packageName = packageName.substring(0, packageName.lastIndexOf('.'));
			raf = new RandomAccessFile(f, "rw");
			inStream = new FileInputStream(f);
			lock = raf.getChannel().lock();
			Properties props = new Properties();
			props.load(inStream);
			Enumeration<Object> list = props.keys();
			while (list.hasMoreElements()) {
				String uid = (String) list.nextElement();
				int[] data = Usage.parseUIDandVersionString(uid);
				String time = props.getProperty(uid);
				Usage cur = new Usage(data[0], data[1], packageName, Long.parseLong(time));
				usages.add(cur);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Released in reverse order of acquisition: lock, stream, then the file handle.
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Linear search for an exact UID and version; null when nothing matches.
	 */
	static PSGNExpansion getExpansion(ArrayList<PSGNExpansion> exps, int uid, int version) {
		for (int i=0; i<exps.size(); ++i) {
			PSGNExpansion expansion = exps.get(i);
			if(expansion.expansionUID == uid && expansion.version == version) {
				return expansion;
			}
		}
		return null;
	}
	
	/**
	 * Links each usage and its expansion both ways. Usages whose expansion is not in the list,
	 * such as one with an incomplete binary, are only logged.
	 */
	static void groupUsages(ArrayList<PSGNExpansion> exps, ArrayList<Usage> usages) {
		for (int i=0; i<usages.size(); ++i) {
			Usage cur = usages.get(i);
			PSGNExpansion exp = getExpansion(exps, cur.expansionUID, cur.version);
			if (exp!=null) {
				exp.usages.add(cur);
				cur.expansion = exp;
				Log.d(TAG, "Expansion "+exp+" is used by "+cur.packageName);
			}
			else {
				Log.w(TAG, "Can't find expansion "+cur.expansionUID+" v"+cur.version+" for usage from "+cur.packageName);
			}
		}
	}
	
	
	/**
	 * myPackageName is overwritten on each call, but the File cached on the first call is returned
	 * even when a later call passes another name.
	 */
	static File getMyUsageFile(String packageName) {
		myPackageName = packageName;
		if (__myUsageFile == null) {
			__myUsageFile = new File(expansionFolder, packageName + USAGE_EXT);
		}
		return __myUsageFile;
	}
	
	static File getUsageFile(Usage usage) {
		return new File(expansionFolder, usage.packageName + USAGE_EXT);
	}
	
	static void markUsage(PSGNExpansion exp, String packageName, int expansionUID) {
		File f = getMyUsageFile(packageName);
		// Loads the file's current content before the key is updated, so entries saved earlier are
		// kept when the file is written again.
		synchronized (PSGNExpansion.class) {
			try {
				if (f.exists()) {
					FileInputStream inStream = new FileInputStream(f);
					try {
						myUsage.clear();
						myUsage.load(inStream);
					} finally {
						inStream.close();
					}
				}					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String key = Usage.getUIDandVersionString(exp.expansionUID, exp.version);
		long now = System.currentTimeMillis();
		String value = Long.toString(now);
		// Stays 0 when the key is new or its value can't be parsed, so the write happens. With a
		// stored 1,000,000 and now 1,030,000, the sum 1,060,000 is not below now, so only memory
		// changes; at 1,070,000 the file is written.
		long oldValue = 0;
		String old = myUsage.getProperty(key);
		if (old!=null) {
			try {
				oldValue = Long.parseLong(old);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
					
		myUsage.put(key, value);
		// the usage file is rewritten at most once per interval for the same expansion
		if (oldValue + USAGE_UPDATE_INTERVAL < now) {
			writeUsage(f, myUsage);
		}
	}
	
	/**
	 * Opening the output stream empties the file; the properties are then stored under an
	 * exclusive lock on that stream's channel. With a null comment, store writes only its date
	 * comment line and the entries. Errors are printed and not thrown.
	 */
	static void writeUsage(File file, Properties usages) {
		FileOutputStream outStream = null;
		FileLock lock = null;
		try {
			outStream = new FileOutputStream(file);
			lock = outStream.getChannel().lock();
			usages.store(outStream, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns null unless one read fills the whole buffer, the JSON fills an expansion, and the
	 * .zip next to the description has exactly the declared size. A declared size of 5,000,000
	 * with a 3,000,000-byte binary is logged as incomplete and gives null.
	 */
	static PSGNExpansion readFile(File f) {
		if (!f.exists()) {
			return null;
		}
		
		String filename = f.getAbsolutePath();
		byte[] data = new byte[(int) f.length()];
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(f);
			if (inStream.read(data) == data.length) {
				// Decoded with the platform's default charset.
				JSONObject json = new JSONObject(new String(data));
				PSGNExpansion expansion = new PSGNExpansion(false);
				if (expansion.fillFromJSON(json)) {
					String binaryName = filename.substring(0, filename.lastIndexOf('.')) + BINARY_EXT;
					File bin = new File(binaryName);
					long binLength = bin.length();
					if (binLength == expansion.size) {
						
						Log.d(TAG, "Found local expansion "+expansion+" at "+f.getName());
						return expansion;
					}
					else {
						Log.d(TAG, "Found incomplete ("+binLength+" of "+expansion.size+" bytes) expansion "+expansion+" at "+f.getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * The true argument marks each object as a server entry. One element that can't be read
	 * throws, which leaves any earlier elements in res.
	 */
	static final void readServerExpansions(ArrayList<PSGNExpansion> res, JSONArray json) throws Exception {
		for (int i=0; i<json.length(); ++i) {
			JSONObject el = json.getJSONObject(i);
			PSGNExpansion cur = new PSGNExpansion(true);
			if (!cur.fillFromJSON(el)) {
				throw new RuntimeException("can't read data from "+el);
			}
			res.add(cur);
			Log.d(TAG, "Found server side expansion "+cur);
		}
	}
	
	public static void getServerExpansions(Context context, String type, boolean filterOlderVersions, ExpansionReceiver handler) {
		if (type == null || type.length()==0) {
			Log.e(TAG, "Expansion type connot be empty");
			if (handler != null) {
				handler.cantReceiveExpansions();
			}
			return;
		}
		
		if (myPackageName == null) {
			myPackageName = context.getPackageName();
		}
		
		try {
			// An exception thrown while starting the request is reported to the handler here;
			// later results arrive through the handler itself.
			UtilsImplementation.getServerExpansionsImpl(type, filterOlderVersions, handler);
		} catch (Exception e) {
			e.printStackTrace();
			handler.cantReceiveExpansions();
		}			
	}
	
	/**
	 * Public entries are read first, then private ones; one malformed element in either list fails
	 * the whole result. Filtering keeps the newest per UID across both lists and deletes nothing,
	 * since these are not local files.
	 */
	static void handleServerExpansions(JSONArray pub, JSONArray priv, boolean filterOlderVersions, ExpansionReceiver handler) {
		ArrayList<PSGNExpansion> res = new ArrayList<PSGNExpansion>();
		try {
			readServerExpansions(res, pub);
			readServerExpansions(res, priv);
		} catch (Exception e) {
			e.printStackTrace();
			handler.cantReceiveExpansions();
			return;
		}

		if (filterOlderVersions) {
			filterOldVersions(res, false);
		}
		handler.receiveExpansions(res.toArray(new PSGNExpansion[res.size()]));
	}
	
	public static PSGNExpansion getExpansion(final Context context, final int id, boolean downloadIfAbsent, final ExpansionReceiver handler) {
		// Rescans without filtering, so the first match by UID in listing order is returned,
		// whatever its version.
		ExpansionUtils.updateLocal(false, false);
		for (PSGNExpansion expansion : localExpansions) {
			if (expansion.expansionUID == id) {
				return expansion;
			}
		}
		
		if (downloadIfAbsent) {
			// The server lookup by id runs through UtilsImplementation, and null is returned at
			// once.
			UtilsImplementation.getExpansionImpl(context, id, handler);
		}
		return null;
	}
	
	static void tryToDownloadImage(PSGNExpansion expansion) {
		
		// Skips both a null and an empty icon URL.
		if (expansion.iconUrl != null) {
			if (expansion.iconUrl.length()!=0) {
				try {
					String filename = getImageFileName(expansion);
					
					File f = new File(filename);
					// setReadOnly fails when the image file isn't there yet
					if (!f.setReadOnly()) {
						URL image = new URL(expansion.iconUrl);
						// Runs on its own thread. The downloader marks the icon read-only on
						// success, so a later call finds it and skips the download.
						URLDownloader dwn = new URLDownloader(TAG, image, filename, null);
						dwn.setMarkAsReadOnlyOnSuccess(true);
						new Thread(dwn).start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/**
	 * The icon download starts first and does not affect the result. If readFile already finds a
	 * complete copy, success is reported at once and nothing is written.
	 */
	static void download(PSGNExpansion expansion, URLDownloader.Listener listener) {
		Log.d(TAG, "Downloading expansion "+expansion+" with listener "+listener);
		tryToDownloadImage(expansion);
		
		File descFile = new File(getDescFileName(expansion));
		PSGNExpansion old = readFile(descFile);
		if (old != null) {
			if (listener!=null) {
				Log.d(TAG, "Expansion "+expansion+" is already downloaded");
				listener.onDownloadComplete(true);
			}
		}
		else {
			FileOutputStream os;
			try {
				os = new FileOutputStream(descFile);
				// This changes the expansion's own jsonDesc, not a copy built here.
				expansion.jsonDesc.put("installer", myPackageName);
				// Written pretty-printed with an indent of four before the binary download starts.
				// Until the binary reaches the declared size, readFile reports the expansion as
				// incomplete.
				byte[] desc = expansion.jsonDesc.toString(4).getBytes();
				os.write(desc);
				os.close();
				descFile.setReadOnly();
				UtilsImplementation.downloadImpl(expansion, listener);
			} catch (Exception e) {
				e.printStackTrace();
				if (listener!=null) {
					listener.onDownloadComplete(false);
				}
			}
		}
	}

	/**
	 * Sends one server request per type, all to one receiver. When every type has answered, each
	 * server entry is compared with the newest local copy of the same type and name, and the
	 * handler gets the pairs that are out of date, or cantReceiveExpansions when there are none.
	 */
	public static void getExpansionsToUpdate(final Context context, String[] types, final ExpansionReceiver handler) {
		ExpansionReceiver receiver = new ExpansionReceiver() {
			ArrayList<PSGNExpansion> found = new ArrayList<PSGNExpansion>();
			ArrayList<PSGNExpansion> toUpdate = new ArrayList<PSGNExpansion>();
			int numTypesToReceive;
			// Returns this so the count is set in the same expression that builds the receiver,
			// before any request starts; a request may answer right away, as getServerExpansions
			// does for an empty type.
			ExpansionReceiver setNumTypes(int num) {
				numTypesToReceive = num;
				return this;
			}
			
			@Override
			public void receiveExpansions(PSGNExpansion[] expansions) {
				handleResult(expansions);
			}
			
			@Override
			public void cantReceiveExpansions() {
				handleResult(null);
			}
			
			// Synchronized because answers for different types can arrive on different threads. A
			// failed type still counts toward the total.
			synchronized void handleResult(PSGNExpansion[] res) {
				if (res != null) {
					for (int i=0; i<res.length; ++i) {
						found.add(res[i]);
					}
				}
				if (--numTypesToReceive == 0) {
					processResult();
				}
			}
			
			void processResult() {
				for (int i=0; i<found.size(); ++i) {
					PSGNExpansion foundExp = found.get(i);
					PSGNExpansion existing = getLocalExpansion(context, foundExp.type, foundExp.name, -1);
					if (existing != null) {
						if (existing.version < foundExp.version) {
							// Entries go in pairs, the newer server entry first: server v4 and
							// local v2 add [v4, v2].
							toUpdate.add(foundExp);
							toUpdate.add(existing);
						}
					}
				}
				if (toUpdate.size()>0) {
					handler.receiveExpansions(toUpdate.toArray(new PSGNExpansion[toUpdate.size()]));
				}
				else {
					handler.cantReceiveExpansions();
				}
			}
		}.setNumTypes(types.length);
		
		for (String type : types) {
			getServerExpansions(context, type, true, receiver);
		}
	}
}
