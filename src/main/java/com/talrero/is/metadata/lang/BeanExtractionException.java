/*
 * APException variant that only wraps another throwable as its cause.
 */
package com.talrero.is.metadata.lang;

public class BeanExtractionException extends APException
{

  private static final long serialVersionUID = 1L;

  public BeanExtractionException(Throwable cause)
  {
    super(cause);
  }
}
