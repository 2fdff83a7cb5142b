/*
 * Passivates cache values by Java-serializing each one into its own new temporary file and
 * returning that File as the lookup key. reload reads the file back and then deletes it, and clear
 * deletes it without reading, so each stored value can be reloaded only once. Files are also
 * marked for deletion when the JVM exits.
 */
package com.garderen.shared.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A storage handler which uses Java-style serialization to write entries
 * to files in a given storage directory.
 *
 *
 */
public class FileSerializingPassivationStorageHandler<K, V extends Serializable>
    implements IPassivationStorageHandler<K, V, Object> {
  /**
   * Null makes File.createTempFile use the system default temporary directory.
   */
  private File storageDirectory;

  /**
   * Creates a FileSerializingPassivationStorageHandler which stores files in
   * the default system temporary directory.
   */
  public FileSerializingPassivationStorageHandler() {
    storageDirectory = null;
  }

  /**
   * Creates a new FileSerializingPassivationStorageHandler which stores
   * passivated entries in the given directory.
   */
  public FileSerializingPassivationStorageHandler(
      File storageDirectory) {
    // Paths that do not exist or are not directories are rejected here rather than at the first
    // store; a null argument throws NullPointerException from isDirectory.
    if (storageDirectory.isDirectory()) {
      this.storageDirectory = storageDirectory;
    } else {
      throw new IllegalArgumentException(
          "storageDirectory must be a directory");
    }
  }

  public Object store(K key, V value) throws CacheException {
    File result;
    try {
      // Every call gets a new unique name with the fixed prefix and .ser suffix, so storing the
      // same key twice makes two files; the key itself is never written.
      result = File.createTempFile("vgn.passivated", ".ser", storageDirectory);
      result.deleteOnExit();
    } catch (IOException ex) {
      throw new CacheException(
          "Could not create temporary file for passivation", ex);
    }
    try (FileOutputStream out = new FileOutputStream(result);
         ObjectOutputStream oos = new ObjectOutputStream(out)) {
      oos.writeObject(value);
      return result;
    } catch (IOException ex) {
      // Removes the partly written file before wrapping the error, so a failed store leaves no
      // file behind.
      result.delete();
      throw new CacheException("Could not serialize value " + value, ex);
    }
  }

  public V reload(K key, Object storeLookupKey)
      throws CacheException {
    // The lookup key must be the File returned by store; any other type throws ClassCastException.
    File storageFile = (File)storeLookupKey;
    try {
      V result;
      try (FileInputStream in = new FileInputStream(storageFile);
           ObjectInputStream ois = new ObjectInputStream(in)) {
        result = (V)ois.readObject();
      }
      // Runs only after the read succeeded and both streams are closed; once the file is deleted,
      // a second reload of the same lookup key fails with an IOException wrapped in
      // CacheException.
      clear(key, storeLookupKey);
      return result;
    } catch (ClassNotFoundException ex) {
      throw new CacheException("Could not deserialize value for key \"" + key
                                   + "\" and storeLookupKey \""
                                   + storeLookupKey + "\"", ex);
    } catch (IOException ex) {
      throw new CacheException("Could not deserialize value for key \"" + key
                                   + "\" and storeLookupKey \""
                                   + storeLookupKey + "\"", ex);
    }
  }

  public void clear(Object key, Object storeLookupKey) {
    ((File)storeLookupKey).delete();
  }
}
