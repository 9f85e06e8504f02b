/*
 * Filter settings that decide which successful fixes enter the queue.
 */
package unnamed;

public class LocationOptions {
   boolean enabled;
   int maxAccuracy;
   int minIntervalSeconds;
   int maxSpanSeconds;
   int maxQueueSize;
   boolean skipDuplicates;
}
