package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.CacheException;
import com.garderen.shared.cache.IBackingStore;
import com.garderen.shared.cache.IPeriodical;
import com.garderen.shared.cache.IStore;
import com.garderen.shared.cache.LightweightClock;
import com.garderen.shared.cache.ShortTermKvpStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * A backing store using a directory hierarchy to divide up the files being stored.
 * 
 * <p>On the file system, files are stored in subdirectories according to the MD5 hash computed from the key. The number of levels
 * of nesting can be set using the depth parameter. The width parameter governs the number of hash bits used to determine the
 * containing directory at each level; those bits are written as hexadecimal digits to form the directory name.
 * 
 * <p>The file name is the complete hexadecimal MD5 hash with an extension of <code>.ser</code>. The access timestamp of an entry
 * is kept as the last modified time of a companion file with the additional extension <code>.access</code>.
 */
public class HashedFileSystemBackingStore<K, V> implements IBackingStore<K, V>, IPeriodical {

  /** Logger */
  private static final Logger LOG = Logger.getLogger(HashedFileSystemBackingStore.class);

  /**
   * Optional {@link IStore} that this backing store will update when the lastModified timestamp for a given file has changed. This
   * is typically the "in memory" store that is intended to work with this {@link HashedFileSystemBackingStore}
   */
  private IStore<K, V> store;

  /** Used to speed up the resolution of {@link File} objects for a given key. */
  private ShortTermKvpStore<K, File> files = new ShortTermKvpStore<K, File>();

  /** The default file nesting depth to be used if one is not specified to the constructor */
  public static final int DEFAULT_DEPTH = 2;

  /** The default number of hash bits per directory level to be used if one is not specified to the constructor */
  public static final int DEFAULT_WIDTH = 10;

  /** Buffer of pending IO operations */
  private HashedFileSystemBackingStore<K, V>.PendingBuffer pending;

  /** The default number of milliseconds between flush attempts of the pending IO buffer. */
  public static final int DEFAULT_FLUSH_INTERVAL = 500;

  /** The default maximum number of pending IO operations before further operations are executed inline */
  private static final int MAX_PENDING = 1000;

  /** The root directory of this cache */
  private File rootDirectory;

  /** The nesting depth of this instance */
  private final int depth;

  /** The number of hash bits per directory level of this instance */
  private final int width;

  /** When true an exception is thrown if the value cannot be deserialized. */
  private boolean strict = false;

  /** The maximum number of active pending operations */
  private int bufferSize = MAX_PENDING;

  /** The access timestamp file extension */
  public static final String ACCESS_EXTN = ".access";

  /** The entryfile extension */
  public static final String ENTRY_EXTN = ".ser";

  /** Accepts entry files */
  private static final FileFilter ENTRY_FILE_FILTER = new FileFilter() {
    @Override
    public boolean accept(File pathname) {
      return pathname.getAbsolutePath().endsWith(ENTRY_EXTN);
    }
  };

  /**
   * Constructs a backing store
   * 
   * @param store optional {@link IStore} that will be updated (i.e. re-insert) when the last modified timestamp is different
   * @param rootDirectory the root of the hierarchy
   * @param depth the number of levels of hierarchy
   * @param width the number of hash bits to be used at each level of the hierarchy
   * @param strict when true any exceptions during deserialization are fatal
   * @param flushInterval milliseconds between flushes of the pending IO buffer
   * @throws CacheException
   */
  public HashedFileSystemBackingStore(IStore<K, V> store, File rootDirectory, int depth, int width, boolean strict,
      int flushInterval) throws CacheException {
    this.pending = new PendingBuffer();
    this.store = store;
    this.rootDirectory = rootDirectory;

    if (!rootDirectory.exists()) {
      if (!rootDirectory.mkdirs()) {
        throw new CacheException(rootDirectory + " could not be created");
      }
    }

    if (!rootDirectory.isDirectory()) {
      throw new CacheException(rootDirectory + " is not a directory");
    }

    if (!rootDirectory.canWrite()) {
      throw new CacheException(rootDirectory + " is not writable");
    }

    this.depth = depth;
    this.width = width;
    this.strict = strict;

    // Registered only after every field is assigned, because each flush resolves entry paths
    // through depth and width. flushInterval is the period in milliseconds.
    new PeriodicalManager(flushInterval).register(this);
  }

  /**
   * Constructs a backing store without an associated {@link IStore}
   * 
   * @param rootDirectory the root of the hierarchy
   * @param depth the number of levels of hierarchy
   * @param width the number of hash bits to be used at each level of the hierarchy
   * @throws CacheException
   */
  public HashedFileSystemBackingStore(File rootDirectory, int depth, int width, boolean strict, int flushInterval)
      throws CacheException {
    this(null, rootDirectory, depth, width, strict, flushInterval);
  }

  /**
   * Using defaults of {@link #DEFAULT_DEPTH} and {@link #DEFAULT_WIDTH}.
   * 
   * @throws CacheException
   */
  public HashedFileSystemBackingStore(File rootDirectory, int flushInterval) throws CacheException {
    this(null, rootDirectory, DEFAULT_DEPTH, DEFAULT_WIDTH, false, flushInterval);
  }

  /**
   * Using defaults of {@link #DEFAULT_DEPTH} and {@link #DEFAULT_WIDTH} and {@link #DEFAULT_FLUSH_INTERVAL}.
   * 
   * @param rootDirectory
   * @throws CacheException
   */
  public HashedFileSystemBackingStore(File rootDirectory) throws CacheException {
    this(null, rootDirectory, DEFAULT_DEPTH, DEFAULT_WIDTH, false, DEFAULT_FLUSH_INTERVAL);
  }

  /**
   * Not thread safe
   */
  public IStore<K, V> getStore() {
    return store;
  }

  public void setStore(IStore<K, V> store) {
    this.store = store;
  }

  /**
   * @param bufferSize The maximum number of active pending operations
   */
  public void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  public File getRootDirectory() {
    return rootDirectory;
  }

  public int getDepth() {
    return depth;
  }

  public int getWidth() {
    return width;
  }

  public boolean isStrict() {
    return strict;
  }

  /**
   * Using defaults of {@link #DEFAULT_DEPTH} and {@link #DEFAULT_WIDTH} and {@link #DEFAULT_FLUSH_INTERVAL}.
   * 
   * @throws CacheException
   */
  public HashedFileSystemBackingStore(IStore<K, V> store, File rootDirectory) throws CacheException {
    this(store, rootDirectory, DEFAULT_DEPTH, DEFAULT_WIDTH, false, DEFAULT_FLUSH_INTERVAL);
  }

  /**
   * Queues a cache entry to be saved. No attempt is made to synchronize IO operations.
   * 
   * @throws CacheException
   */
  @Override
  public void store(K key, V value) throws CacheException {
    // The value is only queued here. The file is written by a later flush, or at once when the
    // buffer already holds bufferSize keys. Until then, load, lastModified and noteAccess answer
    // from the queued op.
    pending.put(key, value, OpCode.write);
  }

  @Override
  public void storeAll(Map<K, V> map) throws CacheException {
    for (Map.Entry<K, V> e : map.entrySet()) {
      store(e.getKey(), e.getValue());
    }
  }

  /**
   * Loads a cache entry
   * 
   * @param key the key to the file to be loaded
   * @return the value loaded or null if not found
   */
  @Override
  public V load(K key) throws CacheException {
    HashedFileSystemBackingStore<K, V>.PendingOp op = pending.get(key);
    // A queued op takes precedence over the file. A queued delete carries a null value, so a file
    // that failed to delete still reads as absent.
    if (op != null) {
      return op.getV();
    }
    return loadFromDisk(key);
  }

  @Override
  public Map<K, V> loadAll(Collection<? extends K> keys) throws CacheException {
    Map<K, V> result = new HashMap<K, V>();
    for (K k : keys) {
      V value = load(k);
      if (value != null) {
        result.put(k, value);
      }
    }
    return result;
  }

  @Override
  public V load(K key, Map properties) throws CacheException {
    return load(key);
  }

  @Override
  public Map<K, V> loadAll(Collection<? extends K> keys, Map properties) throws CacheException {
    return loadAll(keys);
  }

  /**
   * Deletes a cache entry. If the delete fails, the failure is logged at DEBUG and the delete is queued to be retried.
   */
  @Override
  public void delete(K key) throws CacheException {
    File f = getFile(key);
    // Any queued write is dropped first so that a later flush cannot recreate the file after it is
    // deleted.
    pending.ops.remove(key);
    if (!delete(f)) {
      LOG.debug("Synchronous deletion of " + f.getAbsolutePath() + " failed. Queued for later deletion.");
      pending.put(key, null, OpCode.delete);
    }
  }

  /**
   * Deletes a cache entries
   */
  @Override
  public void deleteAll(Collection<? extends K> keys) throws CacheException {
    for (K k : keys) {
      delete(k);
    }
  }

  /**
   * Deletes the entire cache.
   * 
   */
  @Override
  public void deleteAll() throws CacheException {
    // Queued ops are discarded before the tree is removed, so none of them rewrites an entry
    // afterwards.
    pending.clear();
    File[] children = rootDirectory.listFiles();
    for (File f : children) {
      delete(f);
    }
  }

  /**
   * Deletes the given file. In the case where a directory is encountered, it is emptied before being deleted. When an entry file
   * is deleted, its access file is deleted as well.
   * 
   * @param file
   * @return true if the file was deleted or did not exist
   */
  public boolean delete(File file) {
    // A missing file counts as deleted. For a directory, the result is that of the directory
    // itself, and a child that failed to delete leaves it non-empty.
    if (file != null && file.exists()) {
      if (file.isDirectory()) {
        File[] children = file.listFiles();
        for (File f : children) {
          delete(f);
        }
      }
      boolean result = file.delete();
      // The access file is removed only after its entry file is gone. Its own result is ignored.
      if (result && file.getAbsolutePath().endsWith(ENTRY_EXTN)) {
        new File(file.getAbsolutePath() + ACCESS_EXTN).delete();
      }
      return result;
    }
    return true;
  }

  @Override
  public void deleteOnExit(K key) {
    getFile(key).deleteOnExit();
  }

  @Override
  public void deleteAllOnExit(Collection<K> keys) throws CacheException {
    for (K k : keys) {
      deleteOnExit(k);
    }
  }

  @Override
  public long lastModified(K key) {
    HashedFileSystemBackingStore<K, V>.PendingOp op = pending.get(key);
    if (op != null) {
      // Asking for the time of a queued write marks it for reload: after flushing, the value read
      // back from disk is re-added to the store. setOpcode also resets the op's timestamp to now.
      if (op.getOpcode() == OpCode.write) {
        op.setOpcode(OpCode.writeAndReload);
      }
      // A queued delete reports 0, the same value File.lastModified gives for a missing file.
      return op.getTimestamp();
    }
    return getFile(key).lastModified();
  }

  public long lastAccessed(K key) {
    return getAccessFile(key).lastModified();
  }

  @Override
  public long fileSize(K key) {
    return getFile(key).length();
  }

  /**
   * @param key
   * @throws CacheException
   */
  @Override
  public long noteAccess(K key, long now) throws CacheException {
    HashedFileSystemBackingStore<K, V>.PendingOp op = pending.get(key);
    // While an op is queued the access file is not touched. A flushed write sets it to the entry
    // file's modification time.
    if (op != null) {
      return op.getTimestamp();
    } else {
      return touchFile(key, now);
    }
  }

  private File getFile(K key) {
    // Paths are cached per key. The hash is taken from getFullyQualifiedKey, by default toString,
    // so two keys with the same string share one file.
    File result = files.get(key);
    if (result == null) {
      byte[] md5 = Md5Util.md5Digest(getFullyQualifiedKey(key));
      File directory = getDirectory(md5);
      String filename = Md5Util.hexifyDigest(md5) + ENTRY_EXTN;
      result = new File(directory, filename);
      files.put(key, result);
    }
    return result;
  }

  private File getAccessFile(K key) {
    File f = getFile(key);
    return getAccessFile(f);
  }

  private File getAccessFile(File f) {
    return new File(f.getAbsolutePath() + ACCESS_EXTN);
  }

  protected String getFullyQualifiedKey(K key) {
    return key.toString();
  }

  private File getDirectory(byte[] md5bytes) {
    File dir = rootDirectory;
    int finishedBits = 0;
    // Bits in the digest are md5bytes.length times 8. No level is added once they are used up, so
    // a depth times width past that gives fewer levels.
    int totalBits = md5bytes.length << 3;
    // With depth 2 and width 10, level one covers bits 0 to 9 and level two bits 10 to 19. Each
    // name has three hex digits: the last digit of level one is 0, 4, 8 or c, and the first digit
    // of level two is 0 to 3.
    for (int i = 0; i < depth && finishedBits < totalBits; i++) {
      StringBuilder sb = new StringBuilder();
      encodeBits(sb, md5bytes, finishedBits);
      finishedBits += width;
      dir = new File(dir, sb.toString());
    }
    return dir;
  }


  /**
   * Encodes <code>width</code> bits of <code>bytes</code>, starting at bit <code>bitOffset</code>, as hexadecimal digits into
   * <code>buffer</code>.
   * 
   * @param buffer
   * @param bytes
   * @param bitOffset
   */
  private void encodeBits(StringBuilder buffer, byte[] bytes, int bitOffset) {
    // Bits are counted from the most significant bit of each byte. Each pass takes the rest of the
    // byte or the rest of the width, zeroes every other bit, and emits each nibble that the range
    // touches, so digits keep their place in the hex hash. For width 10 at offset 0, byte 0 gives
    // two digits and the top two bits of byte 1 give a third.
    int byteIndex = bitOffset >> 3;
    bitOffset -= (byteIndex << 3);
    int done = 0;
    int bytesLength = bytes.length;

    while (done < width) {
      int loBits = 8 - bitOffset;
      int span = Math.min(width - done, loBits);
      int hiBits = bitOffset + span;
      int val = bytes[byteIndex] & 0xff;

      // HI keeps the top hiBits bits and LO keeps the low loBits bits. Together they keep the bits
      // from bitOffset to hiBits minus 1, counted from the top.
      val = val & HI_BIT_MASKS[hiBits];
      val = val & LO_BIT_MASKS[loBits];

      if (bitOffset < 4) {
        buffer.append(hexDigit[val >> 4]);
      }

      if (hiBits > 4) {
        buffer.append(hexDigit[val & 0x0f]);
      }

      byteIndex++;
      // Stops at the end of the digest, so the last level may hold fewer than width bits.
      if (byteIndex >= bytesLength) {
        break;
      }
      done += span;
      bitOffset = 0;
    }
  }

  private static final int[] LO_BIT_MASKS = { 0, 1, 3, 7, 15, 31, 63, 127, 255 };
  private static final int[] HI_BIT_MASKS = { 0, 255 - 127, 255 - 63, 255 - 31, 255 - 15, 255 - 7, 255 - 3, 255 - 1, 255 - 0 };
  private static final char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  /**
   * Called periodically to flush the pending IO operation buffer
   * 
   * @param now
   */
  @Override
  public void onPeriod(long now) {
    flush();
  }

  protected int flush() {
    return pending.flush();
  }

  /* Used to touch the access file for a given key */
  private long touchFile(K key, long now) throws CacheException {
    File file = getAccessFile(key);
    // Parent directories and the access file are created on first access.
    if (!file.exists()) {
      file.getParentFile().mkdirs();
      try {
        file.createNewFile();
      } catch (IOException e) {
        throw new CacheException(e);
      }
    }
    // The returned time is the one the file system recorded, which may be coarser than now. A
    // failed setLastModified is not reported.
    file.setLastModified(now);
    return file.lastModified();
  }

  /* Loads an entry from disk */
  private V loadFromDisk(K key) throws CacheException {
    V result = null;
    File file = getFile(key);
    // A missing or unreadable file is a miss, not an error.
    if (!file.canRead()) {
      return null;
    }
    try {
      ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
      try {
        // The cast is unchecked because V is erased. An object of another type is not caught here;
        // it fails where the caller uses it.
        result = (V) ois.readObject();
      } finally {
        ois.close();
      }
    } catch (Exception ex) {
      String message = "Could not deserialize value for key \"" + key + "\" from " + file;
      if (strict) {
        throw new CacheException(message, ex);
      } else {
        LOG.debug(message, ex);
      }
    }
    return result;
  }

  /* Pending IO operation codes */
  private static enum OpCode {
    none, write, writeAndReload, delete;
  }

  /**
   * A pending IO operation
   */
  private class PendingOp {
    private final K k;
    private final V v;
    private volatile OpCode opcode = OpCode.none;
    private volatile long timestamp;

    private PendingOp(K k, V v, OpCode opcode) {
      this.k = k;
      this.v = v;
      setOpcode(opcode);
    }

    public K getK() {
      return k;
    }

    public V getV() {
      return v;
    }

    public OpCode getOpcode() {
      return opcode;
    }

    public void setOpcode(OpCode opcode) {
      this.opcode = opcode;
      this.timestamp = LightweightClock.getCurrentTime();
    }

    public long getTimestamp() {
      // A queued delete reports 0, matching a missing file.
      return opcode == OpCode.delete ? 0 : timestamp;
    }

    public boolean execute() {
      switch (opcode) {
        case write:
          return write();
        case writeAndReload:
          return writeAndReload();
        case delete:
          return delete();
        default:
          // none has nothing to do and counts as success.
          return true;
      }
    }

    private boolean write() {
      File file = getFile(k);
      // A new entry's hash directories may not exist yet.
      if (!file.exists()) {
        file.getParentFile().mkdirs();
      }
      try {
        ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
          oos.writeObject(v);
        } finally {
          oos.close();
        }
      } catch (NotSerializableException e) {
        String message = "Could not serialize value " + v + " to " + file;
        LOG.debug(message, e);
        // Returning false keeps the op queued, so the write is tried again at the next flush.
        return false;
      } catch (IOException e) {
        String message = "Could not serialize value " + v + " to " + file;
        LOG.debug(message, e);
        return false;
      }
      try {
        // The access time starts equal to the entry file's modification time. A failure here is
        // only logged, and the write still counts as done.
        touchFile(k, file.lastModified());
      } catch (CacheException e) {
        LOG.debug("Unable to create/modify " + getAccessFile(k), e);
      }
      return true;
    }

    private boolean writeAndReload() {
      boolean stored = write();
      if (stored) {
        try {
          // The store receives the copy read back from disk, not v. A reload that throws (strict
          // mode) returns false, which keeps the op queued and repeats the write.
          V reloadedValue = loadFromDisk(k);
          if (reloadedValue != null && store != null) {
            store.add(k, reloadedValue, new HashMap<>());
          }
        } catch (CacheException e) {
          LOG.debug("Unable to reload value for key : " + k);
          return false;
        }
      }
      return stored;
    }

    private boolean delete() {
      File f = getFile(k);
      if (!HashedFileSystemBackingStore.this.delete(f)) {
        LOG.debug("Unable to delete cache file " + f + " for key " + k + ", will retry later");
        setOpcode(OpCode.delete);
        return false;
      }
      return true;
    }
  }

  private class PendingBuffer {
    private ConcurrentHashMap<K, HashedFileSystemBackingStore<K, V>.PendingOp> ops = new ConcurrentHashMap<K, HashedFileSystemBackingStore<K, V>.PendingOp>(
        64, 0.75f, 8);

    private HashedFileSystemBackingStore<K, V>.PendingOp get(K k) {
      return ops.get(k);
    }

    private void put(K k, V v, OpCode code) {
      HashedFileSystemBackingStore<K, V>.PendingOp op = ops.get(k);
      if (op == null) {
        op = new PendingOp(k, v, code);
        // A key already queued is replaced whatever the size. A new key beyond bufferSize is
        // executed at once on the calling thread instead of being queued.
        if (ops.size() < bufferSize) {
          ops.put(k, op);
        } else {
          op.execute();
        }
      } else {
        ops.put(k, new PendingOp(k, v, code));
      }
    }

    private void clear() {
      ops.clear();
    }

    private int flush() {
      int count = 0;
      for (Map.Entry<K, HashedFileSystemBackingStore<K, V>.PendingOp> e : ops.entrySet()) {
        HashedFileSystemBackingStore<K, V>.PendingOp op = e.getValue();
        boolean successful = true;
        if (op != null) {
          successful = op.execute();
        }

        if (successful) {
          K k = e.getKey();
          // Another thread may have queued a newer op for this key while this one ran. remove then
          // returns that newer op, and it is put back so it runs at a later flush.
          HashedFileSystemBackingStore<K, V>.PendingOp removed = ops.remove(k);
          if (removed != null) {
            if (removed != op) {
              ops.put(k, removed);
            }
          }
          // count is the number of ops that succeeded in this pass.
          ++count;
        }
      }
      return count;
    }
  }


  /**
   * Returns a map containing entries useful for debugging the backing store.
   * <ul>
   * <li><b>BACKING_STORE_PATH</b> - the path to the backing store file
   * </ul>
   * 
   * @param key
   * @throws CacheException
   */
  public Map<String, Object> debug(K key) throws CacheException {
    Map<String, Object> result = new HashMap<String, Object>();
    result.put(DEBUG_KEY_BACKING_STORE_PATH, getFile(key).getAbsolutePath());
    return result;
  }
}
