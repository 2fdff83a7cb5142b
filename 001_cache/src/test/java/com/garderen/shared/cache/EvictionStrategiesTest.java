/*
 * Checks each eviction strategy on its own named cache: hard entry limits that evict on put, soft
 * limits trimmed on the factory's period, time limits, and heap limits driven by size estimators.
 * assertHeld confirms which keys survive. Its gets count as uses, so it runs only after the
 * evictions it checks.
 */
package com.garderen.shared.cache;

import static com.garderen.shared.cache.CacheTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.garderen.shared.cache.standard.BaseMemoryUsage;
import com.garderen.shared.cache.standard.DelegatingEstimator;
import com.garderen.shared.cache.standard.StandardCache;
import com.garderen.shared.cache.standard.StandardCacheFactory;
import com.garderen.shared.cache.standard.StringEstimator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class EvictionStrategiesTest {

  private final StandardCacheFactory<String, Object> factory = new StandardCacheFactory<String, Object>(50, null);

  private ICache<String, Object> cache(String name, ICacheStrategy<String, Object> strategy) throws CacheException {
    return factory.create(name, Collections.singletonList(strategy));
  }

  /**
   * A LinkedHashMap keeps the keys in argument order, so putAll meets them as listed; each key
   * maps to itself, a non-null value that assertHeld can see.
   */
  private static Map<String, Object> entries(String... keys) {
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    for (String key : keys) {
      result.put(key, key);
    }
    return result;
  }

  /**
   * Each character is a one-letter key; a non-null get means the entry survived.
   */
  private static void assertHeld(ICache<String, Object> cache, String held, String gone) throws CacheException {
    for (char key : held.toCharArray()) {
      assertNotNull("holds " + key, cache.get(String.valueOf(key)));
    }
    for (char key : gone.toCharArray()) {
      assertNull("evicted " + key, cache.get(String.valueOf(key)));
    }
  }

  @Test
  public void hardEntryLimits() throws CacheException {
    // Trace for both caches: a, b and c fill the limit of 3, a is read, then d forces one
    // eviction. LRU drops b, the least recently used after the read of a; FIFO drops a, the first
    // inserted, whatever was read.
    ICache<String, Object> lru = cache("lru", new HardLeastRecentlyUsedStrategy<String, Object>(3));
    ICache<String, Object> fifo = cache("fifo", new HardFirstInFirstOutStrategy<String, Object>(3));
    for (ICache<String, Object> cache : Arrays.asList(lru, fifo)) {
      cache.putAll(entries("a", "b", "c"));
      cache.get("a");
      cache.put("d", "d");
    }
    assertHeld(lru, "acd", "b");
    assertHeld(fifo, "bcd", "a");
  }

  @Test
  public void hardEntryLimitsRefuseAPutAllThatCannotFit() throws CacheException {
    for (ICacheStrategy<String, Object> strategy : Arrays.<ICacheStrategy<String, Object>>asList(
        new HardLeastRecentlyUsedStrategy<String, Object>(3), new HardFirstInFirstOutStrategy<String, Object>(3))) {
      // The class name gives each strategy its own cache, since create with a known name returns
      // that cache.
      ICache<String, Object> cache = cache(strategy.getClass().getName(), strategy);
      cache.putAll(entries("a", "b"));
      // replacing held keys fits, evicting what is needed
      cache.putAll(entries("b", "c", "d"));
      assertHeld(cache, "bcd", "a");
      try {
        // Four keys, none of them held, cannot fit in three slots even after evicting everything,
        // so putAll throws CacheOverflowException.
        cache.putAll(entries("e", "f", "g", "h"));
        fail("four new entries in a cache of three");
      } catch (CacheOverflowException expected) {
      }
    }
  }

  @Test
  public void softEntryLimitsTrimOnThePeriod() throws Exception {
    // An hour-long period keeps the soft strategies from trimming until setPeriod(50) below, so
    // the overfull state can be observed first.
    StandardCacheFactory<String, Object> idle = new StandardCacheFactory<String, Object>(3600000L, null);
    final ICache<String, Object> lru = idle.create("soft lru",
        Collections.<ICacheStrategy<String, Object>>singletonList(new SoftLeastRecentlyUsedStrategy<String, Object>(2)));
    final ICache<String, Object> fifo = idle.create("soft fifo",
        Collections.<ICacheStrategy<String, Object>>singletonList(new SoftFirstInFirstOutStrategy<String, Object>(2)));
    for (ICache<String, Object> cache : Arrays.asList(lru, fifo)) {
      cache.put("a", "a");
      cache.put("b", "b");
      cache.get("a");
      cache.put("c", "c");
      // A soft limit of 2 lets the third put through; the excess waits for the period.
      assertEquals(3, ((StandardCache<String, Object>) cache).getNumberOfEntries());
    }
    idle.setPeriod(50);
    waitFor("trimmed", () -> ((StandardCache<String, Object>) lru).getNumberOfEntries() == 2
        && ((StandardCache<String, Object>) fifo).getNumberOfEntries() == 2);
    // The same access sequence as the hard test: soft LRU keeps a, read after b, while soft FIFO
    // drops a as the oldest insertion.
    assertHeld(lru, "ac", "b");
    assertHeld(fifo, "bc", "a");
  }

  @Test
  public void timeLimits() throws Exception {
    TimeToLiveStrategy<String, Object> ttl = new TimeToLiveStrategy<String, Object>(300);
    LiveUntilUnusedStrategy<String, Object> unused = new LiveUntilUnusedStrategy<String, Object>(300);
    final ICache<String, Object> timeToLive = cache("ttl", ttl);
    final ICache<String, Object> untilUnused = cache("unused", unused);
    // The never-expire and override-timeout properties come from the strategy and are passed per
    // put, so a alone keeps the 300 ms default.
    Map<Object, Object> never = new HashMap<Object, Object>();
    never.put(ttl.getNeverExpireProperty(), Boolean.TRUE);
    Map<Object, Object> longer = new HashMap<Object, Object>();
    longer.put(ttl.getOverrideTimeoutProperty(), 60000L);
    timeToLive.put("a", "a");
    timeToLive.put("never", "never", never);
    timeToLive.put("longer", "longer", longer);
    untilUnused.put("used", "used");
    untilUnused.put("unused", "unused");
    // Reading used every 50 ms for a second keeps it well inside its 300 ms idle limit, while
    // unused and a run past their 300 ms.
    long end = System.currentTimeMillis() + 1000;
    while (System.currentTimeMillis() < end) {
      untilUnused.get("used");
      Thread.sleep(50);
    }
    assertHeld(timeToLive, "", "a");
    assertEquals("never", timeToLive.get("never"));
    assertEquals("longer", timeToLive.get("longer"));
    assertEquals("used", untilUnused.get("used"));
    assertNull(untilUnused.get("unused"));
    // a get would keep it alive: watch the number of entries instead
    waitFor("unused expires", () -> ((StandardCache<String, Object>) untilUnused).getNumberOfEntries() == 0);
  }

  @Test
  public void overrideTimeoutMustBeANumber() throws CacheException {
    TimeToLiveStrategy<String, Object> ttl = new TimeToLiveStrategy<String, Object>(300);
    ICache<String, Object> cache = cache("ttl number", ttl);
    try {
      // A String instead of a number under the override timeout property is rejected at put time
      // with IllegalArgumentException.
      cache.put("a", "a", Collections.singletonMap(ttl.getOverrideTimeoutProperty(), "soon"));
      fail("a timeout that is no number");
    } catch (IllegalArgumentException expected) {
    }
  }

  /** A value that estimates its own size from its serialized form. */
  static class Payload extends BaseMemoryUsage {
    final String text;

    /**
     * Fills text with size copies of 'x', so the estimate grows with size while equal sizes
     * estimate equally.
     */
    Payload(int size) {
      char[] chars = new char[size];
      Arrays.fill(chars, 'x');
      text = new String(chars);
    }
  }

  @Test
  public void heapLimit() throws Exception {
    // The estimate of one 100-character payload is the unit for the limit: three of them fit
    // exactly.
    long size = new Payload(100).memoryUsageInBytes();
    HardHeapLimitedLruStrategy<String, Object> strategy =
        new HardHeapLimitedLruStrategy(3 * size, new DelegatingEstimator<Payload>());
    ICache<String, Object> cache = cache("heap", strategy);
    cache.put("a", new Payload(100));
    cache.put("b", new Payload(100));
    cache.put("c", new Payload(100));
    cache.get("a");
    assertEquals(3 * size, strategy.getCurrentTotalUsage());
    // d pushes the total one unit over the limit, so LRU evicts b, the only entry not used since
    // the read of a.
    cache.put("d", new Payload(100));
    assertHeld(cache, "acd", "b");
    // assertHeld just read a, then c, then d, so the 250-character payload evicts a and then c,
    // and d plus e fit under the limit.
    cache.put("e", new Payload(250));
    assertHeld(cache, "de", "ac");
    assertEquals(size + new Payload(250).memoryUsageInBytes(), strategy.getCurrentTotalUsage());
    try {
      // The test expects this single payload to exceed the limit on its own, so no eviction can
      // make room.
      cache.put("f", new Payload(1000));
      fail("a value larger than the limit");
    } catch (CacheOverflowException expected) {
    }
    // a value read back from its serialized form estimates its size too
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(new Payload(100));
    cache.put("g", new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    assertEquals(100, ((Payload) cache.get("g")).text.length());
  }

  @Test
  public void heapLimitRefusesAPutAllThatCannotFit() throws CacheException {
    ICache<String, Object> cache =
        cache("heap all", new HardHeapLimitedLruStrategy(100, new StringEstimator()));
    // each string of four characters is estimated at 12 + 2 * 4 = 20 bytes
    cache.putAll(entries("aaaa", "bbbb", "cccc", "dddd"));
    // 80 + 40 = 120 bytes: evicting the least recent, aaaa, brings the total back to 100, so bbbb
    // survives.
    cache.putAll(entries("eeee", "ffff"));
    assertNull(cache.get("aaaa"));
    assertEquals("bbbb", cache.get("bbbb"));
    assertEquals("ffff", cache.get("ffff"));
    try {
      // Six new strings need 120 bytes, more than the whole limit, so the putAll overflows.
      cache.putAll(entries("gggg", "hhhh", "iiii", "jjjj", "kkkk", "llll"));
      fail("120 bytes in a cache of 100");
    } catch (CacheOverflowException expected) {
    }
  }
}
