package com.garderen.shared.cache;

/**
 * Interface for classes that can estimate the memory usage of other objects.
 * 
 * This interface is a simple mechanism to provide a client-defined mapping between objects and
 * their estimated memory usage. Like {@link IMemoryUsage}, this value should be in bytes.
 *
 * @param <V> type of object whose memory usage is estimated
 */
public interface IMemoryUsageEstimator<V> {

    /**
     * Gets estimated memory usage for object.
     * 
     * @param v object whose memory usage is sought
     * @return estimated bytes taken up by object
     */
    long memoryUsageInBytes(V v);
    
}
