/*
 * Runs the cache end to end from the command line. It first does a sweep if one is due, using
 * settings from system properties. Then, for each JAR argument, it derives an index file name and
 * fetches the index through SharedJarIndexes, which builds or reads a ModuleJandexIndex on demand.
 * That lookup is wrapped in a RetryingMemoizedSupplier whose delegate turns any failure into null,
 * so one bad JAR does not stop the loop.
 */
package org.springframework.ide.vscode.commons.jandex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.Supplier;

import com.google.common.base.Throwables;
import com.google.common.io.BaseEncoding;

/**
 * Example caller: sweeps the cache folder if due, then gets the shared Jandex index of each
 * given JAR through its index file in that folder and prints how many classes it holds.
 */
final class JandexCacheExample {

	public static void main(String[] args) throws Exception {
		// Needs the cache folder plus at least one JAR.
		if (args.length < 2) {
			System.out.println("usage: JandexCacheExample <cache-folder> <jar>...");
			return;
		}
		File cacheFolder = new File(args[0]);
		IndexCacheCleanup.Result result = IndexCacheCleanup.cleanIfDue(cacheFolder, System.currentTimeMillis(),
				IndexCacheCleanup.Settings.fromSystemProperties());
		System.out.println(result == null ? "cleanup: not due"
				: "cleanup: removed " + result.tmpFiles() + " temp, " + result.superseded() + " superseded, "
						+ result.unused() + " unused, " + result.overSizeLimit() + " over size limit files ("
						+ result.bytesFreed() + " bytes)");
		for (int i = 1; i < args.length; i++) {
			File jar = new File(args[i]);
			File indexFile = new File(cacheFolder, indexFileName(jar));
			// The supplier is created per JAR and get is called once, so each JAR is looked up a
			// single time here.
			Supplier<ModuleJandexIndex> index = new RetryingMemoizedSupplier<>(() -> {
				try {
					return SharedJarIndexes.get(jar, indexFile, () -> new ModuleJandexIndex(jar, indexFile));
				} catch (RuntimeException e) {
					// Prints the root cause, for example the IOException inside an
					// UncheckedIOException, instead of the wrapper.
					System.out.println(jar + ": cannot be indexed: " + Throwables.getRootCause(e));
					return null;
				}
			});
			ModuleJandexIndex built = index.get();
			if (built != null) {
				System.out.println(jar + " -> " + indexFile.getName() + ": "
						+ built.getIndex().getKnownClasses().size() + " classes");
			}
		}
	}

	/** "<jar name>-<base32 SHA-1 of the canonical path>-<jar last-modified>.jdx", as IndexCacheCleanup expects. */
	private static String indexFileName(File jar) throws Exception {
		// "lib.jar" becomes "lib"; names without the suffix are kept whole.
		String name = jar.getName().endsWith(".jar") ? jar.getName().substring(0, jar.getName().length() - 4)
				: jar.getName();
		// The canonical path makes different spellings of the same file give one hash. SHA-1's 20
		// bytes encode to 32 base32 characters without padding.
		byte[] sha1 = MessageDigest.getInstance("SHA-1")
				.digest(jar.getCanonicalPath().getBytes(StandardCharsets.UTF_8));
		// Rebuilding the JAR changes lastModified and so the file name. A new index is written,
		// and the old one shares the name-hash prefix with a lower number. File.lastModified gives
		// 0 for a missing file.
		return name + "-" + BaseEncoding.base32().encode(sha1) + "-" + jar.lastModified() + ".jdx";
	}
}
