package com.garderen.shared.cache.jgroups;

import static org.junit.Assert.assertEquals;

import com.garderen.shared.cache.CacheDataSource;
import com.garderen.shared.cache.ICache;
import com.garderen.shared.cache.ICacheStrategy;
import com.garderen.shared.cache.standard.StandardCacheFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/**
 * Two members of a JGroups cluster over TCP on 127.0.0.1 (see the Surefire configuration), in one process.
 */
public class ClusterInvalidationTest {

  /** The authoritative values both members load from. */
  private final Map<String, String> database = new ConcurrentHashMap<String, String>();

  /**
   * Each call builds its own factory and broadcaster, so two calls give two separate cluster
   * members in one process.
   */
  private ICache<String, String> member() throws Exception {
    StandardCacheFactory<String, String> factory = new StandardCacheFactory<String, String>(1000,
        new JGroupsBroadcaster<String>(getClass().getClassLoader().getResource("tcp.xml")));
    List<ICacheStrategy<String, String>> strategies =
        Collections.<ICacheStrategy<String, String>>singletonList(factory.createBroadcastingStrategy());
    return factory.create("shared", strategies, new CacheDataSource<String, String>() {
      public String load(String key, Map properties) {
        return database.get(key);
      }
    });
  }

  /**
   * Polls every 50 ms for up to 20 seconds to allow for cluster joining and TCP delivery. The
   * final assert then reports the last value seen.
   */
  private static void waitFor(ICache<String, String> cache, String key, String value) throws Exception {
    long deadline = System.currentTimeMillis() + 20000;
    while (!value.equals(cache.get(key)) && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    assertEquals(value, cache.get(key));
  }

  @Test
  public void invalidationReachesTheOtherMember() throws Exception {
    ICache<String, String> first = member();
    ICache<String, String> second = member();
    // Both members load "old" and cache it before the database changes. After that, only an
    // invalidation can make a member return "new".
    for (String key : Arrays.asList("a", "b", "c", "d")) {
      database.put(key, "old");
      assertEquals("old", first.get(key));
      assertEquals("old", second.get(key));
      database.put(key, "new");
    }
    first.invalidate("a");
    waitFor(second, "a", "new");
    second.invalidateAll(Arrays.asList("b", "c"));
    waitFor(first, "b", "new");
    waitFor(first, "c", "new");
    // The keyed invalidations named only a, b and c, so first still holds the cached "old" for d.
    assertEquals("old", first.get("d"));
    second.invalidateAll();
    waitFor(first, "d", "new");
    // a put invalidates the key in the other member, not in its own
    database.put("a", "newest");
    first.put("a", "put");
    waitFor(second, "a", "newest");
    // Gives any message from the put time to reach first before checking that first kept its own
    // value.
    Thread.sleep(500);
    assertEquals("put", first.get("a"));
  }
}
