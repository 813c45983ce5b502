package com.wm.app.b2b.server.quiesce.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message texts of quiesce mode (facility 145), keyed "145." and the message id.
 */
public class QuiesceModeMsgBundle extends B2BListResourceBundle
{
  public String getProdComponent()
  {
    return "S";
  }

  public int getFacility()
  {
    return 145;
  }

  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents = {
    { "145.30", "Ports" },
    { "145.31", "Scheduled tasks" },
    { "145.32", "JMS connection aliases" },
    { "145.33", "Messaging connection aliases" },
    { "145.34", "Guaranteed delivery" },
    { "145.35", "Packages" },
    { "145.36", "Cluster" },
    { "145.37", "Common messaging connection aliases" },
    { "145.38", "Audit logging" },
    { "145.39", "System tasks" },
    { "145.40", "Alerting" },
    { "145.41", "Statistics data collector" },
    { "145.42", "Streaming connection aliases" },
    { "145.200", "Clustering is shut down" },
    { "145.201", "Clustering is restarted" },
    { "145.202", "Clustering could not be restarted" },
    { "145.203", "Clustering could not be restarted: {0}" },
    { "145.204", "The server is not clustered; the cache manager is shut down" },
    { "145.205", "The cache manager is restarted" },
    { "145.206", "The cache manager could not be restarted" },
    { "145.207", "The cache manager could not be restarted: {0}" },
    { "145.501", "Packages are quiesced" },
    { "145.512", "Packages are resumed" },
    { "145.1200", "Quiescing alerting" },
    { "145.1201", "Alerting is quiesced" },
    { "145.1202", "Resuming alerting" },
    { "145.1203", "Alerting is resumed" },
    { "145.1204", "Alerting is disabled" },
    { "145.1205", "Cannot disable alerting" },
    { "145.1206", "Cannot enable alerting" },
    { "145.1400", "Quiescing streaming connection aliases" },
    { "145.1401", "Resuming streaming connection aliases" },
    { "145.1402", "There are no streaming connection aliases to quiesce or resume" },
    { "145.1403", "Cannot quiesce streaming connection alias {0}: {1}" },
    { "145.1404", "Streaming connection alias {0} is quiesced" },
    { "145.1405", "Cannot resume streaming connection alias {0}: {1}" },
    { "145.1406", "Streaming connection alias {0} is enabled already and is not started again" } };
}
