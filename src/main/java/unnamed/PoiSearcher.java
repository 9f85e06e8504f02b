/*
 * Query gathers the keyword, category, city, extensions and page size, and build copies them into
 * a fresh AMap PoiSearch.Query. PoiSearcher passes that query to a new PoiSearch at construction,
 * so later changes to the Query don't reach it.
 */
package unnamed;

import android.content.Context;

import com.amap.api.services.poisearch.PoiSearch;

public class PoiSearcher {
   public final PoiSearch poiSearch;

   public PoiSearcher(Context context, Query query) {
      this.poiSearch = new PoiSearch(context, query.build());
   }

   public static class Query {
      private final String keyword;
      private final String category;
      private final String city;
      private String extensions;
      /**
       * Stays 0, and extensions stays null, unless its setter is called before build.
       */
      private int pageSize;

      public Query(String keyword, String category, String city) {
         this.keyword = keyword;
         this.category = category;
         this.city = city;
      }

      public final void setExtensions(String extensions) {
         this.extensions = extensions;
      }

      public final void setPageSize(int pageSize) {
         this.pageSize = pageSize;
      }

      public final PoiSearch.Query build() {
         PoiSearch.Query query = new PoiSearch.Query(this.keyword, this.category, this.city);
         query.setExtensions(this.extensions);
         query.setPageSize(this.pageSize);
         return query;
      }
   }
}
