/*
 * Supplies the REGION and CLOUD_PROVIDER audit data used when the server logs in JSON format, and
 * builds a CRN string and a log source type from environment variables. Record types call
 * addFedRampAuditFieldsType to extend their field lists. addFedRampAuditFieldsValues inserts the
 * matching values into a record, REGION before CLOUD_PROVIDER in both places.
 */
package com.wm.app.b2b.server.audit.util;

import com.google.common.base.Strings;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.audit.type.CloudProviderFieldType;
import com.wm.app.b2b.server.audit.type.RegionFieldType;
import com.wm.app.b2b.server.util.TenantUtils;
import com.wm.data.IDataCursor;
import com.wm.util.Config;

import java.util.Arrays;

public class FedRampAuditFieldUtil {

	public static String INTERNAL_AUDIT = "internal-audit";

	
	/**
	 * Values come straight from the environment and may be null when unset. Nothing is inserted
	 * for a null cursor or when the log format is not JSON, the same test the record types apply
	 * before adding the two field types.
	 */
	public static void addFedRampAuditFieldsValues(IDataCursor idcAuditRec) {
		String region = System.getenv(CRNEnvConstants.REGION.name());
		String cloudProvider = System.getenv(CRNEnvConstants.CLOUD_PROVIDER.name());
		if (idcAuditRec != null) {
			if (Config.isLogFormatJSON(Server.getArgs())) {
				idcAuditRec.insertAfter("REGION", region);
				idcAuditRec.insertAfter("CLOUD_PROVIDER", cloudProvider);
			}
		}
	}
	
	/**
	 * Returns a new array two longer than flds, leaving flds unchanged. For example, the four
	 * WMERROR fields give length 6, with REGION at 4 and CLOUD_PROVIDER at 5. flds must be
	 * non-null.
	 */
	public static IWmAuditFieldType[] addFedRampAuditFieldsType(IWmAuditFieldType[] flds, IWmAuditTypeManager mgr) {
		IWmAuditFieldType[] wmAuditFieldTypes = Arrays.copyOf(flds, (flds.length+2));
		IWmAuditFieldType regionAuditFieldType = mgr.getAuditFieldType(RegionFieldType.class.getName());
		IWmAuditFieldType cloudProviderAuditFieldType = mgr.getAuditFieldType(CloudProviderFieldType.class.getName());
		wmAuditFieldTypes[flds.length]=regionAuditFieldType;
		wmAuditFieldTypes[flds.length+1]=cloudProviderAuditFieldType;
		return wmAuditFieldTypes;
		}

	/**
	 * Unset or empty inputs become "" so no part renders as "null", and resource type and resource
	 * are always empty. With nothing set, the result is "crn:v2:::IS:::::".
	 */
	public static String getCRN() {
		String tenantIdOrEnvName = TenantUtils.getEnvNameOrTenantId();
		String cloudProvider = System.getenv(CRNEnvConstants.CLOUD_PROVIDER.name());
		String cType = System.getenv(CRNEnvConstants.CTYPE.name());
		String region = System.getenv(CRNEnvConstants.REGION.name());
		String scope = System.getenv(CRNEnvConstants.SCOPE.name());

		CRN crn = new CRN.CRNBuilder().setVersion(CRN.CRN_VERSION_V2).setServiceName(CRN.SERVICE_NAME_VALUE)
				.setCname(Strings.isNullOrEmpty(cloudProvider) ? "" : cloudProvider)
				.setCtype(Strings.isNullOrEmpty(cType) ? "" : cType)
				.setLocation(Strings.isNullOrEmpty(region) ? "" : region).setResource("").setResourceType("")
				.setScope(Strings.isNullOrEmpty(scope) ? "" : scope)
				.setServiceInstance(Strings.isNullOrEmpty(tenantIdOrEnvName) ? "" : tenantIdOrEnvName).build();
		return crn.generateCRN();
	}

	/**
	 * Falls back to "internal-audit" when LOG_SOURCE_TYPE is unset or empty; otherwise the
	 * variable is read a second time for the returned value.
	 */
	public static String getLogSourceType() {
		String logSourceType = Strings.isNullOrEmpty(System.getenv(CRNEnvConstants.LOG_SOURCE_TYPE.name()))
				? INTERNAL_AUDIT
				: System.getenv(CRNEnvConstants.LOG_SOURCE_TYPE.name());
		return logSourceType;
	}
}
