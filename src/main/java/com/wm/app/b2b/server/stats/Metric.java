/*
 * A plain mutable holder with public fields and no checks. endInvoke and updateInvokeStatus of
 * IStatisticsCollector accept one in place of separate arguments.
 */
package com.wm.app.b2b.server.stats;

import com.wm.lang.ns.NSService;

/**
 * The measured points of one service run: service, start, status code and character, sizes,
 * duration, HTTP method, execution path and whether the session was stateful.
 */
public class Metric {
  public NSService svc;
  public long start;
  public int code;
  public char status;
  public long reqSize;
  public long respSize;
  public long duration;
  public String method;
  public String execPath;
  public boolean stateful;
}
