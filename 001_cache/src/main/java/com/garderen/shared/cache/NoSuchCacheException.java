package com.garderen.shared.cache;

/**
 * Exception to throw if a cache with a name cannot be found.
 */
public class NoSuchCacheException extends CacheException {

    /**
     * Every constructor passes its arguments unchanged to CacheException.
     */
    public NoSuchCacheException() {
        super();
    }

    public NoSuchCacheException(Exception nested) {
        super(nested);
    }

    public NoSuchCacheException(String msg) {
        super(msg);
    }

    public NoSuchCacheException(String msg, Exception nested) {
        super(msg, nested);
    }
}
