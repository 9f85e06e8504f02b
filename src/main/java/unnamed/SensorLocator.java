/*
 * orientationListener keeps heading current from either a single orientation sensor or an
 * accelerometer and magnetometer pair. Two Readings instances keep the latest values for each
 * sensor type they hear. The stop methods unregister these listeners, and heading and latest keep
 * their last values afterwards.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

/**
 * The sensors that LocationManager drives from its worker thread. Events arrive on sensorHandler.
 */
public class SensorLocator {
   public SensorManager sensorManager;
   public HandlerThread sensorThread;
   public Handler sensorHandler;
   // degrees clockwise from north
   public float heading;
   public SensorEventListener orientationListener = new SensorEventListener() {
      private float[] gravity;
      private float[] geomagnetic;

      public final void onSensorChanged(SensorEvent event) {
         int type = event.sensor.getType();
         // An orientation sensor reports the azimuth directly in values[0], so its events skip the
         // rotation math.
         if(type == Sensor.TYPE_ORIENTATION) {
            SensorLocator.this.heading = event.values[0];
            return;
         }

         if(type == Sensor.TYPE_ACCELEROMETER) {
            // The values are cloned because the platform may reuse the event's array for later
            // events.
            this.gravity = event.values.clone();
         } else if(type == Sensor.TYPE_MAGNETIC_FIELD) {
            this.geomagnetic = event.values.clone();
         }

         float[] rotation = new float[9];
         // Both vectors must have arrived at least once. getRotationMatrix returns false when the
         // readings give no usable matrix, and heading then keeps its old value.
         if(this.gravity != null && this.geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, this.gravity, this.geomagnetic)) {
            float[] orientation = SensorManager.getOrientation(rotation, new float[3]);
            // getOrientation gives the azimuth in radians within −π..π. For example, −π/2 becomes
            // −90, adding 360 gives 270, and % 360 keeps the result within 0..360.
            SensorLocator.this.heading = ((float)Math.toDegrees(orientation[0]) + 360.0F) % 360.0F;
         }
      }

      public final void onAccuracyChanged(Sensor sensor, int accuracy) {
      }
   };
   public Readings motionListener = new Readings();
   public Readings environmentListener = new Readings();

   public SensorLocator(Context context) {
      this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
   }

   public final void stopOrientationSensors() {
      this.sensorManager.unregisterListener(this.orientationListener);
   }

   public final void stopMotionSensors() {
      this.sensorManager.unregisterListener(this.motionListener);
      this.sensorManager.unregisterListener(this.environmentListener);
   }

   /**
    * Keeps the latest values of each sensor type it hears.
    */
   public static class Readings implements SensorEventListener {
      public final SparseArray<float[]> latest = new SparseArray<>();

      public final void onSensorChanged(SensorEvent event) {
         // Each type keeps only its newest array, and one sensor type overwrites another's entry
         // only if they share a type code.
         this.latest.put(event.sensor.getType(), event.values.clone());
      }

      public final void onAccuracyChanged(Sensor sensor, int accuracy) {
      }
   }
}
