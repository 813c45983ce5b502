package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Enumeration;

/**
 * This class works as interface wrapping up interactions to the SessionManager
 */
public class StateManager {
	/**
	 * Our internal class that does all the work.
	 */
	private static SessionManager sessionmgr = null;

	/**
	 * Initialize the StateManager and session manager.
	 */
	public static void init() {
		try {
			// If creation fails the error is logged and sessionmgr stays null, so every later call
			// through this class throws NullPointerException.
			sessionmgr = SessionManager.create();
		} catch (Exception e) {
			JournalLogger.logCritical(9998, 25, e.getMessage());
			AuditLogManager.errorLog(e);
		}

		// Logged whether or not creation succeeded.
		JournalLogger.logInfo(8, 25);
	}

	/**
	 * Run any cleanup necessary to terminate the persistent
	 * session manager.
	 */
	public static void terminate() {
		// Requires a prior successful init(); sessionmgr is not cleared here, so later calls still
		// reach the shut-down manager.
		sessionmgr.shutdown();
	}

	/**
	 * Get global session timeout value
	 */
	public static long getTimeout() {
		return sessionmgr.getTimeout();
	}

	/**
	 * Set global session timeout value
	 */
	public static void setTimeout(long tm) {
		sessionmgr.setTimeout(tm);
	}

	/**
	 * Quiesce or unquiesce the state manager.
	 */
	public static void setQuiesced(boolean b) {
		sessionmgr.setQuiesced(b);
	}

	/**
	 * Is the session manager quiesced, or not?
	 */
	public static boolean isQuiesced() {
		return sessionmgr.isQuiesced();
	}

	/**
	 * How many contexts are currently extant?
	 */
	public static int getNumContexts() {
		return sessionmgr.getNumContexts();
	}

	/**
	 * Get a session given the session id.
	 */
	public static Session getSession(String sid) {
		return sessionmgr.getSession(sid);
	}

	/**
	 * Get all session id's
	 */
	public static Enumeration getSessionIDs() {
		return sessionmgr.getSessionIDs();
	}

	/**
	 * Are there any sessions, ACTIVE or INACTIVE?
	 */
	public static boolean isIdle() {
		return sessionmgr.isIdle();
	}

	/**
	 * Is the session id current?
	 * That is, it hasn't expired yet?
	 */
	public static boolean isCurrent(String ssnid) {
		return sessionmgr.isCurrent(ssnid);
	}

	/**
	 * Create a context.
	 */
	public static Session createContext(String name) {
		return sessionmgr.createContext(name);
	}

	/**
	 * Create a context given the session name and the user
	 * who owns it.
	 */
	public static Session createContext(String name, User sessionUser) {
		return sessionmgr.createContext(name, sessionUser);
	}

	/**
	 * Create a context given the session timeout value
	 * and the session name.
	 */
	public static Session createContext(long timeout, String name) {
		return sessionmgr.createContext(timeout, name);
	}

	/**
	 * Create a context given the session timeout value,
	 * session name and the user who owns it.
	 */
	public static Session createContext(long timeout, String name, User sessionUser) {
		return sessionmgr.createContext(timeout, name, sessionUser);
	}

	/**
	 * Create a context given the session timeout value,
	 * session name, the user who owns it, and whether or not
	 * a stateStart event should be generated.
	 */
	public static Session createContext(long timeout, String name, User sessionUser, boolean generateEvent) {
		return sessionmgr.createContext(timeout, name, sessionUser, generateEvent);
	}

	/**
	 * Save a state Values object given the session object.
	 */
	public static void saveContext(Session sess) {
		sessionmgr.saveSession(sess);
	}

	/**
	 * Save a state Values object given the session id.
	 */
	public static void saveContext(String ssnid) {
		sessionmgr.saveSession(ssnid);
	}

	/**
	 * Delete a context given the session id.
	 */
	public static void deleteContext(String ssnid) {
		sessionmgr.deleteContext(ssnid);
	}

	/**
	 * Kill a context given the session id.
	 */
	@Deprecated
	public static void killContext(String ssnid) {
		sessionmgr.killContext(ssnid);
	}


	/**
	 * Call notification routine when a session entry is updated.
	 */
	public static void entryUpdated(Values ssnVals) {
		sessionmgr.entryUpdated(ssnVals);
	}

	/**
	 * write out a start session logger event
	 */
	@Deprecated
	public static void oldStartSessionLogger(String ssnid, String userid, String sessionName) {
		AuditLogManager.sessionLog(1, ssnid, userid, sessionName, 0, 0L);
	}

	/**
	 * write out an end session logger event
	 * The rpcs and age strings are parsed as an int and a long;
	 * values that don't parse are logged as 0.
	 */
	@Deprecated
	public static void oldEndSessionLogger(String ssnid, String rpcs, String age) {
		// Both values start at 0 so a failed parse leaves a defined number to log.
		int rpcsi = 0;
		long agei = 0;

		try {
			rpcsi = Integer.parseInt(rpcs);
			// Parsed after rpcs, so if rpcs fails age is never parsed and both stay 0; a null
			// string also throws NumberFormatException and leaves 0.
			agei = Long.parseLong(age);
		} catch (NumberFormatException e) {
		}

		// Event type 2 marks a session end; user and session name are logged as a single space.
		AuditLogManager.sessionLog(2, ssnid, " ", " ", rpcsi, agei);
	}

	/**
	 * write out an expire session logger event
	 * The rpcs and age strings are parsed as an int and a long;
	 * values that don't parse are logged as 0.
	 */
	@Deprecated
	public static void oldExpireSessionLogger(String ssnid, String rpcs, String age) {
		int rpcsi = 0;
		long agei = 0;

		try {
			rpcsi = Integer.parseInt(rpcs);
			agei = Long.parseLong(age);
		} catch (NumberFormatException e) {
		}

		// Same parsing as the end logger, but event type 64 marks expiry.
		AuditLogManager.sessionLog(64, ssnid, " ", " ", rpcsi, agei);
	}

}
