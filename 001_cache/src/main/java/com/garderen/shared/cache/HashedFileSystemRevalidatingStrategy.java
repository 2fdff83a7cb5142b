package com.garderen.shared.cache;

import com.garderen.shared.cache.standard.HashedFileSystemBackingStore;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Strategy that uses last modification time of a file to determine whether the cache entry
 * associated with the file should be purged.
 * 
 * @param <K>
 *            the type of key in a store
 * @param <V>
 *            the type of value in a store
 */
public class HashedFileSystemRevalidatingStrategy<K, V> extends BackingStoreStrategy<K, V> implements
		IPeriodical {

	/**
	 * Logger.
	 */
	private static final Logger LOG = Logger.getLogger(HashedFileSystemRevalidatingStrategy.class);

	/**
	 * Default revalidation interval.
	 */
	public static final long DEFAULT_REVALIDATION_INTERVAL = 10000L;

	/**
	 * Class to record when files associated with entry were last validated as well as their time of
	 * last modification. 24 bytes.
	 */
	protected static class ValidationRecord {

		/** 8 byte usage data. */
		private volatile long usage;
		/** 8 byte time of last validation. */
		private volatile long lastValidated;

		/** 8 byte last modification time. */
		private volatile long lastKnownModTime;

		/**
		 * Resets validation data in record.
		 * 
		 * @param now
		 *            last validation time
		 * @param lastModificationTime
		 *            last modification time
		 */
		protected void update(long now, long lastModificationTime) {
			lastValidated = now;
			lastKnownModTime = lastModificationTime;
		}

		/**
		 * Gets entry usage data.
		 * 
		 * @return the usage
		 */
		protected long getUsage() {
			return usage;
		}

		/**
		 * Sets entry usage.
		 * 
		 * @param usage
		 *            the usage to set
		 */
		protected void setUsage(long usage) {
			this.usage = usage;
		}

		/**
		 * Gets last validation time.
		 * 
		 * @return the lastValidated
		 */
		protected long getLastValidated() {
			return lastValidated;
		}

		/**
		 * Sets last validation time.
		 * 
		 * @param lastValidated
		 *            the lastValidated to set
		 */
		protected void setLastValidated(long lastValidated) {
			this.lastValidated = lastValidated;
		}

		/**
		 * Gets last known modification time.
		 * 
		 * @return the lastKnownModTime
		 */
		protected long getLastKnownModTime() {
			return lastKnownModTime;
		}

		/**
		 * Sets last known modification time.
		 * 
		 * @param lastKnownModTime
		 *            the lastKnownModTime to set
		 */
		protected void setLastKnownModTime(long lastKnownModTime) {
			this.lastKnownModTime = lastKnownModTime;
		}

	}

	/**
	 * Time of last pre-validation pass in milliseconds.
	 */
	private long lastPeriod = LightweightClock.getCurrentTime();

	/**
	 * Interval between validation attempts.
	 */
	private long revalidationInterval;

	/**
	 * Constructor specifying backing store and revalidation interval.
	 * 
	 * @param backingStore
	 *            backing store to use in validation
	 * @param revalidationInterval
	 *            revalidation interval in milliseconds
	 */
	public HashedFileSystemRevalidatingStrategy(HashedFileSystemBackingStore<K, V> backingStore, long revalidationInterval) {
		super(backingStore);
		this.revalidationInterval = revalidationInterval;
	}

	/**
	 * Constructor specifying backing store only.
	 * 
	 * @param backingStore
	 *            backing store to use in validation
	 */
	public HashedFileSystemRevalidatingStrategy(HashedFileSystemBackingStore<K, V> backingStore) {
		// Defaults to 10,000 ms.
		this(backingStore, DEFAULT_REVALIDATION_INTERVAL);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Overridden to return a {@link HashedFileSystemBackingStore}.
	 */
	@Override
	public HashedFileSystemBackingStore<K, V> getBackingStore() {
		return (HashedFileSystemBackingStore<K, V>) super.getBackingStore();
	}

	/**
	 * Gets revalidation interval.
	 * 
	 * @return the revalidationInterval
	 */
	public long getRevalidationInterval() {
		return revalidationInterval;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Overridden here to record the time of usage and note the access in the backing store.
	 */
	@Override
	public void onGet(K key, Map properties) throws CacheException {
		ValidationRecord vr = getValidationRecord(key);
		if (vr != null) {
			long now = LightweightClock.getCurrentTime();
			// on a get we update the last accessed time
			if (Audit.isEnabled()) {
				Audit.addEvent("Usage of " + key + "=" + now + ".");
			}
			// In this class usage holds the time of the last get. onPeriod compares it with
			// lastPeriod to find entries read since the previous pass.
			vr.setUsage(now);
			revalidate(key, vr, now, true);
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
	 *            true to note the access in the backing store, false otherwise
	 * @throws CacheException
	 *             if unable to delete entry that has been modified by a different cache
	 */
	protected void revalidate(K key, ValidationRecord vr, long now, boolean touch) throws CacheException {
		final boolean audit = Audit.isEnabled();
		long timeSinceLastValidation = now - vr.getLastValidated();

		// if validation interval has elapsed then scrutinized
		if (timeSinceLastValidation > revalidationInterval) {
			// Set before any backing store call, so the check runs at most once per interval even
			// if noteAccess throws.
			vr.setLastValidated(now);
			if (audit) {
				Audit.addEvent("Elapsed time of " + timeSinceLastValidation + " since last validation of " + key + " exceeds validation interval.");
			}
			long lastModTime = getBackingStore().lastModified(key);
			long lastKnownModTime = vr.getLastKnownModTime();

			// if mod time has changed or is 0 (file doesn't exist) then order deletion
			if (lastModTime == 0L || lastModTime != lastKnownModTime) {
				if (audit) {
					Audit.addEvent("Last mod time according to backing store, " + lastModTime + " is 0 or does not match last known mod time of " + lastKnownModTime + ", expiring entry.");
				}
				getCacheAction().onAction(key);
			}
			// No access is noted for a missing file.
			if (touch && lastModTime != 0L) {
				if (audit) {
					Audit.addEvent("Noting access.");
				}
				getBackingStore().noteAccess(key, now);
			}
			if (audit) {
				Audit.addEvent("Setting last known mod time to " + lastModTime);
			}
			// Recorded after the comparison so the next check compares against what was seen now.
			vr.setLastKnownModTime(lastModTime);
		}
	}

	/**
	 * Gets the {@link ValidationRecord} for the specified key.
	 * 
	 * @param key
	 *            key of record
	 * @return validation record
	 */
	protected ValidationRecord getValidationRecord(K key) {
		// Creates the record on first use and returns whatever setStrategyData returns.
		ValidationRecord vr = (ValidationRecord) getStrategyData(key);
		if (vr == null) {
			vr = (ValidationRecord) setStrategyData(key, new ValidationRecord());
		}
		return vr;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPut(K key, V value, Map properties) throws CacheException {
		super.onPut(key, value, properties);
	}

	@Override
	public void onAdd(K key, V value, Map properties) {
		ValidationRecord vr = getValidationRecord(key);
		if (vr != null) {
			// update the record
			vr.update(LightweightClock.getCurrentTime(), getBackingStore().lastModified(key));
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Overridden to also reset the validation record of the entry.
	 */
	@Override
	public void onInvalidate(K key) throws CacheException {
		super.onInvalidate(key);
		ValidationRecord vr = getValidationRecord(key);
		if (vr != null) {
			// Zeroing the known mod time means the next revalidation, a full interval later,
			// triggers the cache action in this class: by mismatch for an existing file, or by
			// zero for a missing one.
			vr.update(LightweightClock.getCurrentTime(), 0L);
		}
	}

	public void onPeriod(long now) {
		for (K key : getStore().keySet()) {
			ValidationRecord vr = getValidationRecord(key);
			// Only entries read since the previous pass are pre-validated. touch is false, so this
			// pass does not count as an access.
			if (vr != null && vr.getUsage() >= lastPeriod) {
				try {
					revalidate(key, vr, now, false);
				} catch (CacheException ce) {
					// A failure on one key is logged and the loop continues with the rest.
					LOG.warn("Unable to pre-validate L2 cache entry for " + key, ce);
				}
			}
		}
		// Updated after the loop so the next pass picks up only entries read from here on.
		lastPeriod = now;
	}
}
