package com.wm.app.b2b.server.util.log;

import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.Server;
import com.wm.app.log.impl.sc.SCLogUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Log4j 2 Property listener.
 * Detects logging configuration changes and forces a reconfiguration of the
 * logging system.
 * <p>
 * Updating the system property, using something like
 * <code>System.setProperty("log4j.configurationFile", fileName)</code> causes
 * Log4j2 to reload the configuration and logger contexts.  This callback
 * will be called upon any Log4j2 property being updated.
 * <p>
 * When managed by an external shell (container, javasrv, etc.), the outside
 * shell may overwrite the updated logging configuration after a reload. When
 * that occurs, the system will be left without any logging configured, none.
 * Detect this change using an external listener using the property "config",
 * like "log4j2.1495720411504.properties".
 */
public class Log4jPropertyChangeListener implements PropertyChangeListener {

	public static final int NINETEEN = 19;

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the "config" property signals that the external shell replaced the configuration;
		// other Log4j property events are ignored.
		if ("config".equals(evt.getPropertyName())) {

			// if the outside shell hasn't overwritten the configuration, then
			// leave

			if (java.util.Objects.equals(evt.getNewValue(), evt.getOldValue())) return;

			// Oh No! the external shell overwrote our configuration, so the
			// current logging configuration is _NONE_. We need to restore
			// logging and we can do that by invoking the logging configurator
			// again.

			SCLogUtil.logToSys("Integration Server detected loss of its Log4j configuration. Integration Server is restoring its Log4j configuration.");

			// re-apply the last set log level, before maybe being overwritten
			JournalLogger.setLevel(JournalLogger.getLogLevel(System.getProperty("watt.debug.level")));

			// A failure while restoring is logged and not rethrown, so the property change event
			// still completes.
			try {
				// get the log4j config file name filter and apply it
				if (JournalLog.getHandler().handleConfigurationChange() != null) {
					// The handler is fetched again here, so the filter that is applied comes from
					// a second call.
					JournalLog.getHandler().handleConfigurationChange().apply(evt);
					JournalLogger.logInfo(NINETEEN, 48 /* LOG_CAT_STARTUP */);
				}
			} catch (Exception e) {
				JournalLogger.logError(9998, 48 /* LOG_CAT_STARTUP */, Strings.getErrorText(e, false));
				Server.logError(e);
			}
		}
	}

}
