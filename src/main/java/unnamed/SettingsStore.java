/*
 * A singleton mirror of one boolean in the settings preferences file. The constructor reads it
 * once, and setLocationObtained updates the field at once and writes the file asynchronously with
 * apply.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
   private static final String KEY_LOCATION_OBTAINED = "location_obtained";
   private static SettingsStore instance;
   private final SharedPreferences preferences;
   public boolean locationObtained;

   private SettingsStore(Context context) {
      this.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
      this.locationObtained = this.preferences.getBoolean(KEY_LOCATION_OBTAINED, false);
   }

   /**
    * Only the first caller's context is used; contexts passed later are ignored.
    */
   public static synchronized SettingsStore getInstance(Context context) {
      if(instance == null) {
         instance = new SettingsStore(context);
      }

      return instance;
   }

   public final void setLocationObtained(boolean obtained) {
      this.locationObtained = obtained;
      this.preferences.edit().putBoolean(KEY_LOCATION_OBTAINED, obtained).apply();
   }
}
