/*
 * Checks SharedJarIndexes.get. The factory is expected to run once while the JAR is unchanged and
 * again after its modification time changes. Setting the "jandex.sharedJarIndexes" property to
 * false turns sharing off.
 */
package org.springframework.ide.vscode.commons.jandex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedJarIndexesTest {

	@Test
	void sharesIndexUntilJarChanges(@TempDir Path dir) throws IOException {
		File jar = ModuleJandexIndexTest.writeJar(dir.resolve("a.jar"));
		File indexFile = dir.resolve("a.jdx").toFile();
		AtomicInteger calls = new AtomicInteger();
		Supplier<ModuleJandexIndex> factory = () -> {
			calls.incrementAndGet();
			// A null index file keeps each build in memory, so only sharing, not the disk cache,
			// can avoid a call.
			return new ModuleJandexIndex(jar, null);
		};

		ModuleJandexIndex first = SharedJarIndexes.get(jar, indexFile, factory);
		assertSame(first, SharedJarIndexes.get(jar, indexFile, factory));
		assertEquals(1, calls.get());

		// A 10-second shift gives a different time even on file systems that store whole seconds.
		assertTrue(jar.setLastModified(jar.lastModified() - 10_000));
		assertNotSame(first, SharedJarIndexes.get(jar, indexFile, factory));
		assertEquals(2, calls.get());
	}

	@Test
	void disabledSharingCallsFactoryEachTime(@TempDir Path dir) throws IOException {
		File jar = ModuleJandexIndexTest.writeJar(dir.resolve("a.jar"));
		AtomicInteger calls = new AtomicInteger();
		// Cleared in finally so later tests share indexes again.
		System.setProperty("jandex.sharedJarIndexes", "false");
		try {
			for (int i = 0; i < 2; i++) {
				SharedJarIndexes.get(jar, null, () -> {
					calls.incrementAndGet();
					return new ModuleJandexIndex(jar, null);
				});
			}
		} finally {
			System.clearProperty("jandex.sharedJarIndexes");
		}
		// Both calls reached the factory, so nothing was reused.
		assertEquals(2, calls.get());
	}
}
