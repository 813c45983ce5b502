/*
 * Maps quiesce message ids to their English texts for the server's message lookup. The base bundle
 * class gets the component code, the facility number and the key-to-text table through three
 * overridden getters. The texts cover entering and leaving quiesce mode, the checks on the quiesce
 * port, each asset handler's progress and the names shown for each asset type. Nothing here
 * formats or logs; callers pick a key and supply the arguments its placeholders number.
 */
package com.wm.app.b2b.server.quiesce.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message texts of quiesce mode (facility 145), keyed "145." and the message id.
 */
public class QuiesceModeMsgBundle extends B2BListResourceBundle
{
  /**
   * Returns the same component code as the other bundles here that override it, so the facility,
   * not the component, separates them.
   */
  public String getProdComponent()
  {
    return "S";
  }

  /**
   * 145 is also the prefix of every key in contents; changing one without the other leaves the
   * keys and the facility out of step.
   */
  public int getFacility()
  {
    return 145;
  }

  /**
   * Hands back the shared static table itself, not a copy, so a caller that wrote into the array
   * would change the texts seen by every later lookup.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each row pairs a key with a text whose {n} placeholders are positional, so callers pass
   * arguments in the order the numbers say, not the order they appear: 145.315 takes the minutes
   * as argument 0 and the count of services as argument 1, and 145.516 puts the service in 0 and
   * the prefix in 1, the reverse of 145.514. Ids are grouped by range: low ids for mode changes,
   * port checks and asset type names, then clustering, triggers and scheduler, packages,
   * listeners, JMS aliases, alerting and streaming aliases; 145.9999 makes its one argument the
   * whole text.
   */
  static final Object[][] contents = {
    { "145.1", "The quiesce mode manager is initialized" },
    { "145.2", "Integration Server is in {0} mode" },
    { "145.3", "Quiesce handler {0} is registered for {1}" },
    { "145.4", "Integration Server is in {0} mode already" },
    { "145.5", "Integration Server cannot enter quiesce mode: no valid quiesce port is set" },
    { "145.7", "Entering quiesce mode; the quiesce port is {0}" },
    { "145.8", "The quiesce request is done; the quiesce port is {0}" },
    { "145.9", "Integration Server could not enter quiesce mode: {0}" },
    { "145.10", "Quiesce handler {0} is quiescing {1}" },
    { "145.11", "Quiesce handler {0} has quiesced {1}" },
    { "145.12", "Quiesce handler {0} could not quiesce {1}: {2}" },
    { "145.13", "Leaving quiesce mode" },
    { "145.14", "Every quiesce handler has resumed its assets" },
    { "145.15", "Integration Server could not leave quiesce mode: {0}" },
    { "145.16", "Quiesce handler {0} is resuming {1}" },
    { "145.17", "Quiesce handler {0} has resumed {1}" },
    { "145.18", "Quiesce handler {0} could not resume {1}: {2}" },
    { "145.19", "The quiesce mode indicator is set for the next start" },
    { "145.20", "The quiesce mode indicator could not be set: {0}" },
    { "145.21", "The quiesce port is set to {0}" },
    { "145.22", "The quiesce port {0} could not be saved: {1}" },
    { "145.23", "The quiesce port {0} does not exist" },
    { "145.24", "The quiesce port {0} is not enabled or not listening" },
    { "145.25", "The quiesce port {0} must belong to package WmRoot or WmPublic" },
    { "145.27", "The quiesce port {0} must be a regular HTTP or HTTPS port" },
    { "145.28", "The quiesce port {0} is suspended" },
    { "145.29", "The quiesce port {0} must allow access to all services by default" },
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
    { "145.43", "Quiesce options disabled: {0}" },
    { "145.44", "The quiesce options {0} could not be saved: {1}" },
    { "145.200", "Clustering is shut down" },
    { "145.201", "Clustering is restarted" },
    { "145.202", "Clustering could not be restarted" },
    { "145.203", "Clustering could not be restarted: {0}" },
    { "145.204", "The server is not clustered; the cache manager is shut down" },
    { "145.205", "The cache manager is restarted" },
    { "145.206", "The cache manager could not be restarted" },
    { "145.207", "The cache manager could not be restarted: {0}" },
    { "145.300", "There are no JMS triggers to suspend" },
    { "145.301", "{0} is suspended" },
    { "145.302", "{0} could not be suspended: {1}" },
    { "145.303", "Suspended: {0}" },
    { "145.304", "There are no suspended {0} triggers to resume" },
    { "145.305", "{0} is resumed" },
    { "145.306", "{0} could not be resumed: {1}" },
    { "145.307", "The suspended {0} triggers are resumed" },
    { "145.308", "{0} no longer exists and is not resumed" },
    { "145.309", "There are no native triggers to suspend" },
    { "145.310", "The scheduler is paused" },
    { "145.311", "The scheduler was paused already" },
    { "145.312", "The scheduler is resumed" },
    { "145.313", "The scheduler is left as it was; this request did not pause it" },
    { "145.314", "Running services are not waited for: there is no timeout and no force" },
    { "145.315", "{1} services are still running after {0} minutes" },
    { "145.316", "Done waiting for running services" },
    { "145.317", "Waiting for {0} running services to end" },
    { "145.500", "Quiescing packages at start" },
    { "145.501", "Packages are quiesced" },
    { "145.502", "Package {0} is loaded {1}" },
    { "145.503", "Quiescing packages" },
    { "145.504", "Packages could not be quiesced: {0}" },
    { "145.505", "Package {0} is disabled {1}" },
    { "145.506", "Package {0} could not be loaded" },
    { "145.507", "Resuming packages" },
    { "145.508", "Packages are reloaded" },
    { "145.509", "Packages could not be resumed: {0}" },
    { "145.510", "Package {0} could not be disabled" },
    { "145.512", "Packages are resumed" },
    { "145.513", "Package {0} could not be disabled: {1}" },
    { "145.514", "{0}: shutdown service {1} is not run; the shutdown timeout has passed" },
    { "145.515", "Interrupting service {0} of package {1} in thread {2}" },
    { "145.516", "{1}: shutdown service {0} did not end within the shutdown timeout" },
    { "145.517", "Interrupting trigger thread {0} (id {1})" },
    { "145.518", "Interrupting scheduler thread {0} (id {1})" },
    { "145.609", "Starting the listeners of package {0} in quiesce mode: only the quiesce port and diagnostic ports start" },
    { "145.610", "Saving listener {0} in quiesce mode" },
    { "145.615", "Listener {0} is not started in quiesce mode" },
    { "145.800", "JMS connection aliases are quiesced" },
    { "145.801", "JMS connection aliases are resumed" },
    { "145.802", "There are no JMS connection aliases to quiesce" },
    { "145.803", "JMS connection alias {0} could not be quiesced: {1}" },
    { "145.804", "JMS connection alias {0} is quiesced" },
    { "145.805", "JMS connection alias {0} could not be resumed: {1}" },
    { "145.806", "JMS connection alias {0} is enabled already and is not started again" },
    { "145.908", "Startup service wm.server.tx:init of WmRoot is not run in quiesce mode" },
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
    { "145.1406", "Streaming connection alias {0} is enabled already and is not started again" },
    { "145.9999", "{0}" } };
}
