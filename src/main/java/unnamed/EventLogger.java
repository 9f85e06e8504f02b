/*
 * Writes each event to the Android log at info level, with the name and content joined by one
 * space.
 */
package unnamed;

import android.util.Log;

public class EventLogger {
   // one line each, tagged with the event type
   public static void log(String type, String name, String content) {
      Log.i(type, name + " " + content);
   }
}
