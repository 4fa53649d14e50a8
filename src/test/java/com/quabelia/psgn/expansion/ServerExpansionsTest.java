/*
 * Runs ExpansionUtils against the HTTP server from stubs.ExpansionServer, started once on a free
 * port and serving the stubs/expansions folder. It checks listing, downloading by type and name or
 * by id, finding updates, and failure answers. Result turns each asynchronous callback into a
 * value the test thread waits for, for at most ten seconds. Each test starts with an emptied
 * shared folder.
 */
package com.quabelia.psgn.expansion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ExpansionServer;

/** Listing, downloading and updating against the stand-in server, serving the sample folder stubs/expansions. */
@RunWith(RobolectricTestRunner.class)
public class ServerExpansionsTest {
	static HttpServer server;
	final Context context = RuntimeEnvironment.getApplication();

	/** What a receiver got: the expansions, or null after cantReceiveExpansions(). */
	static class Result implements ExpansionReceiver {
		/**
		 * Counted down by either callback, so await returns once one of them has run.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Written on a worker thread and read after await; the latch's countDown and await pair
		 * makes that write visible to the test thread.
		 */
		PSGNExpansion[] expansions;

		@Override
		public void receiveExpansions(PSGNExpansion[] expansions) {
			this.expansions = expansions;
			done.countDown();
		}

		@Override
		public void cantReceiveExpansions() {
			done.countDown();
		}

		PSGNExpansion[] await() throws InterruptedException {
			assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
			return expansions;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = ExpansionServer.start(new File("stubs/expansions"), 0);
		// Port 0 lets the system choose, and the chosen port is read back into serverUrl so every
		// request reaches this server.
		UtilsImplementation.serverUrl = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUp() {
		LocalExpansionsTest.emptySharedFolder();
	}

	PSGNExpansion[] serverList(String type, boolean filterOlderVersions) throws InterruptedException {
		Result r = new Result();
		ExpansionUtils.getServerExpansions(context, type, filterOlderVersions, r);
		return r.await();
	}

	PSGNExpansion[] download(String type, String name, int version) throws InterruptedException {
		Result r = new Result();
		// The test expects getExpansion to return null here and leave the answer to the receiver.
		assertNull(ExpansionUtils.getExpansion(context, type, name, version, true, r));
		return r.await();
	}

	@Test
	public void listsServerExpansionsWithPrivateOnesNewestOnlyIfAsked() throws Exception {
		// Three maps come back while both europe versions are kept, and two once older versions
		// are dropped, with europe at version 2.
		assertEquals(3, serverList("maps", false).length);
		PSGNExpansion[] newest = serverList("maps", true);
		assertEquals(2, newest.length);
		for (PSGNExpansion exp : newest) {
			assertEquals(exp.getName().equals("europe") ? 2 : 1, exp.version);
		}
		assertEquals("birds", serverList("sounds", false)[0].getName());
	}

	@Test
	public void downloadsByTypeAndNameThenFindsItInstalled() throws Exception {
		PSGNExpansion exp = download("maps", "europe", -1)[0];
		assertEquals(2, exp.version);
		assertTrue(new File(ExpansionUtils.getBinaryFileName(exp)).length() > 0);
		assertTrue(new File(ExpansionUtils.getDescFileName(exp)).isFile());
		File icon = new File(ExpansionUtils.getImageFileName(exp));
		long iconLength = new File("stubs/expansions/europe.png").length();
		// The icon may still be arriving when the receiver answers, so its length is polled up to
		// 100 times at 50 ms intervals.
		for (int i = 0; i < 100 && icon.length() != iconLength; ++i) {
			Thread.sleep(50);
		}
		assertEquals(iconLength, icon.length());

		// The installed copy is then expected to be found locally as version 2.
		assertEquals(2, ExpansionUtils.getExpansion(context, "maps", "europe", true).version);
	}

	@Test
	public void downloadsById() throws Exception {
		PSGNExpansion exp = getById(3);
		assertEquals("birds", exp.getName());
		assertNotNull(ExpansionUtils.getLocalExpansion(context, "sounds", "birds", 1));
	}

	PSGNExpansion getById(int id) throws InterruptedException {
		Result r = new Result();
		assertNull(ExpansionUtils.getExpansion(context, id, true, r));
		PSGNExpansion[] res = r.await();
		return res == null ? null : res[0];
	}

	@Test
	public void findsUpdatesAsNewerAndInstalledPairs() throws Exception {
		// Installing europe version 1 leaves the server's version 2 as an available update.
		download("maps", "europe", 1);
		Result r = new Result();
		ExpansionUtils.getExpansionsToUpdate(context, new String[]{"maps", "sounds"}, r);
		PSGNExpansion[] pair = r.await();
		assertEquals(2, pair.length);
		// The pair holds the newer server version first, then the installed one.
		assertEquals(2, pair[0].version);
		assertEquals(1, pair[1].version);
	}

	@Test
	public void requestsThatCantBeAnsweredEndInCantReceive() throws Exception {
		// An empty type, an empty or unknown name and an unknown id must each end in
		// cantReceiveExpansions, leaving the result null.
		assertNull(serverList("", false));
		assertNull(download("maps", "", -1));
		assertNull(download("maps", "nowhere", -1));
		assertNull(getById(99));
	}
}
