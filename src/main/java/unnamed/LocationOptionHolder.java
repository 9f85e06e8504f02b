/*
 * Wraps one mutable AMap client option; setLocationMode writes straight into that shared option
 * object.
 */
package unnamed;

import com.amap.api.location.AMapLocationClientOption;

public class LocationOptionHolder {
   public AMapLocationClientOption option = new AMapLocationClientOption();

   public final void setLocationMode(AMapLocationClientOption.AMapLocationMode mode) {
      this.option.setLocationMode(mode);
   }
}
