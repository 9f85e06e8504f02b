/*
 * Boots the manifest's launcher through Robolectric and answers its permission request as granted.
 * It then drives the app with a three-fix GPS track and one camera move, and prints the queue, the
 * last fix, the fallback location, the cached point, the ad code and a POI search. The steps
 * depend on order: the grant is what starts location, feedGps fills the queue the printout reads,
 * and WebServiceStub must be running for the two lookups.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.PoiItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import webservice.WebServiceStub;

/**
 * Runs the app in its host, Robolectric, and does the host's part: launches the manifest's
 * launcher, grants the permission it asks for, serves the web-service stand-in, moves the device
 * along a short GPS track and pans the map once. Then prints what the running app holds. Not a
 * test; `mvn -q test -Dtest=AppHost` starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
   @Test
   public void run() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      // The launcher is found from the manifest's launch intent rather than named in code, so
      // whichever activity the manifest declares is the one that runs.
      Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
      // A pending request exists only because setup ran onCreate while the permission was still
      // missing.
      ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
      shadowOf(app).grantPermissions(request.requestedPermissions);
      // Granting first and then calling onRequestPermissionsResult by hand replays the platform's
      // answer, so start finds the permission held.
      controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
      WebServiceStub service = WebServiceStub.start();
      LocationManager manager = LocationManager.getInstance();
      // Loops until the queue holds three fixes, or stops after forty tries.
      LocationManagerTest.feedGps(app, manager, 3);
      ((ServiceRegistryImpl)ServiceRegistry.getInstance()).getMapViewHolder().mapView.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(39.915, 116.404)));

      StringBuilder queue = new StringBuilder();
      for(Location fix : manager.locationQueue) {
         queue.append(' ').append(point(fix));
      }
      System.out.println("locationQueue:" + queue);
      System.out.println("lastLocation: " + manager.lastLocation.getProvider() + " " + point(manager.lastLocation));
      // true allows fallbacks, so a location is expected even if no platform fix exists.
      Location current = manager.getCurrentLocation(true);
      System.out.println("getCurrentLocation(true): " + current.getProvider() + " " + point(current));
      LatLngPoint cached = manager.getCachedLatLng(5);
      System.out.println("getCachedLatLng(5): " + cached.latitude + "," + cached.longitude);
      // Both lookups run through SearchTest.offMain, which returns their results for printing.
      System.out.println("updateAdCode(): " + SearchTest.offMain(manager::updateAdCode));
      StringBuilder names = new StringBuilder();
      for(PoiItem poi : SearchTest.offMain(() -> LocationManager.searchPoi("Beijing", "Museum", 5)).getPois()) {
         names.append(" [").append(poi.getTitle()).append(']');
      }
      System.out.println("searchPoi(\"Beijing\", \"Museum\", 5):" + names);
      // Stopped only after both web-service calls have returned.
      service.stop();
   }

   private static String point(Location location) {
      // Five decimals, so 39.9 prints as 39.90000.
      return String.format("%.5f,%.5f", location.getLatitude(), location.getLongitude());
   }
}
