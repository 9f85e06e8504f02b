/*
 * Holds the eagerly made registry and its map holder, which stays null until the map screen sets
 * it.
 */
package unnamed;

public class ServiceRegistryImpl implements ServiceRegistry {
   static final ServiceRegistryImpl INSTANCE = new ServiceRegistryImpl();
   private MapViewHolder mapViewHolder;

   public final MapViewHolder getMapViewHolder() {
      return this.mapViewHolder;
   }

   // the map screen hands its map here
   public final void setMapViewHolder(MapViewHolder holder) {
      this.mapViewHolder = holder;
   }
}
