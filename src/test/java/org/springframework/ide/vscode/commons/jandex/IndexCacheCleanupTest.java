/*
 * Checks the cache sweep and usage marking of IndexCacheCleanup. The test builds files with exact
 * sizes and modification times, then compares the Result counts and which files are left. It
 * covers a direct clean, cleanIfDue with its MARKER file, markUsed's throttling, and scheduleOnce
 * with and without the disabling system property.
 */
package org.springframework.ide.vscode.commons.jandex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexCacheCleanupTest {

	static final long HOUR = TimeUnit.HOURS.toMillis(1);
	static final long DAY = TimeUnit.DAYS.toMillis(1);
	/**
	 * 32 characters from the base32 alphabet, the length of an encoded 20-byte SHA-1 (160 bits /
	 * 5). This lets names match the "<name>-<hash>-<number>.jdx" shape.
	 */
	static final String HASH = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	/**
	 * JUnit makes a new instance per test method by default, so each test gets its own time base.
	 */
	final long now = System.currentTimeMillis();

	/**
	 * Writes size zero bytes so byte totals are exact. It asserts that setting the time worked,
	 * because every age check depends on it.
	 */
	static File file(File folder, String name, int size, long lastModified) throws IOException {
		File f = new File(folder, name);
		Files.createDirectories(f.getParentFile().toPath());
		Files.write(f.toPath(), new byte[size]);
		assertTrue(f.setLastModified(lastModified));
		return f;
	}

	@Test
	void cleanRemovesTmpSupersededUnusedAndOversizeFiles(@TempDir File dir) throws IOException {
		File oldTmp = file(dir, "sub/old.tmp", 10, now - 2 * HOUR);
		File freshTmp = file(dir, "fresh.tmp", 10, now);
		File superseded = file(dir, "a-" + HASH + "-1.jdx", 100, now);
		File newest = file(dir, "a-" + HASH + "-2.jdx", 100, now - 5 * DAY);
		File unused = file(dir, "u.jdx", 100, now - 20 * DAY);
		File leastRecent = file(dir, "b.jdx", 100, now - 6 * DAY);
		File fitting = file(dir, "c.jdx", 100, now - 4 * DAY);
		File recent = file(dir, "recent.jdx", 100, now);

		// Expected: 1 old tmp (10 bytes), the "-1" file superseded by "-2" although its mtime is
		// newer, and u.jdx unused at 20 days. After those, jdx files total 400 bytes against the
		// 250 limit. The oldest go first: b (6 days) leaves 300, then "-2" (5 days) leaves 200. So
		// 2 are over the limit and 10+100+100+200 = 410 bytes are freed. The emptied "sub" folder
		// is expected to go too.
		assertEquals(new IndexCacheCleanup.Result(1, 1, 1, 2, 410),
				IndexCacheCleanup.clean(dir, now, new IndexCacheCleanup.Settings(10 * DAY, 250, HOUR, HOUR)));
		for (File gone : new File[] { oldTmp, oldTmp.getParentFile(), superseded, newest, unused, leastRecent }) {
			assertFalse(gone.exists(), gone.getName());
		}
		assertTrue(freshTmp.exists() && fitting.exists() && recent.exists());

		// With a limit of 0, only c.jdx is removed; recent.jdx, modified just now, is expected to
		// survive.
		assertEquals(new IndexCacheCleanup.Result(0, 0, 0, 1, 100),
				IndexCacheCleanup.clean(dir, now, new IndexCacheCleanup.Settings(10 * DAY, 0, HOUR, HOUR)));
		assertFalse(fitting.exists());
		assertTrue(recent.exists());
	}

	@Test
	void cleanIfDueSweepsOncePerInterval(@TempDir File dir) throws IOException {
		IndexCacheCleanup.Settings settings = new IndexCacheCleanup.Settings(10 * DAY, 1000, HOUR, HOUR);
		file(dir, "u.jdx", 100, now - 20 * DAY);

		assertEquals(1, IndexCacheCleanup.cleanIfDue(dir, now, settings).unused());
		// The sweep time is stored as the MARKER file's modification time.
		assertEquals(now, new File(dir, IndexCacheCleanup.MARKER).lastModified());

		File unused = file(dir, "v.jdx", 100, now - 20 * DAY);
		// A call one HOUR later is expected to return null and leave the new unused file in place.
		assertNull(IndexCacheCleanup.cleanIfDue(dir, now + HOUR, settings));
		assertTrue(unused.exists());
	}

	@Test
	void markUsedTouchesAtMostDaily(@TempDir File dir) throws IOException {
		// 25 hours old is touched, 1 hour old is left alone: markUsed is expected to update a time
		// only when it is more than a day old.
		File stale = file(dir, "stale.jdx", 1, now - 25 * HOUR);
		File fresh = file(dir, "fresh.jdx", 1, now - HOUR);
		IndexCacheCleanup.markUsed(stale);
		IndexCacheCleanup.markUsed(fresh);
		assertTrue(stale.lastModified() >= now);
		assertEquals(now - HOUR, fresh.lastModified());
	}

	@Test
	void scheduleOnceSweepsInBackgroundUnlessDisabled(@TempDir File dir) throws Exception {
		File off = new File(dir, "off");
		File offUnused = file(off, "u.jdx", 1, now - 100 * DAY);
		// Cleared in finally so the property cannot leak into other tests.
		System.setProperty("jandex.cache.cleanup", "false");
		try {
			IndexCacheCleanup.scheduleOnce(off);
		} finally {
			System.clearProperty("jandex.cache.cleanup");
		}

		File on = new File(dir, "on");
		File onUnused = file(on, "u.jdx", 1, now - 100 * DAY);
		IndexCacheCleanup.scheduleOnce(on);
		// Polls for up to 100 × 100 ms = 10 s, since the sweep runs on another thread.
		for (int i = 0; i < 100 && onUnused.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(onUnused.exists());
		assertTrue(offUnused.exists());
		// No marker shows the disabled call did no sweep at all, not merely found nothing due.
		assertFalse(new File(off, IndexCacheCleanup.MARKER).exists());
	}
}
