package com.talrero.is.health.indicators;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.LicenseManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.health.ISHealth;
import com.wm.health.ISHealthStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * This class fulfills the health check API for Sessions.  
 * 
 * Properties:
 * <ul>
 * <li><code>threshold</code> - The percentage used threshold in percent. 
 * Default is 85%.</li>
 * </ul>
 */

public class SessionHealthIndicator extends SagHealthIndicator {
	private static int threshold = 85;

	/**
	 * Required default no-arg constructor.
	 */
	public SessionHealthIndicator() {
		super("sessions");
		setProperty("threshold", Integer.toString(threshold));
	}
	
	/**
	 * Validates the value is >= 0 and <= 100.
	 *
	 * @param propertyName - The property name to validate.
	 * @param propertyValue - The property value to validate.
	 * @throws SagHealthIndicatorException on validate parse errors.
	 */
	public boolean validateProperty(String propertyName, String propertyValue) throws SagHealthIndicatorException {
		return validatePercentPropertyValue(propertyValue);
	}

	/**
	 * Ensures that at most "threshold" percent of the licensed sessions are in use.
	 * @throws SagHealthIndicatorException on threshold parse errors.
	 */
	@Override
	public void doHealthCheck(ISHealth.Builder builder) throws SagHealthIndicatorException {

		int used = LicenseManager.getUsed();
		int peak = LicenseManager.getPeak();
		int max = KeyInfo.getLicenses();		
		
		Double thrshold;
		
		try {
			// A non-numeric threshold is rethrown as SagHealthIndicatorException, so callers see a
			// single exception type.
			thrshold = Double.valueOf(getProperty("threshold")) / 100;
		} catch (NumberFormatException e) {
			throw new SagHealthIndicatorException(e);
		}

		// The limit is truncated toward zero. With 50 licenses and threshold 85, 50 * 0.85 = 42.5
		// gives a limit of 42.
		int limit = (int) (max * thrshold);

		// Reaching the limit is still UP; only exceeding it is DOWN. With a limit of 42, 42
		// sessions in use is UP and 43 is DOWN.
		ISHealthStatus status = used > limit ? ISHealthStatus.DOWN : ISHealthStatus.UP; 

		Map<String, Object> sessions = new HashMap<String, Object>();
		sessions.put("inUse", Integer.toString(used));
		sessions.put("peakInUse", Integer.toString(peak));
		sessions.put("maxAllowed", Integer.toString(max));
		// Unlike the other details, the limit is stored as an Integer, not a String.
		sessions.put("threshold", limit);
		
		builder.status(status).withDetail(getName(), sessions);
	}
}
