/*
 * Measures an object as the length of its Java serialized form and caches that figure in a
 * transient field, where Long.MIN_VALUE means not yet computed.
 */
package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.IMemoryUsage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * A means to get memory usage of a serializable object
 */
public class BaseMemoryUsage implements IMemoryUsage, Serializable {
  private static final Logger LOGGER = Logger.getLogger(BaseMemoryUsage.class);

  private transient AtomicLong estimatedMemoryUsage = new AtomicLong(Long.MIN_VALUE);

  public BaseMemoryUsage() {
  }

  public long memoryUsageInBytes() {
    // Serialized length is never negative, so once a value is stored the loop ends; concurrent
    // first callers may each compute it.
    while (this.estimatedMemoryUsage.get() == Long.MIN_VALUE) {
      this.estimatedMemoryUsage.set(calculateMemoryUsage(this));
    }
    return this.estimatedMemoryUsage.get();
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Deserialization leaves the transient field null, so it is rebuilt here as not computed, and
    // the next call measures the object again.
    estimatedMemoryUsage = new AtomicLong(Long.MIN_VALUE);
  }

  /**
   *  Calculate the memory usage for a Serializable class
   */
  public static long calculateMemoryUsage(Serializable serializable) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(serializable);
      byte[] buf = baos.toByteArray();
      // The count covers the stream header and class descriptors, so it is the serialized size,
      // not the heap size.
      return buf.length;
    } catch (IOException e) {
      // Failures such as NotSerializableException, which is an IOException, are rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
  }
}
