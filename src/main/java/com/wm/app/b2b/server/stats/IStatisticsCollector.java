/*
 * Collectors extend Runnable, so they can run on a thread. The signatures pair the calls. The long
 * from startInvoke comes back as start in endInvoke. startServiceThreadCount is closed by
 * endServiceThreadCount. addInFlightServiceCount and decrementInFlightServiceCount bracket a run
 * for getInFlightServices and isServiceInFlight.
 */
package com.wm.app.b2b.server.stats;

import com.wm.app.b2b.server.stats.v2.StatsMonKey;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;

import java.util.List;

/**
 * A statistics collector that Statistics hands service runs, errors and thread counts to.
 */
public interface IStatisticsCollector extends Runnable {
  public boolean init();

  public boolean destroy();

  public void addServiceError(NSService svc);

  public long getNumServiceErrors(NSName se);

  public void addTransientError(NSService svc);

  public long getNumTransientErrors(NSName se);

  public void addServiceRetries(NSService svc);

  public long getNumServiceRetries(NSName se);

  public long startInvoke(NSService svc);

  /**
   * The three endInvoke forms carry the same outcome in different shapes: a status object,
   * separate code, status and sizes, or a Metric.
   */
  public long endInvoke(NSService svc, long start, IServiceStatus status);

  public long endInvoke(NSService svc, long start, int code, char status, long reqSize, long respSize);

  public long endInvoke(NSService svc, Metric metric);

  public void updateInvokeStatus(StatsMonKey monKey, int code, char status, long duration, boolean stateful,
      long reqSize, long respSize);

  public void updateInvokeStatus(StatsMonKey monKey, Metric metric);

  public void startServiceThreadCount(NSService svc);

  public void endServiceThreadCount(NSService svc, long start);

  public void addInFlightServiceCount(NSName svcName);

  public void decrementInFlightServiceCount(NSName svcName);

  public List<NSName> getInFlightServices();

  public boolean isServiceInFlight(NSName svcName);

  public long getFreeMem();

  public long getTotalMem();

  public long getMaxMem();
}
