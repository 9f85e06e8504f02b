/*
 * Keeps one shared AMap location client, filters its successful fixes into a queue bounded by
 * count and time span, and passes each fix to registered callbacks and observers; a platform
 * LocationListener also feeds the observers. start() loads the navigation config, starts the
 * client and the receiver monitor, and creates a worker HandlerThread. Any work that touches
 * sensorLocator or locationWorker goes through postTask, which holds tasks until that thread's
 * looper is ready. pause() and resume() switch the client and the heading sensors off and on, and
 * stop() undoes start(). The geocoding and POI helpers block the calling thread and throw when
 * called on the main looper.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.poisearch.PoiResult;
import com.autonavi.amap.app.AMapAppGlobal;
import com.autonavi.common.Callback;
import com.autonavi.minimap.ajx3.core.JsFunctionCallback;
import com.kuaimadudu.driver.common.R;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager {
   private GeocodeSearch geocodeSearch;
   private TelephonyManager telephonyManager;
   private PhoneStateListener phoneStateListener;
   private SensorListenerRegistry.SignalListener signalListener;
   public AMapLocationClient locationClient;
   /**
    * Each setter below changes optionHolder.option and then passes it back through
    * setLocationOption, so this one option object holds every client setting.
    */
   public LocationOptionHolder optionHolder;
   private SensorLocator sensorLocator;
   private LocationWorker locationWorker;
   public final int appNameRes = R.string.old_app_name;
   /**
    * Called in the order they were added, with the error code, after each successful AMap fix.
    */
   private List<Callback> callbacks = new ArrayList<>();
   /**
    * Get fixes from both listeners: filtered-free AMap fixes on success and every non-null
    * platform fix.
    */
   public List<LocationObserver> observers = new ArrayList<>();
   /**
    * Set only by systemListener; getCurrentLocation and getCachedLatLng prefer it over the
    * client's last known location.
    */
   public Location lastLocation;
   /**
    * Oldest fix at the head. Only fixes that pass the options filters are added, and the queue is
    * trimmed by maxSpanSeconds and maxQueueSize.
    */
   public Queue<AMapLocation> locationQueue = new LinkedBlockingQueue<>();
   /**
    * Fix time in ms of the last queued fix. It starts at 0, so the first fix passes the interval
    * test.
    */
   private long lastAcceptedTime = 0L;
   /**
    * Compared for exact coordinate equality when skipDuplicates is set.
    */
   private AMapLocation lastQueuedLocation;
   /**
    * Lets stop tear down only what start set up; start sets it only once the location permission
    * is granted.
    */
   private boolean started = false;
   /**
    * While null, no fix is queued, but callbacks and observers are still notified.
    */
   public LocationOptions options;
   /**
    * Set by resume and cleared by pause; resume does nothing while it is already set.
    */
   private boolean sensorsActive;
   public String adCode;
   public JsFunctionCallback jsCallback;
   /**
    * Created on the first start under the pendingTasks lock and kept across stop.
    */
   private LocationManager.LocationThread workerThread = null;
   /**
    * Also the lock that guards workerThread and workerHandler, so holding tasks and publishing the
    * handler cannot interleave.
    */
   private List<Runnable> pendingTasks = new ArrayList<>();
   /**
    * Stays null until the worker thread's onLooperPrepared runs.
    */
   private Handler workerHandler = null;
   private LocationObserver observer = null;
   /**
    * The latest successful AMap fix, stored even when the queue filters rejected it.
    */
   public Location lastAMapLocation;
   /**
    * Below API 22 this is the dBm value read through getDbm; otherwise it is whatever the signal
    * registry reports. It is 0 until the first report.
    */
   public int signalStrength = 0;
   /**
    * Logs every fix in batches, then for successful fixes applies the queue filters and notifies
    * callbacks, the tracker and observers, in that order.
    */
   private AMapLocationListener amapListener = new AMapLocationListener() {
      // Collects one JSON entry per fix, failed fixes included, until it holds 20.
      private List<JSONObject> logBuffer = new ArrayList<>();
      // Formats both the fix's own time and the time of receipt, so the two can be compared in the
      // log.
      private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

      public final void onLocationChanged(AMapLocation location) {
         if(location != null) {
            int errorCode = location.getErrorCode();

            JSONObject entry;
            try {
               entry = new JSONObject();
               // Coordinates are stored as six-decimal strings, e.g. 39.9087243 becomes
               // "39.908724".
               entry.put("lat", String.format("%.6f", location.getLatitude()));
               entry.put("lon", String.format("%.6f", location.getLongitude()));
               entry.put("s", location.getSpeed());
               entry.put("p", location.getProvider());
               entry.put("e", errorCode);
               entry.put("alt", location.getAltitude());
               // "at" is the time the fix carries and "t" is the wall-clock time on arrival.
               entry.put("at", this.dateFormat.format(location.getTime()));
               entry.put("t", this.dateFormat.format(new Date(System.currentTimeMillis())));
               this.logBuffer.add(entry);
               // every 20 fixes are logged together as one batch
               if(this.logBuffer.size() == 20) {
                  entry = new JSONObject();
                  JSONArray array = new JSONArray();
                  Iterator iterator = this.logBuffer.iterator();

                  while(iterator.hasNext()) {
                     JSONObject item = (JSONObject)iterator.next();
                     array.put(item);
                  }

                  entry.put("data", array);
                  // The batch goes out as one object whose "data" array holds the 20 entries.
                  // Clearing afterwards makes the next batch start empty.
                  EventLogger.log("sdk", "YYLocation", entry.toString());
                  this.logBuffer.clear();
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }

            // Failed fixes stop here once they are logged; nothing else sees them.
            if(errorCode == AMapLocation.LOCATION_SUCCESS) {
               AMapLocation oldest;
               // queue the fix only if it passes the configured accuracy, interval and duplicate filters
               if(LocationManager.this.options != null && LocationManager.this.options.enabled && (!(location.getAccuracy() > (float)LocationManager.this.options.maxAccuracy))) {
                  // Gaps are measured between fix times, not arrival times. With
                  // minIntervalSeconds 5, a fix 3000 ms after the last accepted one is dropped
                  // (3000 < 5000).
                  if(location.getTime() - LocationManager.this.lastAcceptedTime < (long)(LocationManager.this.options.minIntervalSeconds * 1000)) {
                     ;
                  } else if(LocationManager.this.options.skipDuplicates && LocationManager.this.lastQueuedLocation != null && LocationManager.this.lastQueuedLocation.getLatitude() == location.getLatitude() && LocationManager.this.lastQueuedLocation.getLongitude() == location.getLongitude()) {
                     ;
                  } else {
                     // Heads more than maxSpanSeconds older than this fix are dropped first, so with
                     // 60 the queue spans at most 60000 ms and a fix after a long pause is kept.
                     while((oldest = LocationManager.this.locationQueue.peek()) != null && location.getTime() - oldest.getTime() > (long)(LocationManager.this.options.maxSpanSeconds * 1000)) {
                        LocationManager.this.locationQueue.poll();
                     }

                     if(oldest == null || location.getTime() - oldest.getTime() <= (long)(LocationManager.this.options.maxSpanSeconds * 1000)) {
                        // One entry is evicted once size has reached maxQueueSize, so with
                        // maxQueueSize 10 the queue holds at most 10 fixes.
                        if(LocationManager.this.locationQueue.size() >= LocationManager.this.options.maxQueueSize) {
                           LocationManager.this.locationQueue.poll();
                        }

                        LocationManager.this.locationQueue.offer(location);

                        // The next fix's interval is measured from this accepted fix, not from
                        // rejected ones.
                        LocationManager.this.lastAcceptedTime = location.getTime();
                        LocationManager.this.lastQueuedLocation = location;
                     }
                  }
               }

               // Stored before the callbacks run, so a callback can read this fix through
               // lastAMapLocation.
               LocationManager.this.lastAMapLocation = location;

               // Each callback receives the error code, which is always 0 here.
               for(Callback callback : LocationManager.this.callbacks) {
                  callback.callback(errorCode);
               }

               // The flag only ever goes from false to true here; it is written only on the first
               // success it sees unset.
               if(!SettingsStore.getInstance(AMapAppGlobal.getApplication()).locationObtained) {
                  SettingsStore.getInstance(AMapAppGlobal.getApplication()).setLocationObtained(true);
               }

               LastLocationTracker tracker = LastLocationTracker.getInstance();
               // The tracker gets the fix only while it is tracking and the fix names a provider.
               if(tracker.tracking && location != null && location.getProvider() != null) {
                  tracker.lastLocation = location;
                  ServiceLocator.getInstance().locationDispatcher.dispatch(tracker.lastLocation);
               }

               for(LocationObserver observer : LocationManager.this.observers) {
                  if(observer != null) {
                     observer.onLocationChanged(location);
                  }
               }
            }

         }
      }
   };
   /**
    * Registered with LastLocationTracker in start. It stores every non-null platform fix in
    * lastLocation and forwards it to observers without filtering or queueing. Status and provider
    * changes are ignored.
    */
   private LocationListener systemListener = new LocationListener() {
      public final void onLocationChanged(Location location) {
         if(location != null) {
            LocationManager.this.lastLocation = location;
            Iterator iterator = LocationManager.this.observers.iterator();

            while(iterator.hasNext()) {
               LocationObserver observer = (LocationObserver)iterator.next();
               if(observer != null) {
                  observer.onLocationChanged(location);
               }
            }
         }

      }

      public final void onStatusChanged(String provider, int status, Bundle extras) {
      }

      public final void onProviderEnabled(String provider) {
      }

      public final void onProviderDisabled(String provider) {
      }
   };
   /**
    * Started by start and resume and stopped by stop and pause. stop also unregisters its receiver
    * and clears its cached info directly.
    */
   public ReceiverMonitor receiverMonitor = new ReceiverMonitor(AMapAppGlobal.getApplication());
   private static LocationManager instance;

   /**
    * The listener is attached before the options are applied, so no fix arrives unhandled. The
    * options ask for high-accuracy mode, a 1000 ms interval and no address lookup. The signal
    * source depends on the API level: a phone-state subscription below API 22, otherwise a
    * listener object that resume adds to SensorListenerRegistry.
    */
   private LocationManager() {
      this.locationClient = new AMapLocationClient(AMapAppGlobal.getApplication());
      this.optionHolder = new LocationOptionHolder();
      this.sensorsActive = false;
      this.locationClient.setLocationListener(this.amapListener);
      this.optionHolder.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
      this.optionHolder.option.setInterval(1000L);
      this.optionHolder.option.setNeedAddress(false);
      this.locationClient.setLocationOption(this.optionHolder.option);
      this.geocodeSearch = new GeocodeSearch(AMapAppGlobal.getApplication());
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
         this.telephonyManager = (TelephonyManager)AMapAppGlobal.getApplication().getSystemService("phone");
         this.phoneStateListener = new PhoneStateListener() {
            public final void onSignalStrengthsChanged(SignalStrength strength) {
               super.onSignalStrengthsChanged(strength);

               try {
                  // getDbm is looked up at run time. Any failure, such as a missing method or a
                  // non-Integer result, leaves signalStrength unchanged.
                  Method getDbm = strength.getClass().getMethod("getDbm");
                  Object dbm = getDbm.invoke(strength);
                  LocationManager.this.signalStrength = ((Integer)dbm).intValue();
               } catch (Exception e) {
                  e.printStackTrace();
               }

            }
         };
         // stop ends the subscription with LISTEN_NONE, and start renews it.
         this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
      } else {
         // Only created here; resume adds it to the registry list and stop removes it.
         this.signalListener = new SensorListenerRegistry.SignalListener() {
            public final void onSignalStrengthChanged(int strength) {
               LocationManager.this.signalStrength = strength;
            }
         };
      }

   }

   /**
    * Creates the single instance lazily, with the check repeated inside the class lock so that two
    * racing first calls build only one. The constructor uses the application from AMapAppGlobal,
    * which must be available by the first call.
    */
   public static LocationManager getInstance() {
      if(instance == null) {
         synchronized(LocationManager.class) {
            if(instance == null) {
               instance = new LocationManager();
            }
         }
      }

      return instance;
   }

   /**
    * Returns false for null, empty or unparsable text; parse errors are printed, not thrown.
    */
   public static boolean isValidConfig(String config) {
      boolean valid = false;
      if(!TextUtils.isEmpty(config)) {
         try {
            JSONObject json = new JSONObject(config);
            valid = ReceiverMonitor.isValidConfig(json);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return valid;
   }

   /**
    * Without fine-location permission nothing happens and started stays false. With it, the setup
    * below runs only on the first call after construction or stop.
    */
   public final synchronized void start() {
      if(ActivityCompat.checkSelfPermission(AMapAppGlobal.getApplication(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
         if(!this.started) {
            PreferenceReader reader = new PreferenceReader(PreferenceReader.Namespace.APP_NAVI_CONFIG);
            // An empty stored value is replaced by the built-in config below before loading.
            String config = reader.getString("AMapNaviCustomConfig_content", "");
            NaviConfigLoader.getInstance();
            NaviConfigLoader.prepare();
            if(TextUtils.isEmpty(config)) {
               config = "91HOyMzM4QDO2IjOiQ0ROJlIsgjMzMDO0gjNyojIT1UWiwCOyMzM4QDO2IjOiIlTUJCL4IzMzgDN4YjM6IiTBxkIsgjMzMDO0gjNyojIEdkTDJCL4IzMzgDN4YjM6ISRDNlIsgjMzMDO0gjNyojIQB1UiwCOyMzM4QDO2IjOikERMJCL4IzMzgDN4YjM6IiUXNlIsgjMzMDO0gjNyojITB1RiwCOyMzM4QDO2IjOiQ0ROJCL4IzMzgDN4YjM6ICUNhkIsgjMzMDO0gjNyojIEFESiwCMzMzM4QDO2IjOiYETHNlIsgjMzMDO0gjNyojISdlTiwCOyMzM4QDO2IjOi00RONlIsgjMzMDO0gjNyojIB10UiwCOyMzM4QDO2IjOiM1TDJCL4IzMzgDN4YjM6IiVNllIsgjMzMDO0gjNyojIU1UWiwCOyMzM4QDO2IjOiEEVTJCL4IzMzgDN4YjM6IiUWVkIsYTN0UzM0gjNyojIUlETiwiN1QTNzQDO2IjOiQkUCJCL2UDN1MDN4YjM6IiVP1kIsYTN0UzM0gjNyojIENTQiwiN1QTNzQDO2IjOiUUTUJCL2UDN1MDN4YjM6IiTDN1UiwiN1QTNzQDO2IjOi00UTJCL2UDN1MDN4YjM6IiVTdkIsYTN0UzM0gjNyojIGRFUVJCL2UDN1MDN4YjM6ICSHdkIsYTN0UzM0gjNyojIOlERiwiN1QTNzQDO2IjOiM0RNJCL2UDN1MDN4YjM6IyQN5kIsYTN0UzM0gjNyojIB1kTiwiN1QTNzQDO2IjOiMFSPRlIsYTN0UzM0gjNyojIJNVSiwiN1QTNzQDO2IjOiQlUPJCL2UDN1MDN4YjM6ISSSRkViwiN1QTNzQDO2IjOiQVRTJCL2UDN1MDN4YjM6IyUI90UiwiN1QTNzQDO2IjOi00ROJCL2UDN1MDN4YjM6ICUN1kIsYTN0UzM0gjNyojINRzViwiN1QTNzQDO2IjOiI0QQJCL2UDN1MDN4YjM6ICRBdkIsYTN0UzM0gjNyojID1UTiwiIw4SMiojIyVmdiwiN1QTNzQDO2IjOiIVWHJCL2UDN1MDN4YjM6IiVE1kIsYTN0UzM0gjNyojITx0UiwiN1QTNzQDO2IjOiQFUVJCL2UDN1MDN4YjM6IiUMNlIsYTN0UzM0gjNyojIShUTiwiN1QTNzQDO2IjOiQFSHJCL2UDN1MDN4YjM6IiTDNFViwiN1QTNzQDO2IjOiIFSDJCL2UDN1MDN4YjM6IyTEFkIsYTN0UzM0gjNyojIPx0QiwiN1QTNzQDO2IjOiMFUDJCL2UDN1MDN4YjM6IyUSRkIsYTN0UzM0gjNyojISBVQiwiN1QTNzQDO2IjOiM1QTJCL2UDN1MDN4YjM6ICUDNlIsYTN0UzM0gjNyojIEJlTiwiN1QTNzQDO2IjOiYETHJCL2UDN1MDN4YjM6ICSUFEUisnOic2bs9lcrNmIsMjOiUGd19mclJ3Xp9WYfVGd19mciwyM6ICdyFGdz9VZ0V3byJCLzojIrJ3b39lckZnIs03N6ISZwlHd3FWeiwiIiojIyVmdisnOicXY59VehdHdsVmYiwyN6Iydhl3Xy52ciwyM6ISZsdmbh91ay92d0VmbiwyM6IiMrNWYyR3XrJ3b3RXZuJCLzojIrNWYyR3XrJ3b3RXZuJCLzojIyIXZoNGdpd3cf9Gd1F2XrJ3b3RXZuJCLzojIyVGajRXa3N3XvRXdh91ay92d0VmbiwyM6Iiclh2Y0l2dz91ay92d0VmbiwyM6Iibvt2YlJHZhVGZflmZpdnIsMjOi42bpRXYnlmdh52XpZWa3JCLzojI0lWbpx2XlxWa091cwFnIscjOicXZu91dhl3Xy9mcyVmIscjOiQHcv91dhl3Xy9mcyVmIsMjOiUGd19mclJ3XkF2byBXasNnIsMjOiwWYudWaz91ahV2dfRncvBXZyJye";
            }

            NaviConfigLoader.getInstance();
            NaviConfigLoader.loadConfig(AMapAppGlobal.getApplication(), config);
            // Undone in stop through unregister.
            LastLocationTracker.getInstance().register(AMapAppGlobal.getApplication(), this.systemListener);
            this.locationClient.startLocation();
            this.receiverMonitor.startMonitoring();
            // stop ends the phone-state subscription, so a later start renews it.
            if(this.phoneStateListener != null) {
               this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }

            synchronized(this.pendingTasks) {
               if(this.workerThread == null) {
                  // The thread's onLooperPrepared builds locationWorker and sensorLocator, so
                  // every task that uses them must go through postTask.
                  this.workerThread = new LocationManager.LocationThread("LocationSDK");
                  this.workerThread.start();
               }
            }

            // stop quits and nulls the sensor thread, so a later start makes it again.
            this.postTask(new Runnable() {
               public final void run() {
                  SensorLocator locator = LocationManager.this.sensorLocator;
                  // On the first start onLooperPrepared has already made the sensor thread before
                  // this task runs, so the check matters only after stop.
                  if(locator.sensorThread == null) {
                     locator.sensorThread = new HandlerThread("LocationSensor");
                     locator.sensorThread.start();
                     locator.sensorHandler = new Handler(locator.sensorThread.getLooper());
                  }
               }
            });
         }

         // Set even on a repeated call, where it was already true.
         this.started = true;
      }

   }

   /**
    * Queued worker tasks are dropped first, so the teardown task is not run after stale sensor or
    * worker tasks. Client, monitor, tracker and signal sources are then stopped on the calling
    * thread. A call made while not started only clears the flag.
    */
   public final synchronized void stop() {
      if(this.started) {
         synchronized(this.pendingTasks) {
            if(this.workerHandler != null) {
               // If the handler does not exist yet, held tasks are kept and the teardown task is
               // appended after them.
               this.workerHandler.removeCallbacksAndMessages(null);
               this.pendingTasks.clear();
            }
         }

         // Runs on the worker thread, where sensorLocator and locationWorker are created, so it
         // has to go through postTask.
         this.postTask(new Runnable() {
            public final void run() {
               SensorLocator locator = LocationManager.this.sensorLocator;
               locator.stopOrientationSensors();
               locator.stopMotionSensors();
               if(locator.sensorHandler != null) {
                  locator.sensorHandler.removeCallbacksAndMessages(null);
               }

               if(locator.sensorThread != null) {
                  if(locator.sensorThread.isAlive()) {
                     locator.sensorThread.quit();
                  }

                  locator.sensorThread = null;
               }

               LocationManager.this.locationWorker.stop();
            }
         });
         // Location caching is switched back on before the client stops, matching what
         // refreshLocation does.
         this.setCacheEnabled(true);
         this.locationClient.setLocationOption(this.optionHolder.option);
         this.locationClient.stopLocation();
         this.receiverMonitor.stopMonitoring();
         ReceiverMonitor monitor = this.receiverMonitor;

         try {
            // The flag is cleared before unregistering, so a second stop skips this block instead
            // of unregistering twice.
            if(monitor.registered) {
               monitor.registered = false;
               monitor.context.unregisterReceiver(monitor.receiver);
               monitor.handler.removeCallbacks(monitor.checkTask);
               monitor.latestInfo = null;
               monitor.cachedInfo = null;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         LastLocationTracker.getInstance().unregister(AMapAppGlobal.getApplication());
         // Besides removing this listener, the whole registry is emptied, its receiver
         // unregistered and its static instance cleared under its lock, with the instance checked
         // again inside the lock.
         if(this.signalListener != null) {
            try {
               SensorListenerRegistry registry = SensorListenerRegistry.getInstance();
               SensorListenerRegistry.SignalListener listener = this.signalListener;
               if(registry.listeners != null && listener != null && registry.listeners.contains(listener)) {
                  registry.listeners.remove(listener);
               }

               SensorListenerRegistry current = SensorListenerRegistry.getInstance();
               if(SensorListenerRegistry.instance != null) {
                  synchronized(SensorListenerRegistry.lock) {
                     if(SensorListenerRegistry.instance != null) {
                        if(current.listeners != null) {
                           current.listeners.clear();
                           current.listeners = null;
                        }

                        current.context.unregisterReceiver(current.receiver);
                        SensorListenerRegistry.instance = null;
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         if(this.phoneStateListener != null) {
            // LISTEN_NONE ends the subscription made in the constructor or in start.
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
         }
      }

      // Cleared in every case, so a later start runs the full setup again.
      this.started = false;
   }

   /**
    * The mode is applied to the running client straight away.
    */
   public final void setLocationMode(AMapLocationClientOption.AMapLocationMode mode) {
      this.optionHolder.setLocationMode(mode);
      this.locationClient.setLocationOption(this.optionHolder.option);
   }

   /**
    * Re-adds the signal listener to the registry list, creating the list if stop nulled it. If
    * that fails, signalListener is dropped, so a later stop skips the registry teardown. The
    * client and monitor start on the calling thread; the worker and heading sensors start on the
    * worker thread.
    */
   public final synchronized void resume() {
      if(!this.sensorsActive) {
         try {
            if(this.signalListener != null) {
               SensorListenerRegistry registry = SensorListenerRegistry.getInstance();
               SensorListenerRegistry.SignalListener listener = this.signalListener;
               if(registry.listeners == null) {
                  registry.listeners = new ArrayList();
               }

               if(!registry.listeners.contains(listener) && listener != null) {
                  registry.listeners.add(listener);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            this.signalListener = null;
         }

         this.sensorsActive = true;
         this.locationClient.startLocation();
         this.receiverMonitor.startMonitoring();
         this.postTask(new Runnable() {
            public final void run() {
               LocationManager.this.locationWorker.start();
               SensorLocator locator = LocationManager.this.sensorLocator;
               // Registration is skipped when stop has quit the sensor thread and no start has
               // made a new one yet; sensor errors are swallowed.
               if(locator.sensorHandler != null && locator.sensorThread != null && locator.sensorThread.isAlive()) {
                  try {
                     // With both magnetometer and accelerometer the heading comes from those two;
                     // otherwise from the orientation sensor.
                     if(SensorCapability.hasMagnetometer() && SensorCapability.hasAccelerometer()) {
                        locator.sensorManager.registerListener(locator.orientationListener, locator.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI, locator.sensorHandler);
                        locator.sensorManager.registerListener(locator.orientationListener, locator.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI, locator.sensorHandler);
                     } else {
                        locator.sensorManager.registerListener(locator.orientationListener, locator.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI, locator.sensorHandler);
                     }
                  } catch (Exception e) {
                     ;
                  }
               }

            }
         });
      }

   }

   /**
    * Lighter than stop: only the heading sensors and the worker are stopped. Motion sensors, the
    * sensor thread, the signal sources and the worker thread stay as they are, and a later resume
    * restarts what this stops.
    */
   public final synchronized void pause() {
      this.sensorsActive = false;
      this.postTask(new Runnable() {
         public final void run() {
            LocationManager.this.sensorLocator.stopOrientationSensors();
            LocationManager.this.locationWorker.stop();
         }
      });
      this.locationClient.stopLocation();
      this.receiverMonitor.stopMonitoring();
   }

   /**
    * Applies the cache flag to the client at once through the shared option object.
    */
   public final void setCacheEnabled(boolean enabled) {
      this.optionHolder.option.setLocationCacheEnable(enabled);
      this.locationClient.setLocationOption(this.optionHolder.option);
   }

   /**
    * True turns the cache off and registers the motion and environment listeners on the sensor
    * thread. False only turns the cache on; no listener is removed here, while refreshLocation
    * stops the motion sensors.
    */
   public final void setSensorEnabled(boolean enabled) {
      this.setCacheEnabled(!enabled);
      this.locationClient.setLocationOption(this.optionHolder.option);
      this.postTask(new Runnable() {
         public final void run() {
            SensorLocator locator = LocationManager.this.sensorLocator;
            if(locator.sensorHandler != null && locator.sensorThread != null && locator.sensorThread.isAlive()) {
               try {
                  // Accelerometer, gyroscope and magnetic field feed motionListener at game rate;
                  // pressure feeds environmentListener at normal rate. Missing sensors are
                  // skipped.
                  Sensor accelerometer = locator.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                  if(accelerometer != null) {
                     locator.sensorManager.registerListener(locator.motionListener, accelerometer, SensorManager.SENSOR_DELAY_GAME, locator.sensorHandler);
                  }

                  Sensor gyroscope = locator.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                  if(gyroscope != null) {
                     locator.sensorManager.registerListener(locator.motionListener, gyroscope, SensorManager.SENSOR_DELAY_GAME, locator.sensorHandler);
                  }

                  Sensor magneticField = locator.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                  if(magneticField != null) {
                     locator.sensorManager.registerListener(locator.motionListener, magneticField, SensorManager.SENSOR_DELAY_GAME, locator.sensorHandler);
                  }

                  Sensor pressure = locator.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                  if(pressure != null) {
                     locator.sensorManager.registerListener(locator.environmentListener, pressure, SensorManager.SENSOR_DELAY_NORMAL, locator.sensorHandler);
                  }

                  Iterator iterator = locator.sensorManager.getSensorList(Sensor.TYPE_ALL).iterator();

                  // register the first temperature-like sensor found
                  while(iterator.hasNext()) {
                     Sensor sensor = (Sensor)iterator.next();
                     // getStringType exists from API 20, so older devices never register a
                     // temperature sensor.
                     if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        String stringType = sensor.getStringType();
                        // The match needs "TEMP" after the first character, e.g.
                        // "ANDROID.SENSOR.AMBIENT_TEMPERATURE" matches. This registration passes
                        // no handler, so its events are not delivered on the sensor thread.
                        if(!TextUtils.isEmpty(stringType) && stringType.toUpperCase().indexOf("TEMP") > 0) {
                           if(sensor != null) {
                              locator.sensorManager.registerListener(locator.environmentListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                           }
                           break;
                        }
                     }
                  }
               } catch (Exception e) {
                  ;
               }
            }

         }
      });
   }

   /**
    * Undoes setSensorEnabled(true): the cache comes back on and, on the worker thread, the motion
    * sensors are stopped.
    */
   public final void refreshLocation() {
      this.setCacheEnabled(true);
      this.locationClient.setLocationOption(this.optionHolder.option);
      this.postTask(new Runnable() {
         public final void run() {
            LocationManager.this.sensorLocator.stopMotionSensors();
         }
      });
   }

   /**
    * Runs a blocking reverse-geocode query within a 200 m radius and returns null when the library
    * throws AMapException. It throws RuntimeException on the main looper, so callers need a
    * background thread.
    */
   public final RegeocodeAddress regeocode(LatLonPoint point) {
      if(Looper.myLooper() == Looper.getMainLooper()) {
         throw new RuntimeException("location thread error");
      } else {
         RegeocodeQuery query = new RegeocodeQuery(point, 200.0F, "autonavi");
         query.setPoiType("190500");

         RegeocodeAddress address;
         try {
            address = this.geocodeSearch.getFromLocation(query);
         } catch (AMapException e) {
            e.printStackTrace();
            address = null;
         }

         return address;
      }
   }

   public final RegeocodeAddress regeocodeCurrent() {
      // With the fallback on, getCurrentLocation never returns null, so no check is needed before
      // reading the coordinates.
      Location location = this.getCurrentLocation(true);
      LatLonPoint point = new LatLonPoint(location.getLatitude(), location.getLongitude());
      return this.regeocode(point);
   }

   /**
    * Returns the new code even when it is empty, and null when geocoding fails; adCode is
    * overwritten only with a non-empty code.
    */
   public final String updateAdCode() {
      String code = null;
      RegeocodeAddress address = this.regeocodeCurrent();
      if(address != null) {
         code = address.getAdCode();
         if(!TextUtils.isEmpty(code)) {
            this.adCode = code;
         }
      }

      return code;
   }

   /**
    * Tries, in order, the last platform fix, then the client's last known location, then, if
    * useFallback is set, the map camera target, then cached coordinates. Without the fallback the
    * result can be null.
    */
   public final Location getCurrentLocation(boolean useFallback) {
      Location location = this.lastLocation;
      if(location == null) {
         location = this.locationClient.getLastKnownLocation();
      }

      if(location == null && useFallback) {
         AMap map = null;
         // The map view may not exist yet; in that case map stays null and the camera target is
         // not read.
         MapViewHolder holder = ((ServiceRegistryImpl)ServiceRegistry.getInstance()).getMapViewHolder();
         if(holder != null) {
            map = holder.mapView.getMap();
         }

         // Once the fallback applies the result is never null. With no map or no camera target
         // the cached coordinates are used.
         location = new Location("network");
         LatLng target = map != null ? map.getCameraPosition().target : null;
         if(target != null) {
            location.setLatitude(target.latitude);
            location.setLongitude(target.longitude);
         } else {
            PreferenceReader reader = new PreferenceReader(PreferenceReader.Namespace.SharedPreferences);
            // The preference keys are read exactly as spelled, since they must match what was
            // stored.
            double latitude = reader.getDouble("sp_key_cache_latitude");
            double longitude = reader.getDouble("sp_key_cache_lontitude");
            location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
         }
      }

      return location;
   }

   /**
    * Returns null when the newest fix is older than maxAgeMinutes; otherwise it returns
    * getCurrentLocation(true)'s coordinates. With no fix at all fixTime stays 0, so any positive
    * limit returns null. A limit of zero or below skips the age test.
    */
   public final LatLngPoint getCachedLatLng(int maxAgeMinutes) {
      long fixTime = 0L;
      Location location = this.lastLocation;
      if(location == null) {
         location = this.locationClient.getLastKnownLocation();
      }

      if(location != null) {
         fixTime = location.getTime();
      }

      LatLngPoint result;
      // E.g. with a limit of 5, a fix 6 minutes old gives 360000 > 300000 and returns null. The
      // limit is multiplied in int, so it stays exact only up to 35791 minutes.
      if(maxAgeMinutes > 0 && System.currentTimeMillis() - fixTime > (long)(maxAgeMinutes * 60 * 1000)) {
         result = null;
      } else {
         Location current = this.getCurrentLocation(true);
         result = new LatLngPoint(current.getLatitude(), current.getLongitude());
      }

      return result;
   }

   /**
    * The list accepts duplicates, so a callback added twice is called twice for each fix.
    */
   public final void addCallback(Callback<Integer> callback) {
      this.callbacks.add(callback);
   }

   /**
    * Removes one occurrence only, the first one found.
    */
   public final void removeCallback(Callback<Integer> callback) {
      this.callbacks.remove(callback);
   }

   /**
    * Returns null for an empty city or keyword, or when the search fails. Otherwise it runs a
    * blocking search with full extensions and the given page size, and throws on the main looper.
    */
   public static PoiResult searchPoi(String city, String keyword, int pageSize) {
      PoiResult result = null;
      if(!TextUtils.isEmpty(city) && !TextUtils.isEmpty(keyword)) {
         if(Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("location thread error");
         } else {
            PoiResult found = null;
            PoiSearcher.Query query = new PoiSearcher.Query(keyword, "", city);
            query.setExtensions("all");
            query.setPageSize(pageSize);
            query.build();
            PoiSearcher searcher = new PoiSearcher(AMapAppGlobal.getApplication(), query);

            try {
               found = searcher.poiSearch.searchPOI();
            } catch (AMapException e) {
               e.printStackTrace();
            }

            if(found != null) {
               result = found;
            }

            return result;
         }
      } else {
         return null;
      }
   }

   /**
    * The parameters come longitude first, while LatLonPoint takes latitude first, so the order is
    * swapped here. It blocks, throws on the main looper and returns null on AMapException.
    */
   public final RegeocodeAddress regeocodeLatLng(double longitude, double latitude) {
      if(Looper.myLooper() == Looper.getMainLooper()) {
         throw new RuntimeException("location thread error");
      } else {
         LatLonPoint point = new LatLonPoint(latitude, longitude);
         RegeocodeSearcher searcher = new RegeocodeSearcher(point, "autonavi");
         searcher.query.setExtensions("all");

         RegeocodeAddress address;
         try {
            address = this.geocodeSearch.getFromLocation(searcher.query);
         } catch (AMapException e) {
            e.printStackTrace();
            address = null;
         }

         return address;
      }
   }

   // tasks are held until the worker thread's handler exists
   private void postTask(Runnable task) {
      // Checking the handler and holding the task under one lock means a task is either held and
      // later posted by onLooperPrepared, or posted directly, and never lost.
      synchronized(this.pendingTasks) {
         if(this.workerHandler == null) {
            this.pendingTasks.add(task);
         } else {
            this.workerHandler.post(task);
         }

      }
   }

   /**
    * onLooperPrepared runs on the new thread before its loop starts, so locationWorker and
    * sensorLocator are built there before any held task can use them.
    */
   final class LocationThread extends HandlerThread {
      private LocationThread(String name) {
         super(name);
      }

      protected final void onLooperPrepared() {
         Looper looper = this.getLooper();
         LocationManager.this.locationWorker = new LocationWorker(AMapAppGlobal.getApplication(), looper);
         LocationManager.this.sensorLocator = new SensorLocator(AMapAppGlobal.getApplication());
         SensorLocator locator = LocationManager.this.sensorLocator;
         // On the first start this creates the sensor thread before any held task is posted, so
         // start's posted task finds it already made.
         if(locator.sensorThread == null) {
            locator.sensorThread = new HandlerThread("LocationSensor");
            locator.sensorThread.start();
            locator.sensorHandler = new Handler(locator.sensorThread.getLooper());
         }

         // Held tasks are posted in the order postTask received them, then the list is cleared.
         // workerHandler is published under the same lock, so no later task runs before them.
         synchronized(LocationManager.this.pendingTasks) {
            LocationManager.this.workerHandler = new Handler(looper);
            if(LocationManager.this.pendingTasks.size() > 0) {
               Iterator iterator = LocationManager.this.pendingTasks.iterator();

               while(iterator.hasNext()) {
                  Runnable task = (Runnable)iterator.next();
                  LocationManager.this.workerHandler.post(task);
               }

               LocationManager.this.pendingTasks.clear();
            }

         }
      }
   }
}
