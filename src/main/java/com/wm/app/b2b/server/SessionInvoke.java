package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * Runs a service under a given session and user, holding the output and error results.
 */
public class SessionInvoke implements Runnable
{
   Values in;
   Session ssn;
   User user;
   NSName svcName;

   // output of the invoked service
   Values out;

   // exception thrown by the invoked service, if any
   Exception error;

   // should set privileged flag of InvokeState while service running
   boolean isPrivileged;
   // flag to identify that service has completed
   boolean serviceCompleted;

   // workspace information for service
   String workspaceId;

   SessionInvoke(Session ssn, User user, NSName svcName, Values in, boolean isPrivileged)
   {
      this.in = in;
      this.ssn = ssn;
      this.user = user;
      this.svcName = svcName;
      this.isPrivileged = isPrivileged;
   }

   public void setWorkspaceId(String workspaceId) {
       this.workspaceId = workspaceId;
    }

   @Override
   public void run()
   {
      try
      {
         InvokeState.setCurrentUser(user);
         InvokeState.setCurrentSession(ssn);
         // The session and user are bound to the worker thread's InvokeState before invoking, so
         // the service runs in the caller's context.
         InvokeState.getCurrentState().setPrivileged(isPrivileged);
         InvokeState.getCurrentState().setWorkspaceId(workspaceId);
         out = ServiceManager.invoke(svcName, in, false);
         // serviceCompleted is set on both success and failure, so invoke(t, timeout) can tell a
         // timeout apart from an error.
         serviceCompleted = true;
      }
      catch(Exception e)
      {
         error = e;
         serviceCompleted = true;
      }
      finally
      {
         // Notifying under the lock wakes the caller waiting in Session.invoke. It runs in finally
         // so that errors other than Exception still release the caller.
         synchronized(this)
         {
            notify();
         }
      }
   }
}
