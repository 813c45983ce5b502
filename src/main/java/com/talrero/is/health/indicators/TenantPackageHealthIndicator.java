/*
 * Holds a tenant-package health status that other code sets through setTenantPackageHealth.
 * doHealthCheck only reads that stored value, logs it, and passes it to the builder with a
 * one-entry detail map.
 */
package com.talrero.is.health.indicators;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.health.SagHealthIndicatorException;
import com.talrero.wmio.commons.util.CommonsUtil;
import com.wm.health.ISHealth;
import com.wm.health.ISHealthStatus;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Map;

public class TenantPackageHealthIndicator extends SagHealthIndicator {
	/**
	 * Starts as UP, so a check run before any setter call reports UP.
	 */
	ISHealthStatus status = ISHealthStatus.UP;

	public TenantPackageHealthIndicator() {
		super("TenantPackage");
	}

	public boolean validateProperty(String propertyName, String propertyValue) throws SagHealthIndicatorException {
		// Accepts any property, since the check reads none.
		return true;
	}

	public void doHealthCheck(ISHealth.Builder builder) throws SagHealthIndicatorException {
		Map<String, Object> packageDetails = new java.util.HashMap<>();

		// In design-time or single-server mode, the detail and log record UP, while the builder
		// still receives the stored status.
		if (CommonsUtil.isDesignTimeOrSingleIS()) {
			packageDetails.put("status", ISHealthStatus.UP);
			JournalLogger.logInfo(9999, 21, "TenantPackageHealthIndicator status:" + ISHealthStatus.UP.toString());
		} else {
			packageDetails.put("status", status.toString());
			JournalLogger.logInfo(9999, 21, "TenantPackageHealthIndicator status:" + status.toString());

		}

		builder.status(status).withDetail(getName(), packageDetails);
	}

	public void setTenantPackageHealth(ISHealthStatus healthStatus) {
		status = healthStatus;
	}

	public ISHealthStatus getTenantPackageHealth() {
		return status;
	}

}
