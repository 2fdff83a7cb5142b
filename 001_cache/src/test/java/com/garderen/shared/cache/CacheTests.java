package com.garderen.shared.cache;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Waiting for what the periodicals do.
 */
final class CacheTests {

  private CacheTests() {
  }

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    assertTrue(what, condition.getAsBoolean());
  }
}
