/*
 * A lazily made singleton that holds one config string. prepare clears it to null, and loadConfig
 * replaces it and ignores the context.
 */
package unnamed;

import android.content.Context;

/**
 * Holds the navigation config that start loads, as it is given.
 */
public class NaviConfigLoader {
   private static NaviConfigLoader instance;
   public String config;

   public static synchronized NaviConfigLoader getInstance() {
      if(instance == null) {
         instance = new NaviConfigLoader();
      }

      return instance;
   }

   public static void prepare() {
      getInstance().config = null;
   }

   public static void loadConfig(Context context, String config) {
      getInstance().config = config;
   }
}
