// Stand-in for the AMap 3D map: it keeps only the camera, which moveCamera sets.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class AMap {
   private CameraPosition cameraPosition = new CameraPosition(null);

   public CameraPosition getCameraPosition() {
      return this.cameraPosition;
   }

   public void moveCamera(CameraUpdate update) {
      this.cameraPosition = new CameraPosition(update.target);
   }
}
