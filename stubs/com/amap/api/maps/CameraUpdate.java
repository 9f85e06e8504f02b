// Stand-in for the AMap 3D map's camera change: the new camera target.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
   final LatLng target;

   CameraUpdate(LatLng target) {
      this.target = target;
   }
}
