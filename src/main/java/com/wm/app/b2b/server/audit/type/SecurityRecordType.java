/*
 * Declares the WMSECURITY audit record type with ten fields, resolved by class name from the
 * shared type manager when the class loads. In JSON log format, REGION and CLOUD_PROVIDER follow
 * at indexes 10 and 11. All instances share the one array.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.audit.util.FedRampAuditFieldUtil;
import com.wm.util.Config;

public class SecurityRecordType extends WmAuditRecordType
{
  /**
   * These constants name only the first five fields; the five after RESULT_IDX have no constant.
   * Reordering the array shifts what each index points to.
   */
  public static int CLIENTADDR_IDX               = 0;
  public static int USERID_IDX                   = 1;
  public static int TYPE_IDX                     = 2;
  public static int MESSAGE_IDX                  = 3;
  public static int RESULT_IDX                   = 4;

  /**
   * Declared before flds because static initializers run top to bottom and getAuditFields needs
   * mgr already set.
   */
  private static IWmAuditTypeManager mgr         = WmAuditingComponent.getTypeManager();
  private static IWmAuditFieldType[] flds        = getAuditFields();

  public SecurityRecordType()
  {
    super("WMSECURITY", flds);
  }

  private static IWmAuditFieldType[] getAuditFields(){

    IWmAuditFieldType[] auditFields = new IWmAuditFieldType [] {
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ClientAddressFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.UserIdFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.EventTypeFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SecurityMessageFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ResultFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ClientApplicationFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ServiceNameFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.RequestSizeFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.UserRolesFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ClientCountryFieldType")
    };
    
    // The log format is read once at class load, so the field list does not follow later format
    // changes.
    if(Config.isLogFormatJSON(Server.getArgs())) {
    	return FedRampAuditFieldUtil.addFedRampAuditFieldsType(auditFields, mgr);
    }
    
    return auditFields;
  }
}
