/*
 * Checks LocationManager under Robolectric, each test starting from freshly reset singletons.
 * Helpers either push fixes straight into the manager's private AMap listener, or feed the shadow
 * platform LocationManager and wait on the AMap client's own threads and the manager's worker
 * thread. The assertions pin the queue filter and its bounds, observer and callback delivery,
 * broadcasts, lifecycle teardown, sensor selection, and the order of location fallbacks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.autonavi.common.Callback;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
   private Application app;

   @Before
   public void setUp() throws Exception {
      // Runs first, so getInstance calls in the test build new objects on this test's Application.
      resetSingletons();
      this.app = RuntimeEnvironment.getApplication();
   }

   // the singletons outlive a test's Application
   static void resetSingletons() throws Exception {
      // Each class must declare a static field named exactly instance, or getDeclaredField throws
      // NoSuchFieldException and every test fails in setUp.
      for(Class<?> type : new Class<?>[]{LocationManager.class, SettingsStore.class, LastLocationTracker.class, ServiceLocator.class, NaviConfigLoader.class, SensorListenerRegistry.class}) {
         Field field = type.getDeclaredField("instance");
         field.setAccessible(true);
         field.set(null, null);
      }
      ((ServiceRegistryImpl)ServiceRegistry.getInstance()).setMapViewHolder(null);
   }

   /**
    * The same bounds MainActivity sets: fixes within 100 m accuracy, at least 5 s apart, a queue
    * span of at most 60 s, up to 10 fixes queued, and repeated positions skipped.
    */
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
      // Fix times start from the wall clock and step by 6000 ms, just over the 5000 ms minimum
      // interval, so each fix clears the interval check.
      long start = System.currentTimeMillis();
      // The cap of forty tries means a queue that never fills ends the loop, so the caller's
      // assertion fails rather than hanging.
      for(int i = 0; i < 40 && manager.locationQueue.size() < count; ++i) {
         Location fix = new Location("gps");
         // A step of 0.001 degrees of latitude per fix keeps consecutive fixes from being skipped
         // as repeats.
         fix.setLatitude(39.9 + i * 0.001);
         fix.setLongitude(116.4);
         fix.setAccuracy(5.0F);
         fix.setTime(start + i * 6000L);
         fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
         platform(context).simulateLocation(fix);
         // Advancing the main looper by 6 s runs any delayed main-thread work due in that span.
         // The real 200 ms sleep gives the AMap client's own threads time to deliver.
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
         Thread.sleep(200);
      }
   }

   /**
    * Longitude is fixed at 116.4, so tests vary only time, latitude and accuracy.
    */
   static AMapLocation fix(long time, double latitude, float accuracy) {
      AMapLocation location = new AMapLocation("gps");
      location.setTime(time);
      location.setLatitude(latitude);
      location.setLongitude(116.4);
      location.setAccuracy(accuracy);
      return location;
   }

   @SuppressWarnings("unchecked")
   static <T> T field(Object owner, String name) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return (T)field.get(owner);
   }

   // hands a fix to the listener that the constructor gives the AMap client
   static void deliver(LocationManager manager, AMapLocation location) throws Exception {
      // The listener is looked up by the field name amapListener, so renaming that field breaks
      // every test that delivers fixes.
      LocationManagerTest.<AMapLocationListener>field(manager, "amapListener").onLocationChanged(location);
   }

   // lets the worker thread run what start, resume, pause and the sensor switches hand it
   static void awaitWorker(LocationManager manager) throws Exception {
      // Polls every 10 ms until workerHandler exists and pendingTasks is empty. It then idles that
      // handler's looper, so the queued work has run when this returns.
      while(field(manager, "workerHandler") == null || !LocationManagerTest.<List<?>>field(manager, "pendingTasks").isEmpty()) {
         Thread.sleep(10);
      }
      shadowOf(LocationManagerTest.<Handler>field(manager, "workerHandler").getLooper()).idle();
   }

   static ShadowLocationManager platform(Context context) {
      return shadowOf((android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
   }

   ShadowSensorManager sensors() {
      return shadowOf((SensorManager)this.app.getSystemService(Context.SENSOR_SERVICE));
   }

   List<LocationListener> gpsListeners() {
      return platform(this.app).getLocationUpdateListeners("gps");
   }

   // the AMap client asks for GPS and drops it on its own threads, a while after the call
   boolean awaitGpsListeners(int count) throws InterruptedException {
      // Polls up to 100 times at 50 ms each, about 5 s in all. Each pass idles the main looper so
      // main-thread callbacks run, and the result tells whether the count was reached.
      for(int i = 0; i < 100 && this.gpsListeners().size() != count; ++i) {
         Thread.sleep(50);
         shadowOf(Looper.getMainLooper()).idle();
      }
      return this.gpsListeners().size() == count;
   }

   Sensor addSensor(int type) {
      // Added to the shadow SensorManager so that a default-sensor lookup for this type finds it.
      Sensor sensor = ShadowSensor.newInstance(type);
      this.sensors().addSensor(sensor);
      return sensor;
   }

   boolean listens(SensorEventListener listener, Sensor sensor) {
      return this.sensors().hasListener(listener, sensor);
   }

   @Test
   public void startFeedsGpsFixesIntoQueueOnlyWithPermission() throws Exception {
      LocationManager manager = LocationManager.getInstance();
      manager.options = options();
      manager.start();
      // Without the permission, start leaves the AMap client, the GPS tracker and the Wi-Fi
      // monitor all off.
      assertFalse(manager.locationClient.isStarted());
      assertFalse(LastLocationTracker.getInstance().tracking);
      assertFalse(manager.receiverMonitor.registered);

      shadowOf(this.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      // start is called again after the grant, and this second call is expected to begin updates.
      manager.start();
      feedGps(this.app, manager, 2);
      assertTrue(manager.locationQueue.size() >= 2);
      // peek gives the oldest fix, from feedGps's first step at latitude 39.900.
      assertEquals("gps", manager.locationQueue.peek().getProvider());
      assertEquals(39.90, manager.locationQueue.peek().getLatitude(), 0.01);
   }

   @Test
   public void observersHearAcceptedAMapFix() throws Exception {
      LocationManager manager = LocationManager.getInstance();
      manager.options = options();
      List<Location> heard = new ArrayList<>();
      // The null observer comes first, so delivery must skip nulls for the second observer to hear
      // anything.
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
      // The four fixes are 6 s apart and 0.001 degrees apart, so each clears the interval and
      // repeat checks, and only the size bound of 3 can drop one.
      for(int i = 0; i < 4; ++i) {
         deliver(manager, fix(100000L + i * 6000L, 39.9 + i * 0.001, 5.0F));
      }
      assertEquals(3, manager.locationQueue.size());
      // The fix at 100000 was dropped, and the head is now the second fix, at 106000.
      assertEquals(106000L, manager.locationQueue.peek().getTime());
   }

   @Test
   public void launchedActivityFillsQueueUntilPaused() throws Exception {
      shadowOf(this.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      // setup runs create, start and resume. Permission is granted beforehand, so onCreate starts
      // location directly without asking.
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      LocationManager manager = LocationManager.getInstance();
      // MainActivity's own options apply here, because the test sets none.
      feedGps(this.app, manager, 2);
      assertTrue(manager.locationQueue.size() >= 2);
      controller.pause();
      // the AMap client's GPS request goes; the platform listener of start() stays
      assertTrue(this.awaitGpsListeners(1));
   }

   @Test
   public void filterQueuesOnlyFixesWithinItsBoundsAndOnlyThoseMoveTheBaselines() throws Exception {
      LocationManager manager = LocationManager.getInstance();
      manager.options = options();
      // While disabled, the fix is ignored entirely and sets no baseline, so the identical fix
      // that follows is accepted.
      manager.options.enabled = false;
      deliver(manager, fix(100000L, 39.90, 5.0F));
      manager.options.enabled = true;
      deliver(manager, fix(100000L, 39.90, 5.0F));
      deliver(manager, fix(150000L, 39.95, 100.5F)); // less accurate than 100 m
      deliver(manager, fix(104999L, 39.91, 5.0F)); // under 5000 ms after the last accepted
      deliver(manager, fix(105000L, 39.90, 5.0F)); // where the last accepted was
      deliver(manager, fix(105000L, 39.91, 5.0F));
      deliver(manager, fix(160000L, 39.92, 5.0F)); // 60 s after the queue head
      deliver(manager, fix(165000L, 39.93, 5.0F)); // the head over 60 s older goes
      List<String> queued = new ArrayList<>();
      for(AMapLocation location : manager.locationQueue) {
         queued.add(location.getTime() + "@" + location.getLatitude());
      }
      assertEquals(List.of("105000@39.91", "160000@39.92", "165000@39.93"), queued);
   }

   @Test
   public void callbacksHearZeroForSuccessfulFixesUntilRemoved() throws Exception {
      LocationManager manager = LocationManager.getInstance();
      List<Integer> heard = new ArrayList<>();
      Callback<Integer> callback = heard::add;
      manager.addCallback(callback);
      AMapLocation failed = fix(100000L, 39.9, 5.0F);
      // A fix with a nonzero error code is expected to reach the callback not at all.
      failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
      deliver(manager, failed);
      deliver(manager, fix(100000L, 39.9, 5.0F));
      manager.removeCallback(callback);
      deliver(manager, fix(200000L, 39.9, 5.0F));
      // Only the successful fix before removeCallback is heard, and it is reported as 0.
      assertEquals(List.of(0), heard);
   }

   @Test
   public void fixesSetTheStoredFlagOnceAreBroadcastWhileTrackedAndLoggedByTwenty() throws Exception {
      shadowOf(this.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      LocationManager manager = LocationManager.getInstance();
      // Registering the tracker sets tracking, which the broadcasts checked at the end depend on.
      LastLocationTracker.getInstance().register(this.app, location -> { });
      deliver(manager, fix(100000L, 39.9, 5.0F));
      SharedPreferences settings = this.app.getSharedPreferences("settings", Context.MODE_PRIVATE);
      assertTrue(settings.getBoolean("location_obtained", false));
      // Clearing the flag in the file by hand checks that the 18 fixes after the first don't write
      // it again.
      settings.edit().putBoolean("location_obtained", false).commit();
      for(int i = 1; i < 19; ++i) {
         deliver(manager, fix(100000L + i * 6000L, 39.9, 5.0F));
      }
      assertFalse(settings.getBoolean("location_obtained", true));
      // Nineteen fixes so far and no sdk log; the twentieth, below, brings the first one.
      assertTrue(ShadowLog.getLogsForTag("sdk").isEmpty());
      deliver(manager, fix(300000L, 39.95, 5.0F));
      assertEquals(1, ShadowLog.getLogsForTag("sdk").size());
      List<Intent> broadcasts = shadowOf(this.app).getBroadcastIntents();
      // All 20 fixes were broadcast, including the 18 that repeat one latitude.
      assertEquals(20, broadcasts.size());
      assertEquals(39.95, broadcasts.get(19).<Location>getParcelableExtra("location").getLatitude(), 0.0);
      // The broadcast is limited to the app's own package, matching LocationDispatcher's
      // setPackage.
      assertEquals(this.app.getPackageName(), broadcasts.get(19).getPackage());
   }

   @Test
   public void platformFixesReplaceLastLocationAndReachObservers() throws Exception {
      shadowOf(this.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      LocationManager manager = LocationManager.getInstance();
      List<Location> heard = new ArrayList<>();
      // A null observer comes first here too and must be skipped.
      manager.observers.add(null);
      manager.observers.add(heard::add);
      manager.start();
      Location fix = SearchTest.at(39.95, 116.3);
      fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      platform(this.app).simulateLocation(fix);
      // Idling delivers the simulated fix to the platform listener that start registered on the
      // main looper.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(39.95, manager.lastLocation.getLatitude(), 0.0);
      // assertSame shows observers get the very object stored as lastLocation.
      assertSame(manager.lastLocation, heard.get(0));
   }

   @Test
   public void stopTearsDownOnceAndStartLoadsTheStoredConfigElseTheBuiltIn() throws Exception {
      shadowOf(this.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      LocationManager manager = LocationManager.getInstance();
      manager.start();
      // With nothing stored, start still loads a non-empty built-in config.
      assertFalse(TextUtils.isEmpty(NaviConfigLoader.getInstance().config));
      manager.resume();
      // resume adds the AMap client's GPS request to the one start made, giving two listeners.
      assertTrue(this.awaitGpsListeners(2));
      manager.stop();
      // stop removes both listeners, unregisters the Wi-Fi receiver and clears the RSSI registry
      // singleton.
      assertTrue(this.awaitGpsListeners(0));
      assertFalse(manager.receiverMonitor.registered);
      assertNull(SensorListenerRegistry.instance);
      // After a teardown, a second stop leaves the restarted monitor registered, so teardown runs
      // only once per start.
      manager.receiverMonitor.startMonitoring();
      manager.stop();
      assertTrue(manager.receiverMonitor.registered);

      // A stored config with at least one entry replaces the built-in one on the next start.
      this.app.getSharedPreferences("APP_NAVI_CONFIG", Context.MODE_PRIVATE).edit().putString("AMapNaviCustomConfig_content", "{\"a\":1}").commit();
      manager.start();
      assertEquals("{\"a\":1}", NaviConfigLoader.getInstance().config);
   }

   @Test
   public void pauseAndResumeToggleUpdatesOrientationSensorsAndGnss() throws Exception {
      shadowOf(this.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      Sensor accelerometer = this.addSensor(Sensor.TYPE_ACCELEROMETER);
      Sensor orientation = this.addSensor(Sensor.TYPE_ORIENTATION);
      LocationManager manager = LocationManager.getInstance();
      manager.start();
      manager.resume();
      // A second resume must not add a third GPS listener.
      manager.resume();
      assertTrue(this.awaitGpsListeners(2));
      awaitWorker(manager);
      SensorLocator locator = field(manager, "sensorLocator");
      LocationWorker worker = field(manager, "locationWorker");
      // With an orientation sensor present, it is used alone and the accelerometer isn't
      // registered.
      assertTrue(this.listens(locator.orientationListener, orientation));
      assertFalse(this.listens(locator.orientationListener, accelerometer));
      // One satellite is marked as used in the fix, so the count becomes 1.
      platform(this.app).simulateGnssStatus(new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 30.0F, 45.0F, 90.0F, true, true, true, false, 0.0F, false, 0.0F).build());
      awaitWorker(manager);
      assertEquals(1, worker.satellitesUsed);

      manager.pause();
      awaitWorker(manager);
      assertFalse(this.listens(locator.orientationListener, orientation));
      assertTrue(this.awaitGpsListeners(1));
      platform(this.app).simulateGnssStatus(new GnssStatus.Builder().build());
      awaitWorker(manager);
      // After pause the GNSS callback is gone, so an empty status leaves the count at 1 instead of
      // 0.
      assertEquals(1, worker.satellitesUsed);

      // A magnetometer added after pause shows that resume chooses sensors afresh. The
      // accelerometer and magnetometer pair now wins over the orientation sensor, which stays
      // present but unused.
      Sensor magneticField = this.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
      manager.resume();
      awaitWorker(manager);
      assertTrue(this.listens(locator.orientationListener, magneticField));
      assertTrue(this.listens(locator.orientationListener, accelerometer));
      assertFalse(this.listens(locator.orientationListener, orientation));
      assertTrue(this.awaitGpsListeners(2));

      manager.pause();
      manager.stop();
      manager.start();
      manager.resume();
      awaitWorker(manager);
      // The locator fetched earlier is the one registered again, so a full stop and start keeps
      // the same SensorLocator.
      assertTrue(this.listens(locator.orientationListener, magneticField));
   }

   @Test
   public void optionsReachTheClientAndSensorModeSwapsTheCacheForMotionSensors() throws Exception {
      shadowOf(this.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      Sensor accelerometer = this.addSensor(Sensor.TYPE_ACCELEROMETER);
      Sensor gyroscope = this.addSensor(Sensor.TYPE_GYROSCOPE);
      Sensor pressure = this.addSensor(Sensor.TYPE_PRESSURE);
      LocationManager manager = LocationManager.getInstance();
      manager.start();
      // The mode is written straight into the option that the holder shares.
      manager.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
      assertEquals(AMapLocationClientOption.AMapLocationMode.Battery_Saving, manager.optionHolder.option.getLocationMode());
      manager.setSensorEnabled(true);
      awaitWorker(manager);
      SensorLocator locator = field(manager, "sensorLocator");
      // Sensor mode turns the location cache off and registers the motion and environment
      // listeners.
      assertFalse(manager.optionHolder.option.isLocationCacheEnable());
      assertTrue(this.listens(locator.motionListener, accelerometer));
      assertTrue(this.listens(locator.motionListener, gyroscope));
      assertTrue(this.listens(locator.environmentListener, pressure));
      // refreshLocation undoes sensor mode: the cache comes back on and the motion and environment
      // sensors are released.
      manager.refreshLocation();
      awaitWorker(manager);
      assertTrue(manager.optionHolder.option.isLocationCacheEnable());
      assertFalse(this.listens(locator.motionListener, accelerometer));
      assertFalse(this.listens(locator.environmentListener, pressure));
   }

   @Test
   public void currentLocationFallsBackFromPlatformFixToMapTargetToCachedCoordinates() {
      LocationManager manager = LocationManager.getInstance();
      // With no fix, no map and no cached coordinates, the result is null.
      assertNull(manager.getCurrentLocation(false));
      // The cache holds coordinates as strings under these exact key spellings, the form that
      // PreferenceReader.getDouble parses.
      this.app.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).edit().putString("sp_key_cache_latitude", "31.2").putString("sp_key_cache_lontitude", "121.5").commit();
      assertEquals(31.2, manager.getCurrentLocation(true).getLatitude(), 0.0); // no map view

      MapView mapView = new MapView(this.app);
      ((ServiceRegistryImpl)ServiceRegistry.getInstance()).setMapViewHolder(new MapViewHolder(mapView));
      // A map still at its default camera yields the cached coordinates rather than its target.
      Location cached = manager.getCurrentLocation(true);
      assertEquals("", cached.getProvider());
      assertEquals(121.5, cached.getLongitude(), 0.0);
      mapView.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(39.91, 116.40)));
      // Once the camera has moved, the map target wins over the cache.
      assertEquals(39.91, manager.getCurrentLocation(true).getLatitude(), 0.0);
      manager.lastLocation = SearchTest.at(39.95, 116.3);
      // A platform fix wins over both and is returned as the same object.
      assertSame(manager.lastLocation, manager.getCurrentLocation(true));
   }

   @Test
   public void cachedLatLngIsNullOnlyForAFixOlderThanTheLimit() {
      LocationManager manager = LocationManager.getInstance();
      manager.lastLocation = SearchTest.at(39.95, 116.3);
      // A fix 360000 ms old is past a limit of 5, while a limit of 0 returns it regardless of age.
      manager.lastLocation.setTime(System.currentTimeMillis() - 6 * 60 * 1000L);
      assertNull(manager.getCachedLatLng(5));
      assertEquals(39.95, manager.getCachedLatLng(0).latitude, 0.0);
      manager.lastLocation.setTime(System.currentTimeMillis());
      // A fix stamped now passes the same limit of 5.
      assertEquals(116.3, manager.getCachedLatLng(5).longitude, 0.0);
   }

   @Test
   public void isValidConfigNeedsJsonWithAnEntry() {
      assertFalse(LocationManager.isValidConfig(""));
      // Malformed JSON gives false rather than an exception.
      assertFalse(LocationManager.isValidConfig("{"));
      // JSON that parses but has no entries fails as well.
      assertFalse(LocationManager.isValidConfig("{}"));
      assertTrue(LocationManager.isValidConfig("{\"a\":1}"));
   }

   @Test
   public void wifiRssiBroadcastAfterResumeSetsSignalStrength() {
      LocationManager manager = LocationManager.getInstance();
      // resume alone, without start or a permission grant, subscribes to RSSI changes.
      manager.resume();
      this.app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -61));
      // Idling the main looper hands the broadcast to the registry's receiver, which passes -61 on
      // to the manager.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(-61, manager.signalStrength);
   }
}
