/*
 * Drives the static Statistics counters by hand and reads them back through getSvcStatValues and
 * getStatValues. Service runs are bracketed by startInvoke and endInvoke, with cache hits, service
 * errors and sessions recorded between them. The counters are global and shared by every test in
 * the JVM, so each test uses its own service names and compares session counts with a value read
 * first. The last test starts a full server from a copied home to check the rotation of the
 * statistics log file. A system property turns the monitor store off for the whole class and is
 * cleared afterwards.
 */
package com.wm.app.b2b.server.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.wm.app.b2b.server.ArchiveLogJob;
import com.wm.app.b2b.server.Scheduler;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of the server's own statistics that Statistics hands service runs to.
 */
class StatisticsTest {

	/** Only the server's own statistics: the monitor store is off. */
	@BeforeAll
	static void monitorOff() {
		System.setProperty("watt.server.monitor.enabled", "false");
	}

	@AfterAll
	static void monitorBack() {
		System.clearProperty("watt.server.monitor.enabled");
	}

	/**
	 * Scans the SvcStats array for the entry with this service name and returns null when none
	 * matches; the cached-only check relies on that null. With cachedOnly true, only services with
	 * caching set appear in the array.
	 */
	static Values stat(String name, boolean cachedOnly) {
		for (Values v : Statistics.getSvcStatValues(cachedOnly).getValuesArray("SvcStats")) {
			if (name.equals(v.getString("name"))) {
				return v;
			}
		}
		return null;
	}

	@Test
	void aNestedRunOfTheSameServiceOnOneThreadCountsOnce() {
		NSName svc = NSName.create("ops.stats:nested");
		// Keeps the start value of the outer run; the inner start on the same thread returns 0,
		// which marks it as nested.
		long start = Statistics.startInvoke(svc);
		assertEquals(0, Statistics.startInvoke(svc));
		// Two ends balance the two starts and the second returns 0; after both, the service shows
		// one access and nothing running.
		Statistics.endInvoke(svc, start, null);
		assertEquals(0, Statistics.endInvoke(svc, start, null));
		Values v = stat("ops.stats:nested", false);
		assertEquals("1", v.getString("sAccessTotal"));
		assertEquals("0", v.getString("sRunning"));

		// the next run on the thread counts again
		Statistics.endInvoke(svc, Statistics.startInvoke(svc), null);
		assertEquals("2", stat("ops.stats:nested", false).getString("sAccessTotal"));
	}

	@Test
	void errorsCacheHitsAndTheCachedOnlyListAreKeptPerService() {
		NSName cached = NSName.create("ops.stats:cached");
		NSName plain = NSName.create("ops.stats:plain");
		// Turns caching on for this service only, so it appears in the cached-only listing while
		// plain, which never gets cache parameters, does not.
		Statistics.setCacheParams(cached, true, false);
		Statistics.endInvoke(cached, Statistics.startInvoke(cached), null);
		// a call answered from the cache is an access too
		Statistics.endInvoke(cached, Statistics.startInvoke(cached), null);
		Statistics.cacheHit(cached);
		Statistics.endInvoke(plain, Statistics.startInvoke(plain), null);
		Statistics.addServiceError(plain);
		Statistics.addServiceError(plain);

		assertEquals(2, Statistics.getNumServiceErrors(plain));
		// Errors are kept per service, so the two errors of plain leave cached at zero.
		assertEquals(0, Statistics.getNumServiceErrors(cached));
		Values c = stat("ops.stats:cached", true);
		assertEquals("1", c.getString("cHitTotal"));
		// one hit out of two accesses
		assertEquals("50", c.getString("cHitRatio"));
		assertEquals(null, stat("ops.stats:plain", true));
		assertEquals("2", stat("ops.stats:plain", false).getString("cSvcErrors"));
	}

	@Test
	void sessionsTrackTheCurrentAndPeakCounts() {
		// Session counts are global, so the test compares them with this starting value rather
		// than with zero.
		long before = Statistics.getConns();
		long a = Statistics.startSession();
		long b = Statistics.startStatefulSession();
		assertEquals(before + 2, Statistics.getConns());
		// Checked with at least one because other stateful sessions may already be open.
		assertTrue(Statistics.getConnsStateful() >= 1);
		Statistics.endSession(a);
		Statistics.endStatefulSession(b);
		assertEquals(before, Statistics.getConns());
		// connMax is a peak that ending sessions does not lower, so it stays at least two above
		// the starting count.
		assertTrue(Long.parseLong(Statistics.getStatValues().getString("connMax")) >= before + 2);
	}

	@Test
	void theStatisticsLogIsRotatedByTheLogRotationJobAndKeptToItsNumberOfFiles() throws Exception {
		Path home = StartedServer.copyHome(Files.createTempDirectory("stats"), false);
		// Appended to server.cnf before the start: the statistics are written every second and the
		// number of log files kept is capped at three.
		Files.write(home.resolve("config/server.cnf"), "watt.server.stats.pollTime=1\nwatt.server.stats.logFilesToKeep=3\n".getBytes(),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		StartedServer.start(home);
		try {
			File log = home.resolve("logs/stats.csv").toFile();
			// Waits for the first statistics line so the first rotation has a non-empty log to
			// archive.
			StartedServer.waitUntil(() -> log.length() > 0, 10000);
			// Finds the ArchiveLogJob among the scheduler's tasks and runs it directly instead of
			// waiting for its schedule.
			Runnable rotation = Arrays.stream(Scheduler.getTaskList()).map(j -> j.getTarget())
					.filter(j -> j instanceof ArchiveLogJob).findFirst().get();
			// four rotations, each of its own second: the live log and two archives are kept
			for (int i = 0; i < 4; i++) {
				// Sleeps for over a second so each archive name, stamped to the second, is
				// distinct; two rotations within the same second would produce the same name.
				Thread.sleep(1100);
				rotation.run();
			}
			// Archive names are stats followed by an eight-digit stamp, an underscore and a
			// six-digit stamp. Four rotations with three files kept leave the live log plus two
			// archives.
			String[] archives = log.getParentFile().list((d, n) -> n.matches("stats\\d{8}_\\d{6}\\.csv"));
			assertEquals(2, archives.length, Arrays.toString(archives));
			// The live log has been emptied by the last rotation, so the test waits for the next
			// poll to write to it again.
			StartedServer.waitUntil(() -> log.length() > 0, 10000);
			assertTrue(log.length() > 0);
		} finally {
			StartedServer.stop();
		}
	}
}
