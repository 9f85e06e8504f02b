package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
   private Application app;

   @Before
   public void setUp() throws Exception {
      resetSingletons();
      this.app = RuntimeEnvironment.getApplication();
   }

   // the singletons outlive a test's Application
   static void resetSingletons() throws Exception {
      for(Class<?> type : new Class<?>[]{LocationManager.class, SettingsStore.class, LastLocationTracker.class, ServiceLocator.class, NaviConfigLoader.class, SensorListenerRegistry.class}) {
         Field field = type.getDeclaredField("instance");
         field.setAccessible(true);
         field.set(null, null);
      }
   }

   static LocationOptions options() {
      LocationOptions options = new LocationOptions();
      options.enabled = true;
      options.maxAccuracy = 100;
      options.minIntervalSeconds = 5;
      options.maxSpanSeconds = 60;
      options.maxQueueSize = 10;
      options.skipDuplicates = true;
      return options;
   }

   // feeds a GPS track, one fix every 6 s of the clock, until the queue holds count fixes; the
   // AMap client works on its own threads, in real time
   static void feedGps(Context context, LocationManager manager, int count) throws InterruptedException {
      android.location.LocationManager platform = (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
      long start = System.currentTimeMillis();
      for(int i = 0; i < 40 && manager.locationQueue.size() < count; ++i) {
         Location fix = new Location("gps");
         fix.setLatitude(39.9 + i * 0.001);
         fix.setLongitude(116.4);
         fix.setAccuracy(5.0F);
         fix.setTime(start + i * 6000L);
         fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
         shadowOf(platform).simulateLocation(fix);
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
         Thread.sleep(200);
      }
   }

   static AMapLocation fix(long time, double latitude, float accuracy) {
      AMapLocation location = new AMapLocation("gps");
      location.setTime(time);
      location.setLatitude(latitude);
      location.setLongitude(116.4);
      location.setAccuracy(accuracy);
      return location;
   }

   // hands a fix to the listener that the constructor gives the AMap client
   static void deliver(LocationManager manager, AMapLocation location) throws Exception {
      Field field = LocationManager.class.getDeclaredField("amapListener");
      field.setAccessible(true);
      ((AMapLocationListener)field.get(manager)).onLocationChanged(location);
   }

   @Test
   public void startFeedsGpsFixesIntoQueueOnlyWithPermission() throws Exception {
      LocationManager manager = LocationManager.getInstance();
      manager.options = options();
      manager.start();
      assertFalse(manager.locationClient.isStarted());
      assertFalse(LastLocationTracker.getInstance().tracking);
      assertFalse(manager.receiverMonitor.registered);

      shadowOf(this.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      manager.start();
      feedGps(this.app, manager, 2);
      assertTrue(manager.locationQueue.size() >= 2);
      assertEquals("gps", manager.locationQueue.peek().getProvider());
      assertEquals(39.90, manager.locationQueue.peek().getLatitude(), 0.01);
   }

   @Test
   public void observersHearAcceptedAMapFix() throws Exception {
      LocationManager manager = LocationManager.getInstance();
      manager.options = options();
      List<Location> heard = new ArrayList<>();
      manager.observers.add(null);
      manager.observers.add(heard::add);
      AMapLocation location = fix(100000L, 39.9, 5.0F);
      deliver(manager, location);
      assertEquals(List.of(location), heard);
   }

   @Test
   public void queueNeverHoldsMoreThanMaxQueueSize() throws Exception {
      LocationManager manager = LocationManager.getInstance();
      manager.options = options();
      manager.options.maxQueueSize = 3;
      for(int i = 0; i < 4; ++i) {
         deliver(manager, fix(100000L + i * 6000L, 39.9 + i * 0.001, 5.0F));
      }
      assertEquals(3, manager.locationQueue.size());
      assertEquals(106000L, manager.locationQueue.peek().getTime());
   }

   @Test
   public void launchedActivityFillsQueueUntilPaused() throws Exception {
      shadowOf(this.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      LocationManager manager = LocationManager.getInstance();
      feedGps(this.app, manager, 2);
      assertTrue(manager.locationQueue.size() >= 2);
      controller.pause();
      // the AMap client's GPS request is gone; the platform listener of start() stays
      android.location.LocationManager platform = (android.location.LocationManager)this.app.getSystemService(Context.LOCATION_SERVICE);
      assertEquals(1, shadowOf(platform).getLocationUpdateListeners("gps").size());
   }
}
