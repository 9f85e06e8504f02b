/*
 * Keeps the running Application in a static field set in onCreate, so getApplication returns null
 * until the platform has created it.
 */
package com.autonavi.amap.app;

import android.app.Application;

/**
 * The app's Application, named in the manifest; the rest of the app reaches it statically.
 */
public class AMapAppGlobal extends Application {
   private static Application application;

   public static Application getApplication() {
      return application;
   }

   public void onCreate() {
      super.onCreate();
      application = this;
   }
}
