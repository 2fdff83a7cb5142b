package com.garderen.shared.cache;

import com.garderen.shared.cache.standard.PeriodicalManager;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Logger;

/**
 * Short term key value pair store, entries are retained for a short time window and expired by the periodical
 * callback when they have not been accessed since the previous period. The thread pool is utilized
 * to collect all the instances periodical actions into a single pool scheduler.
 * @param <K> Type used for keys
 * @param <V> Type used for values
 */
public class ShortTermKvpStore<K, V> implements IPeriodical {
    /**
     * LOGGER
     */
    private static final Logger LOGGER = Logger.getLogger(ShortTermKvpStore.class);
    /**
     * backing map for the key values and the last access period
     */
    private ConcurrentHashMap<K, Record> map = new ConcurrentHashMap<K, Record>(64, 0.75f, 8);
    /**
     * the last period executed so we know what is old
     */
    private volatile long currentPeriod;
    /**
     * shared pool running the periodical callbacks of all instances
     */
    private static final ScheduledExecutorService POOL = PeriodicalManager.createPool(8, "ShortTermKvpStorePool");

    /**
     * Constructs a new short term kvp store and registers its periodical expiry into the pool
     */
    public ShortTermKvpStore() {
        // Every instance shares the static POOL. Expiry happens only through the onPeriod calls
        // from this registration.
        new PeriodicalManager().register(this, POOL);
    }

    /**
     * Put a value into the map with the given key
     * @param key to store
     * @param value value to store
     */
    public void put(K key, V value) {
        //create the new record associating the given value
        Record rec = new Record(value);
        //put the new value into the map under the given key
        map.put(key, rec);
    }


    /**
     * Get a value stored under the given key, will return {@code null} if the value is no longer retained
     * @param key for value lookup, not null
     * @return value retained under the given key, null if no value is retained
     */
    public V get(K key) {
        //get the record under the given key
        Record rec = map.get(key);
        //did we find a value
        if (rec != null) {
            //pick the record value out
            return rec.getRecordValue();
        }
        //no value found, null value
        return null;
    }


    /**
     * The inner class is not static because it reads the outer currentPeriod when stamping.
     */
    private class Record {
        /**
         * value of the record, this is not changed after creation to remove the need for synchronization
         */

        private V recordValue;
        /**
         * the last time it was accessed to determine the age of the record for expiry
         */

        private volatile long lastAccessPeriod;

        /**
         * New records are stamped with the current period, so they survive at least the next tick.
         */
        private Record(V value) {
            //put the new record value in
            recordValue = value;
            //stamp the time of access based on the period flag
            lastAccessPeriod = currentPeriod;
        }

        /**
         * A get counts as an access and keeps the record alive; a put replaces it with a fresh
         * record.
         */
        public V getRecordValue() {
            //restamp the last access period
            lastAccessPeriod = currentPeriod;
            return recordValue;
        }

        public long getLastAccessPeriod() {
            return lastAccessPeriod;
        }
    }

    /**
     * The threshold is the period before this tick. Example: at period 5, a tick of 6 keeps
     * records stamped 5 or later and removes those stamped 4. Math.max stops an out-of-order tick
     * from moving the period backward.
     */
    @Override
    public void onPeriod(long period) {
        //threshold of last access tolerated, less than this number means the record needs to be expired
        long threshold = currentPeriod;
        //set up the current period to be the largest of either parameter
        currentPeriod = Math.max(currentPeriod, period);
        //walk the associate map and initiate the expiration checks
        Iterator<Map.Entry<K, Record>> iterator = map.entrySet().iterator();
        //walk the iterator, removing expired elements as we go; errors are logged so the walk can continue
        while (iterator.hasNext()) {
            // The try sits inside the loop so one failing entry does not end the walk.
            try {
                Map.Entry<K, Record> mapEntry = iterator.next();
                if (mapEntry != null) {
                    // A null record is treated as expired and removed.
                    Record value = mapEntry.getValue();
                    //check if record is valid
                    //check the age of the record, should it be removed
                    if (value != null && value.getLastAccessPeriod() >= threshold) {
                        //value rec is valid and not expired
                        continue;
                    }
                    //time to remove the map entry as it is expired
                    iterator.remove();
                }
            } catch (Throwable ex) {
                //exceptions while walking the map don't stop us from processing, continue
                LOGGER.warn("Failed to remove entry due to an exception, continuing anyway. Exception message was: " +
                        ex.getMessage());
                // The stack trace is logged only at debug level.
                if (LOGGER.isDebugEnabled()) LOGGER.debug("Exception detail:", ex);
            }
        }
    }
}
