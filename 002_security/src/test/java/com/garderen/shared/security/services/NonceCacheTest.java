/*
 * Exercises nonce caches with a capacity of 2. When full, one drops its oldest entry and the other
 * refuses, and entries expire after their lifetime.
 */
package com.garderen.shared.security.services;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NonceCacheTest {

  @Test
  public void fullCacheDropsTheOldestOrRefuses() {
    NonceCache dropping = new NonceCache(2, 600, true);
    NonceCache refusing = new NonceCache(2, 600, false);
    for (NonceCache cache : new NonceCache[] {dropping, refusing}) {
      cache.put(new Element("a", "a"));
      cache.put(new Element("b", "b"));
    }
    // The third put evicts "a", the first entry in, while the refusing cache below throws instead
    // and keeps it.
    dropping.put(new Element("c", "c"));
    assertNull(dropping.get("a"));
    assertNotNull(dropping.get("b"));
    assertNotNull(dropping.get("c"));
    try {
      refusing.put(new Element("c", "c"));
      fail("full");
    } catch (IllegalStateException expected) {
    }
    assertNotNull(refusing.get("a"));
  }

  @Test
  public void noncesExpire() throws InterruptedException {
    NonceCache cache = new NonceCache(2, 1, false);
    cache.put(new Element("a", "a"));
    cache.put(new Element("b", "b"));
    // Sleeping 1100 ms outlasts the lifetime of 1, so "a" is gone, and the later put into this
    // full refusing cache succeeds, showing that expired entries no longer fill it.
    Thread.sleep(1100);
    assertNull(cache.get("a"));
    cache.put(new Element("c", "c"));
    assertNotNull(cache.get("c"));
  }
}
