/*
 * Checks that entries pushed out of memory by a size limit are written to files in a directory and
 * read back on demand, both through PassivatingCacheStrategy and through a passivating action on
 * an LRU strategy; the file count stands for the number of passivated entries.
 */
package com.garderen.shared.cache;

import static org.junit.Assert.assertEquals;

import com.garderen.shared.cache.standard.StandardCache;
import com.garderen.shared.cache.standard.StandardCacheFactory;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PassivationTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final StandardCacheFactory<String, String> factory = new StandardCacheFactory<String, String>(50, null);

  /**
   * Counts every file in the directory, one per passivated entry.
   */
  private int passivated(File directory) {
    return directory.list().length;
  }

  @Test
  public void overflowingEntriesMoveToFilesAndBack() throws Exception {
    File directory = folder.newFolder("pages");
    PassivatingCacheStrategy<String, String> strategy = new PassivatingCacheStrategy<String, String>();
    strategy.setStoragePath(directory.getPath());
    StandardCache<String, String> cache =
        (StandardCache<String, String>) factory.create("pages", Collections.singletonList(strategy));
    // resized after the cache took it: the new limit applies to that cache
    strategy.setCacheSize(2);
    cache.put("a", "page a");
    cache.put("b", "page b");
    // The third put goes over the limit of 2, so one entry moves to a file.
    cache.put("c", "page c");
    assertEquals(2, cache.getNumberOfEntries());
    assertEquals(1, passivated(directory));
    cache.put("d", "page d");
    assertEquals(2, cache.getNumberOfEntries());
    assertEquals(2, passivated(directory));

    // Each get brings back its value, whether it is held in memory or in a file.
    assertEquals("page a", cache.get("a"));
    assertEquals("page b", cache.get("b"));
    assertEquals("page c", cache.get("c"));
    assertEquals("page d", cache.get("d"));
  }

  @Test
  public void invalidationDropsThePassivatedFile() throws Exception {
    File directory = folder.newFolder("action");
    PassivatingCacheAction<String, String, Object> action = new PassivatingCacheAction<String, String, Object>(
        new FileSerializingPassivationStorageHandler<String, String>(directory));
    // An LRU limit of 1 hands the displaced entry to the action, which writes it through the
    // storage handler.
    ICache<String, String> cache = factory.create("action",
        Collections.singletonList(new HardLeastRecentlyUsedStrategy<String, String>(action, 1)));
    cache.put("a", "page a");
    cache.put("b", "page b");
    assertEquals(1, passivated(directory));
    cache.invalidate("a");
    // Invalidating the passivated a deletes its file as well.
    assertEquals(0, passivated(directory));
    assertEquals(null, cache.get("a"));
  }
}
