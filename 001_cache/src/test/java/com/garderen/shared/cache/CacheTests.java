/*
 * Polls the condition every 20 ms for up to 15 seconds, then asserts it once more, so tests can
 * wait for work done on periodical threads.
 */
package com.garderen.shared.cache;

import static org.junit.Assert.assertTrue;

/**
 * Waiting for what the periodicals do.
 */
final class CacheTests {

  interface Condition {
    boolean holds() throws Exception;
  }

  private CacheTests() {
  }

  static void waitFor(String what, Condition condition) throws Exception {
    long deadline = System.currentTimeMillis() + 15000;
    while (!condition.holds() && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    assertTrue(what, condition.holds());
  }
}
