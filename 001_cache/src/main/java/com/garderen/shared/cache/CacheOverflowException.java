package com.garderen.shared.cache;

/**
 * Exception used to identify that the cache has reached either its capacity or its timeout limit, causing it to
 * throw away its cached data while the new data is placed in the cahce.
 */
public class CacheOverflowException extends CacheException
{
   /**
    * Constructor for a CacheOverflowException
    */
   public CacheOverflowException()
   {
      // Every constructor funnels into the two-argument form, so the message and the cause may
      // each be null.
      this( null, null );
   }

   /**
    * Constructor for a CacheOverflowException 
    *
    * @param nestedException the exception that caused the need for this exception
    */
   public CacheOverflowException(Exception nestedException)
   {
      this( null, nestedException );
   }

   /**
    * Constructor for a CacheOverflowException
    *
    * @param s message describing the exception
    */
   public CacheOverflowException(String s)
   {
      this( s, null );
   }

   /**
    * Constructor for a CacheOverflowException
    *
    * @param s message describing the exception
    * @param nestedException the exception that caused the need for this exception
    */
   public CacheOverflowException(String s, Exception nestedException)
   {
      // The cause is narrowed to Exception here, though CacheException accepts any Throwable.
      super( s, nestedException );
   }

}
