/*
 * Exercises the hashed file-system backing store: writes made through a cache land as entry files
 * under hashed subdirectories, another store on the same directory can read or rewrite them,
 * pending writes are served before they reach disk, revalidating strategies pick up outside
 * changes, and a reaper trims old files. entryFiles counts what is on disk, and entryFile asks the
 * store where a key's file lives, so tests can check files without depending on write timing.
 */
package com.garderen.shared.cache;

import static com.garderen.shared.cache.CacheTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garderen.shared.cache.standard.HashedFileSystemBackingStore;
import com.garderen.shared.cache.standard.HashedFileSystemReaper;
import com.garderen.shared.cache.standard.PeriodicalManager;
import com.garderen.shared.cache.standard.StandardCacheFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HashedFileSystemTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final StandardCacheFactory<String, String> factory = new StandardCacheFactory<String, String>(50, null);

  /**
   * Walks the tree recursively and keeps only files with the entry extension; listFiles returns
   * null for a missing or unreadable directory, which counts as empty.
   */
  private static List<File> entryFiles(File directory) {
    List<File> result = new ArrayList<File>();
    File[] children = directory.listFiles();
    for (File child : children == null ? new File[0] : children) {
      if (child.isDirectory()) {
        result.addAll(entryFiles(child));
      } else if (child.getName().endsWith(HashedFileSystemBackingStore.ENTRY_EXTN)) {
        result.add(child);
      }
    }
    return result;
  }

  /**
   * The path comes from the store's debug map, so it is known whether or not the file has been
   * written yet.
   */
  private static File entryFile(HashedFileSystemBackingStore<String, String> store, String key) throws CacheException {
    return new File((String) store.debug(key).get(IBackingStore.DEBUG_KEY_BACKING_STORE_PATH));
  }

  @Test
  public void diskStore() throws Exception {
    final File directory = folder.newFolder("l2");
    // With 50 here the write reaches disk within the wait; the store in the next test, given
    // 3600000, has not written its entries when checked.
    HashedFileSystemBackingStore<String, String> store = new HashedFileSystemBackingStore<String, String>(directory, 50);
    ICache<String, String> cache = factory.create("writer",
        Collections.<ICacheStrategy<String, String>>singletonList(new BackingStoreStrategy<String, String>(store)), store);
    cache.put("a", "value a");
    cache.put("b", "value b");
    waitFor("written", () -> entryFiles(directory).size() == 2);
    // Entry files sit two directory levels below the root.
    assertTrue(entryFile(store, "a").getParentFile().getParentFile().getParentFile().equals(directory));

    // A second cache with no strategies and its own store over the same directory reads what the
    // first wrote.
    ICache<String, String> reader = factory.create("reader", new ArrayList<ICacheStrategy<String, String>>(),
        new BackingStoreDataSource<String, String>(new HashedFileSystemBackingStore<String, String>(directory)));
    assertEquals("value a", reader.get("a"));

    cache.invalidate("a");
    // The file is gone at once, without waiting for a flush.
    assertFalse(entryFile(store, "a").exists());
    cache.invalidateAll();
    assertEquals(Collections.emptyList(), entryFiles(directory));
  }

  @Test
  public void pendingWritesAreReadBackBeforeTheFlush() throws Exception {
    File directory = folder.newFolder("pending");
    HashedFileSystemBackingStore<String, String> store =
        new HashedFileSystemBackingStore<String, String>(directory, 3600000);
    // The one-entry LRU pushes a out of memory when b is put, so the next get of a must go to the
    // store.
    ICache<String, String> cache = factory.create("pending", new ArrayList<ICacheStrategy<String, String>>(
        java.util.Arrays.asList(new BackingStoreStrategy<String, String>(store),
            new HardLeastRecentlyUsedStrategy<String, String>(1))), store);
    cache.put("a", "value a");
    cache.put("b", "value b");
    assertFalse(entryFile(store, "a").exists());
    // "a" left memory and is loaded from the store, which has not written it yet
    assertEquals("value a", cache.get("a"));
    assertNull(cache.get("c"));
    // the latest pending value counts, and a delete drops it
    store.store("c", "first");
    store.store("c", "second");
    assertEquals("second", store.load("c"));
    store.delete("c");
    assertNull(store.load("c"));
  }

  @Test
  public void revalidation() throws Exception {
    File directory = folder.newFolder("revalidate");
    HashedFileSystemBackingStore<String, String> store = new HashedFileSystemBackingStore<String, String>(directory, 50);
    HashedFileSystemRevalidatingStrategy<String, String> strategy =
        new HashedFileSystemRevalidatingStrategy<String, String>(store, 0);
    ICache<String, String> cache =
        factory.create("revalidate", Collections.<ICacheStrategy<String, String>>singletonList(strategy), store);
    cache.put("a", "first");
    waitFor("written", () -> entryFile(store, "a").exists());
    assertEquals("first", cache.get("a"));

    // another process writes the entry
    HashedFileSystemBackingStore<String, String> other = new HashedFileSystemBackingStore<String, String>(directory, 50);
    Thread.sleep(50);
    other.store("a", "second");
    // The revalidating strategy is expected to notice the newer file and replace the value held in
    // memory.
    waitFor("rewritten", () -> "second".equals(cache.get("a")));
  }

  @Test
  public void lfuRevalidationKeepsReferenceCountsInAccessTimes() throws Exception {
    File directory = folder.newFolder("lfu");
    HashedFileSystemBackingStore<String, String> store = new HashedFileSystemBackingStore<String, String>(directory, 50);
    HashedFileSystemLfuRevalidatingStrategy<String, String> strategy =
        new HashedFileSystemLfuRevalidatingStrategy<String, String>(store, 0);
    ICache<String, String> cache =
        factory.create("lfu", Collections.<ICacheStrategy<String, String>>singletonList(strategy), store);
    cache.put("a", "value");
    waitFor("written", () -> entryFile(store, "a").exists());
    // Starting at zero requires the first decoded count to be at least 1; each later one must
    // exceed the last.
    long previous = 0;
    for (int i = 0; i < 3; i++) {
      // the lightweight clock moves on every 100 ms
      Thread.sleep(150);
      assertEquals("value", cache.get("a"));
      long count = strategy.decodeReferenceCount(store.lastAccessed("a"));
      assertTrue(count + " after " + previous, count > previous);
      previous = count;
    }
  }

  @Test
  public void reaperTrimsTheStoreToItsLimit() throws Exception {
    final File directory = folder.newFolder("reaped");
    HashedFileSystemBackingStore<String, String> store = new HashedFileSystemBackingStore<String, String>(directory, 50);
    // one entry in each top level directory, so that the reaper's estimate of their number is exact
    List<String> keys = new ArrayList<String>();
    Set<String> directories = new HashSet<String>();
    // Takes key0, key1 and so on, keeping a key only when its top-level directory is new, until
    // there are 100 keys in 100 directories.
    for (int i = 0; keys.size() < 100; i++) {
      if (directories.add(entryFile(store, "key" + i).getParentFile().getParentFile().getName())) {
        keys.add("key" + i);
        store.store("key" + i, "value" + i);
      }
    }
    waitFor("written", () -> entryFiles(directory).size() == 100);
    // Access times start an hour ago, one second apart, so key0 is the least recently accessed and
    // key99 the most.
    long base = System.currentTimeMillis() - 3600000;
    for (int i = 0; i < 100; i++) {
      store.noteAccess(keys.get(i), base + i * 1000L);
    }
    HashedFileSystemReaper<String, String> reaper = new HashedFileSystemReaper<String, String>(store);
    reaper.setSampleSize(10);
    // Above 50 entries the reaper is expected to trim; the assertion below fixes the target at 40.
    reaper.setMaxEntries(50);
    PeriodicalManager manager = new PeriodicalManager(50);
    manager.register(reaper);
    try {
      waitFor("trimmed", () -> entryFiles(directory).size() <= 40);
    } finally {
      // Stopping in finally shuts down the manager's pool even when the wait fails.
      manager.stop();
    }
    // trimmed to the low watermark of 0.8 * 50, among the least recently accessed
    assertEquals(40, entryFiles(directory).size());
    // key99, the most recently accessed, survives.
    assertTrue(entryFile(store, keys.get(99)).exists());
  }
}
