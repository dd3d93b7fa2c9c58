/*
 * Gives the Jandex index of one JAR. The constructor either reads a cached index file and marks it
 * used, or scans the JAR's class entries with an Indexer. In the second case it writes the result
 * to the index file, when one is given, through a temp file that is then moved into place. The
 * index is fixed once construction succeeds and getIndex only returns it. Every I/O failure comes
 * out of the constructor as UncheckedIOException.
 */
package org.springframework.ide.vscode.commons.jandex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jboss.jandex.Index;
import org.jboss.jandex.IndexReader;
import org.jboss.jandex.IndexView;
import org.jboss.jandex.IndexWriter;
import org.jboss.jandex.Indexer;

/**
 * The in-memory Jandex index of a single JAR (module). It is read from its index file in the
 * cache folder when that file exists, otherwise it is built from the JAR and written there.
 */
final class ModuleJandexIndex {

	private final IndexView index;

	ModuleJandexIndex(File jar, File indexFile) {
		try {
			// A null indexFile turns off caching: the JAR is indexed every time and nothing is
			// written. When the file exists, the JAR is never opened, so this branch works even if
			// the JAR is gone.
			if (indexFile != null && indexFile.isFile()) {
				try (InputStream in = Files.newInputStream(indexFile.toPath())) {
					index = new IndexReader(in).read();
				}
				// Runs only after the read succeeded, so an index file that fails to parse is not
				// marked used.
				IndexCacheCleanup.markUsed(indexFile);
			} else {
				Index built = build(jar);
				if (indexFile != null) {
					write(built, indexFile.toPath());
				}
				index = built;
			}
		} catch (IOException e) {
			// Unchecked, so the constructor can be called straight from a Supplier lambda, which
			// cannot throw checked exceptions.
			throw new UncheckedIOException(e);
		}
	}

	IndexView getIndex() {
		return index;
	}

	private static Index build(File jar) throws IOException {
		Indexer indexer = new Indexer();
		try (JarFile jarFile = new JarFile(jar)) {
			for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				// Only class files are indexed; the manifest and other resources are skipped.
				if (entry.getName().endsWith(".class")) {
					try (InputStream in = jarFile.getInputStream(entry)) {
						indexer.index(in);
					}
				}
			}
		}
		return indexer.complete();
	}

	private static void write(Index index, Path indexFile) throws IOException {
		// Made absolute first, so getParent is not null for a bare name such as "a.jdx".
		Path folder = indexFile.toAbsolutePath().getParent();
		Files.createDirectories(folder);
		// Written to a .tmp file first, so readers never see a partial index; leftovers of
		// interrupted writes are removed by IndexCacheCleanup.
		Path tmp = Files.createTempFile(folder, indexFile.getFileName().toString(), ".tmp");
		try (OutputStream out = Files.newOutputStream(tmp)) {
			new IndexWriter(out).write(index);
		}
		// The temp file was created in the same folder, so the move stays on one file system.
		// REPLACE_EXISTING lets an index written meanwhile for the same path be overwritten.
		Files.move(tmp, indexFile, StandardCopyOption.REPLACE_EXISTING);
	}
}
