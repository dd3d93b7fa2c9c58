package org.springframework.ide.vscode.commons.jandex;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

/**
 * Process wide cache of built {@link ModuleJandexIndex} instances, keyed by the identity of the
 * JAR (canonical path, last-modified and length) and the Jandex index file path.
 * <p>
 * The Jandex index of a single JAR is identical across all projects using that very same
 * dependency, therefore it is built (and read) only once per JVM and the resulting
 * in-memory index is reused across all projects.
 * <p>
 * The cache is keyed by JAR identity (path/last-modified/length), so it must not be used to
 * index folders whose content changes without changing those attributes.
 * <p>
 * Entries are held weakly, i.e. the built index may be GCed anytime once it is not referenced
 * anymore, it can then be rebuilt on demand.
 * <p>
 * The behavior can be turned off via the system property {@code -Djandex.sharedJarIndexes=false},
 * in which case {@link #get(File, File, Supplier)} is a simple passthrough.
 */
final class SharedJarIndexes {

	/**
	 * Last-modified and length are part of the key, so a replaced jar maps to a new entry. The old
	 * entry stays until its value is collected.
	 */
	private record Key(String jarPath, long lastModified, long length, String indexFile) {
	}

	/**
	 * Values are weakly referenced, so an entry can vanish as soon as no caller holds the index.
	 */
	private static final Cache<Key, ModuleJandexIndex> CACHE = CacheBuilder.newBuilder()
			.weakValues()
			.build();

	private SharedJarIndexes() {
	}

	static boolean isEnabled() {
		// Only the exact lowercase "false" disables sharing. "FALSE" keeps it enabled.
		return !"false".equals(System.getProperty("jandex.sharedJarIndexes"));
	}

	static ModuleJandexIndex get(File jar, File indexFile, Supplier<ModuleJandexIndex> factory) {
		if (!isEnabled()) {
			return factory.get();
		}
		Key key = new Key(canonicalPath(jar), jar.lastModified(), jar.length(),
				indexFile == null ? null : indexFile.getAbsolutePath());
		try {
			// Concurrent callers with the same key wait for a single factory call. A null from the
			// factory is rejected by Guava with an unchecked exception.
			return CACHE.get(key, factory::get);
		} catch (ExecutionException e) {
			// the factory never throws checked exceptions
			throw new IllegalStateException(e.getCause());
		}
	}

	private static String canonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			// This fallback means the same jar can end up under two different keys.
			return file.getAbsolutePath();
		}
	}
}
