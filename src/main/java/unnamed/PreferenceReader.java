/*
 * Reads one SharedPreferences file, chosen by the enum constant's name, through the app-wide
 * Application. So it can be built only after AMapAppGlobal.onCreate has set that Application.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.autonavi.amap.app.AMapAppGlobal;

public class PreferenceReader {
   // each namespace is its own SharedPreferences file
   public enum Namespace {
      APP_NAVI_CONFIG,
      SharedPreferences
   }

   private final SharedPreferences preferences;

   public PreferenceReader(Namespace namespace) {
      this.preferences = AMapAppGlobal.getApplication().getSharedPreferences(namespace.name(), Context.MODE_PRIVATE);
   }

   public final String getString(String key, String defaultValue) {
      return this.preferences.getString(key, defaultValue);
   }

   // doubles are stored as strings; absent is 0.0
   public final double getDouble(String key) {
      // A stored value that isn't a number makes parseDouble throw NumberFormatException.
      return Double.parseDouble(this.preferences.getString(key, "0"));
   }
}
