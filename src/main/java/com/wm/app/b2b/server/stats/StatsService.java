/*
 * Both invoke forms throw UnsupportedOperationException naming the service, so such an entry can
 * never run. The constructor passes null for the other two NSService arguments.
 */
package com.wm.app.b2b.server.stats;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

/**
 * The service a statistic is kept under when its name is not in the namespace; it runs nothing.
 */
public class StatsService extends NSService {
  public StatsService(NSName name, NSPackage pkg) {
    super(null, pkg, name, null);
  }

  public Values invoke(Values input) throws Exception {
    throw new UnsupportedOperationException(getNSName().getFullName());
  }

  public IData invoke(IData input) throws Exception {
    throw new UnsupportedOperationException(getNSName().getFullName());
  }
}
