package com.wm.security;

import com.talrero.wmio.commons.util.CommonsUtil;
import com.wm.app.b2b.server.ICommandsUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceLocator;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

import java.io.IOException;

import org.eclipse.jgit.api.Git;

/**
 * Adapts a com.talrero.sc PasswordManager to the com.wm.passman interface. It converts
 * secure-string types and rethrows the underlying exceptions as
 * com.wm.passman.PasswordManagerException. In the iLive mode, writes and removals are serialized
 * on the tenant package's Git object.
 */
public class PackageOutboundPasswordStore implements PasswordManager
{
	
	/** Resource bundle for this package */
	  public static final String MSG_BUNDLE = "com.wm.resources.B2BCoreMsgBundle";   
	  
  /**
   * Prefix of the password handles that identify admin passwords.
   */
  public static final String PASS_HANDLE_PREFIX = "wm.is.admin";
  /**
   * Not referenced by any method in this class.
   */
  private static final String PACKAGE_DIR = "packages";
  /**
   * Major code passed to JournalLogger.logCritical by logExceptionMsg.
   */
  private static final int MSG_MAJOR_CODE = 77;
	
  /**
   * Every operation delegates here. It is assigned once in the constructor and never null-checked,
   * so a null manager fails on first use.
   */
  private com.talrero.sc.security.passman.PasswordManager _pkgPassMan;
  
  public PackageOutboundPasswordStore(com.talrero.sc.security.passman.PasswordManager inMgr){
	  _pkgPassMan = inMgr;
  }
  
  /**
   * Returns the password handle prefix identifying administration passwords.
   * @return the admin password handle prefix
   */
  public final String adminHandlePrefix(){
    return PASS_HANDLE_PREFIX;
  }

  /**
   * Stores the specified password according to some handle.
   * @param inHandle handle for storing password
   * @param inPw password to store
   * @return true if the password was successfully stored, false
   * if the password already exists with the specified handle
   * @throws PasswordManagerException if the password cannot be stored
   */
  public final boolean storePassword(final String inHandle, final WmSecureString inPw)
    throws PasswordManagerException
  {
    // A null code means the delegate decides how to encrypt.
    return storePassword(inHandle, inPw, null);
  }

  
  /**
   * Stores the specified password according to some handle.
   *
   * @param inHandle handle for storing password
   * @param inPw password to store
   * @return true if the password was successfully stored, false
   * if the password already exists with the specified handle
   * @throws PasswordManagerException if the password cannot be stored
   */
  public boolean storePassword(final String inHandle, final char[] inPw)
  	    throws PasswordManagerException
  {
	  return storePassword(inHandle, inPw, null);
  }

  /**
   * Stores the specified password according to some handle.
   *
   * @param inHandle handle for storing password
   * @param inPw password to store
   * @return true if the password was successfully stored, false
   * if the password already exists with the specified handle
   * @throws PasswordManagerException if the password cannot be stored
   */
  public final boolean storePassword(final String inHandle, final WmSecureString inPw, final String inCode)
    throws PasswordManagerException
  {
    try {
      JournalLogger.logInfo(9999, 21, "txnPassStore.dat is changed for adding password for handle: " + inHandle);
      if(Server.inILive()) {
    	  // In iLive the char[] overload is used so the write happens under the tenant Git lock.
    	  return storePassword(inHandle, inPw.getChars(), inCode);
      } else {
    	  // The non-iLive path writes directly, with no lock.
    	  return this._pkgPassMan.storePassword(inHandle, new com.talrero.sc.WmSecureString(inPw.getChars()), inCode);
      }
      
    }
    catch(com.talrero.sc.security.passman.PasswordManagerException pme) {
    	throw new PasswordManagerException(pme);
    }
  }

  /**
   * Stores the specified password according to some handle.
   *
   * @param inHandle handle for storing password
   * @param inPw password to store
   * @return true if the password was successfully stored, false
   * if the password already exists with the specified handle
   * @throws PasswordManagerException if the password cannot be stored
   */
  public final boolean storePassword(final String inHandle, final char[] inPw, final String inCode)
	    throws PasswordManagerException
	  {
	    try {
	      JournalLogger.logInfo(9999, 21, "txnPassStore.dat is changed for adding password for handle: " + inHandle);
	      	      
	      if (!Server.inILive()) {
		    	  return this._pkgPassMan.storePassword(inHandle, new com.talrero.sc.WmSecureString(inPw), inCode);
		      } else {
		    	  // The tenant ID comes from the current thread's InvokeState, so this must run on
		    	  // an invoke thread with a tenant set.
		    	  String packageName = getTenantPackageName();
		    	  JournalLogger.logInfo(9999, 21, "Got packageName as " + packageName + " for getting git object lock while editing passman");
		    	  
		    	  ICommandsUtil iCommandsUtil = ServiceLocator.getCommandsUtil();
		    	  // getGitReference can throw IOException, which is logged and wrapped below.
		    	  // Callers relying on the returned object as a lock need every writer to get the
		    	  // same instance per package.
		    	  Git git = iCommandsUtil.getGitReference(packageName);         
		    	  // the tenant package's git object guards edits of the password store
		          synchronized (git) {
		        JournalLogger.logInfo(9999, 21, "txnPassStore.dat is changed for adding password for handle: " + inHandle);
			      return this._pkgPassMan.storePassword(inHandle, new com.talrero.sc.WmSecureString(inPw), inCode);
		          }
		      }
	      
	    }
	    catch(IOException e) {
	    	// Logs the exception class and message before wrapping the exception in
	    	// PasswordManagerException.
	    	Object[] params = {e.getClass().getName(), e.getLocalizedMessage()};
	    	JournalLogger.logError(9999, 21, params);
	    	throw new PasswordManagerException(e);
	    }
	    catch(com.talrero.sc.security.passman.PasswordManagerException pme) {
	    	throw new PasswordManagerException(pme);
	    }

	  }
  
  
  /**
   * Retrieves a password based on the specified handle.
   *
   * @param inHandle handle for retrieving password
   * @return password, null if none found
   */
  public final WmSecureString retrievePassword(final String inHandle)
    throws PasswordManagerException
  {
	// Reads take no Git lock, even in iLive mode.
	com.talrero.sc.WmSecureString returnStr = null;
	try {
		returnStr = this._pkgPassMan.retrievePassword(inHandle);
		 JournalLogger.logInfo(9999, 21, "Value retrieved from txnPassStore.dat for handle: " + inHandle);
	} catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
    	logExceptionMsg("retrievePassword(" + inHandle + ")", pme);
    	throw new PasswordManagerException(pme);
	}
	if(returnStr == null) {
		return null;
	} else {
		// Copies the chars into this package's WmSecureString type. A null result from the
		// delegate stays null, meaning no entry exists.
		return new WmSecureString(returnStr.getChars());
	}
	
  }

  /**
   * Retrieves a password based on the specified handle.
   *
   * @param inHandle handle for retrieving password
   * @return password, null if none found
   */
  public final char[] retrievePasswordAsCharArray(final String inHandle)
    throws PasswordManagerException
  {
		// Returns null when the handle is unknown rather than an empty array.
		char[] returnStr = null;
		WmSecureString secureStr = retrievePassword(inHandle);
		if (secureStr != null) {
			returnStr = secureStr.getChars();
		}
		return returnStr;
  }
  
  /**
   * Retrieves a password security code based on the specified handle.
   *
   * @param inHandle handle for retrieving security code
   * @return security code, null if none found
   */
  public final String retrieveEncryptionCode(final String inHandle)
    throws PasswordManagerException
  {
	  String returnStr = null;
    try {
    	returnStr = this._pkgPassMan.retrieveEncryptionCode(inHandle);
    	return returnStr;
	} catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
        logExceptionMsg("retrieveEncryptionCode(" + inHandle + ")", pme);
        throw new PasswordManagerException(pme);
	}
  }

  /**
   * Removes the password from the manager.
   *
   * @param inHandle handle of password to remove
   * @return true if password existed and was removed
   * @throws PasswordManagerException if the password cannot be removed
   */
  public final boolean removePassword(final String inHandle)
    throws PasswordManagerException
  {
    boolean returnBool = false;
    try {
      // Both this line and the one inside the lock log the same message. In iLive mode the text
      // therefore appears twice for one removal.
      JournalLogger.logInfo(9999, 21, "txnPassStore.dat is changed for removing password for handle: " + inHandle);
      if(Server.inILive()) {
    	  String packageName = getTenantPackageName();
    	  JournalLogger.logInfo(9999, 21, "Got packageName as " + packageName + " for getting git object lock while editing passman");
    	  
    	  ICommandsUtil iCommandsUtil = ServiceLocator.getCommandsUtil();
    	  Git git = iCommandsUtil.getGitReference(packageName);        
          // Same per-package Git lock as storePassword, so a removal cannot interleave with a
          // store for that tenant.
          synchronized (git) {
        	  JournalLogger.logInfo(9999, 21, "txnPassStore.dat is changed for removing password for handle: " + inHandle);
        	  returnBool = this._pkgPassMan.removePassword(inHandle);
          }
      } else {
    	  returnBool = this._pkgPassMan.removePassword(inHandle);
      }

    } catch(IOException e) {
    	Object[] params = {e.getClass().getName(), e.getLocalizedMessage()};
    	JournalLogger.logError(9999, 21, params);
    	throw new PasswordManagerException(e);
    }
    catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
      logExceptionMsg("removePassword(" + inHandle +")", pme);
      throw new PasswordManagerException(pme);
    }
    // False when the delegate reports the handle did not exist.
    return returnBool;
  }

  /**
   * Returns true if the underlying password manager uses the given handle.
   *
   * @param inHandle the passman handle
   * @return true if the entry exists
   */
  public final boolean handleInUse(final String inHandle)
  {
    // Checks existence without decrypting, and throws no checked exception.
    return this._pkgPassMan.handleInUse(inHandle);
  }

  /**
   * Logs at critical level with the parameters source, exception class and message, in that order
   * to match the message's placeholders.
   */
  private static final void logExceptionMsg(final String inSource, final Throwable inExc)
  {
    final String[] msgParams = new String[3];
    msgParams[0] = inSource;
    msgParams[1] = inExc.getClass().getName();
    msgParams[2] = inExc.getMessage();
    JournalLogger.logCritical(4, MSG_MAJOR_CODE, msgParams);
  }

  /**
   * The stage segment is fixed at "stage00", so all stages share one package name and one lock.
   */
  private String getTenantPackageName(){
	  String tenantUuid = InvokeState.getCurrentState().getTenantID();
	  // a request with no tenant in its invoke state is the runtime's own tenant's
	  if (tenantUuid == null || tenantUuid.isEmpty()) tenantUuid = com.talrero.wmio.commons.util.ISApplicationProperties.TENANT_ID;
	  return CommonsUtil.getTenantPackageName(tenantUuid, "stage00");
  }  
}
