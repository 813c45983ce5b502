/*
 * Exception for asset operations whose text is looked up in the asset exception bundle, optionally
 * with parameters for its placeholders.
 */
package com.talrero.is.assets.lang;

import com.talrero.is.assets.resources.AssetExceptionBundle;
import com.talrero.is.lang.ISException;
import com.talrero.is.log.Message;

/**
 * An Exception that has an associated message from the AssetExceptionBundle.
 */
public class AssetException extends ISException { 
  /**
   * Both message-based constructors pass this to ISException.
   */
  public static final Class BUNDLE = AssetExceptionBundle.class;
  
  public AssetException(Throwable cause) {
    super(cause);
  }
  
  public AssetException(Message msg, Object... params) {
    super(BUNDLE, msg, params);
  }
    
  public AssetException(Message msg) {
    super(BUNDLE, msg);
  }

}
