/*
 * Argument-free APException that always carries APExceptionBundle.NO_STORE.
 */
package com.talrero.is.metadata.library;

import com.talrero.is.metadata.lang.APException;
import com.talrero.is.metadata.resources.APExceptionBundle;

public class NoStoreException extends APException
{
  public NoStoreException()
  {
    super(APExceptionBundle.NO_STORE);
  }
}
