// Stand-in for the AMap web service that GeocodeSearch and PoiSearch call, which cannot be
// reached here. Reverse geocoding and POI text search are computed from the request and the
// districts and POIs of places.tsv beside this file.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStub {
   private final List<String[]> districts = new ArrayList<>();
   private final List<String[]> pois = new ArrayList<>();
   private final HttpServer server;

   private WebServiceStub() throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(WebServiceStub.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8));
      for(String line = reader.readLine(); line != null; line = reader.readLine()) {
         String[] row = line.split("\t");
         if(row[0].equals("district")) {
            this.districts.add(row);
         } else if(row[0].equals("poi")) {
            this.pois.add(row);
         }
      }

      this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      this.server.createContext("/v3/geocode/regeo", exchange -> this.reply(exchange, true));
      this.server.createContext("/v3/place/text", exchange -> this.reply(exchange, false));
      this.server.start();
   }

   /**
    * Starts on a free port of 127.0.0.1 and points the search SDK at it through the JVM's HTTP
    * proxy settings.
    */
   public static WebServiceStub start() throws IOException {
      WebServiceStub stub = new WebServiceStub();
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
      return stub;
   }

   public void stop() {
      this.server.stop(0);
   }

   private void reply(HttpExchange exchange, boolean regeo) throws IOException {
      Map<String, String> form = new HashMap<>();
      for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
         int split = pair.indexOf('=');
         if(split > 0) {
            form.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
         }
      }

      byte[] body;
      try {
         // Every reply has status 1 and infocode 10000 whatever key the request sends, whereas the
         // real AMap web service answers a missing or invalid key with status 0.
         JSONObject result = new JSONObject().put("status", "1").put("info", "OK").put("infocode", "10000");
         body = (regeo ? this.regeo(form, result) : this.placeText(form, result)).toString().getBytes(StandardCharsets.UTF_8);
      } catch (JSONException e) {
         throw new IOException(e);
      }

      exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
   }

   // the district whose box holds location "lng,lat"; none gives an empty regeocode
   private JSONObject regeo(Map<String, String> form, JSONObject result) throws JSONException {
      String[] location = form.get("location").split(",");
      double longitude = Double.parseDouble(location[0]);
      double latitude = Double.parseDouble(location[1]);
      JSONObject regeocode = new JSONObject();
      for(String[] district : this.districts) {
         // A point is placed by an inclusive box from places.tsv and the first matching box wins,
         // whereas the real service uses district boundaries.
         if(longitude >= Double.parseDouble(district[4]) && latitude >= Double.parseDouble(district[5]) && longitude <= Double.parseDouble(district[6]) && latitude <= Double.parseDouble(district[7])) {
            regeocode.put("formatted_address", district[2] + " " + district[3]);
            regeocode.put("addressComponent", new JSONObject().put("adcode", district[1]).put("city", district[2]).put("district", district[3]));
            // pois is always empty here, while the real regeo service can list nearby POIs when
            // asked for extended results.
            regeocode.put("pois", new JSONArray());
            break;
         }
      }

      return result.put("regeocode", regeocode);
   }

   // the POIs of the city, by name or adcode, whose name holds the keywords, page by page
   private JSONObject placeText(Map<String, String> form, JSONObject result) throws JSONException {
      String keywords = form.get("keywords");
      String city = form.get("city");
      int offset = Integer.parseInt(form.get("offset"));
      int first = (Integer.parseInt(form.get("page")) - 1) * offset;
      JSONArray found = new JSONArray();
      int count = 0;
      for(String[] poi : this.pois) {
         if((poi[6].equals(city) || poi[7].equals(city)) && poi[2].contains(keywords)) {
            if(count >= first && count < first + offset) {
               found.put(new JSONObject().put("id", poi[1]).put("name", poi[2]).put("type", poi[3]).put("typecode", poi[4]).put("address", poi[5]).put("cityname", poi[6]).put("adcode", poi[7]).put("location", poi[8]));
            }
            ++count;
         }
      }

      return result.put("count", String.valueOf(count)).put("pois", found);
   }
}
