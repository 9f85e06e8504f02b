/*
 * A listener told of each new Location, one call per fix.
 */
package unnamed;

import android.location.Location;

public interface LocationObserver {
   void onLocationChanged(Location location);
}
