/*
 * Declares the WMERROR audit record type and its field list. The field types are fetched by class
 * name from the shared type manager once, when the class loads. Every instance passes that same
 * array to the base record type.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.audit.util.FedRampAuditFieldUtil;
import com.wm.util.Config;

public class ErrorRecordType extends WmAuditRecordType
{
  /**
   * Positions in the field array; they must follow the order of entries in getAuditFields.
   */
  public static final int ERRORMESSAGE_IDX       = 0;
  public static final int STACKTRACE_IDX         = 1;
  public static final int SERVICENAME_IDX        = 2;
  public static final int SERVICESTACK_IDX       = 3;

  /**
   * Must stay above flds: static initializers run in textual order, so getAuditFields would
   * otherwise read a null mgr.
   */
  private static IWmAuditTypeManager mgr         = WmAuditingComponent.getTypeManager();
  private static IWmAuditFieldType[] flds        = getAuditFields();

  public ErrorRecordType()
  {
    super("WMERROR", flds);
  }

  private static IWmAuditFieldType[] getAuditFields(){

    IWmAuditFieldType[] auditFields = new IWmAuditFieldType [] {
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ErrorMessageFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.StackTraceFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ServiceNameFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ServiceStackFieldType")
    };
    
    // Checked only once, at class load. In JSON format REGION lands at index 4 and CLOUD_PROVIDER
    // at index 5, after the four core fields.
    if(Config.isLogFormatJSON(Server.getArgs())) {
    	return FedRampAuditFieldUtil.addFedRampAuditFieldsType(auditFields, mgr);
    }
    
    return auditFields;
  }
}
