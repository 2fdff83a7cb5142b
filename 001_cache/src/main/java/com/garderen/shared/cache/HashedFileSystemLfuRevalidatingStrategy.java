package com.garderen.shared.cache;

import com.garderen.shared.cache.standard.HashedFileSystemBackingStore;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Subclass of {@link HashedFileSystemRevalidatingStrategy} that modifies timestamps on file
 * system access files to reflect historical usage relative to a base time.
 * 
 * Base time is initialized to the current time and advances as entries age with increasing usage.
 * 
 * Based on a sample of size {@link #SAMPLE_SIZE} randomly selected from the backing store, base
 * time is adjusted if the average reference count for the sample exceeds {@link #AGING_THRESHOLD}.
 * 
 * TODO need a mechanism to trim reference count back down to low numbers to allow for changing usage
 * patterns over time.
 * 
 * @param <K>
 *            type of store key
 * @param <V>
 *            type of store value
 */
public class HashedFileSystemLfuRevalidatingStrategy<K, V> extends HashedFileSystemRevalidatingStrategy<K, V> {

	private static final Logger LOGGER = Logger.getLogger(HashedFileSystemLfuRevalidatingStrategy.class);

	/**
	 * Cached in memory and null until first read. It is stored as the modification time of
	 * baseTimeFile, so processes sharing the store directory see the same value.
	 */
	private volatile Long baseTime = null;

	private final File baseTimeFile = new File(getBackingStore().getRootDirectory(), BASE_TIME_FILE);

	/**
	 * Average decoded reference count in the sample above which onPeriod advances the base time.
	 */
	private static final int AGING_THRESHOLD = 10;

	private static final int SAMPLE_SIZE = 400;

	/**
	 * Name of the subdirectory in the backing store reserved for the base time file.
	 */
	private static final String RESERVED_DIRECTORY = "RESERVED";
	/**
	 * Kept under RESERVED so that DIRECTORY_FILTER leaves it out of sampling.
	 */
	private static final String BASE_TIME_FILE = RESERVED_DIRECTORY + "/LFU_BASE_TIME.TS";

	/**
	 * Constructor specifying backing store and revalidation interval.
	 * 
	 * @param backingStore
	 *            backing store to use in validation
	 * @param revalidationInterval
	 *            revalidation interval in milliseconds
	 */
	public HashedFileSystemLfuRevalidatingStrategy(HashedFileSystemBackingStore<K, V> backingStore, long revalidationInterval) {
		super(backingStore, revalidationInterval);
	}

	/**
	 * Constructor specifying backing store only.
	 * 
	 * @param backingStore
	 *            backing store to use in validation
	 */
	public HashedFileSystemLfuRevalidatingStrategy(HashedFileSystemBackingStore<K, V> backingStore) {
		super(backingStore);
	}

	/**
	 * Loads the base time on first use. File.lastModified returns 0 when the file does not exist,
	 * so a zero means a fresh store and the current time becomes the base.
	 */
	protected long getBaseTime() {
		if (baseTime == null) {
			// first, try and retrieve it from the underlying file system
			baseTime = baseTimeFile.lastModified();
		}
		// still don't have a base time; this is a fresh store
		if (baseTime == null || baseTime == 0L) {
			// set it now
			setBaseTime(LightweightClock.getCurrentTime());
		}
		return baseTime;
	}

	/**
	 * Sets base time and updates underlying file system.
	 * 
	 * @param baseTime
	 *            base timestamp in milliseconds
	 */
	protected void setBaseTime(long baseTime) {
		this.baseTime = baseTime;
		// A failure to persist is only logged. The in-memory value is already set, so this process
		// keeps using it.
		try {
			if (!baseTimeFile.exists()) {
				baseTimeFile.getParentFile().mkdirs();
				baseTimeFile.createNewFile();
			}
			baseTimeFile.setLastModified(baseTime);
		} catch (IOException ioe) {
			LOGGER.warn("Problem persisting: " + baseTimeFile, ioe);
		}
	}

	/**
	 * Converts reference count to timestamp.
	 * 
	 * @param referenceCount
	 *            reference count
	 * @return timestamp in milliseconds
	 */
	public long encodeReferenceCount(long referenceCount) {
		// One reference is one second past the base time. Example: a base of 1,000,000 and a count
		// of 5 give 1,005,000.
		return getBaseTime() + (1000L * referenceCount);
	}

	/**
	 * Converts timestamp to reference count.
	 * 
	 * (timestamp - baseTime) / 1000 = referenceCount.
	 * 
	 * @param timestamp
	 *            timestamp in millisecond
	 * @return reference count
	 */
	public long decodeReferenceCount(long timestamp) {
		// Timestamps before the base time decode to 0 rather than a negative count. Example: with
		// a base of 1,000,000, a timestamp of 1,005,999 gives 5 and 999,000 gives 0.
		return Math.max((timestamp - getBaseTime()) / 1000, 0L);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Overridden here to increment the usage count of the entry before revalidating it.
	 */
	@Override
	public void onGet(K key, Map properties) throws CacheException {
		HashedFileSystemRevalidatingStrategy.ValidationRecord vr = getValidationRecord(key);
		if (vr != null) {
			// Here usage is a count of gets not yet written to disk, not a time.
			long usage = 1 + vr.getUsage();
			if (Audit.isEnabled()) {
				Audit.addEvent("Usage of " + key + "=" + usage + ".");
			}
			vr.setUsage(usage);
			revalidate(key, vr, LightweightClock.getCurrentTime(), true);
		}
	}

	/**
	 * Checks to see that backing store has not been altered since last validation and enforcing
	 * correct expiration time according to the backing store.
	 * 
	 * @param key
	 *            key of entry to validate
	 * @param vr
	 *            validation record
	 * @param now
	 *            current time
	 * @param touch
	 *            true to update the reference count, false otherwise
	 * @throws CacheException
	 *             if unable to delete entry that has been modified by a different cache
	 */
	@Override
	protected void revalidate(K key, HashedFileSystemRevalidatingStrategy.ValidationRecord vr, long now, boolean touch) throws CacheException {
		final boolean audit = Audit.isEnabled();
		long timeSinceLastValidation = now - vr.getLastValidated();

		// if validation interval has elapsed then scrutinized
		if (timeSinceLastValidation > getRevalidationInterval()) {
			if (audit) {
				Audit.addEvent("Elapsed time of " + timeSinceLastValidation + " since last validation of " + key + " exceeds validation interval.");
			}
			vr.setLastValidated(now);
			long lastModTime = getBackingStore().lastModified(key);
			long lastKnownModTime = vr.getLastKnownModTime();

			// if mod time has changed then order deletion
			if (lastModTime != lastKnownModTime) {
				if (audit) {
					Audit.addEvent("Last mod time according to backing store, " + lastModTime + " does not match last known mod time of " + lastKnownModTime + ", expiring entry.");
				}
				getCacheAction().onAction(key);
			}
			if (touch && lastModTime != 0L) {
				// update base time from disk
				baseTime = baseTimeFile.lastModified();
				HashedFileSystemBackingStore<K, V> backingStore = getBackingStore();
				// Adds the pending gets to the count already on disk and writes the total back as
				// the access time.
				long currentCount = decodeReferenceCount(backingStore.lastAccessed(key));
				long newCount = encodeReferenceCount(currentCount + vr.getUsage());
				if (audit) {
					Audit.addEvent("Current count = " + currentCount + ", new count = " + newCount + ".");
				}
				backingStore.noteAccess(key, newCount);
				// Cleared after the write so the same gets are not added twice.
				vr.setUsage(0L);
			}
			if (audit) {
				Audit.addEvent("Setting last known mod time to " + lastModTime);
			}
			vr.setLastKnownModTime(lastModTime);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Creates validation records for adds.
	 */
	@Override
	public void onAdd(K key, V value, Map properties) {
		HashedFileSystemRevalidatingStrategy.ValidationRecord vr = getValidationRecord(key);
		// instead of just setting lastValidated, use its setter so we
		// get the last mod time as well
		vr.update(LightweightClock.getCurrentTime(), getBackingStore().lastModified(key));
		// The add counts as the first reference.
		vr.setUsage(1L);
	}

	@Override
	public void onPeriod(long now) {
		super.onPeriod(now);
		List<File> accessFiles = sampleAccessFiles();
		// Sorted ascending by raw access time, so the lowest counts come first.
		Collections.sort(accessFiles, TIME_COMPARATOR);
		if (accessFiles.size() < 1) {
			return;
		}
		long total = 0;
		baseTime = baseTimeFile.lastModified();
		for (File accessFile : accessFiles) {
			total += decodeReferenceCount(accessFile.lastModified());
		}
		double average = (double) total / (double) accessFiles.size();
		// Advancing the base time lowers every decoded count. The new base is the access time at
		// the 10th percentile, and at least one count (1000 ms) past the old base. Example: 400
		// files give a cutoff index of 40, and files at or below it then decode to 0.
		if (average > AGING_THRESHOLD) {
			int cutoffIndex = accessFiles.size() / 10;
			File cutoff = accessFiles.get(cutoffIndex);
			long cutoffTime = cutoff.lastModified();
			setBaseTime(Math.max(cutoffTime, 1000L + getBaseTime()));
		}
	}

	private static final Comparator<File> TIME_COMPARATOR = new Comparator<File>() {

		public int compare(File o1, File o2) {
			long time1 = o1.lastModified();
			long time2 = o2.lastModified();

			// An explicit comparison avoids the overflow of casting a long difference to int.
			return time1 < time2 ? -1 : time1 == time2 ? 0 : 1;

		}

	};

	private static final FilenameFilter ACCESS_FILE_FILTER = new FilenameFilter() {

		public boolean accept(File dir, String name) {
			return name.endsWith(HashedFileSystemBackingStore.ACCESS_EXTN);
		}

	};

	private static final FileFilter DIRECTORY_FILTER = new FileFilter() {

		public boolean accept(File pathname) {
			// Matches on a name suffix, so any directory whose name ends in RESERVED is skipped.
			return pathname.isDirectory() && !pathname.getName().endsWith(RESERVED_DIRECTORY);
		}

	};

	/**
	 * Attempts to get representative sample of access files for this store.
	 * 
	 * @return list of file system access files
	 */
	private List<File> sampleAccessFiles() {
		List<File> sample = new ArrayList<File>();
		Random rand = new Random();
		HashedFileSystemBackingStore<K, V> backingStore = getBackingStore();
		// One random start offset per directory level, plus one for the leaf files.
		// nextInt(Integer.MAX_VALUE) is never negative, so the modulo indices below stay in range.
		int[] offsets = new int[1 + backingStore.getDepth()];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = rand.nextInt(Integer.MAX_VALUE);
		}
		sampleDirectory(backingStore.getRootDirectory(), 0, offsets, SAMPLE_SIZE, sample);
		return sample;
	}

	/**
	 * Walks the tree depth-first from random starting points. It stops once sampleSize files are
	 * collected or the tree is exhausted.
	 */
	private void sampleDirectory(File directory, int index, int[] offsets, long sampleSize, List<File> sample) {
		if (index == offsets.length - 1) {
			sampleLeafDirectory(directory, offsets[index], sampleSize, sample);
		} else {
			File[] subdirectories = directory.listFiles(DIRECTORY_FILTER);
			// nothing to sample in a missing or empty directory
			if (subdirectories != null && subdirectories.length > 0) {
				for (int i = offsets[index] % subdirectories.length; i < subdirectories.length && sample.size() < sampleSize; i++) {
					sampleDirectory(subdirectories[i], index + 1, offsets, sampleSize, sample);
				}
				// Only the root level wraps around to the directories before the offset. Deeper
				// levels just run to the end.
				if (index == 0) {
					for (int i = 0; i < offsets[index] % subdirectories.length && sample.size() < sampleSize; i++) {
						sampleDirectory(subdirectories[i], index + 1, offsets, sampleSize, sample);
					}
				}
			}
		}
		// Reset after the first directory at this level, so later siblings are read from their
		// first entry. Only the first path taken is randomized.
		offsets[index] = 0;
	}

	private void sampleLeafDirectory(File directory, int offset, long sampleSize, List<File> sample) {
		// listFiles returns null when the path is not a readable directory.
		File[] accessFiles = directory.listFiles(ACCESS_FILE_FILTER);
		// nothing to sample in a missing or empty directory
		if (accessFiles == null || accessFiles.length == 0) {
			return;
		}
		for (int i = offset % accessFiles.length; i < accessFiles.length && sample.size() < sampleSize; i++) {
			sample.add(accessFiles[i]);
		}
	}

}
