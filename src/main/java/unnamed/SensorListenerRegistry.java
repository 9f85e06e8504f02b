/*
 * A lazily made singleton that registers its RSSI receiver on the Application once, in the
 * constructor. It fans each RSSI_CHANGED broadcast out to the listeners list. The list starts null
 * and is set from outside, and while it is null each broadcast is dropped.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.autonavi.amap.app.AMapAppGlobal;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands Wi-Fi RSSI changes, in dBm, to its listeners.
 */
public class SensorListenerRegistry {
   public static SensorListenerRegistry instance;
   public static final Object lock = new Object();
   public Context context;
   public List<SignalListener> listeners;
   public BroadcastReceiver receiver = new BroadcastReceiver() {
      public final void onReceive(Context context, Intent intent) {
         // A broadcast without the RSSI extra reports -127.
         int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -127);
         List<SignalListener> current = SensorListenerRegistry.this.listeners;
         if(current != null) {
            // Iterating a copy lets a listener add or remove listeners during its callback without
            // a ConcurrentModificationException.
            for(SignalListener listener : new ArrayList<>(current)) {
               listener.onSignalStrengthChanged(rssi);
            }
         }
      }
   };

   private SensorListenerRegistry(Context context) {
      this.context = context;
      context.registerReceiver(this.receiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
   }

   public static SensorListenerRegistry getInstance() {
      if(instance == null) {
         synchronized(lock) {
            if(instance == null) {
               // It is built on the Application rather than an Activity, so the receiver isn't
               // tied to one screen's lifetime.
               instance = new SensorListenerRegistry(AMapAppGlobal.getApplication());
            }
         }
      }

      return instance;
   }

   public interface SignalListener {
      void onSignalStrengthChanged(int strength);
   }
}
