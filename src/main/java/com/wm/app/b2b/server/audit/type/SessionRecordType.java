/*
 * Declares the WMSESSION audit record type with seven fields, resolved by class name from the
 * shared type manager when the class loads. In JSON log format, REGION and CLOUD_PROVIDER are
 * appended at indexes 7 and 8. Every instance reuses that array.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.audit.util.FedRampAuditFieldUtil;
import com.wm.util.Config;

public class SessionRecordType extends WmAuditRecordType
{
  /**
   * Must match the array order in getAuditFields; index 6, the client application field, has no
   * constant.
   */
  public static final int SESSIONSTATE_IDX = 0;
  public static final int USERID_IDX       = 1;
  public static final int SESSIONNAME_IDX  = 2;
  public static final int RPCS_IDX         = 3;
  public static final int AGE_IDX          = 4;
  public static final int SESSIONID_IDX    = 5;

  /**
   * Has to precede flds, since flds is computed during static initialization and calls through
   * mgr.
   */
  private static IWmAuditTypeManager mgr   = WmAuditingComponent.getTypeManager();
  private static IWmAuditFieldType[] flds  = getAuditFields();


  public SessionRecordType()
  {
    super("WMSESSION", flds);
  }

  private static IWmAuditFieldType[] getAuditFields(){

    IWmAuditFieldType[] auditFields = new IWmAuditFieldType[] {
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SessionStateFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.UserIdFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SessionNameFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.RpcsFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.AgeFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SessionIdFieldType"),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ClientApplicationFieldType")
    };
    
    if(Config.isLogFormatJSON(Server.getArgs())) {
    	return FedRampAuditFieldUtil.addFedRampAuditFieldsType(auditFields, mgr);
    }
    
    return auditFields;
  }
}
