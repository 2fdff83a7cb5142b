package com.garderen.shared.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementation of the caching strategy that has a size limit Uses random sampling method to find
 * a specified percentage of the most frequently used entries.
 */
public abstract class AbstractRandomSampleSizeBasedStrategy<K, V> extends AbstractRandomSampleStrategy<K, V> implements
   IPeriodical
{

   /**
    * The max number of entries allowed in the cache
    */
   private int                 maxEntries;

   /**
    * This comparator orders value holders by ascending usage, so the least used come first.
    */
   private ValueHolderComparator comparator = new ValueHolderComparator();
   
   /**
    * The maximum number of entries we want to kill off from the cache at once
    */
   private static final int MAX_ALLOWED_KILL_ENTRIES = 1000;

   /**
    * Constructor
    * 
    * @param action
    *           action to perform after accessing cached values
    */
   public AbstractRandomSampleSizeBasedStrategy(ICacheAction<K, V> action)
   {
      super(action);
   }

   /**
    * Default Constructor
    */
   public AbstractRandomSampleSizeBasedStrategy()
   {
      super();
   }

   /**
    * Method from the IPeriodical interface This method will determine if the cache has exceed the
    * max entries allowed and if so, then it will sample the entries using a random sampling method
    * and then determine over what percantage of the entries should be evicted.
    * 
    * @param now
    *           the current time in milliseconds
    * @see IPeriodical#onPeriod(long)
    */
   public void onPeriod(long now)
   {
      String cacheName = (getStore() != null ? getStore().getName() : "");
      if (cacheName == null)
      {
         cacheName = "";
      }

      try
      {
         int numEntriesInCache = getStore().getNumberOfEntries();
         getLog().debug(cacheName + ": NumEntries in cache: " + numEntriesInCache + " Allowed: " + getMaxEntries());
         // At or below the limit nothing is evicted.
         if (numEntriesInCache <= getMaxEntries())
         {
            // nothing to evict
            return;
         }
         getLog().debug(cacheName + ": has more entries than allowed. NumEntries in cache: " + numEntriesInCache + " Allowed: " + getMaxEntries());

         List<K> sampleKeys = new ArrayList<K>();
         // grab a sample 400 from the key set
         RandomSampler.collectSample(getStore().keySet(), SAMPLE_SIZE, sampleKeys);
         // for keys in sample, set ref to holder object
         List<ValueHolder<K, V>> sampleList = new ArrayList<ValueHolder<K, V>>();
         for (K k : sampleKeys)
         {
            ValueHolder<K, V> o = (ValueHolder<K, V>)getStrategyData(k);
            if (o != null)
            {
               sampleList.add(o);
            }
         }

         // extrapolate how many objects need to be evicted
         Collections.sort(sampleList, comparator);
         // This is the count over the limit. For example, 12,000 entries with a maximum of 10,000
         // gives 2,000.
         int numExtraEntriesInCache = numEntriesInCache - getMaxEntries();
         // evict the entries
         // Figure out the usage above which entries are not evicted
         int cutoffIndex = (int)(((float)numExtraEntriesInCache / numEntriesInCache)
            * sampleList.size() + 0.5f);

         // The index is the over-limit share of the sample, rounded: 2,000 / 12,000 * 400 + 0.5 =
         // 67.2, so 67. It is then clamped to [0, size - 1].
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

         // An empty sample leaves the index at 0, which fails this test, so nothing is evicted.
         if (cutoffIndex < sampleList.size())
         {
            long cutoffValue = sampleList.get(cutoffIndex).getUsage().longValue();
            Iterator<K> iterator = getStore().keySet().iterator();
            // Removal goes through iterator.remove() so the iteration stays valid.
            int numItemsKilled = 0;
            // The store's entry count is re-read on each pass, so eviction stops as soon as the
            // cache is back at the limit.
            while (iterator.hasNext() && 
            		  getStore().getNumberOfEntries()> getMaxEntries() &&
                  numItemsKilled < MAX_ALLOWED_KILL_ENTRIES)
            {
               ValueHolder<K, V> v = (ValueHolder<K, V>)getStrategyData(iterator.next());
               if (v.getUsage().longValue() <= cutoffValue)
               {
                  getCacheAction().onAction(v.getKey());
                  iterator.remove();
                  numItemsKilled++;
               }
            }
         }
         getLog().debug(cacheName + ": After evicting entries. NumEntries in cache: " + getStore().getNumberOfEntries() + " Allowed: " + getMaxEntries());
      }
      catch (Throwable t)
      {
         // Any Throwable is logged and not rethrown, so a failed period does not reach the caller
         // of onPeriod.
         getLog().error(t);
      }
   }
   
   /**
    * Get the maximum number of allowed entries
    * @return the maximum number of allowed entries
    */
   protected int getMaxEntries()
   {
      return maxEntries;
   }

   
   /**
    * Set the maximum number of allowed entries
    * @param maxEntries the maximum number of allowed entries
    */
   protected void setMaxEntries(int maxEntries)
   {
      this.maxEntries = maxEntries;
   }
   
   /**
    * Return the logger for this class.
    */
   protected abstract Logger getLog();

}
