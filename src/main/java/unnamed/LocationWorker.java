/*
 * Subscribes a GNSS status callback through a handler on the caller's looper. Each status report
 * is scanned, and the count of satellites marked used in the fix replaces satellitesUsed. start
 * and stop register and unregister the same callback object, and the count keeps its last value
 * after stop.
 */
package unnamed;

import android.content.Context;
import android.location.GnssStatus;
import android.os.Handler;
import android.os.Looper;

/**
 * Counts the satellites used in the fix, from GNSS status heard on the given looper.
 */
public class LocationWorker {
   private final android.location.LocationManager platform;
   private final Handler handler;
   public int satellitesUsed;
   private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
      public final void onSatelliteStatusChanged(GnssStatus status) {
         int used = 0;
         for(int i = 0; i < status.getSatelliteCount(); ++i) {
            if(status.usedInFix(i)) {
               ++used;
            }
         }

         LocationWorker.this.satellitesUsed = used;
      }
   };

   public LocationWorker(Context context, Looper looper) {
      this.platform = (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
      // Callbacks run on the given looper's thread, not on the caller's thread.
      this.handler = new Handler(looper);
   }

   public final void start() {
      this.platform.registerGnssStatusCallback(this.gnssCallback, this.handler);
   }

   public final void stop() {
      this.platform.unregisterGnssStatusCallback(this.gnssCallback);
   }
}
