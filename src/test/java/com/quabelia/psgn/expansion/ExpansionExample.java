/*
 * Manual walk-through against a live server: it lists the offered maps, downloads europe with
 * version -1, then prints every installed expansion with its path.
 */
package com.quabelia.psgn.expansion;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays an app against a running expansion server; run only when named:
 * mvn -B test -Dtest=ExpansionExample -Dpsgn.server=http://localhost:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionExample {
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The psgn.server system property, when given, overrides the default address.
		UtilsImplementation.serverUrl = System.getProperty("psgn.server", UtilsImplementation.serverUrl);

		ServerExpansionsTest.Result offered = new ServerExpansionsTest.Result();
		ExpansionUtils.getServerExpansions(context, "maps", false, offered);
		for (PSGNExpansion exp : offered.await()) {
			System.out.println("Server offers " + exp);
		}

		ServerExpansionsTest.Result got = new ServerExpansionsTest.Result();
		ExpansionUtils.getExpansion(context, "maps", "europe", -1, true, got);
		System.out.println("Downloaded " + got.await()[0]);

		// Calling getBinaryPath here also records this app's use of each listed expansion.
		for (PSGNExpansion exp : ExpansionUtils.getLocalExpansions(context, null, false)) {
			System.out.println("Installed " + exp + " at " + exp.getBinaryPath(context));
		}
	}
}
