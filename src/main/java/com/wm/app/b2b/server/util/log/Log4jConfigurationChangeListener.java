package com.wm.app.b2b.server.util.log;

import com.wm.app.log.impl.sc.SCLogUtil;

import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationListener;
import org.apache.logging.log4j.core.config.Reconfigurable;

/**
 * Log4j 2 Configuration listener.
 * Detects logging configuration changes and forces a reconfiguration of the logging system.
 */
public class Log4jConfigurationChangeListener implements ConfigurationListener {

	// if an entire configuration is replaced, this is called upon a change
	@Override
	public void onChange(Reconfigurable configuration) {
		SCLogUtil.logToSys("*** Log4j2 CONFIGURATION change listener got called!!!");
		// trigger a reconfigure
		Configuration newConfig = configuration.reconfigure();
		SCLogUtil.logToSys("*** CONFIGURATION change listener; new configuration is \n" + newConfig.toString());
	}

}
