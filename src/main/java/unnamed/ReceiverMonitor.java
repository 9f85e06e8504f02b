/*
 * startMonitoring registers the scan-results receiver once and restarts checkTask, which then
 * repeats on the main looper every 30000 ms. Each run copies the receiver's latest list into
 * cachedInfo and asks Wi-Fi for a fresh scan, so cachedInfo trails the receiver by up to one
 * interval. stopMonitoring only cancels the pending check; the receiver stays registered, and
 * registered stays true.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;

/**
 * Watches Wi-Fi scans: the receiver keeps the latest results, and checkTask moves them to
 * cachedInfo and asks for the next scan.
 */
public class ReceiverMonitor {
   private static final long CHECK_INTERVAL = 30000L;
   public Context context;
   public boolean registered;
   public Handler handler = new Handler(Looper.getMainLooper());
   public List<ScanResult> latestInfo;
   public List<ScanResult> cachedInfo;
   public BroadcastReceiver receiver = new BroadcastReceiver() {
      public final void onReceive(Context context, Intent intent) {
         ReceiverMonitor.this.latestInfo = ReceiverMonitor.this.wifiManager().getScanResults();
      }
   };
   public Runnable checkTask = new Runnable() {
      public final void run() {
         ReceiverMonitor.this.cachedInfo = ReceiverMonitor.this.latestInfo;
         ReceiverMonitor.this.wifiManager().startScan();
         // Re-posting itself keeps the chain going until removeCallbacks takes it out.
         ReceiverMonitor.this.handler.postDelayed(this, CHECK_INTERVAL);
      }
   };

   public ReceiverMonitor(Context context) {
      this.context = context;
   }

   public static boolean isValidConfig(JSONObject config) {
      // Only the entry count is checked, so {} fails and any object with at least one entry
      // passes.
      return config.length() > 0;
   }

   public final void startMonitoring() {
      if(!this.registered) {
         this.context.registerReceiver(this.receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
         this.registered = true;
      }

      // Removing any pending run first keeps repeated starts from running two chains of checkTask
      // at once.
      this.handler.removeCallbacks(this.checkTask);
      this.handler.post(this.checkTask);
   }

   public final void stopMonitoring() {
      this.handler.removeCallbacks(this.checkTask);
   }

   private WifiManager wifiManager() {
      return (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
   }
}
