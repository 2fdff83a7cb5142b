/*
 * Mutable Number that holds an expiration time as a long; equality and hashing depend only on that
 * value, so two instances with the same time are equal.
 */
package com.garderen.shared.cache;

class ExpirationTime extends Number {
  private long expirationTime;

  public void setExpirationTime(long expirationTime) {
    this.expirationTime = expirationTime;
  }

  @Override
  public long longValue() {
    return expirationTime;
  }

  @Override
  public double doubleValue() {
    return (double)expirationTime;
  }

  @Override
  public float floatValue() {
    return (float)expirationTime;
  }

  @Override
  public int intValue() {
    return (int)expirationTime;
  }

  /**
   * Any object that is not an ExpirationTime is unequal, including another Number with the same
   * value, because the failed cast is caught and yields false.
   */
  @Override
  public boolean equals(Object o) {
    boolean result;
    if (this == o) {
      result = true;
    } else if (o == null) {
      result = false;
    } else {
      try {
        result = ((ExpirationTime)o).longValue() == expirationTime;
      } catch (ClassCastException e) {
        result = false;
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    // Folds the high 32 bits into the low 32, the same formula Long.hashCode uses, so equal times
    // give equal hashes.
    return (int)(expirationTime ^ (expirationTime >>> 32));
  }
}
