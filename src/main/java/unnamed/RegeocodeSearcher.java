/*
 * Builds one AMap reverse-geocoding query for a point, using the caller's coordinate type, and
 * keeps it as a final field.
 */
package unnamed;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.RegeocodeQuery;

public class RegeocodeSearcher {
   public final RegeocodeQuery query;

   // within 200 m, as regeocode searches
   public RegeocodeSearcher(LatLonPoint point, String latLonType) {
      this.query = new RegeocodeQuery(point, 200.0F, latLonType);
   }
}
