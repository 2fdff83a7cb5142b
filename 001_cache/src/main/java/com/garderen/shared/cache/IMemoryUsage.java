package com.garderen.shared.cache;

/**
 * Interface for classes that can estimate their own memory usage.
 * 
 * This interface is implemented by classes that need to manually calculate their memory usage,
 * which can be expensive. Their memory usage should always be printable multiples of bytes. It may
 * be expensive to calculate this value.
 * 
 * The value returned from invoking this method is the number of actual bytes the lower bound of the
 * space taken up by this object.
 */
public interface IMemoryUsage {

    /**
     * Gets bytes taken up by an object of this type.
     * 
     * @return bytes taken up by an object of this type
     */
    long memoryUsageInBytes();
    
}
