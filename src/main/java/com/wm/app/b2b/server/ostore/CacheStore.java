/*
 * Declares what a service-results cache backend provides. It covers putting and fetching
 * per-service caches, storing, loading and deleting raw Values by key, listing and restoring keys,
 * and lifecycle calls such as commit, gc, refresh, reopen and shutdown. Only isJSR has a body, and
 * it reports false unless an implementation overrides it.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.List;

public interface CacheStore {
  boolean isPersistent();
  
  boolean isDistributed();
  
  default boolean isJSR() {
	  return false;
  }
  
  void put(String serviceName, ServiceCache serviceCache);
  
  Object remove(String serviceName);
  
  ServiceCache getForRead(String serviceName) throws OStoreException;
  
  ServiceCache getForUpdate(String serviceName) throws OStoreException;
  
  void release();
  
  boolean cacheExists(String key);
  
  void commit();
  
  void gc();
  
  void shutdown();
  
  void checkCapacity();
  
  Enumeration<ServiceCache> elements();
  
  Enumeration<String> keys();
  
  String[] restore();
  
  void delete(String key);
  
  Values load(String key);
  
  void reopen();
  
  void store(String key, Values values);
  
  void refresh() throws OStoreException;
  
  List<ServiceResult> listCache(NSName nsName);
}
