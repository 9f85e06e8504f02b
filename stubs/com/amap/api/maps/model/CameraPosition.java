// Stand-in for the AMap 3D map's camera: target is null until the camera is moved.
package com.amap.api.maps.model;

/**
 * The SDK's CameraPosition also carries zoom, tilt and bearing; this one holds only the target.
 */
public class CameraPosition {
   public final LatLng target;

   public CameraPosition(LatLng target) {
      this.target = target;
   }
}
