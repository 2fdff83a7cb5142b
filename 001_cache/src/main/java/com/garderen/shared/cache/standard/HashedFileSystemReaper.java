package com.garderen.shared.cache.standard;

import com.garderen.shared.cache.IPeriodical;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * <p/>
 * Periodic reaper that samples the L2 cache and, when the L2 cache is over its configured limits, deletes entries whose last
 * access is older than a timestamp derived from the sample, until the cache is brought back towards its lo-watermark.
 * <p/>
 * The reaper is initialized with the L2 cache to be reaped.
 * <p/>
 * On each period a random list of sampleSize L2 cache entries is sampled (if the last sample is too old or too small). The list
 * of samples kept by the reaper is sorted ascending on timestamp.
 * <p/>
 * If the L2 cache currently exceeds the hi-watermark, entries accessed no later than the computed maximum deletable timestamp are
 * deleted. Trimming continues while entries remain to be deleted and a newer deletable timestamp can be found in the sample.
 */
public class HashedFileSystemReaper<K, V> implements IPeriodical  {
  private static final Logger LOGGER = Logger.getLogger(HashedFileSystemReaper.class);

  public static final int DEFAULT_BATCH_SCAN_SIZE = 5000;
  public static final int DEFAULT_SAMPLE_SIZE = 400;
  public static final float DEFAULT_HI_WATERMARK = 0.95F;
  public static final float DEFAULT_LO_WATERMARK = 0.80F;
  private static final int UNLIMITED = -1;
  private static final int DEFAULT_MAX_KILOBYTES = UNLIMITED;
  private static final int DEFAULT_MAX_ENTRIES = UNLIMITED;

  // by default we sample every 1 hr
  private static final int DEFAULT_SAMPLING_FREQUENCY = 60 * 60 * 1000;

  // by default we take a good guess of the total number of cache entries every 12 hrs
  private static final long SIZE_ESTIMATION_FREQUENCY = 12 * 60 * 60 * 1000L;


  // if the estimated count differs from the recorded count by more than USE_EST_SIZE_IF_DIFFER_BY % then switch to using the
  // estimated value
  public static final int USE_EST_SIZE_IF_DIFFER_BY = 20;

  private HashedFileSystemBackingStore<K, V> store;

  // batchScanSize is the number of 'scans' that we need to run before we pause for a little bit
  private int batchScanSize = DEFAULT_BATCH_SCAN_SIZE;
  // sampleSize is the size of the number of samples that we are going to draw against the L2 cache
  private int sampleSize = DEFAULT_SAMPLE_SIZE;
  // hiWatermark is the percentage threshold above which the reaper will seek to lower the size of the L2 cache to loWatermark
  private float hiWatermark = DEFAULT_HI_WATERMARK;
  // loWatermark is the percentage threshold down to which the reaper trims the L2 cache
  private float loWatermark = DEFAULT_LO_WATERMARK;
  // maxKilobytes is the maximum size of the L2 cache to set
  private int maxKilobytes = DEFAULT_MAX_KILOBYTES;
  // maxEntries is the maximum number of entries allowed in the L2 cache
  private int maxEntries = DEFAULT_MAX_ENTRIES;

  // sampling frequency of the L2 cache
  private long samplingFrequency = DEFAULT_SAMPLING_FREQUENCY;

  // cache statistics recorded as L2CacheInfo, used by the reaper to determine if trimming is possible
  private List<L2CacheInfo> sampleCacheInfo = new ArrayList<L2CacheInfo>();
  // the last sample time of the L2 cache
  private long lastSampleTime = 0;

  // last time a estimate of the file system succeeded
  private long lastSizeEstimateTime = 0;

  // number of disk operations occurred since last sleep of trimmer thread
  private int scanCount = 0;

  // loWatermarkCount is the count threshold at which the trimmer should stop deleting, computed from loWatermark
  private int loWatermarkCount;
  // hiWatermarkCount is the count threshold at which the reaper will seek to reduced L2 cache size below loWatermarkCount
  private int hiWatermarkCount;
  // loWatermarkSizeInKb is the kilobyte size threshold at which the trimmer should stop deleting, computed from loWatermark
  private int loWatermarkSizeInKb;
  // hiWatermarkSizeInKb is the kilobyte size threshold at which the reaper will seek to reduced L2 cache size below loWatermarkSizeInKb
  private int hiWatermarkSizeInKb;
  // numToDelete is the total number of entries that the trimmer has to delete
  private int numToDelete = 0;
  // represents the most recent timestamp beyond which the trimmer will not delete entries after
  private long maxDeletableTimestamp = Long.MAX_VALUE;

  private Random random = new Random();
  // used by estimateCacheSize() to track progress
  private int leafDirsVisited = 0;
  Map<String, FilePlus> dirMap;
  private SimpleStat levelStats[];
  // currently, estimated and sampled number of files in L2 cache
  private int currCount;
  // currently, estimated and sampled size in Kilobytes of L2 cache
  private int currSizeInKb;
  // max number of milli-sec to sleep when pause
  private int maxBatchSleepTime = 500;
  // index into sampleCacheInfo of the sample whose timestamp is the max deletable timestamp
  private int sampleIdx;

  private static final FileFilter ACCESS_FILE_FILTER = new FileFilter() {
    public boolean accept(File pathname) {
      return pathname.getAbsolutePath().endsWith(HashedFileSystemBackingStore.ACCESS_EXTN);
    }
  };

  public static final FileFilter ENTRY_FILE_FILTER = new FileFilter() {
    public boolean accept(File pathname) {
      return pathname.getAbsolutePath().endsWith(HashedFileSystemBackingStore.ENTRY_EXTN);
    }
  };

  public HashedFileSystemReaper(HashedFileSystemBackingStore<K, V> store) {
    this.store = store;
  }

  public void setSampleSize(int sampleSize) {
    this.sampleSize = sampleSize;
  }

  public void setHiWatermark(float hiWatermark) {
    this.hiWatermark = hiWatermark;
  }

  public void setLoWatermark(float loWatermark) {
    this.loWatermark = loWatermark;
  }

  public void setMaxKilobytes(int maxKilobytes) {
    this.maxKilobytes = maxKilobytes;
  }

  public void setMaxEntries(int maxEntries) {
    this.maxEntries = maxEntries;
  }

  public void onPeriod(long now) {
    try {
      // Thresholds are recomputed every period, so setter changes take effect at the next one.
      initEnv();
      boolean sampled = sampleL2Cache(false, now);
      // Limits are enforced only with a full sample, so a cache with fewer than sampleSize entries
      // having an access time is never trimmed.
      if (sampleCacheInfo.size() >= sampleSize) {
        enforceCacheLimit(sampled, now);
      } else {
        if ((sampleCacheInfo.size() == 0) && LOGGER.isTraceEnabled()) {
          LOGGER.trace("sampleCacheInfo.size()=0");
        }
      }
    } catch (Throwable t) {
      // Any failure, errors included, is logged here, so onPeriod never throws.
      LOGGER.error(t.getMessage(), t);
    }
  }

  private void initEnv() throws Exception {

    // scanCount restarts each period, so the first sleep comes after batchScanSize visits in this
    // period.
    scanCount = 0;

    if (isMaxEntriesSet()) {
      // The lo count never falls below twice sampleSize unless that exceeds maxEntries; then it
      // falls back to half of maxEntries. For example, maxEntries 10000 at 0.8 gives 8000, while
      // maxEntries 500 gives 800, which is over the limit, so the result is 250.
      loWatermarkCount = Math.max((int) (maxEntries * loWatermark), sampleSize << 1);
      if ((loWatermarkCount <= 0) || (loWatermarkCount > maxEntries)) {
        loWatermarkCount = maxEntries >> 1;
      }
      // The hi count stays at least sampleSize above the lo count and is capped at maxEntries. For
      // example, 10000 gives max(9500, 8400) = 9500, and 1000 gives max(950, 1200), capped to
      // 1000.
      hiWatermarkCount = Math.max((int) (maxEntries * hiWatermark), loWatermarkCount + sampleSize);
      if ((hiWatermarkCount <= 0) || (hiWatermarkCount > maxEntries)) {
        hiWatermarkCount = maxEntries;
      }
    }

    if (isMaxKilobytesSet()) {
      // Unlike the count, the size lo-watermark has no floor tied to sampleSize.
      loWatermarkSizeInKb = (int) (maxKilobytes * loWatermark);
      if ((loWatermarkSizeInKb <= 0) || (loWatermarkSizeInKb > maxKilobytes)) {
        loWatermarkSizeInKb = maxKilobytes >> 1;
      }
      // The hi size stays at least sampleSize * 32 KB above the lo size, which is 12800 KB with
      // the default sample. For example, maxKilobytes 100000 gives lo 80000 and hi max(95000,
      // 92800) = 95000.
      hiWatermarkSizeInKb = Math.max((int) (maxKilobytes * hiWatermark), loWatermarkSizeInKb + (sampleSize << 5));
      if ((hiWatermarkSizeInKb <= 0) || (hiWatermarkSizeInKb > maxKilobytes)) {
        hiWatermarkSizeInKb = maxKilobytes;
      }
    }

  }

  /**
   * If forceSampling is true, the last sample is older than samplingFrequency ms or the last sample is smaller than sampleSize,
   * take a sample of sampleSize files at random from the L2 cache.
   *
   * @param now            - current time in ms
   * @return true - actually performed sampling; false - no sampling is performed
   */
  private boolean sampleL2Cache(boolean forceSampling, long now) throws Exception {

    boolean sampled = false;

    // Math.abs makes a clock that moved backwards count as elapsed time too.
    if (forceSampling
        || (Math.abs(now - lastSampleTime) > samplingFrequency)
        || (sampleCacheInfo.size() < sampleSize)) {
      if (LOGGER.isTraceEnabled()) {
        if (forceSampling) {
          LOGGER.trace("taking " + sampleSize + " samples of L2Cache (forced)");
        } else {
          if (sampleCacheInfo.size() < sampleSize) {
            LOGGER.trace("taking " + sampleSize + " samples of L2Cache (last sample size below expected size)");
          } else {
            LOGGER.trace("taking " + sampleSize + " samples of L2Cache (last sample taken over " +
                samplingFrequency + "ms ago)");
          }
        }
      }
      File[] topLevelFiles = store.getRootDirectory().listFiles();
      // If the root cannot be listed, the previous sample and lastSampleTime are kept and false is
      // returned.
      if (topLevelFiles != null) {
        sampleCacheInfo.clear();
        long b4CollectCacheSampleStat = System.currentTimeMillis();
        collectCacheSampleStat(topLevelFiles, 1);
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("collectCacheSampleStat elapsed time: " + (System.currentTimeMillis() - b4CollectCacheSampleStat) + "ms");
        }
        // The order must stay ascending: the cutoff index and isTrimmingPossible read older
        // entries at lower positions.
        Collections.sort(sampleCacheInfo, L2CacheInfo.AscendingTimestampComparator);
        lastSampleTime = now;
        estimateCacheSize(false, now);
        sampled = true;
      }
    }

    return sampled;
  }

  private void enforceCacheLimit(boolean sampled, long now) throws Exception {

    if (isL2CacheOverLimit()) {
      try {
        // must take another sample if current sampled is not forced
        sampled = sampleL2Cache(!sampled, now);
        if (isL2CacheOverLimit()) {
          computeL2CacheTrimTarget(now);
          boolean canTrim = true;
          while (numToDelete > 0 && canTrim) {
            // This is cleared before each pass so that, if trimming throws, the finally block
            // re-samples the trimmed tree.
            sampled = false;
            int deleteTarget = numToDelete;
            File[] topLevelFiles = store.getRootDirectory().listFiles();
            trimL2Cache(topLevelFiles, 1);
            int numDeleted = deleteTarget - numToDelete;
            if (LOGGER.isInfoEnabled()) {
              LOGGER.info("deleted " + numDeleted + " entries");
            }
            // The next cutoff is chosen from entries that survived this pass. numToDelete is not
            // recomputed; it only drops as entries go.
            sampled = sampleL2Cache(true, now);
            if (numToDelete > 0) {
              // Another pass runs only if the new sample offers a newer cutoff.
              canTrim = isTrimmingPossible(now);
            }
          }
          if (numToDelete > 0) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("stop trimming because we couldn't find enough entries to delete. " +
                  numToDelete + " entries above lo-watermark untrimmed.");
            }
          }
        }
      } finally {
        if (!sampled) {
          // cache had been trimmed, but not sampled. Needs to re-sample in case abort happened in above steps
          sampleL2Cache(true, now);
        }
      }
    }
  }

  /**
   * Traverse the L2 cache to collect a random list of cache entries with supporting info (timestamp and size).
   */
  private void collectCacheSampleStat(File[] files, int level) {
    if (files == null || files.length == 0) {
      return;
    }

    int count = files.length;
    // Starting at a random child and wrapping around visits each child at most once while varying
    // the start. Entries within a leaf are taken in listing order.
    int idx = random.nextInt(count);
    boolean isLeafDir = (level == store.getDepth());
    for (int i = 0; i < count; i++) {
      if (isLeafDir) {
        collectLeafDirStat(files[idx]);
      } else {
        File[] filesOfInterest = files[idx].listFiles();
        collectCacheSampleStat(filesOfInterest, level + 1);
      }
      // This is checked after each child, since a deeper call may have filled the sample.
      if (sampleCacheInfo.size() >= sampleSize) {
        break;
      }
      if (++idx >= count) {
        idx = 0;
      }
    }
  }

  /**
   * Use estimation method to estimate cache size if forced, or if the time since the last successful estimation is greater than
   * threshold and the sample is complete
   *
   * @param now            - current time in ms
   */
  private void estimateCacheSize(boolean forceEstimate, long now) {
    // initialization
    // if estimated recently, skip for now
    long sinceLastInvocation = now - lastSizeEstimateTime;
    if (!forceEstimate) {
      if (sinceLastInvocation < SIZE_ESTIMATION_FREQUENCY) {
        if (LOGGER.isTraceEnabled()) {
          long nextInvocation = lastSizeEstimateTime + SIZE_ESTIMATION_FREQUENCY;
          LOGGER.trace(new StringBuilder(256)
              .append("no need to estimateCacheSize; last invocation was ")
              .append(new Date(lastSizeEstimateTime))
              .append("; next invocation is around ")
              .append(new Date(nextInvocation))
              .append("; ")
              .append(sinceLastInvocation)
              .append("ms since last invocation"));
        }
        return;
      }

      if (sampleCacheInfo.size() < sampleSize) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(new StringBuilder(128)
              .append("cannot estimateCacheSize because sampleCacheInfo.size()=")
              .append(sampleCacheInfo.size())
              .append(" < sampleSize=")
              .append(sampleSize)
              .append(", last invocation was ")
              .append(new Date(lastSizeEstimateTime)));
        }
        return;
      }
    }

    // estimation algorithm
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("start estimateCacheSize forceEstimate=" + forceEstimate);
    }
    initEstCacheDirStats();
    leafDirsVisited = 0;

    int iterationCount = 0;
    int maxIteration = sampleSize << 1;
    File cacheRoot = store.getRootDirectory();
    FilePlus root = new FilePlus(cacheRoot, null);
    // Maps each path to its node, so listings and counted flags persist across the walks of one
    // estimate.
    dirMap = new HashMap<String, FilePlus>(maxIteration);
    dirMap.put(cacheRoot.getPath(), root);
    try {
      // Each iteration is one random walk from root to leaf, with at most 2 * sampleSize - 1
      // walks. Revisited leaves add nothing, so a tree with fewer than sampleSize leaves never
      // yields a result.
      while (leafDirsVisited < sampleSize && (++iterationCount < maxIteration)) {
        getLeafNodeStats(root, 0);
      }

      if (leafDirsVisited >= sampleSize && sampleCacheInfo != null && sampleCacheInfo.size() >= sampleSize) {
        // The time is recorded only on success, so a failed estimate is retried at the next
        // sample.
        lastSizeEstimateTime = now;
        replaceCacheCountWithEstDataAsNeeded(now);
      } else {
        if (LOGGER.isDebugEnabled()) {
          StringBuilder strBuf = new StringBuilder(128);
          strBuf.append("finished estimateCacheSize without new result.");
          strBuf.append(" leafDirsVisited=").append(leafDirsVisited);
          if (sampleCacheInfo != null) {
            strBuf.append(" sampleCacheInfo.size()=").append(sampleCacheInfo.size());
          } else {
            strBuf.append(" sampleCacheInfo=null");
          }
          LOGGER.debug(strBuf);
        }
      }
    } finally {
      // The per-estimate structures are dropped even when the walk throws.
      dirMap = null;
      levelStats = null;
    }
  }

  /**
   * Determine if the current L2 cache size has gone over the hi-watermark
   *
   * @return true if the cache is over its hi-watermark, false otherwise.
   */
  private boolean isL2CacheOverLimit() {
    // currCount and currSizeInKb are set only by a successful estimate and lowered by deletions,
    // so before the first estimate both are 0 and the cache never reads as over limit.
    boolean isCountOverLimit = false;
    boolean isSizeOverLimit = false;

    if (isMaxEntriesSet()) {
      // Deletions subtract from an estimated figure and can go below zero.
      if (currCount < 0) {
        currCount = 0;
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("approximate currCount=" + currCount);
      }

      // Only strictly above the hi-watermark counts; either the count or the size limit alone
      // triggers trimming.
      if (currCount > hiWatermarkCount) {
        isCountOverLimit = true;
      }
    }

    if (isMaxKilobytesSet()) {
      if (currSizeInKb < 0) {
        currSizeInKb = 0; // reset when out of whack
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("approximate currSizeInKb=" + currSizeInKb);
      }

      if (currSizeInKb > hiWatermarkSizeInKb) {
        isSizeOverLimit = true;
      }
    }

    if (LOGGER.isDebugEnabled()) {
      if (isMaxEntriesSet() && isCountOverLimit) {
        LOGGER.debug(new StringBuilder("L2 cache over limit: count/hiWatermark/loWatermark=")
            .append(currCount)
            .append('/')
            .append(hiWatermarkCount)
            .append('/')
            .append(loWatermarkCount));
      }
      if (isMaxKilobytesSet() && isSizeOverLimit) {
        LOGGER.debug(new StringBuilder("L2 cache over limit: sizeInKb/hiWatermark/loWatermark=")
            .append(currSizeInKb)
            .append('/')
            .append(hiWatermarkSizeInKb)
            .append('/')
            .append(loWatermarkSizeInKb));
      }
    }

    return isCountOverLimit || isSizeOverLimit;
  }

  /**
   * Whether the user wants to restrict cache size in terms of number of entries
   */
  private boolean isMaxEntriesSet() {
    // UNLIMITED is -1, so 0 counts as set; with maxEntries 0 both count watermarks become 0.
    return maxEntries > UNLIMITED;
  }

  /**
   * Whether the user wants to restrict cache size in terms of total disk space occupied.
   */
  private boolean isMaxKilobytesSet() {
    return maxKilobytes > UNLIMITED;
  }

  /**
   * Identify the number of objects that need to be trimmed from the L2 cache.
   *
   * @param now - the time used to calculate the max timestamp beyond which we do not delete entries after.
   */
  private void computeL2CacheTrimTarget(long now) throws Exception {

    int sampleCount = sampleCacheInfo.size();
    // The exception ends this enforcement; the finally block in enforceCacheLimit then re-samples.
    if (sampleCount == 0) {
      throw new Exception("sampleCount = 0");
    }

    computeMaxDeletableTimestamp(now);

    numToDelete = 0;

    if (isMaxEntriesSet()) {
      // This is the number of entries above the lo count, e.g. 12000 - 8000 = 4000.
      numToDelete = currCount - loWatermarkCount;
      if (numToDelete < 0) numToDelete = 0; // not over limit after all
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("based on maxEntriesSet numToDelete=" + numToDelete);
      }
    }

    if (isMaxKilobytesSet()) {
      int avgSizeInKb = getSampleCacheAvgSizeInKb();
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("sample cache avg size in Kb=" + avgSizeInKb);
      }

      // The excess size, turned into entries at the average size and rounded down; e.g. (100000 -
      // 80000) / 4 = 5000. The larger of the two targets wins.
      int excessBasedOnSize = (currSizeInKb - loWatermarkSizeInKb) / avgSizeInKb;
      if (excessBasedOnSize > numToDelete) {
        numToDelete = excessBasedOnSize;
        int minCount = sampleSize << 1;
        // This applies only when the size target wins. For example, currCount 5500 with minCount
        // 800 caps the target at 4700.
        if (currCount - numToDelete < minCount) { // make sure at least minCount entries remain
          numToDelete = (currCount > minCount) ? (currCount - minCount) : 0;
        }
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("based on maxBytesSet numToDelete=" + numToDelete);
        }
      }
    }
  }

  private void trimL2Cache(File[] files, int level) {
    if (files == null || files.length == 0) {
      return;
    }

    int count = files.length;
    int idx = random.nextInt(count);
    boolean isLeafDir = (level == store.getDepth());
    for (int i = 0; i < count; i++) {
      if (isLeafDir) {
        deleteEligibleEntries(files[idx]);
      } else {
        File[] filesOfInterest = files[idx].listFiles();
        if (filesOfInterest != null && filesOfInterest.length > 0) {
          trimL2Cache(filesOfInterest, level + 1);
        }
      }
      // This removes a child directory left empty; list() returns null for a plain file, so files
      // are not removed here.
      String[] dirListing = files[idx].list();
      if (dirListing != null && dirListing.length == 0) {
        files[idx].delete();
      }
      // The same check at each recursion level unwinds the walk once the target or the sampleSize
      // floor is reached.
      if (numToDelete <= 0 || currCount <= sampleSize) {
        break;
      }

      // below section is to reduce disk access spikes
      if (scanCount++ >= batchScanSize) {
        try {
          Thread.sleep(100 + random.nextInt(maxBatchSleepTime));
        } catch (InterruptedException e) {
          LOGGER.info(e);
          // scanCount is not reset here, so each enclosing level's next sleep throws at once on
          // the restored flag and returns too.
          Thread.currentThread().interrupt();
          return;
        }
        scanCount = 0;
      }

      if (++idx >= count) {
        idx = 0;
      }
    }
  }

  /**
   * Returns true if objects are currently available for trimming, false otherwise.
   *
   * @param now - used to recompute the max eligible timestamp of the files to be considered for trimming
   * @return true if the files in the L2 cache are eligible for trimming. false otherwise.
   */
  private boolean isTrimmingPossible(long now) throws Exception {
    // This matches the floor in trimL2Cache and deleteEligibleEntries: trimming stops at
    // sampleSize entries.
    if (currCount <= sampleSize) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("trimming not allowed: currCount=" + currCount + " <= sampleSize=" + sampleSize);
      }
      return false;
    }
    if (sampleCacheInfo.size() < sampleSize) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("trimming not allowed: sampleCacheInfo.size()=" + sampleCacheInfo.size() + " < sampleSize=" + sampleSize);
      }
      return false;
    }

    int maxSampleIdx = sampleCacheInfo.size() - 1;
    if (sampleIdx >= maxSampleIdx) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("couldn't find enough files to delete");
      }
      return false;
    }

    // sampleIdx still holds the previous cutoff's position; reading it from the fresh sample shows
    // whether that position now maps to a newer access time.
    long proposedMaxDeletableTimestamp = sampleCacheInfo.get(sampleIdx).getTimestamp();

    if (proposedMaxDeletableTimestamp > maxDeletableTimestamp) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("change maxDeletableTimestamp");
      }
      computeMaxDeletableTimestamp(now);
      return true;
    }

    return false;

  }

  /**
   * Collect cache entry and its last access time from the given leaf directory. Each sample is added to the sampleCacheInfo list.
   * The method will terminate when the number of samples collected hits sampleSize.
   */
  private void collectLeafDirStat(File leafDir) {
    // each leaf directory is where we store file entry and its .access file
    File[] entryList = leafDir.listFiles(ENTRY_FILE_FILTER);
    if (entryList == null) {
      return;
    }
    int numberOfSamples = sampleCacheInfo.size();
    for (File f : entryList) {
      // determine when was it last accessed
      File accessFile = new File(f.getAbsolutePath() + HashedFileSystemBackingStore.ACCESS_EXTN);
      // lastModified() returns 0 for a missing or unreadable access file; such entries stay out of
      // the sample.
      long ts = accessFile.lastModified();
      if (ts > 0) {
        long sizeInKb;
        sizeInKb = roundToKb(f.length());
        if (sizeInKb > Integer.MAX_VALUE) {
          sizeInKb = Integer.MAX_VALUE;
        }
        sampleCacheInfo.add(new L2CacheInfo(ts, (int) sizeInKb));
        numberOfSamples++;

        // The count includes samples taken from earlier leaves.
        if (numberOfSamples >= sampleSize) {
          //if we've collected all of our samples, then we're done.
          return;
        }
      }
    }
  }

  private void initEstCacheDirStats() {
    int size = store.getDepth() + 1;
    levelStats = new SimpleStat[size];
    for (int i = 0; i < size; i++) {
      levelStats[i] = new SimpleStat();
    }
  }

  private void getLeafNodeStats(FilePlus f, int level) {
    int expectedDirectoryDepth = store.getDepth();
    if (level == expectedDirectoryDepth) { // reach bottom of the directory tree
      addLeafNodeStats(f);
    } else {
      File[] children = f.getChildren();
      // A null listing ends the walk without counting anything.
      if (children != null) {
        int childrenCount = children.length;
        if (childrenCount > 0) {
          File child = f.getChild(random.nextInt(childrenCount));
          int descendantLevel = level + 1;
          FilePlus descendantDir = dirMap.get(child.getPath());
          if (descendantDir == null) {
            descendantDir = new FilePlus(child, f);
            descendantDir.setSiblingCount(childrenCount);
            dirMap.put(child.getPath(), descendantDir);
          }
          getLeafNodeStats(descendantDir, descendantLevel);
        } else {
          // An empty directory above leaf depth counts as a leaf; the padded deeper levels add
          // zero fan-out and pull those averages down.
          addLeafNodeStats(f);
        }
      }
    }
  }

  /**
   * If the estimated entry count differs by more than USE_EST_SIZE_IF_DIFFER_BY % from currCount then the estimated count and
   * size will be used
   *
   * @param estimateCacheSizeStart - start time used to report the elapsed time
   */
  private void replaceCacheCountWithEstDataAsNeeded(long estimateCacheSizeStart) {
    float estNumEntries = 1F;
    for (SimpleStat levelStat : levelStats) {
      // The product of the average fan-out at each level is the estimated entry count. For
      // example, at depth 2, 16 root children, 16 per middle directory and 10 entries per leaf
      // give 2560.
      estNumEntries *= levelStat.getAverage();
    }

    // now estimate the total disk usage
    long estTotalSize = 0;
    // Each sample stands for estNumEntries / sampleCount entries; e.g. 400 samples of 4 KB and
    // 2560 entries give 10240 KB.
    float filesPerSegment = estNumEntries / sampleCacheInfo.size();
    for (L2CacheInfo cacheInfo : sampleCacheInfo) {
      estTotalSize += (cacheInfo.getSizeInKb() * filesPerSegment);
    }

    int estNumFilesInt = (int) estNumEntries;
    int estTotalSizeInt = (int) estTotalSize;

    int recordedNumEntries = currCount;
    // This avoids dividing by zero; any estimate of at least sampleSize then far exceeds the
    // threshold.
    if (recordedNumEntries == 0) recordedNumEntries = 1;

    // Estimates below sampleSize never replace the recorded figures.
    if (estNumFilesInt >= sampleSize) {
      // if diff between estimated and recorded is greater than USE_EST_SIZE_IF_DIFFER_BY % then use the estimated size instead
      float diff = Math.abs(100.0F * (estNumFilesInt - recordedNumEntries) / recordedNumEntries);
      if (diff > USE_EST_SIZE_IF_DIFFER_BY) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("switched to estimated size because diff is " + diff + '%');
        }
        currCount = estNumFilesInt;
        currSizeInKb = estTotalSizeInt;
      } else {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(new StringBuilder()
              .append("did not switch to estimated size because diff is ")
              .append(diff)
              .append("% <= ")
              .append(USE_EST_SIZE_IF_DIFFER_BY)
              .append('%')
              .toString());
        }
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(new StringBuilder(128)
          .append("estimateCacheSize: count=")
          .append(estNumFilesInt)
          .append("; sizeInKb=")
          .append(estTotalSizeInt)
          .append("; elapsed=")
          .append(System.currentTimeMillis() - estimateCacheSizeStart)
          .append("ms"));
    }
  }

  /**
   * Compute timestamp beyond which we do not remove items
   *
   * @param now - the start time of the current periodic monitor call
   */
  private void computeMaxDeletableTimestamp(long now) {
    int sampleCacheInfoSize = sampleCacheInfo.size();
    if (sampleCacheInfoSize == 0) {
      // With no sample, the cutoff is now truncated to a whole second; e.g. 1234567 becomes
      // 1234000.
      maxDeletableTimestamp = 1000 * (now / 1000);
    } else {
      float proposedNewLoWatermark = loWatermark;

      if (isMaxEntriesSet()) {
        if (currCount > this.maxEntries) {
          // If the cache holds more entries than allowed, keep only loWatermarkCount / currCount
          // of them; for example, 8000 / 12000 keeps about 0.667. The smallest proposed fraction
          // wins.
          float newLoWatermark = (float) loWatermarkCount / (float) currCount;
          if (newLoWatermark < proposedNewLoWatermark) {
            proposedNewLoWatermark = newLoWatermark;
          }
        }
      }

      if (isMaxKilobytesSet()) {
        int avgSizeInKb = getSampleCacheAvgSizeInKb();

        // This local shadows the field: it is the entry count that fits in maxKilobytes at the
        // sampled average size, e.g. 100000 / 4 = 25000.
        long maxEntries = maxKilobytes / avgSizeInKb;
        if (currCount > maxEntries) {
          // The lo-watermark size in entries, divided by currCount, gives the fraction to keep;
          // e.g. 80000 / 4 / 30000 = 0.667.
          float newLoWatermark = (float) loWatermarkSizeInKb / (float) avgSizeInKb / (float) currCount;
          if (newLoWatermark < proposedNewLoWatermark) {
            proposedNewLoWatermark = newLoWatermark;
          }
        }
      }

      // This floor keeps at most 95% of the sample before the cutoff.
      if (proposedNewLoWatermark < 0.05f) {
        proposedNewLoWatermark = 0.05f;
      }

      if (proposedNewLoWatermark < loWatermark) {
        // The sample is sorted oldest first, so this index marks the newest deletable access time.
        // For example, 400 samples and a watermark of 0.667 give ceil(400 * 0.333) = 134, which
        // puts roughly the oldest third of the sample at or before the cutoff.
        sampleIdx = (int) Math.ceil((double) sampleCacheInfoSize * (1 - proposedNewLoWatermark));
      } else {
        // Without a tighter watermark, the cut lies at (1.1 - loWatermark) of the sample, which is
        // about the oldest 30% with the default 0.8.
        sampleIdx = (int) Math.ceil((double) sampleCacheInfoSize * (1.1f - loWatermark));
      }

      // At the last index, isTrimmingPossible finds no newer cutoff to advance to.
      if (sampleIdx >= sampleCacheInfoSize) {
        sampleIdx = sampleCacheInfoSize - 1;
      } else if (sampleIdx < 0) {
        sampleIdx = 0;
      }

      L2CacheInfo targetSample = sampleCacheInfo.get(sampleIdx);

      maxDeletableTimestamp = targetSample.getTimestamp();

      if (LOGGER.isDebugEnabled()) {
        int last = sampleCacheInfoSize - 1;
        StringBuilder sb = new StringBuilder(150);
        sb.append("sampleCacheInfo time [first:0]/[target:").append(sampleIdx).append("]/[last:").append(last).append("]=");
        sb.append(sampleCacheInfo.get(0).getTimestamp()).append('/');
        sb.append(new Date(maxDeletableTimestamp)).append('/');
        sb.append(new Date(sampleCacheInfo.get(last).getTimestamp()));
        LOGGER.debug(sb);
      }
    }
  }

  private int getSampleCacheAvgSizeInKb() {
    int totalSizeInKb = 0;
    for (L2CacheInfo aSampleCacheInfo : sampleCacheInfo) {
      totalSizeInKb += aSampleCacheInfo.getSizeInKb();
    }
    // The sample must be non-empty. The floor of 1 below keeps callers from dividing by zero when
    // entries average under 1 KB.
    int avgSizeInKb = totalSizeInKb / sampleCacheInfo.size();
    return avgSizeInKb != 0 ? avgSizeInKb : 1;
  }

  /**
   * Delete cache entries in the given leaf directory. Skip cache entries that are accessed after maxDeletableTimestamp.
   */
  private void deleteEligibleEntries(File leafDir) {
    List<File> entryList = getDeletableCacheEntries(leafDir);
    if (entryList == null) {
      return;
    }
    int nEntries = entryList.size();
    if (nEntries > 0) {
      int szDeletedInKb = deleteFiles(entryList.toArray(new File[nEntries]));
      // The counts drop by every candidate, but the size drops only by files that still existed. A
      // leaf is processed whole, so numToDelete can go below zero.
      numToDelete -= nEntries;
      currCount -= nEntries;
      currSizeInKb -= szDeletedInKb;
      if ((numToDelete <= 0) || (currCount <= sampleSize)) {
        return;
      }
    }
  }

  private void addLeafNodeStats(FilePlus leafNode) {

    // Each leaf contributes only once per estimate, however often walks reach it.
    if (!leafNode.hasBeenCounted()) {

      leafNode.setCounted(true);

      List<FilePlus> genealogy = genealogy(leafNode);
      int index = 0;
      for (FilePlus f : genealogy) {
        // genealogy always returns depth + 1 elements, the size of levelStats.
        levelStats[index++].add(f != null ? f.getChildrenCount() : 0);
      }
      leafDirsVisited++;
    }
  }

  private List<File> getDeletableCacheEntries(File leafDir) {
    if (leafDir == null) return null;

    File[] files = leafDir.listFiles(ACCESS_FILE_FILTER);
    if (files == null) return null;

    List<File> fileList = new ArrayList<File>(files.length);

    for (File f : files) {
      // The access file's modification time is the entry's last access; the cutoff itself is
      // inclusive.
      if (f.lastModified() <= maxDeletableTimestamp) {
        String s = f.getAbsolutePath();
        File entryFile = new File(s.substring(0, s.length() - HashedFileSystemBackingStore.ACCESS_EXTN.length()));
        fileList.add(entryFile);
      }
    }

    return fileList;
  }

  /**
   * Delete the list of files passed in
   *
   * @param files - list of files to delete
   * @return the number of kilobytes deleted
   */
  private int deleteFiles(File... files) {
    if (files == null) return 0;

    int sizeInKb = 0;

    for (File file : files) {
      if (file.exists()) {
        sizeInKb += roundToKb(file.length());
        deleteFile(file);
      }
    }

    return sizeInKb;
  }

  /**
   * Walk up the family tree
   */
  private List<FilePlus> genealogy(FilePlus f) {
    List<FilePlus> genList = new ArrayList<FilePlus>();

    FilePlus currDir = f;
    while (currDir != null) {
      genList.add(currDir);
      currDir = currDir.getParent();
    }

    Collections.reverse(genList);

    int depth = store.getDepth();
    // fill the rest of the list with nulls to standardize for easier math and indexing
    for (int i = genList.size(); i <= depth; i++) {
      genList.add(null);
    }

    return genList;
  }

  /**
   * Round the given number of bytes up to the nearest kilobyte, at least 1
   */
  public static int roundToKb(long length) {
    // The size rounds up to whole kilobytes, at least 1: 0 and 1024 bytes give 1, and 1025 bytes
    // give 2.
    return Math.max(1, (int) ((length + 1023) >> 10));
  }

  private void deleteFile(File file) {
    store.delete(file);
  }

  // ---
  // class definitions used within HashedFileSystemReaper

  /**
   * Simple Object Wrapper used to hold the last access time of a L2 cache entry and its size info
   */
  private static class L2CacheInfo {
    private final long ts;
    private final int sizeInKb;
    private final int hashCode;

    public final static Comparator<L2CacheInfo> AscendingTimestampComparator = new TimestampComparator();
    public final static Comparator<L2CacheInfo> DescendingTimestampComparator =
        Collections.reverseOrder(AscendingTimestampComparator);
    public final static Comparator<L2CacheInfo> AscendingSizeComparator = new SizeComparator();
    public final static Comparator<L2CacheInfo> DescendingSizeComparator = Collections.reverseOrder(AscendingSizeComparator);

    public L2CacheInfo(long ts, int sizeInKb) {
      this.ts = ts;
      this.sizeInKb = sizeInKb;
      this.hashCode = getHashCode();
    }

    public long getTimestamp() {
      return ts;
    }

    public int getSizeInKb() {
      return sizeInKb;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      L2CacheInfo that = (L2CacheInfo) o;

      if (sizeInKb != that.sizeInKb) return false;
      if (ts != that.ts) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return hashCode;
    }

    private int getHashCode() {
      // The hash is precomputed since both fields are final; it uses the same fields as equals.
      int result = (int) (ts ^ (ts >>> 32));
      result = 31 * result + sizeInKb;
      return result;
    }

    private static class TimestampComparator implements Comparator<L2CacheInfo> {
      public int compare(L2CacheInfo o1, L2CacheInfo o2) {
        // This compares explicitly rather than subtracting, since a long difference does not fit
        // an int result.
        return o1.ts > o2.ts ? 1 : (o1.ts < o2.ts ? -1 : 0);
      }
    }

    private static class SizeComparator implements Comparator<L2CacheInfo> {
      public int compare(L2CacheInfo o1, L2CacheInfo o2) {
        return o1.sizeInKb > o2.sizeInKb ? 1 : (o1.sizeInKb < o2.sizeInKb ? -1 : 0);
      }
    }
  }

  /**
   * Node of the estimate's random walk: a directory, its parent and its listing, which is cached
   * on first use.
   */
  private static final class FilePlus {
    private File f;
    private FilePlus parent;
    private File[] children;
    private int siblingCount;
    private boolean counted = false;

    public FilePlus(File f, FilePlus parent) {
      this.f = f;
      this.parent = parent;
    }

    public FilePlus getParent() {
      return parent;
    }

    public File getFile() {
      return f;
    }

    public File[] getChildren() {
      if (children == null) {
        // an entry's access file is no entry of its own
        children = f.listFiles(file -> !ACCESS_FILE_FILTER.accept(file));
      }
      return children;
    }

    public int getChildrenCount() {
      getChildren();
      return children != null ? children.length : 0;
    }

    public File getChild(int i) {
      int childrenCount = getChildrenCount();
      // The modulo keeps any index in range.
      return childrenCount != 0 ? children[i % childrenCount] : null;
    }

    public void setSiblingCount(int siblingCount) {
      this.siblingCount = siblingCount;
    }

    public int getSiblingCount() {
      return siblingCount;
    }

    public boolean hasBeenCounted() {
      return counted;
    }

    public void setCounted(boolean counted) {
      this.counted = counted;
    }
  }

  private static final class SimpleStat {
    private long total = 0;
    private int count = 0;
    private float average = 0;

    public synchronized void add(long value) {
      total += value;
      ++count;
      // The average is 0 before the first add, so a level with no values would make the product
      // estimate 0.
      average = (float) total / (float) count;
    }

    public long getTotal() {
      return total;
    }

    public int getCount() {
      return count;
    }

    public float getAverage() {
      return average;
    }
  }
}
