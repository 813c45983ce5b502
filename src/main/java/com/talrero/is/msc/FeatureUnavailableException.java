package com.talrero.is.msc;

/**
 * Exception indicating that a feature or package is missing and therefore any
 * service or class that depends upon it cannot function correctly.
 */
public class FeatureUnavailableException extends RuntimeException
{

  /**
   * Unchecked so callers can surface a missing feature anywhere without declaring it; the message
   * normally comes from Features.getExceptionMessage.
   */
  public FeatureUnavailableException ()
  {
    super ();
  }

  public FeatureUnavailableException (String message)
  {
    super (message);
  }

  public FeatureUnavailableException (Throwable cause)
  {
    super (cause);
  }

  public FeatureUnavailableException (String message, Throwable cause)
  {
    super (message, cause);
  }

  public FeatureUnavailableException (String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
  {
    super (message, cause, enableSuppression, writableStackTrace);
  }

}
