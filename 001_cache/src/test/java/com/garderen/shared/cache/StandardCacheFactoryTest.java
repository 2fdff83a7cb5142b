/*
 * Checks the factory and the standard cache from the outside: the registry of named caches,
 * watchers, custom cache instances with broadcasting, null keys and values, read-through loading
 * from a data source and its failures, and the statistics and audit log. CountingSource records
 * every key it is asked to load, so tests can prove which gets were served from memory and which
 * reached the source.
 */
package com.garderen.shared.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garderen.shared.cache.standard.CacheSpi;
import com.garderen.shared.cache.standard.ICacheBroadcaster;
import com.garderen.shared.cache.standard.NullMaskingConcurrentHashMap;
import com.garderen.shared.cache.standard.StandardCache;
import com.garderen.shared.cache.standard.StandardCacheFactory;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class StandardCacheFactoryTest {

  private final StandardCacheFactory<String, String> factory = new StandardCacheFactory<String, String>(50, null);

  /** Data source that counts its loads and fails for the key "down". */
  static class CountingSource extends CacheDataSource<String, String> {
    /**
     * Guarded by the synchronized load, in call order.
     */
    final List<String> loads = new ArrayList<String>();

    /**
     * Every call is recorded before the failure, so a failed load still shows in loads.
     */
    public synchronized String load(String key, Map properties) throws CacheException {
      loads.add(key);
      if ("down".equals(key)) {
        throw new CacheException("source is down");
      }
      return "value of " + key;
    }
  }

  @Test
  public void namedCaches() throws CacheException {
    List<ICacheStrategy<String, String>> strategies =
        Collections.<ICacheStrategy<String, String>>singletonList(new HardLeastRecentlyUsedStrategy<String, String>(10));
    ICache<String, String> cache = factory.create("users", strategies);
    // Creating again under a known name with the same strategies returns the same instance.
    assertSame(cache, factory.create("users", strategies));
    assertSame(cache, factory.getCache("users"));
    assertEquals(Collections.singleton("users"), factory.getCacheNames());
    try {
      // The same name with a different strategy list is refused with CacheAlreadyExistsException.
      factory.create("users", new ArrayList<ICacheStrategy<String, String>>());
      fail("another configuration under the same name");
    } catch (CacheAlreadyExistsException expected) {
    }
    try {
      factory.getCache("nobody");
      fail("unknown cache");
    } catch (NoSuchCacheException expected) {
    }
  }

  /** A watcher that the program hands to a cache for its statistics. */
  static class Watcher extends CacheStrategyAdapter<String, String> implements StandardCache.IWatcher<String, String> {
    public void loadTook(Object key, long elapsed) {
    }

    public void loadTook(java.util.Collection keys, long elapsed) {
    }
  }

  @Test
  public void aWatchedCacheKeepsItsConfiguration() throws CacheException {
    List<ICacheStrategy<String, String>> strategies =
        Collections.<ICacheStrategy<String, String>>singletonList(new HardLeastRecentlyUsedStrategy<String, String>(10));
    StandardCache<String, String> cache = (StandardCache<String, String>) factory.create("watched", strategies);
    cache.setWatcher(new Watcher());
    // Attaching a watcher must not make the cache look differently configured to a later create
    // with the same strategies.
    assertSame(cache, factory.create("watched", strategies));
  }

  @Test
  public void customCacheInstancesJoinTheCluster() throws CacheException {
    final List<String> calls = new ArrayList<String>();
    // The proxy records the name of each broadcaster method called and returns null; ArrayList.add
    // always returns true, so the conditional yields null either way.
    ICacheBroadcaster broadcaster = (ICacheBroadcaster) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ICacheBroadcaster.class}, (proxy, method, args) -> calls.add(method.getName()) ? null : null);
    StandardCacheFactory<String, String> custom = new StandardCacheFactory<String, String>(50, broadcaster) {
      // Wraps the standard instance in a proxy that forwards every call, so the cache the factory
      // holds implements CacheSpi but is not a StandardCache.
      protected CacheSpi<String, String> newCacheInstance(String name, List<? extends ICacheStrategy<String, String>> strategies,
          ICacheDataSource<String, String> dataSource) throws CacheException {
        CacheSpi<String, String> cache = super.newCacheInstance(name, strategies, dataSource);
        return (CacheSpi<String, String>) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {CacheSpi.class}, (proxy, method, args) -> method.invoke(cache, args));
      }
    };
    ICache<String, String> cache = custom.create("custom",
        Collections.<ICacheStrategy<String, String>>singletonList(custom.createBroadcastingStrategy()));
    cache.put("a", "1");
    assertEquals("1", cache.get("a"));
    // The broadcasting strategy still registered its listener and sent one event for the put, and
    // the get sent none.
    assertEquals(Arrays.asList("addListener", "sendEvent"), calls);
  }

  @Test
  public void nullKeysAndValues() throws CacheException {
    StandardCache<String, String> cache =
        (StandardCache<String, String>) factory.create("nulls", new ArrayList<ICacheStrategy<String, String>>());
    // A null key is stored, read and listed like any other.
    cache.put(null, "no key");
    assertEquals("no key", cache.get(null));
    assertEquals(Collections.singleton(null), cache.getAllKeys());
    // A plain ConcurrentHashMap throws on null keys and values; this map accepts both and gives
    // them back as null through values() and entrySet().
    NullMaskingConcurrentHashMap<String, String> map = new NullMaskingConcurrentHashMap<String, String>();
    map.put(null, null);
    assertEquals(Collections.singletonList(null), new ArrayList<String>(map.values()));
    Map.Entry<String, String> entry = map.entrySet().iterator().next();
    assertNull(entry.getKey());
    assertNull(entry.getValue());
  }

  @Test
  public void readThrough() throws CacheException {
    CountingSource source = new CountingSource();
    ICache<String, String> cache = factory.create("read", new ArrayList<ICacheStrategy<String, String>>(), source);
    assertEquals("value of a", cache.get("a"));
    // The second get is served from memory without a load.
    assertEquals("value of a", cache.get("a"));
    Map<String, String> expected = new HashMap<String, String>();
    expected.put("a", "value of a");
    expected.put("b", "value of b");
    // getAll loads only b, since a is already held.
    assertEquals(expected, cache.getAll(Arrays.asList("a", "b")));
    assertEquals(Arrays.asList("a", "b"), source.loads);

    // Put values are returned in place of the source's.
    cache.put("c", "put");
    cache.putAll(Collections.singletonMap("d", "put all"));
    assertEquals("put", cache.get("c"));
    assertEquals("put all", cache.get("d"));
    // Trace of loads: invalidating a and c makes their next gets reload them, d stays held, and
    // invalidateAll forces d to load as well, giving a, b, a, c, d.
    cache.invalidate("a");
    cache.invalidateAll(Collections.singletonList("c"));
    assertEquals("value of a", cache.get("a"));
    assertEquals("value of c", cache.get("c"));
    assertEquals("put all", cache.get("d"));
    cache.invalidateAll();
    assertEquals("value of d", cache.get("d"));
    assertEquals(Arrays.asList("a", "b", "a", "c", "d"), source.loads);
  }

  @Test
  public void failingDataSource() throws CacheException {
    CountingSource source = new CountingSource();
    ICache<String, String> cache = factory.create("failing", new ArrayList<ICacheStrategy<String, String>>(), source);
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        cache.get("down");
        fail("the failure of the source surfaces");
      } catch (CacheException expected) {
      }
    }
    // a failed load is not kept: each get asks the source again
    assertEquals(Arrays.asList("down", "down"), source.loads);
    try {
      // One failing key fails the whole getAll, even though up could load.
      cache.getAll(Arrays.asList("up", "down"));
      fail("the failure of the source surfaces");
    } catch (CacheException expected) {
    }
  }

  @Test
  public void statsAndAudit() throws CacheException {
    // CacheStats takes part as a strategy and counts what passes through the cache.
    CacheStats<String, String> stats = new CacheStats<String, String>();
    ICache<String, String> cache =
        factory.create("stats", Collections.<ICacheStrategy<String, String>>singletonList(stats));
    final List<String> logged = new ArrayList<String>();
    // The audit logger is keyed by the Audit class; DEBUG must be enabled for it to record the get
    // lines.
    Logger audit = Logger.getLogger(Audit.class);
    AppenderSkeleton appender = new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        logged.add(event.getLevel() + " " + event.getRenderedMessage());
      }

      public void close() {
      }

      public boolean requiresLayout() {
        return false;
      }
    };
    audit.addAppender(appender);
    audit.setLevel(Level.DEBUG);
    try {
      cache.put("a", "1");
      cache.put("a", "2");
      assertEquals("2", cache.get("a"));
      assertNull(cache.get("b"));
      cache.invalidate("a");
    } finally {
      // Resetting the level to null makes the logger inherit again, and removing the appender
      // keeps other tests' messages out of logged.
      audit.setLevel(null);
      audit.removeAppender(appender);
    }
    assertEquals(2, stats.getPutCount());
    assertEquals(2, stats.getGetCount());
    // One hit (a) out of two gets gives 0.5; the second put replaced a held value, so one update
    // in two puts gives 0.5 too.
    assertEquals(0.5f, stats.getHitRatio(), 0.001f);
    assertEquals(0.5f, stats.getUpdateRatio(), 0.001f);
    // Both puts count as adds; the single invalidate counts as one remove and one invalidate.
    assertEquals(2, stats.getAddCount());
    assertEquals(1, stats.getRemoveCount());
    assertEquals(1, stats.getInvalidateCount());
    // Only the two gets reach the audit log: a hit showing its result, and a miss.
    assertEquals(2, logged.size());
    assertTrue(logged.get(0), logged.get(0).matches("DEBUG \\[\\d+: get\\(key=a\\)\\] L1 cache hit\\. .*Result is \\[2\\]\\. "));
    assertTrue(logged.get(1), logged.get(1).contains("get(key=b)] L1 cache miss."));
  }
}
