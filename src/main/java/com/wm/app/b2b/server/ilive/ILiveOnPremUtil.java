package com.wm.app.b2b.server.ilive;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

/**
 * Helpers that call the cloud account services from an on-premises server as the admin user.
 */
public class ILiveOnPremUtil {
  private ILiveOnPremUtil() {
  }

  /**
   * Check if the edge server is connected to the Cloud
   *
   * @return <code>true</code> if ACP tenant is connected, <code>false</code> otherwise
   */
  public static boolean isEdgeServerConnected() throws Exception {
    // only an on-prem server can be connected
    if (ILiveUtil.inILive() || ILiveUtil.inOrigin()) {
      return false;
    }

    // The caller's session is saved and restored in finally so the temporary admin session does
    // not remain on the thread.
    Session previousSession = null;
    User previousUser = null;
    boolean previousCheckAccess = true;
    InvokeState currentState = null;
    Session session;

    try {
      currentState = InvokeState.getCurrentState();
      if (currentState == null) {
        currentState = new InvokeState();
        InvokeState.setCurrentState(currentState);
      }

      previousSession = currentState.getSession();
      previousUser = currentState.getUser();
      previousCheckAccess = currentState.needAccessCheck();
      session = new Session("Edge Server status check");
      InvokeState.setCurrentSession(session);
      InvokeState.setCurrentUser(UserManager.getAdminUser());
      // Access checks are turned off on the thread's invoke state and restored in finally.
      InvokeState.getCurrentState().setCheckAccess(false);
      InvokeState.setCurrentSession(session);

      IDataMap dataMap = new IDataMap(Service.doInvoke("wm.client.integrationlive.account", "isEdgeServerConnected", IDataFactory.create()));

      return dataMap.getAsBoolean("isConnected");

    } finally {
      InvokeState.setCurrentSession(previousSession);
      if (currentState != null) {
        currentState.setCheckAccess(previousCheckAccess);
        currentState.setUser(previousUser);
      }
    }
  }

  /**
   * Send an edge server status to the iLive Cloud.
   *
   * @param status
   *          the edge server status
   * @param tenantAlias
   *          the tenant alias in ACP
   * @return the service output, or an empty IData object when not on-prem
   * @throws Exception
   *           when the service invocation fails
   */
  public static IData sendStatusToCloud(String status, String tenantAlias) throws Exception {
    // Outside on-prem nothing is sent and an empty IData is returned.
    if (!ILiveUtil.inILive() && !ILiveUtil.inOrigin()) {
      Session previousSession = null;
      User previousUser = null;
      boolean previousCheckAccess = true;
      InvokeState currentState = null;
      Session session = null;

      try {
        currentState = InvokeState.getCurrentState();
        if (currentState == null) {
          currentState = new InvokeState();
          InvokeState.setCurrentState(currentState);
        }

        previousSession = currentState.getSession();
        previousUser = currentState.getUser();
        previousCheckAccess = currentState.needAccessCheck();
        session = new Session("Edge Server status updater");
        InvokeState.setCurrentSession(session);
        InvokeState.setCurrentUser(UserManager.getAdminUser());
        InvokeState.getCurrentState().setCheckAccess(false);
        InvokeState.setCurrentSession(session);

        JournalLogger.logDebugPlus(9999, 21, "Sending (status=" + status + ") to Cloud" + (Strings.isEmpty(tenantAlias) ? "." : " for tenant connection " + tenantAlias));

        return Service.doInvoke("wm.client.integrationlive.account", "sendEdgeStatusToCloud", IDataFactory.create(new Object[][] { { "status", status }, { "tenantAlias", tenantAlias } }));
      } finally {
        InvokeState.setCurrentSession(previousSession);
        if (currentState != null) {
          currentState.setCheckAccess(previousCheckAccess);
          currentState.setUser(previousUser);
        }

        // The temporary session is killed in finally, even if the invoke fails; a failure to kill
        // it is only logged.
        if (session != null) {
          try {
            SessionManager.create().killContext(session);
          } catch (Exception e) {
            logException(e, status);
          }
        }
      }
    }

    return IDataFactory.create();
  }

  /**
   * log the exception, without flooding the error log, if something was wrong.
   *
   * @param e
   *          the exception
   */
  public static void logException(Exception e, String status) {
    JournalLogger.logInfo(9999, 21, "Error sending (status=" + status + ") to Cloud. The exception is : " + e.getMessage());
    if (JournalLogger.isLogEnabled(21, 8)) {
      JournalLogger.logDebugPlus(5, 9999, 21, "Stacktrace is : " + Server.getErrorText(e));
    }
  }
}
