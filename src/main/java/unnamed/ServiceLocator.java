/*
 * A lazily made singleton owning one LocationDispatcher. dispatch sends each AMapLocation as a
 * broadcast whose action is the package name followed by ACTION_LOCATION, with the fix carried in
 * the location extra.
 */
package unnamed;

import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.autonavi.amap.app.AMapAppGlobal;

public class ServiceLocator {
   private static ServiceLocator instance;
   public final LocationDispatcher locationDispatcher = new LocationDispatcher();

   public static synchronized ServiceLocator getInstance() {
      if(instance == null) {
         instance = new ServiceLocator();
      }

      return instance;
   }

   /**
    * Hands each fix to the rest of the app as a broadcast of the app's own package.
    */
   public static class LocationDispatcher {
      public static final String ACTION_LOCATION = ".action.LOCATION";
      public static final String EXTRA_LOCATION = "location";

      public final void dispatch(AMapLocation location) {
         String packageName = AMapAppGlobal.getApplication().getPackageName();
         Intent intent = new Intent(packageName + ACTION_LOCATION);
         // Setting the package limits delivery to receivers inside this app.
         intent.setPackage(packageName);
         intent.putExtra(EXTRA_LOCATION, location);
         AMapAppGlobal.getApplication().sendBroadcast(intent);
      }
   }
}
