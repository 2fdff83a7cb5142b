package com.garderen.shared.cache;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cache strategy where entries are randomly sampled to determine what ones should be removed from
 * the cache. Implementors of this class need to create subclasses of the ValueHolder abstract
 * class.
 */
public abstract class AbstractRandomSampleStrategy<K, V> extends ActionBasedCacheStrategy<K, V>
{

   /**
    * The size of the default sample size
    */
   protected static final int SAMPLE_SIZE = 400;


   /**
    * Simple value holder used to trap some usage about an object This keeps track of the usage
    * total and will allow for instant LRU clock updates.
    */
   protected abstract class ValueHolder<K, V>
   {
      /** Usage total of object */
      private AtomicLong usage = new AtomicLong(0);
      /** Key for the value */
      private volatile K key;
      /** Value holder */
      private volatile V value;

      /**
       * Record a use of the value
       */
      public abstract void use();

      /**
       * Get the key
       * 
       * @return a key object
       */
      public K getKey()
      {
         return key;
      }

      /**
       * Get the value
       * 
       * @return the proxied value object
       */
      public V getValue()
      {
         return value;
      }

      /**
       * Get the usage of this value
       * 
       * @return long allowing for atomic get/update, may want to setUsage before calling this
       *         method
       */
      public AtomicLong getUsage()
      {
         return usage;
      }

      /**
       * Set the usage of this value
       * 
       * @param newValue
       */
      public void setUsage(long newValue)
      {
         this.usage.set(newValue);
      }

      /**
       * Set the value on this class.
       * <p>
       * If <code>value</code> is <code>null</code> the previous cached value will be retained.
       * </p>
       * 
       * @param value
       */
      protected void setValue(V value)
      {
         // onGet passes null here, so a lookup only records a use and keeps the cached value.
         if (value != null)
         {
            this.value = value;
         }
      }

      /**
       * Constructor, will set the key and increment the usage
       * 
       * @param key
       *           The key of this value
       * @param value
       *           The value being cached
       */
      public ValueHolder(K key, V value)
      {
         this.key = key;
         this.value = value;
         // The usage field is initialized before this body runs, so use() can update it here. A
         // new LFU holder starts at 1; a new LRU holder starts at the current clock time.
         use();
      }
   }

   /**
    * Value holder that implements a least frequently used algorithm
    */
   protected class LfuValueHolder<K, V> extends AbstractRandomSampleStrategy<K, V>.ValueHolder<K, V>
   {
      /**
       * Increments the use count using atomic methods
       * 
       * @see ValueHolder#use()
       */
      @Override
      public void use()
      {
         // The atomic increment means concurrent uses are not lost.
         getUsage().incrementAndGet();
      }

      /**
       * This implements a halve the usage and round down algorithm, other algorithms exist
       */
      public void age()
      {
         // Halving rounds down, so 7 becomes 3 and 1 becomes 0. updateAndGet retries on
         // contention, so an increment made at the same moment is not overwritten.
         getUsage().updateAndGet(u -> u / 2);
      }

      /**
       * Constructor
       * 
       * @param key
       *           The key of this value
       * @param value
       *           The value being cached
       */
      public LfuValueHolder(K key, V value)
      {
         super(key, value);
      }
   }

   /**
    * Least recently used implementation of value holder
    */
   protected class LruValueHolder<K, V> extends AbstractRandomSampleStrategy<K, V>.ValueHolder<K, V>
   {
      /**
       * Set the usage to the current clock time
       * 
       * @see LightweightClock
       * @see ValueHolder#use()
       */
      @Override
      public void use()
      {
         // Usage holds a timestamp, so a lower value means older. An ascending sort therefore puts
         // the least recently used entries first.
         setUsage(LightweightClock.getCurrentTime());
      }

      /**
       * Constructor
       * 
       * @param key
       *           the key value of the cache entry
       * @param value
       *           the value to set for this item
       */
      public LruValueHolder(K key, V value)
      {
         super(key, value);
      }
   }

   /**
    * Value holder comparator using the value holder usage as the comparable value
    */
   protected class ValueHolderComparator<K, V> implements Comparator<AbstractRandomSampleStrategy<K, V>.ValueHolder<K, V>>
   {

      /**
       * Compare usage
       * 
       * @see Comparator#compare(Object, Object)
       */
      public int compare(AbstractRandomSampleStrategy<K, V>.ValueHolder<K, V> o1, AbstractRandomSampleStrategy<K, V>.ValueHolder<K, V> o2)
      {
         // A null holder compares equal to anything, rather than throwing.
         if (o1 == null || o2 == null)
         {
            return 0;
         }
         long a1 = o1.getUsage().longValue(), a2 = o2.getUsage().longValue();
         // Values are compared directly instead of subtracted, so large timestamps cannot overflow
         // an int result.
         if (a1 < a2)
         {
            return -1;
         }
         else if (a1 == a2)
         {
            return 0;
         }
         else
         {
            return 1;
         }
      }
   }
   /**
    * Value holder comparator used to get most frequently entry objects from the cache
    * 
    */
   protected class ReverseValueHolderComparator<K, V> implements Comparator<AbstractRandomSampleStrategy<K, V>.ValueHolder<K, V>>
   {
      /**
       * Holds reference to the original comparator
       */
      private AbstractRandomSampleStrategy<K, V>.ValueHolderComparator<K, V> delegate;

      /**
       * Constructor
       * 
       * @param delegate
       *           The ValueHolderComparator instance
       */
      protected ReverseValueHolderComparator(AbstractRandomSampleStrategy<K, V>.ValueHolderComparator<K, V> delegate)
      {
         this.delegate = delegate;
      }

      /**
       * Compares the opposite item using the internal delegate
       * 
       * @see Comparator#compare(Object, Object)
       */
      public int compare(AbstractRandomSampleStrategy<K, V>.ValueHolder<K, V> o1, AbstractRandomSampleStrategy<K, V>.ValueHolder<K, V> o2)
      {
         // Swapping the arguments gives descending usage order.
         return delegate.compare(o2, o1);
      }
   }

   /**
    * Constructor
    * 
    * @param action
    *           action to perform after accessing cached values
    */
   public AbstractRandomSampleStrategy(ICacheAction<K, V> action)
   {
      super(action);
   }

   /**
    * Default Constructor
    */
   protected AbstractRandomSampleStrategy()
   {
      super();
   }

   /**
    * Call the appropriate method on the strategy action when usage has been updated.
    * <p>
    * If the <code>key</code> exists in the cache the usage for the corresponding
    * <code>ValueHolder</code> is updated. Otherwise the first call results in the creation of a new
    * <code>ValueHolder</code>.
    * </p>
    * 
    * @param key
    * @param value Only used during creation of a new <code>ValueHolder</code>. 
    */
   protected void updateUsage(K key, V value)
   {
      if (Audit.isEnabled())
      {
         Audit.addEvent("Updating usage, key=" + key + ", value=" + value + ".");
      }

      ValueHolder<K, V> vh = (ValueHolder<K, V>)getStrategyData(key);
      // A new holder records its first use in its constructor, so use() is called only on the
      // existing-holder path.
      if (vh == null)
      {
         vh = (ValueHolder<K, V>)setStrategyData(key, newValueHolder(key, value));
      }
      else
      {
         // A non-null value replaces the cached one before the use is recorded.
         vh.setValue(value);
         vh.use();
      }
   }

   /**
    * @see IBackingStoreStrategy#onGet(Object, Map)
    */
   public void onGet(K key, Map properties) throws CacheException
   {
      // If the key has no holder yet, this creates one with a null value.
      updateUsage(key, null);
   }

   /**
    * @see IBackingStoreStrategy#onPut(Object, Object, Map)
    */
   public void onPut(K key, V value, Map properties) throws CacheException
   {
      // usage is not updated on put
   }

   /**
    * @see IBackingStoreStrategy#onInvalidate(Object)
    */
   public void onInvalidate(K key) throws CacheException
   {
      // nothing to do
   }

   /**
    * @see IBackingStoreStrategy#onInvalidateAll()
    */
   public void onInvalidateAll() throws CacheException
   {
      // nothing to do
   }

   /**
    * @see IKeyDataStoreStrategy#onAdd(Object, Object, Map)
    */
   public void onAdd(K key, V value, Map properties)
   {
      // Usage is recorded before the cache action hears of the add.
      updateUsage(key, value);
      getCacheAction().onAdd(key, value, properties);
   }

   /**
    * @see IKeyDataStoreStrategy#onRemove(Object)
    */
   public void onRemove(K key)
   {
      getCacheAction().onRemove(key);
   }

   /**
    * @see IKeyDataStoreStrategy#onRemoveAll()
    */
   public void onRemoveAll()
   {
      getCacheAction().onRemoveAll();
   }

   /**
    * Factory method to create specific value holder classes
    * 
    * @param key
    *           value holder key
    * @param value
    *           value holder cache value
    * @return new value holder instance
    */
   protected abstract ValueHolder<K, V> newValueHolder(K key, V value);

}
