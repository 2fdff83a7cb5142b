/*
 * Checks the random-sample strategies, which trim only when onPeriod runs: by entry count and by
 * estimated heap, each in LRU and LFU form, plus the aging of LFU usage counts. fill leaves six
 * entries untouched and reads four again after the clock moved, so the read ones rank as both more
 * recent and more used, and every trim is expected to keep them.
 */
package com.garderen.shared.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.garderen.shared.cache.standard.StandardCache;
import com.garderen.shared.cache.standard.StandardCacheFactory;
import com.garderen.shared.cache.standard.StringEstimator;

import java.util.Collections;

import org.junit.Test;

/**
 * The factory's period is long here: each test calls onPeriod itself, as the periodical manager does.
 */
public class RandomSampleStrategiesTest {

  private final StandardCacheFactory<String, String> factory = new StandardCacheFactory<String, String>(3600000L, null);

  private StandardCache<String, String> cache(String name, ICacheStrategy<String, String> strategy) throws CacheException {
    return (StandardCache<String, String>) factory.create(name, Collections.singletonList(strategy));
  }

  /** Ten entries of 20 estimated bytes each; "u0" to "u3" are used once more, later. */
  private static void fill(StandardCache<String, String> cache) throws Exception {
    for (int i = 0; i < 6; i++) {
      cache.put("o" + i, "old" + i);
    }
    for (int i = 0; i < 4; i++) {
      cache.put("u" + i, "use" + i);
    }
    // the lightweight clock moves on every 100 ms
    Thread.sleep(250);
    for (int i = 0; i < 4; i++) {
      cache.get("u" + i);
    }
  }

  /**
   * Counts the entries before reading, since the gets below change recency and usage.
   */
  private static void assertKeepsTheUsed(StandardCache<String, String> cache, int entries) throws CacheException {
    assertEquals(entries, cache.getNumberOfEntries());
    for (int i = 0; i < 4; i++) {
      assertNotNull("u" + i, cache.get("u" + i));
    }
  }

  /**
   * Reads the usage counter that the strategy keeps in the cache's per-entry data for that key.
   */
  private static long usage(StandardCache<String, String> cache, AbstractRandomSampleStrategy<String, String> strategy,
      String key) {
    return ((AbstractRandomSampleStrategy<?, ?>.ValueHolder<?, ?>) cache.getStrategyData(key, strategy)).getUsage().get();
  }

  @Test
  public void entryCountLimits() throws Exception {
    RandomSampleLruStrategy<String, String> lru = new RandomSampleLruStrategy<String, String>(5);
    RandomSampleLfuStrategy<String, String> lfu = new RandomSampleLfuStrategy<String, String>(5);
    StandardCache<String, String> lruCache = cache("lru", lru);
    StandardCache<String, String> lfuCache = cache("lfu", lfu);
    fill(lruCache);
    fill(lfuCache);
    // Ten entries against a limit of 5: the trim keeps five, which must include all four read
    // ones.
    lru.onPeriod(System.currentTimeMillis());
    lfu.onPeriod(System.currentTimeMillis());
    assertKeepsTheUsed(lruCache, 5);
    assertKeepsTheUsed(lfuCache, 5);
  }

  @Test
  public void lfuAgesUsageCounts() throws Exception {
    RandomSampleLfuStrategy<String, String> lfu = new RandomSampleLfuStrategy<String, String>(100);
    StandardCache<String, String> cache = cache("aging", lfu);
    cache.put("a", "a");
    cache.put("b", "b");
    for (int i = 0; i < 40; i++) {
      cache.get("a");
    }
    // the average of 41 and 1 is above the threshold of 10: all counts are halved
    lfu.onPeriod(System.currentTimeMillis());
    // 41 halves to 20, and 1 to 0.
    assertEquals(20, usage(cache, lfu, "a"));
    assertEquals(0, usage(cache, lfu, "b"));
    // an average of 10 is not
    lfu.onPeriod(System.currentTimeMillis());
    assertEquals(20, usage(cache, lfu, "a"));
  }

  @Test
  public void heapLimits() throws Exception {
    // 200 estimated bytes, 10 above the high watermark of 0.95 * 200; the low watermark is 0.8 * 200
    RandomSampleHeapLimitedLruStrategy<String, String> lru =
        new RandomSampleHeapLimitedLruStrategy<String, String>(200, new StringEstimator());
    RandomSampleHeapLimitedLfuStrategy<String, String> lfu =
        new RandomSampleHeapLimitedLfuStrategy<String, String>(200, new StringEstimator());
    StandardCache<String, String> lruCache = cache("heap lru", lru);
    StandardCache<String, String> lfuCache = cache("heap lfu", lfu);
    fill(lruCache);
    fill(lfuCache);
    // Each of the ten strings has four characters, 20 bytes by the estimate, 200 in all.
    assertEquals(200, lru.getEstTotalUsageBytes());
    lru.onPeriod(System.currentTimeMillis());
    lfu.onPeriod(System.currentTimeMillis());
    // Trimming to the low watermark of 160 bytes leaves eight entries.
    assertKeepsTheUsed(lruCache, 8);
    assertKeepsTheUsed(lfuCache, 8);
  }

  @Test
  public void heapLfuAgesUsageCountsByOne() throws Exception {
    // The limit is high enough that nothing is trimmed; only the aging changes the count.
    RandomSampleHeapLimitedLfuStrategy<String, String> lfu =
        new RandomSampleHeapLimitedLfuStrategy<String, String>(100000, new StringEstimator());
    StandardCache<String, String> cache = cache("heap aging", lfu);
    cache.put("a", "a");
    for (int i = 0; i < 20; i++) {
      cache.get("a");
    }
    lfu.onPeriod(System.currentTimeMillis());
    // The put and 20 gets give 21; aging by one leaves 20.
    assertEquals(20, usage(cache, lfu, "a"));
  }
}
