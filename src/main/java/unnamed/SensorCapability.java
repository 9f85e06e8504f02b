/*
 * Asks the Application's SensorManager whether a default sensor of each type exists. A missing
 * SensorManager counts as no sensor, and AMapAppGlobal must already hold the Application.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.autonavi.amap.app.AMapAppGlobal;

public class SensorCapability {
   public static boolean hasMagnetometer() {
      return hasSensor(Sensor.TYPE_MAGNETIC_FIELD);
   }

   public static boolean hasAccelerometer() {
      return hasSensor(Sensor.TYPE_ACCELEROMETER);
   }

   private static boolean hasSensor(int type) {
      SensorManager manager = (SensorManager)AMapAppGlobal.getApplication().getSystemService(Context.SENSOR_SERVICE);
      return manager != null && manager.getDefaultSensor(type) != null;
   }
}
