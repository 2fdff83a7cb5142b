package com.garderen.shared.cache;

/**
 * Exception indicating that a supposed new cache being added already exists in 
 * the cache factory
 */
public class CacheAlreadyExistsException extends CacheException {
	
	 /**
	    * Constructor for a CacheAlreadyExistsException
	    */
	   public CacheAlreadyExistsException()
	   {
	      // Every constructor funnels into the two-argument form. The message and the cause may
	      // each be null.
	      this( null, null );
	   }

	   /**
	    * Constructor for a CacheAlreadyExistsException 
	    *
	    * @param nestedException the exception that caused the need for this exception
	    */
	   public CacheAlreadyExistsException(Exception nestedException)
	   {
	      this( null, nestedException );
	   }

	   /**
	    * Constructor for a CacheAlreadyExistsException
	    *
	    * @param s message describing the exception
	    */
	   public CacheAlreadyExistsException(String s)
	   {
	      this( s, null );
	   }

	   /**
	    * Constructor for a CacheAlreadyExistsException
	    *
	    * @param s message describing the exception
	    * @param nestedException the exception that caused the need for this exception
	    */
	   public CacheAlreadyExistsException(String s, Exception nestedException)
	   {
	      // The cause is narrowed to Exception here, though CacheException itself accepts any
	      // Throwable.
	      super( s, nestedException );
	   }
}
