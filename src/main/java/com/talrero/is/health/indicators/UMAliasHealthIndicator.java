/*
 * Reports the health of enabled UM connection aliases by invoking the server service
 * wm.server.messaging getConnectionAliasReport. Each alias whose connected flag is "false" is
 * marked DOWN. The overall status is DOWN if any alias is DOWN or if the service call throws.
 */
package com.talrero.is.health.indicators;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.health.SagHealthIndicatorException;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.health.ISHealth;
import com.wm.health.ISHealthStatus;

import java.util.HashMap;
import java.util.Map;

public class UMAliasHealthIndicator extends SagHealthIndicator {
	public UMAliasHealthIndicator() {
		super("UMAliases");
	}

	public boolean validateProperty(String propertyName, String propertyValue) throws SagHealthIndicatorException {
		return true;
	}

	public void doHealthCheck(ISHealth.Builder builder) throws SagHealthIndicatorException {
		// if no pub sub license, then return
		if (!KeyInfo.getISComponentInfo().isPubSubLicensed()) {
			return;
		}

		ISHealthStatus status = ISHealthStatus.UP;
		Map<String, Object> aliases = new HashMap<>();

		IDataMap out = null;
		IData svcIn = IDataFactory.create(new Object[][] { { "type", "UM" } });
		try {
			IData svcOut = Service.doInvoke("wm.server.messaging", "getConnectionAliasReport", svcIn);
			out = new IDataMap(svcOut);
		} catch (Throwable t) {
			// Any Throwable, errors included, turns into a DOWN status carrying the exception
			// details.
			reportException(aliases, t);
			builder.status(ISHealthStatus.DOWN).withDetail(getName(), aliases);
			return;
		}

		boolean report = false;
		IData[] aliasList = (IData[]) out.get("aliasDataList");
		// Reports are keyed by aliasName, so for duplicate names only the last report is kept.
		for (IData alias : aliasList) {
			IDataMap aliasMap = new IDataMap(alias);
			// Disabled aliases and non-UM aliases are skipped and never affect status.
			if ("UM".equals(aliasMap.getAsString("type")) && "true".equals(aliasMap.getAsString("enabled"))) {
				Map<String, Object> aliasReport = checkConnectionAlias(aliasMap);

				if ("DOWN".equals(aliasReport.get("status"))) {
					status = ISHealthStatus.DOWN;
				}

				aliases.put(aliasMap.getAsString("aliasName"), aliasReport);
				report = true;
			}
		}
		// If no enabled UM alias was found, report stays false and the builder gets neither a
		// status nor a detail.
		if (report) {
			builder.status(status).withDetail(getName(), aliases);
		}
	}

	private Map<String, Object> checkConnectionAlias(IDataMap aliasMap) {

		Map<String, Object> aliasReport = new HashMap<>();
		String aliasStatus = "UP";
		// Only an explicit "false" means DOWN; a missing or any other connected value counts as
		// UP.
		if ("false".equals(aliasMap.getAsString("connected"))) {
			aliasStatus = "DOWN";
		}
		aliasReport.put("status", aliasStatus);

		return aliasReport;

	}

}
