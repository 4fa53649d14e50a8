/*
 * Checks the installed-expansion side of ExpansionUtils on files laid directly in the shared
 * folder, with no server involved. The tests cover listing by type, picking the newest version,
 * leaving out zips shorter than their declared size, recording usage, and deletion that also
 * clears other apps' usage files. Each test starts from an emptied folder and an emptied in-memory
 * usage map.
 */
package com.quabelia.psgn.expansion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalExpansionsTest {
	final Context context = RuntimeEnvironment.getApplication();

	/** The shared folder, emptied: ExpansionUtils keeps it for the whole test JVM. */
	static File emptySharedFolder() {
		// A blank expansion, with uid 0 and version 0, is built only to learn the folder from its
		// zip path.
		File folder = new File(ExpansionUtils.getBinaryFileName(new PSGNExpansion(false))).getParentFile();
		folder.mkdirs();
		for (File f : folder.listFiles()) {
			f.delete();
		}
		// Clearing myUsage keeps usage recorded by an earlier test from leaking into the next one.
		ExpansionUtils.myUsage.clear();
		return folder;
	}

	File folder;

	@Before
	public void setUp() {
		folder = emptySharedFolder();
	}

	/** Lays an installed expansion in the shared folder: its description and a zip of zipLength bytes. */
	static void lay(int id, int version, String type, String name, int size, int zipLength) throws Exception {
		PSGNExpansion exp = new PSGNExpansion(false);
		// No url is given, which fromServer false allows. size is the declared length, and a zip
		// shorter than it, as with asia below, is expected to be left out.
		exp.fillFromJSON(new JSONObject().put("id", id).put("version", version).put("type", type).put("name", name).put("size", size));
		write(new File(ExpansionUtils.getDescFileName(exp)), exp.jsonDesc.toString().getBytes());
		write(new File(ExpansionUtils.getBinaryFileName(exp)), new byte[zipLength]);
	}

	static void write(File f, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	@Test
	public void listsInstalledByTypeNewestOnlyAndLeavesOutIncompleteZips() throws Exception {
		lay(1, 1, "maps", "europe", 5, 5);
		lay(1, 2, "maps", "europe", 7, 7);
		// Declares 10 bytes but lays only 3, so asia must not appear.
		lay(2, 1, "maps", "asia", 10, 3);
		lay(3, 1, "sounds", "birds", 4, 4);

		PSGNExpansion[] all = ExpansionUtils.getLocalExpansions(context, "maps", false);
		// Both europe versions count while newest-only is off.
		assertEquals(2, all.length);
		for (PSGNExpansion exp : all) {
			assertEquals("europe", exp.getName());
		}
		PSGNExpansion[] newest = ExpansionUtils.getLocalExpansions(context, "maps", true);
		assertEquals(1, newest.length);
		assertEquals(2, newest[0].version);
		assertEquals(1, ExpansionUtils.getLocalExpansion(context, "maps", "europe", 1).version);
		// Even version -1 finds nothing for asia, because its zip is incomplete.
		assertNull(ExpansionUtils.getLocalExpansion(context, "maps", "asia", -1));
		assertEquals("birds", ExpansionUtils.getLocalExpansions(context, "sounds", true)[0].getName());
	}

	@Test
	public void usingAnExpansionRecordsItsUsage() throws Exception {
		lay(4, 3, "maps", "africa", 6, 6);
		long before = System.currentTimeMillis();
		String path = ExpansionUtils.getLocalExpansion(context, "maps", "africa", -1).getBinaryPath(context);
		assertEquals(6, new File(path).length());

		// Looked up again so that the usage written by getBinaryPath is read back.
		PSGNExpansion exp = ExpansionUtils.getLocalExpansion(context, "maps", "africa", -1);
		assertEquals(1, exp.usages.size());
		Usage usage = exp.usages.get(0);
		assertEquals(context.getPackageName(), usage.packageName);
		assertEquals(4, usage.expansionUID);
		assertEquals(3, usage.version);
		// The usage time is expected to be the current time in milliseconds, so it cannot precede
		// before.
		assertTrue(usage.time >= before);
		assertEquals(exp, usage.expansion);
	}

	@Test
	public void deleteRemovesFilesAndUsagesOfEveryApp() throws Exception {
		lay(5, 1, "maps", "america", 2, 2);
		Properties other = new Properties();
		// Another app's usage file maps uid_version keys to times: 5_1 matches the laid expansion,
		// and 6_1 matches none here.
		other.setProperty(Usage.getUIDandVersionString(5, 1), "1000");
		other.setProperty(Usage.getUIDandVersionString(6, 1), "2000");
		File otherUsage = new File(folder, "com.other.app" + ExpansionUtils.USAGE_EXT);
		ExpansionUtils.writeUsage(otherUsage, other);
		PSGNExpansion exp = ExpansionUtils.getLocalExpansion(context, "maps", "america", -1);
		// Usages from every app's file are attached, not only this app's.
		assertEquals("com.other.app", exp.usages.get(0).packageName);

		assertTrue(ExpansionUtils.deleteExpansion(exp));
		assertFalse(new File(ExpansionUtils.getBinaryFileName(exp)).exists());
		assertFalse(new File(ExpansionUtils.getDescFileName(exp)).exists());
		Properties left = new Properties();
		try (FileInputStream in = new FileInputStream(otherUsage)) {
			left.load(in);
		}
		// Only the other expansion's key may remain after the delete.
		assertEquals(Collections.singleton(Usage.getUIDandVersionString(6, 1)), left.stringPropertyNames());
	}
}
