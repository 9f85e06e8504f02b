/*
 * A process-wide singleton that owns at most one platform GPS listener at a time. register stores
 * the listener and subscribes it, and unregister removes that same stored listener. lastLocation
 * is a public field that this class itself never writes.
 */
package unnamed;

import android.content.Context;
import android.location.LocationListener;
import android.os.Looper;

import com.amap.api.location.AMapLocation;

/**
 * Holds the platform GPS subscription and the last AMap fix seen while it is on.
 */
public class LastLocationTracker {
   private static LastLocationTracker instance;
   public boolean tracking;
   public AMapLocation lastLocation;
   private LocationListener listener;

   public static synchronized LastLocationTracker getInstance() {
      if(instance == null) {
         instance = new LastLocationTracker();
      }

      return instance;
   }

   public final void register(Context context, LocationListener listener) {
      this.listener = listener;
      // Asks for GPS fixes every 1000 ms with no minimum distance, delivered on the main thread's
      // looper.
      platform(context).requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 1000L, 0.0F, listener, Looper.getMainLooper());
      this.tracking = true;
   }

   public final void unregister(Context context) {
      if(this.listener != null) {
         platform(context).removeUpdates(this.listener);
         this.listener = null;
      }

      // tracking becomes false even when no listener was stored.
      this.tracking = false;
   }

   private static android.location.LocationManager platform(Context context) {
      return (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
   }
}
