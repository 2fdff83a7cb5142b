package com.garderen.shared.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementation of the caching strategy that has limits set in byte size instead of entry count.
 * Uses random sampling method to find a specified percentage of the most frequently used entries.
 */
public abstract class AbstractRandomSampleHeapLimitedStrategy<K, V> extends AbstractRandomSampleStrategy<K, V> implements
   IPeriodical
{

   /**
    * The default hi watermark ratio
    */
   public static final float    DEFAULT_HI_WATERMARK_RATIO         = 0.95f;
   /**
    * The default lo watermark ratio
    */
   public static final float    DEFAULT_LO_WATERMARK_RATIO         = 0.80f;
   
   /**
    * Maximum total amount of memory we will allow the store to use
    */
   private long                 maxBytes;
   /**
    * When above this watermark we begin evicting entries from cache
    */
   private long                 hiWatermarkBytes;
   /**
    * When eviction begins, we estimate the memory size of the cache. If we determine the estimated
    * size is above the hiWatermarkBytes, when evicting we will evict entries until the
    * loWatermarkBytes is reached (based on estimates)
    */
   private long                 loWatermarkBytes;
   /**
    * Helper to estimate memory usage of store, do not use it directly, use one of the helper
    * methods instead
    */
   private IMemoryUsageEstimator<V> estimator;
   
   /**
    * The maximum number of allowed kill entries
    */
   private int maxAllowedKillEntries = DEFAULT_MAX_ALLOWED_KILL_ENTRIES;
   
   /**
    * The default number of allowed kill entries
    */
   public static final int DEFAULT_MAX_ALLOWED_KILL_ENTRIES = 1000;
   
   /**
    * Value holder comparator instance
    */
   private ValueHolderComparator<K, V> comparator = new ValueHolderComparator<K,V>();
   
   /**
    * Reverse value holder comparator instance
    */
   private ReverseValueHolderComparator<K, V> reverseComparator = new ReverseValueHolderComparator<K,V>(comparator);
   
   /**
    * Constructor
    * 
    * @param action
    *           action to perform after accessing cached values
    * @param estimator
    *           estimator to use for determining the memory use of cached values
    * @param maxBytes
    *           the maxBytes needed
    * @param hiWatermarkRatio
    *           the hiWatermarkRatio needed
    */
   public AbstractRandomSampleHeapLimitedStrategy(ICacheAction<K, V> action, IMemoryUsageEstimator<V> estimator, long maxBytes,
      float hiWatermarkRatio)
   {
      super(action);
      setEstimator(estimator);
      setMaxBytes(maxBytes);
      // The hi watermark is a byte count derived from the ratio. For example, maxBytes 1,000,000
      // with ratio 0.95 gives 950,000.
      setHiWatermarkBytes((long)((float)maxBytes * hiWatermarkRatio));
      // The lo watermark is the default 80% share, capped at the hi watermark. With ratio 0.95 it
      // is 800,000; with ratio 0.5 it becomes min(500,000, 800,000) = 500,000, so lo never exceeds
      // hi.
      setLoWatermarkBytes(Math.min(getHiWatermarkBytes(), (long)((float)maxBytes * DEFAULT_LO_WATERMARK_RATIO)));
   }

   /**
    * Get the maximum total amount of memory allowed for the store
    * @return the maximum number of bytes
    */
   public long getMaxBytes()
   {
      return maxBytes;
   }
   
   
   /**
    * Get the maximum number of allowed kill entries
    * @return the maximum number of allowed kill entries
    */
   public int getMaxAllowedKillEntries()
   {
      return maxAllowedKillEntries;
   }

   /**
    * Set the maximum number of allowed kill entries
    * @param maxAllowedKillEntries the maximum number of allowed kill entries
    */
   public void setMaxAllowedKillEntries(int maxAllowedKillEntries)
   {
      this.maxAllowedKillEntries = maxAllowedKillEntries;
   }

   /**
    * Creates a new value holder instance
    * 
    * @param key
    *           value holder key
    * @param value
    *           value holder cache value
    * @return new value holder instance
    */
   @Override
   protected abstract AbstractRandomSampleStrategy<K, V>.ValueHolder<K, V> newValueHolder(K key, V value);

   /**
    * Method from the IPeriodical interface. This method will determine if the estimated memory
    * usage of the cache has reached the hi watermark and if so, then it will sample the entries
    * using a random sampling method and then determine over what percantage of the entries should
    * be evicted.
    * 
    * @param now
    *           the current time in milliseconds
    * @see IPeriodical#onPeriod(long)
    */
   public void onPeriod(long now)
   {
      String cacheName = (getStore() != null ? getStore().getName() : "");
      // A store name may be null; it is replaced with an empty string so the log lines below do
      // not print "null".
      if (cacheName == null)
      {
         cacheName = "";
      }
      
      int numEntriesInCache = getStore().getNumberOfEntries();
      SampleList sampleList = collectSample();

      // This total is extrapolated from the sample, not measured over every entry.
      long estTotalUsageBytes = getEstTotalUsageBytes(numEntriesInCache, sampleList);

      getLog().debug(cacheName + ": Estimated total usage bytes: " + estTotalUsageBytes + " Allowed: " + getMaxBytes());
      // Eviction starts only at or above the hi watermark. Once started, it runs down toward the
      // lo watermark, which leaves a margin before the next period triggers again.
      if (estTotalUsageBytes < getHiWatermarkBytes())
      {
         // nothing to evict
         return;
      }
      
      // Get the proposed number of entries to evict
      Collections.sort(sampleList, comparator);
      // This is the number of entries to drop to bring the estimate down to the lo watermark. For
      // example, 10,000 entries estimated at 1,000,000 bytes with lo 800,000 gives 10,000 * 1.25 -
      // 10,000 = 2,500.
      int estNumExtraEntriesInCache = (int)((double)numEntriesInCache * ((double)estTotalUsageBytes / getLoWatermarkBytes())) - numEntriesInCache;

      // evict the entries
      // Figure out the usage above which entries are not evicted
      int cutoffIndex = (int)((((float)estNumExtraEntriesInCache / numEntriesInCache) * sampleList.size() + 0.5f));

      // The index is that share of the sample, rounded: 2,500 / 10,000 * 400 + 0.5 = 100.5, so
      // 100. The clamps keep it within [0, size - 1]. An empty sample first yields -1, which the
      // next clamp raises to 0.
      if (cutoffIndex >= sampleList.size())
      {
         cutoffIndex = sampleList.size() - 1;
      }
      if (cutoffIndex < 0)
      {
         cutoffIndex = 0;
      }
      
      if (cutoffIndex > sampleList.size())
      {
         getLog().debug("Unable to setup access time for cache eviction");
         return;
      }

      // The sample is sorted by ascending usage, so this is the usage level below which roughly
      // the wanted share of entries falls.
      long cutoffUsage = sampleList.get(cutoffIndex).getUsage().longValue();
      Iterator<K> iterator = getStore().keySet().iterator();
      int numItemsKilled = 0;
      // We shouldn't kill off more than maxAllowedKillEntries at once.
      // Removal goes through iterator.remove() so the iteration stays valid.
      while (iterator.hasNext() && estTotalUsageBytes > getLoWatermarkBytes() && numItemsKilled < maxAllowedKillEntries)
      {
         // Keys are visited in key-set order, not usage order. The loop ends at the lo watermark,
         // at the kill limit, or when keys run out, so fewer entries than estimated may go.
         K k = iterator.next();
         ValueHolder<K, V> v = (ValueHolder<K, V>)getStrategyData(k);
         // Entries whose usage equals the cutoff are also evicted.
         if (v.getUsage().longValue() <= cutoffUsage)
         {
            // Each removal subtracts that entry's own estimate from the extrapolated total, so the
            // stop test mixes both kinds of figure.
            estTotalUsageBytes -= getEstimator().memoryUsageInBytes(v.getValue());
            // remove matching items from cache
            getCacheAction().onAction(k);
            iterator.remove();
            numItemsKilled++;
         }
      }
      
      getLog().debug(cacheName + ": After evicting entries. Estimated total usage: " + estTotalUsageBytes + " Allowed: " + getMaxBytes());

   }

   /**
    * Look over the cache and determine the current total usage bytes. Current implementation will
    * take a sample of the cache, determine the average, and then extrapolate this value to the
    * entire cache.
    * 
    * @return the total bytes for the cache
    */
   public long getEstTotalUsageBytes()
   {
      // take a sample

      int size = getStore().getNumberOfEntries();
      return getEstTotalUsageBytes(size, collectSample());
   }

   /**
    * Determine the total bytes for the cache by using the sample
    * 
    * @param numEntriesInCache
    *           the number of entries in the cache
    * @param sampleList
    *           the sampled list that should represent the cache
    * @return the total bytes used by the cache
    */
   private long getEstTotalUsageBytes(int numEntriesInCache, SampleList sampleList)
   {
      // An empty sample counts as zero usage, which avoids dividing by a zero sample size.
      if (sampleList.size() == 0)
      {
         return 0;
      }

      // This is the sample's byte total scaled by cache size over sample size. For example, 400
      // sampled entries totalling 40,000 bytes in a 10,000-entry cache give 40,000 * 25 =
      // 1,000,000.
      return (long)((double)sampleList.getSampleUsageBytes() * ((double)numEntriesInCache / sampleList
         .size()));
   }


   /**
    * Get the most frequently used entries, up to a specified count.
    * 
    * @param max
    *           - the maximum number of entries to return
    * @return a list of the most frequently used keys in the cache
    */
   public List<K> getMruList(int max)
   {
      int size = getStore().getNumberOfEntries();
      // This is the requested share of the cache, capped at 1 so the index cannot pass the end of
      // the sample.
      float ratio = (float)max / size;
      if (ratio > 1)
      {
         ratio = 1;
      }
      SampleList list = collectSample();
      // The sample is sorted by descending usage, so the index marks the usage level that about
      // max entries reach. For example, max 100 of 10,000 entries with a 400-entry sample gives
      // index 4.
      Collections.sort(list, reverseComparator);
      int index = (int)((ratio) * list.size());
      if (index >= list.size())
      {
         index = list.size() - 1;
      }
      if (index < 0)
      {
         index = 0;
      }

      List<K> result = new ArrayList<K>();
      // With an empty sample the index is clamped to 0, this test fails, and an empty list is
      // returned.
      if (index < list.size())
      {
         long cutoffUsage = list.get(index).getUsage().longValue();
         Iterator<K> iterator = getStore().keySet().iterator();
         // collect keys whose usage is at or above the cutoff
         while (iterator.hasNext() && result.size() < max)
         {
            K k = iterator.next();
            ValueHolder<K, V> v = (ValueHolder<K, V>)getStrategyData(k);
            // Keys at or above the cutoff are collected in key-set order and capped at max, so the
            // result is not sorted by usage.
            if (v.getUsage().longValue() >= cutoffUsage)
            {
               result.add(k);
            }
         }
      }
      return result;
   }

   /**
    * Collects a sample of heap ValueHolder elements
    * 
    * @return a sample list of heap ValueHolder objects
    */
   private SampleList collectSample()
   {
      List<K> sampleKeys = new ArrayList<K>();
      // grab a sample 400 from the key set
      RandomSampler.collectSample(getStore().keySet(), SAMPLE_SIZE, sampleKeys);
      // for keys in sample, set ref to holder object
      SampleList sampleList = new SampleList();
      for (K k : sampleKeys)
      {
         ValueHolder<K, V> o = (ValueHolder<K, V>)getStrategyData(k);
         // Sampled keys without a value holder are skipped, so the sample can hold fewer than
         // SAMPLE_SIZE entries.
         if (o != null)
         {
            sampleList.add(o);
         }
      }
      return sampleList;
   }
   
   /**
    * Set the cache max bytes
    * 
    * @param maxBytes
    */
   protected void setMaxBytes(long maxBytes)
   {
      this.maxBytes = maxBytes;
   }

   /**
    * Get the cache hi watermark bytes
    * @return hiWatermarkBytes
    */
   protected long getHiWatermarkBytes()
   {
      return hiWatermarkBytes;
   }

   /**
    * Set the cache hi watermark bytes
    * 
    * @param hiWatermarkBytes
    */
   protected void setHiWatermarkBytes(long hiWatermarkBytes)
   {
      this.hiWatermarkBytes = hiWatermarkBytes;
   }

   /**
    * Get the cache lo watermark bytes; eviction stops once the estimated usage drops to this
    * value.
    * @return loWatermarkBytes
    */
   protected long getLoWatermarkBytes()
   {
      return loWatermarkBytes;
   }

   /**
    * Set the cache lo watermark bytes
    * 
    * @param loWatermarkBytes
    */
   protected void setLoWatermarkBytes(long loWatermarkBytes)
   {
      this.loWatermarkBytes = loWatermarkBytes;
   }

   /**
    * Get the memory estimator
    * @return the estimator interface
    */
   protected IMemoryUsageEstimator<V> getEstimator()
   {
      return estimator;
   }

   
   /**
    * Set the memory estimator
    * 
    * @param estimator
    */
   protected void setEstimator(IMemoryUsageEstimator<V> estimator)
   {
      this.estimator = estimator;
   }

   /**
    * Extension of arraylist that keeps track of the total known usage bytes This allows us to
    * extrapolate the estimated size of the memory usage of the given cache
    */
   private class SampleList extends ArrayList<ValueHolder<K, V>>
   {
      /** Holds the total sample known usage bytes */
      private long sampleUsageBytes;

      /**
       * Overridden from Collection interface
       * 
       * @param o
       *           add the value holder
       */
      @Override
      public boolean add(ValueHolder<K, V> o)
      {
         // Only this method adds to the byte total. Removing elements or adding them by other
         // means does not change it.
         sampleUsageBytes += getEstimator().memoryUsageInBytes(o.getValue());
         return super.add(o);
      }

      /**
       * Get total known usage bytes
       * 
       * @return long of total known usage
       */
      public long getSampleUsageBytes()
      {
         return sampleUsageBytes;
      }
   }

   /**
    * Return the logger for this class.
    */
   protected abstract Logger getLog();
}
