// Stand-in for the AMap 3D map's camera update factory.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {
   public static CameraUpdate newLatLng(LatLng latLng) {
      return new CameraUpdate(latLng);
   }
}
