/*
 * Only read access is declared. IStatisticsCollector.endInvoke takes this type to learn how a run
 * ended.
 */
package com.wm.app.b2b.server.stats;

/**
 * How a service run ended: its status code (1 succeeded, -1 failed, 0 not
 * known, or an HTTP response code), its status character (Y, N or U) and the
 * exception it ended with, if any.
 */
public interface IServiceStatus {
  public int getStatus();

  public char getStatusChar();

  public Exception getException();

  public Throwable getThrownException();
}
