package com.garderen.shared.cache;

import java.text.MessageFormat;

/**
 * A cache specific exception.
 *
 */
public class CacheException extends Exception
{

   /**
    * Constructor
    */
   public CacheException()
   {
      this( null, null );
   }
   
   /**
    * Constructor
    * @param message
    */
   public CacheException(String message)
   {
      this( message, null );
   }

   /**
    * Constructor
    * @param nestedException
    */
   public CacheException(Throwable nestedException)
   {
      this( null, nestedException );
   }
   
   /**
    * Constructor with a string and an options nested exception
    * @param message
    * @param nestedException
    */
   public CacheException(String message, Throwable nestedException )
   {
      super( message, nestedException );
   }
   
   /**
    * Get message from text.
    *
    * @param text The text.
    * @param args Message format arguments.
    * @param nestedException Used if the resulting message is <code>null</code> or empty.
    * @return The messsage.
    */
   protected static String getMessageFromText(String text,
                                              Object[] args,
                                              Throwable nestedException)
   {
      String message=text;
      
      if (args != null)
      {
         // With args present, the text is treated as a MessageFormat pattern. For example, "Key
         // {0} missing" with args ["a"] gives "Key a missing".
         MessageFormat form = new MessageFormat( text );

         message = form.format( args );
      }
      
      // A null or empty message falls back to the cause's toString, or stays null when there is no
      // cause.
      if (message == null || message.length()== 0)
      {
         message = nestedException == null? null : nestedException.toString();
      }
      
      return message;
   }
}
