/*
 * Writes security audit records and serves them back for display. writeLog checks logger
 * enablement, licensing, startup auditing and the type/result filter in SecurityEventConf. It then
 * works out the acting user, client address, roles and country from the current invoke state and
 * session, publishes the record, and sends a SecurityEvent to subscribers. getHostAddr chooses the
 * client address and prefers the first X-Forwarded-For entry unless configuration says to ignore
 * that header.
 */
package com.wm.app.b2b.server.audit;

import com.talrero.g11n.util.iContext;
import com.talrero.is.oauth.OAuthUtil;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.audit.util.FedRampAuditFieldUtil;
import com.wm.app.b2b.server.auth.jaas.SystemClaimSet;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.SecurityEvent;
import com.wm.app.b2b.server.util.security.SecurityEventConf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.LocaleNames;
import com.wm.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.stream.Collectors;

public class SecurityAuditLogger extends AbstractAuditLogger {
    
  private ResourceBundle securityBundle = null;
  /**
   * SimpleDateFormat is not thread-safe, which is why event creation synchronizes on this shared
   * instance.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS", Locale.getDefault());

    public SecurityAuditLogger() throws AuditException {
        super("Security Logger");
      //Initializing security message resource bundle
      securityBundle = ResourceBundle.getBundle("com.wm.resources.SecurityMsgBundle", Locale.getDefault());
    }

    /**
     * Read security audit entries from the source based on the request
     * parameters.
     * @param numLines Number of lines to read.
     * @param reverse Start retrieving from the end of the source if true.
     *                Retrieve from the beginning of the source if false.
     * @param startDate The date to start the read.
     * @param endDate The date to stop the read.
     * @return The requested audit entries.
     */
    @Override
    public IData[] getLogEntries(int numLines, boolean reverse, String startDate,
			      String endDate) throws AuditException {
        // Read the audit entries

        IData[] entries = auditReader.readAuditEntries(numLines, reverse,
                                                       startDate, endDate);

        for (IData entry : entries) {
            IDataCursor cursor = entry.getCursor();
            
            // Unlike the error logger, entries are returned unchanged apart from the
            // ParentContextID handling.
            AuditUtils.replaceNullValue(cursor, "ParentContextID");

            cursor.destroy();
        }

        return entries;
    }
    
    /**
     * This method will take the input parameters and create our custom security audit record.
     */
    public void writeLog(String type, String message, String result) {
        // Nothing is recorded when the logger is off or security logging is not licensed.
        if (!isLoggerEnabled() || !AuditLogManager.isSecurityLogLicensed()) {
            return;
        }

        SecurityEventConf conf = SecurityEventConf.getInstance();
        // Before the server is running, events are dropped only when audit-on-startup is
        // configured as the string "false".
        if (!Server.isRunning() && conf.getAuditOnStartup().equals("false"))
            return;

        // SecurityEventConf decides per event type and result whether this event is logged at all.
        if (!conf.isEventAllowed(type, result)) {
            return;
        }

      IAuditRuntime auditRt = null;
      String currentUser = null;
      String clientID = null;
        // The user is chosen in this order: the claim-set name of a SystemClaimSet current user,
        // then the stored system claim-set result, then SYSTEM when there is no current user, then
        // the session user's source name, and finally the current user's source name.
        if (InvokeState.getCurrentUser() != null
                && InvokeState.getCurrentUser() instanceof SystemClaimSet) {
            currentUser = ((SystemClaimSet) InvokeState.getCurrentUser())
                    .getClaimSetName();
        } else if (AuthenticationManager.systemClaimsSetResult != null) {
            currentUser = AuthenticationManager.systemClaimsSetResult
                    .getClaimSetName();
        } else if (InvokeState.getCurrentUser() == null) {
            currentUser = "SYSTEM";
        } else if (InvokeState.getCurrentSession() != null
                && InvokeState.getCurrentSession().getUser() != null) {
            currentUser = InvokeState.getCurrentSession().getUser()
                    .getSourceName();
        } else {
            currentUser = InvokeState.getCurrentUser().getSourceName();
        }
      
      try {
        InvokeState state = InvokeState.getCurrentState();
        if (state != null) {
            auditRt = state.getAuditRuntime();
        }
        // As in the error logger, a missing runtime or an empty context stack falls back to the
        // server-level runtime with a pushed context.
        if (auditRt == null || auditRt.getContextStack().length < 1) {
          //Creating inner audit context
          auditRt = AuditLogManager.getAuditRuntime();
                auditRt.pushContext();
            }

            // Generating security audit
            IData audit = IDataFactory.create();
            IDataCursor cursor = audit.getCursor();

            cursor.insertAfter("AuditRecordType", "com.wm.app.b2b.server.audit.type.SecurityRecordType");
            // Store out socket Address as ClientID
            if (Server.isRunning()) {
              if(InvokeState.getCurrentSocket() != null) {
              	Object protocolInfo = InvokeState.getCurrentState().getProtocolInfoIf();
              	if (protocolInfo != null && protocolInfo instanceof HTTPState) {
              	 	HTTPState httpState = (HTTPState) protocolInfo;
              		clientID = getHostAddr(httpState);
              	} else {
                    	clientID = InvokeState.getCurrentSocket().getInetAddress().getHostAddress();
              	}
                cursor.insertAfter("ClientID", clientID);
              }
            } else {
              cursor.insertAfter("ClientID", null);
            }

            if(currentUser != null){
          	cursor.insertAfter("UserID", currentUser);
        }
            
            // If type is sent in, then put it in the custom security audit record
            
            if (type != null) {
              cursor.insertAfter("TYPE", type);
	      
	      //add the message as well
	      cursor.insertAfter("MESSAGE", message);
		}
            
            // Message Column
            if(message != null){
              cursor.insertAfter("MESSAGE", message);
            }

            // Result Type
            if(result != null){
                cursor.insertAfter("RESULT", result);
            }

            // Client Application (OAuth)
            if (OAuthUtil.isOAuthRequest()) {
                cursor.insertAfter("ClientApplication", OAuthUtil.getCurrentClientId());
                NSService svc = InvokeState.getCurrentService();
                if (svc != null) {
                  cursor.insertAfter("ServiceName", svc.toString());
                }
                InvokeState invokeState = InvokeState.getCurrentState();
                ProtocolInfoIf pi = invokeState.getProtocolInfoIf();
                if (pi instanceof ProtocolState) {
                    ProtocolState ps = (ProtocolState) pi;
                    final String contentLength = ps.getReqHdr().getFieldValue("Content-Length");
                    try {
                        long size = contentLength == null ? 0 : Long.parseLong(contentLength);
                        cursor.insertAfter("RequestSize", size);
                    } catch (NumberFormatException e) {
                        // malformed Content-Length is ignored
                    }
                }
            }
          
          //user roles
          String roles = null;
          //client country
          String region = null;
          InvokeState invokeState = InvokeState.getCurrentState();
          ProtocolInfoIf pi = invokeState.getProtocolInfoIf();
          ProtocolState ps = null;
          if (pi instanceof ProtocolState) {
            ps = (ProtocolState) pi;
          }

          // When the session has a user, roles are that user's memberships joined with commas,
          // e.g. {Administrators, Developers} gives "Administrators,Developers", and the country
          // is the region of the session's locale context.
          Vector<String> membershipNames = Optional.ofNullable(InvokeState.getCurrentSession())
                  .map(session -> session.getUser())
                  .map(user -> user.membershipNames()).orElse(null);
            if(membershipNames != null) {
              roles = membershipNames.stream().collect(Collectors.joining(","));
              iContext ic = Optional.ofNullable(InvokeState.getCurrentSession())
                      .map(session -> session.getIContext()).orElse(null);
              if (ic != null) {
                region = ic.getRegion();
              }
              cursor.insertAfter("ClientCountry", region);
            } else {
              // Without a session user, the current user's memberships are used, and the country
              // is derived from the Accept-Language header when a protocol state exists.
              // ClientCountry is added only when some membership list was found, and it may be
              // null.
              membershipNames =
                  Optional.ofNullable(InvokeState.getCurrentUser()).map(user -> user.membershipNames())
                      .orElse(null);
              if (membershipNames != null) {
                roles = membershipNames.stream().collect(Collectors.joining(","));
                if (ps != null) {
                  String presentedLocale = ps.getReqHdr().getFieldValue("Accept-Language");
                  region = LocaleNames.getIContext(presentedLocale).getISOCountry();
                }
                cursor.insertAfter("ClientCountry", region);
              }
            }
            // UserRoles is always inserted and is null when no memberships were found.
            cursor.insertAfter("UserRoles", roles);

            FedRampAuditFieldUtil.addFedRampAuditFieldsValues(cursor);
            cursor.destroy();
            
            // Publish the audit record
            auditRt.publishAudit(audit);
            
			// The timestamp is formatted inside the lock; the event carries the audit server id
			// and the same user, client, type, message and result as the record.
			if (EventManager
					.hasSubscribers("com.wm.app.b2b.server.event.SecurityEvent")) {
				synchronized (dateFormat) {
					SecurityEvent event = new SecurityEvent(
							this.dateFormat.format(new Date()), clientID,
							AuditLogManager.getAuditServerId(), currentUser,
							type, message, result);
					EventManager.sendEvent(event);
				}

			}
        } catch (Exception e) {
            Server.logError(e);
        }
      
    }

    /**
     * Two configuration properties, both false by default, steer the choice. With external client
     * IP enabled on an RG connection, the base address is the client host; otherwise it is the
     * header host address.
     */
    public static String getHostAddr(HTTPState httpState) {
		boolean ignoreXForwardedForHeader = Config.getBooleanProperty(false,
				"watt.server.securityLog.ignoreXForwardedForHeader");
		
		boolean clientIPEnabled = Config.getBooleanProperty(false,
        		"watt.server.securityLog.eg.enableExternalClientIP");
        
        String hostAddr = "";
        
        if(clientIPEnabled && InvokeState.isRGConnection()) {
        	hostAddr = httpState.getClientHost();
        } else {
        	hostAddr = httpState.getHdrHostAddr();
        }
  
	// Unless ignored, a non-empty X-Forwarded-For header replaces the base with its first
	// comma-separated entry, trimmed: "client1, proxy1" yields "client1".
	if (!ignoreXForwardedForHeader) {
		if (httpState.getRequestHeader() == null) {
			return hostAddr;
		}

		final String xForwardedFor = httpState.getRequestHeader().getFieldValue("X-Forwarded-For");
		if (Strings.isEmpty(xForwardedFor)) {
			return hostAddr;
		}

		final String[] ips = xForwardedFor.split(",");
				// A header made only of commas splits into an empty array and falls back to the
				// base address.
				if ( ips == null || ips.length < 1 ) {
					return hostAddr;
		}

		return ips[0].trim();

	} else {
		return hostAddr;
	}
  	
  }

}
