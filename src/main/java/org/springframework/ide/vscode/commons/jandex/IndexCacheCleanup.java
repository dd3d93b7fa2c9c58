package org.springframework.ide.vscode.commons.jandex;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Size-capped, clock-based cleanup of the Jandex index cache folder.
 * <p>
 * The cache contains per-JAR Jandex binary index files named
 * {@code "<jar-name>-<hashOfJar>-<jarLastModified>.jdx"}. Files whose jar
 * hash/modification time no longer matter would otherwise remain in the folder.
 * <p>
 * The cleanup is executed at most once per {@link #CLEANUP_INTERVAL_MILLIS}
 * (the clock of the last sweep is kept in the file {@value #MARKER}) from a single
 * low priority background thread per cache folder. It walks the cache folder and removes
 * <ul>
 *   <li>temporary {@code *.tmp} files older than the configured temp file age
 *       (writes that were interrupted),</li>
 *   <li>index files superseded by a newer entry for the very same jar, and</li>
 *   <li>index files not used (see {@link #markUsed(File)}) for the configured
 *       maximum unused time,</li>
 *   <li>the oldest used index files, while the cache folder exceeds the configured
 *       maximum total size. Files which were used within the configured recently
 *       used time are never removed from the store.</li>
 * </ul>
 * <p>
 * Usage information is <b>purely time based</b>. Index files are 'touched' to mark them as used.
 * <p>
 * The cleanup can be turned off using the system property
 * {@code -Djandex.cache.cleanup=false}, the retained amount of index files can
 * be configured with the system properties
 * {@code -Djandex.cache.maxUnusedDays} (default: 60 days) and
 * {@code -Djandex.cache.maxSizeMB} (default: 2048 MB).
 */
final class IndexCacheCleanup {

	private static final Logger log = LoggerFactory.getLogger(IndexCacheCleanup.class);

	/** Name of the file storing the clock of the last executed clean-up sweep. */
	static final String MARKER = ".last-cleanup";

	static final long CLEANUP_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);

	// at most one write per day per touched file, therefore at most ~1 write per 24 hours
	static final long MARK_USED_GRANULARITY_MILLIS = TimeUnit.DAYS.toMillis(1);

	/** Index file name pattern: "<jar-name>-<32 base32 chars jar hash>-<jar last-modified>.jdx" */
	private static final Pattern JAR_INDEX = Pattern.compile("(.+-[A-Z2-7]{32})-(\\d+)\\.jdx");

	/**
	 * Holds absolute paths of folders already scheduled in this process. Entries are never
	 * removed, so each folder gets at most one cleanup thread per process lifetime.
	 */
	private static final Set<String> scheduled = ConcurrentHashMap.newKeySet();

	record Settings(long maxUnusedMillis, long maxTotalBytes, long tmpMaxAgeMillis, long recentlyUsedMillis) {
		static Settings fromSystemProperties() {
			return new Settings(
					TimeUnit.DAYS.toMillis(Long.getLong("jandex.cache.maxUnusedDays", 60L)),
					Long.getLong("jandex.cache.maxSizeMB", 2048L) << 20,
					TimeUnit.HOURS.toMillis(1),
					TimeUnit.HOURS.toMillis(1));
		}
	}

	record Result(int tmpFiles, int superseded, int unused, int overSizeLimit, long bytesFreed) {
		int total() {
			return tmpFiles + superseded + unused + overSizeLimit;
		}
	}

	private IndexCacheCleanup() {
	}

	/**
	 * Triggers a clean-up sweep of the given cache folder at most once per process
	 * per folder, executed on a single low priority background thread. Does nothing
	 * if the clean-up interval has not yet elapsed since the last sweep.
	 */
	static void scheduleOnce(File folder) {
		// Any value other than "true" (case-insensitive) disables the cleanup, e.g. "yes" or "1".
		if (!Boolean.parseBoolean(System.getProperty("jandex.cache.cleanup", "true"))) {
			return;
		}
		// add returns false when another caller already scheduled this folder.
		if (!scheduled.add(folder.getAbsolutePath())) {
			return;
		}
		Thread t = new Thread(() -> {
			try {
				cleanIfDue(folder, System.currentTimeMillis(), Settings.fromSystemProperties());
			} catch (Throwable e) {
				// clean-up is a background best effort operation and MUST NOT affect
				// the normal index lookup.
				log.warn("Clean-up of Jandex index cache '" + folder + "' failed", e);
			}
		}, "jandex-cache-cleanup");
		// Daemon, so a pending sweep never keeps the JVM from exiting.
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Executes a full clean-up sweep if the interval configured in
	 * {@link #CLEANUP_INTERVAL_MILLIS} has passed since the last sweep.
	 * The clock of a sweep is persisted in the file {@value #MARKER} in the cache folder.
	 *
	 * @return the sweep result or {@code null} if still within the clean-up interval
	 */
	static Result cleanIfDue(File folder, long now, Settings settings) throws IOException {
		File marker = new File(folder, MARKER);
		// A marker touched less than a day ago skips the sweep. A marker timestamp in the future
		// gives a negative difference and also skips.
		if (marker.isFile() && now - marker.lastModified() < CLEANUP_INTERVAL_MILLIS) {
			return null;
		}
		if (!marker.isFile()) {
			Files.createDirectories(folder.toPath());
			try {
				// Throws if the marker already exists. That case is ignored because only the
				// timestamp matters.
				Files.createFile(marker.toPath());
			} catch (IOException e) {
				// already created by a different JVM, fall through and just set the clock
			}
		}
		// first refresh the clock, so that concurrently started JVMs skip their own sweep
		marker.setLastModified(now);

		Result result = clean(folder, now, settings);
		if (result.total() > 0) {
			log.info("Jandex index cache '{}': removed {} temp, {} superseded, {} unused, {} over size limit files ({} MB)",
					folder, result.tmpFiles(), result.superseded(), result.unused(), result.overSizeLimit(),
					result.bytesFreed() >> 20);
		}
		return result;
	}

	/** Removes stale index files without respecting the clean-up interval. */
	static Result clean(File folder, long now, Settings settings) throws IOException {
		Path root = folder.toPath();
		List<Path> tmpFiles = new ArrayList<>();
		List<Path> indexFiles = new ArrayList<>();
		List<Path> dirs = new ArrayList<>();
		if (!Files.isDirectory(root)) {
			return new Result(0, 0, 0, 0, 0);
		}
		Files.walkFileTree(root, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
				if (!dir.equals(root)) {
					dirs.add(dir);
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				String name = file.getFileName().toString();
				if (name.endsWith(".tmp")) {
					tmpFiles.add(file);
				} else if (name.endsWith(".jdx")) {
					indexFiles.add(file);
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) {
				// files vanishing concurrently (other JVM cleaning) are fine
				return FileVisitResult.CONTINUE;
			}
		});

		// One-element array so that delete() can add to the running total.
		long[] freed = new long[1];
		int tmp = 0;
		for (Path f : tmpFiles) {
			// only remove files which are certainly not being written (anymore)
			if (now - lastModified(f) > settings.tmpMaxAgeMillis() && delete(f, freed)) {
				tmp++;
			}
		}

		// only index files directly in the cache folder matching the jar index name pattern are considered
		int superseded = 0;
		Map<String, List<Path>> byJar = new HashMap<>();
		for (Path f : indexFiles) {
			Matcher m = JAR_INDEX.matcher(f.getFileName().toString());
			// Only files directly in the root are grouped. Group 1 is the name plus hash, so index
			// files that differ only in the jar timestamp fall into the same group.
			if (root.equals(f.getParent()) && m.matches()) {
				byJar.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(f);
			}
		}
		// Starts with every .jdx file, including nested or non-matching ones. These are still
		// subject to the unused and size rules.
		List<Path> remaining = new ArrayList<>(indexFiles);
		for (List<Path> versions : byJar.values()) {
			if (versions.size() > 1) {
				// multiple index files for the same jar - keep only the newest one
				versions.sort(Comparator.comparingLong(IndexCacheCleanup::jarModificationTime));
				for (Path old : versions.subList(0, versions.size() - 1)) {
					// Removed even if deletion fails, so the file is not counted again by the
					// later rules.
					remaining.remove(old);
					if (delete(old, freed)) {
						superseded++;
					}
				}
			}
		}

		// drop index files which have not been used recently
		int unused = 0;
		List<Path> kept = new ArrayList<>();
		for (Path f : remaining) {
			if (now - lastModified(f) > settings.maxUnusedMillis()) {
				if (delete(f, freed)) {
					unused++;
				}
			} else {
				kept.add(f);
			}
		}

		// if the folder is still above the size limit remove the oldest used files,
		// but never files which were used recently
		int overSize = 0;
		long total = kept.stream().mapToLong(IndexCacheCleanup::size).sum();
		if (total > settings.maxTotalBytes()) {
			// Oldest first. Once a recently used file is reached, all later files are newer too,
			// so the loop can stop there.
			kept.sort(Comparator.comparingLong(IndexCacheCleanup::lastModified));
			for (Path f : kept) {
				if (total <= settings.maxTotalBytes() || now - lastModified(f) <= settings.recentlyUsedMillis()) {
					break;
				}
				// A file that fails to delete does not reduce the total, and the loop moves on to
				// the next-oldest file.
				long size = size(f);
				if (delete(f, freed)) {
					total -= size;
					overSize++;
				}
			}
		}

		// remove structure dirs which have become empty
		dirs.sort(Comparator.<Path>comparingInt(Path::getNameCount).reversed());
		for (Path d : dirs) {
			try (Stream<Path> entries = Files.list(d)) {
				if (entries.findAny().isEmpty()) {
					Files.deleteIfExists(d);
				}
			} catch (IOException ignore) {
			}
		}

		return new Result(tmp, superseded, unused, overSize, freed[0]);
	}

	/**
	 * Updates the clock of the given index file, so that it is considered as
	 * (recently) used. The clock is only written at most once per
	 * {@link #MARK_USED_GRANULARITY_MILLIS}, so that a cache of N index files
	 * causes at most N writes per day.
	 */
	static void markUsed(File indexFile) {
		long now = System.currentTimeMillis();
		// The timestamp is written only when it is over a day old. A file used within the last
		// hour can therefore still carry a timestamp up to a day old.
		if (now - indexFile.lastModified() > MARK_USED_GRANULARITY_MILLIS) {
			//noinspection ResultOfMethodCallIgnored
			indexFile.setLastModified(now);
		}
	}

	/** @return the jar's last-modified time stored as part of the index file name, 0 if not present */
	private static long jarModificationTime(Path indexFile) {
		Matcher m = JAR_INDEX.matcher(indexFile.getFileName().toString());
		// Digits beyond the long range make parseLong throw NumberFormatException, which ends the
		// sweep.
		return m.matches() ? Long.parseLong(m.group(2)) : 0;
	}

	private static long lastModified(Path f) {
		return f.toFile().lastModified();
	}

	private static long size(Path f) {
		return f.toFile().length();
	}

	private static boolean delete(Path f, long[] freed) {
		// The size is read before deletion, since the length of a removed file reads as 0.
		long size = size(f);
		try {
			// Returns false if the file is already gone, so it adds nothing to the counts or freed
			// bytes.
			if (Files.deleteIfExists(f)) {
				freed[0] += size;
				return true;
			}
		} catch (IOException e) {
			// concurrently deleted or locked by a different JVM - just try again on a later sweep
			log.debug("Could not delete '" + f + "'", e);
		}
		return false;
	}
}
