/*
 * Root of the package's exception types: the message-based constructors both hand ISException the
 * APExceptionBundle class along with the Message, so codes come from that bundle.
 */
package com.talrero.is.metadata.lang;

import com.talrero.is.lang.ISException;
import com.talrero.is.log.Message;
import com.talrero.is.metadata.resources.APExceptionBundle;

/**
 * Base class for all AssetPublisher exceptions.
 *
 */
public class APException extends ISException
{
  public static final Class BUNDLE = APExceptionBundle.class;

  public APException(Throwable cause)
  {
    super(cause);
  }

  public APException(Message msg, Object... params)
  {
    super(BUNDLE, msg, params);
  }

  public APException(Message msg)
  {
    super(BUNDLE, msg);
  }
}
