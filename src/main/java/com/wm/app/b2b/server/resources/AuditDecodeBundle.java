/*
 * Translates coded audit field values into display words through a list resource bundle whose keys
 * join a category prefix to a decimal value. The table covers the STATUS, SYSTEM, TXSTATUS,
 * RESUBMITTABLE and NULLVALUE categories, and a caller must build the same prefix-plus-number
 * string to find a label. getContents hands back the static table. getProdComponent and
 * getFacility return fixed identifiers.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class AuditDecodeBundle extends B2BListResourceBundle
{


  /**
   * The no-argument constructor adds nothing beyond the implicit superclass call, so all data
   * lives in the static table.
   */
  public AuditDecodeBundle()
  {
  }

  public String getProdComponent()
  {
    return "S";
  }

  /**
   * Returns a constant facility number that differs from the one in the access-exception bundle.
   */
  public int getFacility()
  {
    return 95;
  }

  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Keys are built by string concatenation, so "STATUS" + Integer.toString(4) becomes "STATUS4",
   * which maps to "Failed". The STATUS codes from 1 to 2048 double at each step, and 32768 to
   * 32776 form a separate group. A value that is the sum of several of these has no row of its
   * own. TXSTATUS runs in sequence from 1 to 26. RESUBMITTABLE0 and RESUBMITTABLE1 give the
   * strings "false" and "true", and NULLVALUE0 gives "NULL", all as text rather than typed values.
   */
  static final Object[][] contents = {{"STATUS" + Integer.toString(1), "Started"}, {"STATUS" + Integer.toString(2),
                                      "Ended"}, {"STATUS" + Integer.toString(4), "Failed"}, {"STATUS" + Integer.toString(8), "Suspended"},
                                      {"STATUS" + Integer.toString(16), "Waiting"}, {"STATUS" + Integer.toString(32),
                                      "Cached"}, {"STATUS" + Integer.toString(64), "Expired"}, {"STATUS" + Integer.toString(128),
                                      "Message"}, {"STATUS" + Integer.toString(256), "UserData"}, {"STATUS" + Integer.toString(512),
                                      "Too many tries"}, {"STATUS" + Integer.toString(1024), "Cancelled"}, {"STATUS" + Integer.toString(2048),
                                      "Resumed"}, {"STATUS" + Integer.toString(32770), "InDoubt"}, {"STATUS" + Integer.toString(32769),
                                      "Rejected"}, {"STATUS" + Integer.toString(32772), "Retried"}, {"STATUS" + Integer.toString(32776),
                                      "Activity"}, {"STATUS" + Integer.toString(32768), "Resubmitted"}, {"SYSTEM" + Integer.toString(1),
                                      "IS"}, {"SYSTEM" + Integer.toString(2), "WF"}, {"TXSTATUS" + Integer.toString(1), "Start"},
                                      {"TXSTATUS" + Integer.toString(2), "Stop"}, {"TXSTATUS" + Integer.toString(3), "Disable"},
                                      {"TXSTATUS" + Integer.toString(4), "Create"}, {"TXSTATUS" + Integer.toString(5), "End"},
                                      {"TXSTATUS" + Integer.toString(6), "Expire"}, {"TXSTATUS" + Integer.toString(7),
                                      "Reset log"}, {"TXSTATUS" + Integer.toString(8), "Reset logstream"}, {"TXSTATUS" +
                                      Integer.toString(9), "Reset logwriter"}, {"TXSTATUS" + Integer.toString(10),
                                      "Job started"}, {"TXSTATUS" + Integer.toString(11), "Job restarted"},
                                      {"TXSTATUS" + Integer.toString(12), "Retry limit"}, {"TXSTATUS" + Integer.toString(13),
                                      "Invoke"}, {"TXSTATUS" + Integer.toString(14), "Retrieve completed job"},
                                      {"TXSTATUS" + Integer.toString(15), "Retrieve error"}, {"TXSTATUS" + Integer.toString(16),
                                      "Execute"}, {"TXSTATUS" + Integer.toString(17), "Job error"}, {"TXSTATUS" +
                                      Integer.toString(18), "Job success"}, {"TXSTATUS" + Integer.toString(19), "Restart"},
                                      {"TXSTATUS" + Integer.toString(20), "Expire heuristic"}, {"TXSTATUS" +
                                      Integer.toString(21), "Heuristic retry"}, {"TXSTATUS" + Integer.toString(22),
                                      "Heuristic fail"}, {"TXSTATUS" + Integer.toString(23), "Job data retrieved"},
                                      {"TXSTATUS" + Integer.toString(24), "Job data retrieval error"}, {"TXSTATUS" +
                                      Integer.toString(25), "Mapped TID"}, {"TXSTATUS" + Integer.toString(26),
                                      "End oneway"}, {"RESUBMITTABLE" + Integer.toString(0), "false"}, {"RESUBMITTABLE" +
                                      Integer.toString(1), "true"}, {"NULLVALUE" + Integer.toString(0), "NULL"}
};
}
