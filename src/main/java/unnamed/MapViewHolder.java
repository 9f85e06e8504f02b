/*
 * Holds one MapView reference for the registry, fixed at construction.
 */
package unnamed;

import com.amap.api.maps.MapView;

public class MapViewHolder {
   public final MapView mapView;

   public MapViewHolder(MapView mapView) {
      this.mapView = mapView;
   }
}
