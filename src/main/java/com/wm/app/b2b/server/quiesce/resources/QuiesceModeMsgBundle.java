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
    { "145.1400", "Quiescing streaming connection aliases" },
    { "145.1401", "Resuming streaming connection aliases" },
    { "145.1402", "There are no streaming connection aliases to quiesce or resume" },
    { "145.1403", "Cannot quiesce streaming connection alias {0}: {1}" },
    { "145.1404", "Streaming connection alias {0} is quiesced" },
    { "145.1405", "Cannot resume streaming connection alias {0}: {1}" },
    { "145.1406", "Streaming connection alias {0} is enabled already and is not started again" } };
}
