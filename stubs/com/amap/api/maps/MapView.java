// Stand-in for the AMap 3D map view, whose native OpenGL renderer cannot load under Robolectric:
// a plain view that holds an AMap. It draws no map.
package com.amap.api.maps;

import android.content.Context;
import android.view.View;

public class MapView extends View {
   private final AMap map = new AMap();

   public MapView(Context context) {
      super(context);
   }

   public AMap getMap() {
      return this.map;
   }
}
