/*
 * Hands callers the one ServiceRegistryImpl instance through a static interface method.
 */
package unnamed;

public interface ServiceRegistry {
   static ServiceRegistry getInstance() {
      return ServiceRegistryImpl.INSTANCE;
   }
}
