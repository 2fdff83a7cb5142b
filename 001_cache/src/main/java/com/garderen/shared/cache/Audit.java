package com.garderen.shared.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * <code>Audit</code> uses thread local storage to record cache "activity" and writes a message to
 * the log when the activity is finished.
 */
public class Audit
{
   /**
    * The logger for this class.
    */
   private static final Logger LOGGER = Logger.getLogger(Audit.class);
   /**
    * A record for a given thread.
    */
   private static final ThreadLocal<Record> RECORD = new ThreadLocal<Record>();
   /**
    * The "id" for activities.
    */
   private static final AtomicLong ACTIVITY_COUNTER = new AtomicLong();

   /**
    * An "activity".
    */
   public static class Activity
   {
      /**
       * The "id" for the activity.
       */
      private final long id;
      /**
       * The activity label.
       */
      private final String label;

      /**
       * Construct a new instance.
       * 
       * @param id The "id" for the activity.
       * @param label The activity label.
       */
      private Activity(long id, String label)
      {
         this.id = id;
         this.label = label;
      }

      /**
       * {@inheritDoc}
       * 
       * @see java.lang.Object#toString()
       */
      @Override
      public String toString()
      {
         return id + ": " + label;
      }

      /**
       * Get the "id" for the activity.
       * 
       * @return The "id" for the activity.
       */
      public long getId()
      {
         return id;
      }

      /**
       * Get the label for the activity.
       * 
       * @return The label for the activity.
       */
      public String getLabel()
      {
         return label;
      }
   }

   /**
    * Holds the "state" of an activity.
    */
   private static class Record
   {
      /**
       * The activity for this record.
       */
      private final Activity activity;
      /**
       * Cache operations performed while this activity is being run.
       */
      private final List<String> events;

      /**
       * Construct a new instance.
       * 
       * @param activity The activity.
       */
      private Record(Activity activity)
      {
         this.activity = activity;
         this.events = new ArrayList<String>();
      }

      /**
       * Add an event to the activity.
       * 
       * @param s The event.
       */
      private void addEvent(String s)
      {
         events.add(s);
      }

      /**
       * This writes one debug line of all events, then clears them. The events are cleared even if
       * debug logging was switched off after they were added.
       */
      private void log()
      {
         if (events.size() > 0)
         {
            if (isEnabled())
            {
               StringBuilder buffer = new StringBuilder();
               buffer.append("[").append(activity).append("] ");
               for (String event : events)
               {
                  buffer.append(event).append(" ");
               }
               LOGGER.debug(buffer);
            }
            events.clear();
         }
      }
   }

   /**
    * Check if auditing is turned on.
    * 
    * @return If auditing is turned on.
    */
   public static boolean isEnabled()
   {
      // Auditing follows the logger's debug level, so switching the level at run time turns
      // recording on or off.
      return LOGGER.isDebugEnabled();
   }

   /**
    * Finish a activity
    */
   public static void finishActivity()
   {
      if (isEnabled())
      {
         flush();
         // Clearing the record means later addEvent calls on this thread are dropped until
         // startActivity is called again.
         RECORD.set(null);
      }
   }

   /**
    * Flush out the current log record.
    */
   public static void flush()
   {
      if (isEnabled())
      {
         Record record = RECORD.get();
         if (record != null)
         {
            record.log();
         }
      }
   }

   /**
    * Start a activity.
    * 
    * @param label The label for the activity.
    */
   public static void startActivity(String label)
   {
      if (isEnabled())
      {
         Record record = RECORD.get();
         if (record != null)
         {
            // Starting a new activity while one is open finishes the old one first and logs its
            // events.
            finishActivity();
         }
         // The shared counter gives ids that are unique across threads, starting at 0.
         Activity activity = new Activity(ACTIVITY_COUNTER.getAndIncrement(), label);
         RECORD.set(new Record(activity));
      }
   }
   
   /**
    * Add an event if an activity is active.
    * 
    * @param s A event to add to the active activity.
    */
   public static void addEvent(String s)
   {
      if (isEnabled())
      {
         Record record = RECORD.get();
         // Events added with no open activity on this thread are discarded.
         if (record != null)
         {
            record.addEvent(s);
         }
      }
   }

   /**
    * Get the current active activity (if there is one).
    * 
    * @return The current activity, <code>null</code> if there is none or audit is not enabled.
    */
   public static Activity getActivity()
   {
      if (isEnabled())
      {
         Record record = RECORD.get();
         if (record != null)
         {
            return record.activity;
         }
      }
      return null;
   }
}
