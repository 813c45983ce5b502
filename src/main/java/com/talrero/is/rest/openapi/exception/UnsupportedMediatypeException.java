/*
 * ServiceException subclass for an unsupported media type. Each constructor forwards its arguments
 * unchanged to the matching ServiceException constructor, which take a message, a cause, or a
 * bundle class and key with an optional source id, substitutions and cause.
 */
package com.talrero.is.rest.openapi.exception;

import com.wm.app.b2b.server.ServiceException;

public class UnsupportedMediatypeException extends ServiceException{

  private static final long serialVersionUID = 1L;

  public UnsupportedMediatypeException() {
    super();
  }
  
  public UnsupportedMediatypeException(String msg) {
    super(msg);
  }
  public UnsupportedMediatypeException(Throwable t) {
    super(t);
  }
  
  public UnsupportedMediatypeException(Class bundleClass, String bundleKey) {
    // Supplies an empty string where the three-argument form takes sourceId.
    super(bundleClass, bundleKey, "");
  }
  
  public UnsupportedMediatypeException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
    super(bundleClass, bundleKey, sourceId, parameter);
  }
  
  public UnsupportedMediatypeException(Class bundleClass, String bundleKey, String sourceId) {
    super(bundleClass, bundleKey, sourceId);
  }
  
  public UnsupportedMediatypeException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
    super(bundleClass, bundleKey, sourceId, subs);
  }
  
  /**
   * The full form carries the cause and the substitutions together.
   */
  public UnsupportedMediatypeException(Class bundleClass, String bundleKey, String sourceId, Throwable t, Object[] subs) {
    super(bundleClass, bundleKey, sourceId, t, subs);
  }
}
