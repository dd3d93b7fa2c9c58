/*
 * Tests ModuleJandexIndex against a JAR built on the fly. That JAR holds
 * RetryingMemoizedSupplier's own class file, taken from the test classpath. One test covers build,
 * write, cached read and marking used; the other covers the failure on a missing JAR.
 */
package org.springframework.ide.vscode.commons.jandex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.jboss.jandex.DotName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleJandexIndexTest {

	/**
	 * Names a class whose compiled bytes are surely on the classpath, so the built index can be
	 * checked for it.
	 */
	static final DotName CLASS = DotName.createSimple(RetryingMemoizedSupplier.class.getName());

	/** Writes a JAR holding one class file of the project's own. */
	static File writeJar(Path jar) throws IOException {
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
				InputStream in = RetryingMemoizedSupplier.class.getResourceAsStream("RetryingMemoizedSupplier.class")) {
			// Entry paths use slashes, so dots in the class name are replaced to form e.g.
			// "org/.../RetryingMemoizedSupplier.class".
			out.putNextEntry(new JarEntry(RetryingMemoizedSupplier.class.getName().replace('.', '/') + ".class"));
			in.transferTo(out);
		}
		return jar.toFile();
	}

	@Test
	void buildsAndWritesIndexThenReadsItAndMarksItUsed(@TempDir Path dir) throws IOException {
		File jar = writeJar(dir.resolve("a.jar"));
		File indexFile = dir.resolve("cache/a.jdx").toFile();

		assertNotNull(new ModuleJandexIndex(jar, indexFile).getIndex().getClassByName(CLASS));
		// The cache folder was created and holds only the final file, so no .tmp file was left.
		assertArrayEquals(new String[] { "a.jdx" }, indexFile.getParentFile().list());

		long twoDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
		assertTrue(indexFile.setLastModified(twoDaysAgo));
		assertTrue(jar.delete());
		// The JAR is deleted, so this can only succeed by reading the index file.
		assertNotNull(new ModuleJandexIndex(jar, indexFile).getIndex().getClassByName(CLASS));
		// Moved forward by more than a day from two days ago, showing markUsed touched the file
		// after the read.
		assertTrue(indexFile.lastModified() > twoDaysAgo + TimeUnit.DAYS.toMillis(1));
	}

	@Test
	void missingJarFails(@TempDir Path dir) {
		// No index file exists and the JAR is missing, so building fails and the IOException comes
		// out wrapped.
		assertThrows(UncheckedIOException.class,
				() -> new ModuleJandexIndex(dir.resolve("missing.jar").toFile(), dir.resolve("m.jdx").toFile()));
	}
}
