/*
 * Runs the location manager's reverse geocoding and POI search against the local web service stub
 * under Robolectric. Each test resets the singletons, starts a fresh stub and then takes the
 * manager, and tearDown stops the stub. Searches run through offMain on a separate thread, and one
 * test checks that regeocode throws when called on the test thread itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
   private WebServiceStub service;
   private LocationManager manager;

   @Before
   public void setUp() throws Exception {
      // The reset comes before getInstance so that the manager taken below is the one created
      // after the reset.
      LocationManagerTest.resetSingletons();
      // start points the JVM's HTTP proxy at this stub's new port, so it must run before any
      // search in the test.
      this.service = WebServiceStub.start();
      this.manager = LocationManager.getInstance();
   }

   @After
   public void tearDown() {
      this.service.stop();
   }

   // the searches refuse the main thread
   static <T> T offMain(Callable<T> task) throws Exception {
      // future.get blocks until the task ends and rethrows any failure wrapped in an
      // ExecutionException, so a search that throws fails the test.
      FutureTask<T> future = new FutureTask<>(task);
      new Thread(future).start();
      return future.get();
   }

   static Location at(double latitude, double longitude) {
      Location location = new Location("gps");
      location.setLatitude(latitude);
      location.setLongitude(longitude);
      return location;
   }

   @Test
   public void updateAdCodeKeepsTheOldCodeOutsideEveryDistrict() throws Exception {
      this.manager.lastLocation = at(39.91, 116.40);
      assertEquals("110101", offMain(this.manager::updateAdCode));
      assertEquals("110101", this.manager.adCode);
      // 10.0, 10.0 is expected to fall in no district box, so the stub sends an empty regeocode
      // and adCode must keep 110101.
      this.manager.lastLocation = at(10.0, 10.0);
      offMain(this.manager::updateAdCode);
      assertEquals("110101", this.manager.adCode);
   }

   @Test
   public void regeocodeLatLngTakesLongitudeFirst() throws Exception {
      // 116.34 goes first as the longitude, matching the stub's "lng,lat" location form.
      assertEquals("110102", offMain(() -> this.manager.regeocodeLatLng(116.34, 39.90)).getAdCode());
   }

   @Test
   public void searchPoiReturnsAtMostPageSizeMatchesOfTheCity() throws Exception {
      // The stub keeps matches in places.tsv order and returns the first page of 3, so the
      // expected names follow the file's order.
      PoiResult result = offMain(() -> LocationManager.searchPoi("Beijing", "Museum", 3));
      List<String> names = new ArrayList<>();
      for(PoiItem item : result.getPois()) {
         names.add(item.getTitle());
      }
      assertEquals(List.of("Palace Museum", "National Museum of China", "Capital Museum"), names);
      // There is no offMain here, because an empty keyword is expected to give null even on the
      // test thread.
      assertNull(LocationManager.searchPoi("Beijing", "", 3));
   }

   @Test(expected = RuntimeException.class)
   public void regeocodeThrowsOnTheMainThread() {
      // Robolectric runs the test on its main thread, and LatLonPoint takes latitude first, unlike
      // regeocodeLatLng.
      this.manager.regeocode(new LatLonPoint(39.9, 116.4));
   }
}
