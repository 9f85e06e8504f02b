/*
 * An immutable latitude/longitude pair, both fixed by the constructor.
 */
package unnamed;

public class LatLngPoint {
   public final double latitude;
   public final double longitude;

   public LatLngPoint(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
   }
}
