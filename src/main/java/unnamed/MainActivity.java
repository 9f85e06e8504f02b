/*
 * Makes a MapView the whole screen and publishes it through the registry, then sets
 * LocationManager's filter options. Location starts only once fine-location permission is held,
 * either at once or from the permission result. Resume, pause and destroy forward to
 * LocationManager's resume, pause and stop.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.amap.api.maps.MapView;

/**
 * The launcher: shows the map, hands it to the registry for the location fallback, and runs
 * LocationManager with the screen.
 */
public class MainActivity extends Activity {
   private static final int REQUEST_LOCATION = 1;

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      MapView mapView = new MapView(this);
      this.setContentView(mapView);
      ((ServiceRegistryImpl)ServiceRegistry.getInstance()).setMapViewHolder(new MapViewHolder(mapView));
      LocationOptions options = new LocationOptions();
      options.enabled = true;
      options.minIntervalSeconds = 5;
      options.maxSpanSeconds = 60;
      options.maxQueueSize = 10;
      options.skipDuplicates = true;
      // metres
      options.maxAccuracy = 100;
      // The options object is replaced whole, so every bound above must be set on it before this
      // assignment.
      LocationManager.getInstance().options = options;
      if(this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
         LocationManager.getInstance().start();
      } else {
         this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
      }
   }

   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // A denial, or a cancelled request with empty results, leaves location unstarted until the
      // next onCreate.
      if(requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
         LocationManager.getInstance().start();
      }
   }

   protected void onResume() {
      super.onResume();
      LocationManager.getInstance().resume();
   }

   protected void onPause() {
      // pause runs before super.onPause, and stop before super.onDestroy, so location winds down
      // while the activity is still live.
      LocationManager.getInstance().pause();
      super.onPause();
   }

   protected void onDestroy() {
      LocationManager.getInstance().stop();
      super.onDestroy();
   }
}
