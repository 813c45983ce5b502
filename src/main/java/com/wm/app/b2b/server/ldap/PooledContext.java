/*
 * Keeps one JNDI LDAP connection for a pooled slot of a ConfiguredServer and hands it out rebound
 * to a caller's principal and password. poolInit builds the context once and stores it in
 * gContext. getContext then applies timeouts and credentials to that shared context and reconnects
 * it, returning the context, returning null for a final failure, or retrying after failures the
 * server may recover from. For ldaps URLs the connect and reconnect run on a separate thread,
 * through the LdapsConnector member, and the caller waits on it for at most the pool timeout.
 * poolFree closes the context and detaches the pool, after which every getContext call returns
 * null.
 */
package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.util.ClasspathUtils;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.pool.PooledObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class PooledContext extends PooledObject {
	/**
	 * Keys under com.sun.jndi are environment properties of the JDK LDAP provider; the
	 * watt.server.ldap keys are server settings read through Config.
	 */
	static final String LDAP_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";
	static final String LDAP_CONNECT_POOL_TIMEOUT = "com.sun.jndi.ldap.connect.pool.timeout";
	static final String LDAP_READ_TIMEOUT = "com.sun.jndi.ldap.read.timeout";
	static final String LDAP_EXTENDED_PROP = "watt.server.ldap.extendedProps";
	static final String LDAP_RETRY_COUNT = "watt.server.ldap.retryCount";
	static final String LDAP_RETRY_WAIT = "watt.server.ldap.retryWait";
	
    /**
     * Shared LDAP context of this slot; null until poolInit succeeds, and null again after a retry
     * clears it or after poolFree.
     */
    private LdapContext gContext = null;
    /**
     * Owning pool; it supplies the URL, timeouts and default credentials, and it is reset on
     * transient failures.
     */
    private ConfiguredServer gPool = null;
    
    public PooledContext(ConfiguredServer pool) {
      super(pool);
      gPool = pool;
      LDAPUserManagerV2.debug("PooledContext create: " + pool);
    }

    /**
     * Sentinel compared by identity: getCtxWithTransientFailures returns it for failures worth
     * retrying, while null means a failure that retrying will not change.
     */
    private static final Object TRANSIENT_FAILURE = new Object();
    
    /**
     * Makes one attempt, then retries only on TRANSIENT_FAILURE. Retry count and wait come from
     * watt.server.ldap.retryCount and retryWait, each defaulting to "0", and a value that fails to
     * parse as an int also counts as 0, so by default a transient failure returns null at once.
     * With retryCount=2 and retryWait=500, a failing server is tried three times in all, with 500
     * ms sleeps in between.
     */
    public LdapContext getContext(String prin, String cred) {
        Object ret = getCtxWithTransientFailures(prin, cred);
        if (ret != TRANSIENT_FAILURE)
            return (LdapContext) ret;
        
        // Retry
        String temp = Config.getProperty("0", LDAP_RETRY_COUNT);
        int retries = 0;
        try {
            retries = Integer.parseInt(temp);
        } catch (NumberFormatException ignore) {}
        
        temp = Config.getProperty("0", LDAP_RETRY_WAIT);
        long retryWait = 0;
        try {
            retryWait = Integer.parseInt(temp);
        } catch (NumberFormatException ignore) {}
        
        for (int i = 0; i<retries; ++i) {
            if (retryWait > 0)
                try { Thread.sleep(retryWait); } catch (Exception e) { }
            // Be sure the schedule this for reconnect.
            gContext = null;
            // poolInit returns early while gContext is set, so clearing it first is what forces a
            // fresh connection; if poolInit fails, gContext stays null, the next attempt yields
            // plain null and the loop ends.
            poolInit();
            ret = getCtxWithTransientFailures(prin, cred);
            if (ret != TRANSIENT_FAILURE)
                return (LdapContext) ret;
        }
        return null;
    }
    
    
    /**
     * Rebinds the shared context and reconnects it. A non-empty principal needs a non-empty
     * password, or the call returns null without contacting the server; an empty or null principal
     * removes any principal and switches to anonymous ("none") authentication. Authentication
     * failures and other naming errors are logged and return null; communication,
     * service-unavailable and null-pointer failures reset the whole pool and return
     * TRANSIENT_FAILURE.
     */
    protected Object getCtxWithTransientFailures(String prin, String cred) {
      boolean db = LDAPUserManagerV2.debugEnabled();
      if (db) LDAPUserManagerV2.debug("PooledContext.getContext: prin=" + prin + ", cred" + (cred == null ? "=null" : ".length="+cred.length()) +
          ", gContext=" + gContext + ", this=" + this);
      if (gContext == null)
        return null;
    
      try {
        // Change connection timeout
        if (!gPool.getURL().startsWith("ldaps")) {
        	// The connect timeout is set here only for plain LDAP; for ldaps the connect time is
        	// bounded by waiting on the LdapsConnector thread instead.
        	gContext.addToEnvironment(LDAP_CONNECT_TIMEOUT, String.valueOf(gPool.getTimeout()));
        }
        gContext.addToEnvironment(LDAP_CONNECT_POOL_TIMEOUT, String.valueOf(gPool.getPoolTimeout()));
        gContext.addToEnvironment(LDAP_READ_TIMEOUT, String.valueOf(gPool.getRTimeout()));
                
        // Whack credentials
        if (prin != null && prin.length() > 0) {
          gContext.addToEnvironment(Context.SECURITY_PRINCIPAL, prin);
          if (cred != null && cred.length() > 0) {
            gContext.addToEnvironment(Context.SECURITY_CREDENTIALS, cred);
            gContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
          } else {
              if (db) LDAPUserManagerV2.debug("PooledContext.getContext: Can't specify a zero length or null password for DN=" + prin);
              return null;
          }
        } else {
          gContext.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
          gContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, "none");
        }
         
        if (db) {
        	Hashtable<?, ?> env = gContext.getEnvironment();
        	LDAPUserManagerV2.debug("Env variables of the context: ");
        	if (env != null && !env.isEmpty()) {
        		for (Map.Entry<?, ?> ele: env.entrySet()) {
        			// Never write the password to the log
        			String msg = ele.getKey() + " = " + (Context.SECURITY_CREDENTIALS.equals(ele.getKey()) ? "********" : ele.getValue());
        			LDAPUserManagerV2.debug(msg);
        		}
        	}
        }        
        
        // For ldaps the reconnect happens on the connector thread, bounded by the pool timeout;
        // its result may itself be TRANSIENT_FAILURE, which then reaches getContext's retry loop
        // just like the exceptions below.
        if (gPool.getURL().startsWith("ldaps")) {
            ldapsConnector.setTimeout(gPool.getTimeout());
        	Object ret = ldapsConnector.getLdapsContext(prin);
        	return ret;
        } else {
        	// Reconnecting makes the provider open a connection using the environment just set, so
        	// a wrong password surfaces here as AuthenticationException.
        	gContext.reconnect(null);
            return gContext;
        }
      } catch (AuthenticationException ae) {
        String expl = ae.getExplanation();
        if (expl != null && LDAPUtil.extendedMessages())
          JournalLogger.logError(35, 2,
              new Object[] { gPool.getURL(), prin, expl });
        else
          JournalLogger.logError(34, 2,
                new Object[] { gPool.getURL(), prin });
      } catch (CommunicationException ce) {
        if (db) LDAPUserManagerV2.debug("PooledContext.getContext: CommunicationException: " + ce.getMessage() +
            ", therefore scheduling all the contexts in this pool for reinitialization.");
        // CommunicationException and ServiceUnavailableException are subclasses of
        // NamingException, so they must be caught above the general case to reach the retry path.
        gPool.resetPool();
        JournalLogger.log(22, 2,
            5, new Object[] { gPool.getURL(), ce.getLocalizedMessage() });
        return TRANSIENT_FAILURE;
      } catch (ServiceUnavailableException se) {
        if (db) LDAPUserManagerV2.debug("PooledContext.getContext: ServiceUnavailableException: " + se.getMessage() +
            ", therefore scheduling all the contexts in this pool for reinitialization.");
        if (db) LDAPUserManagerV2.debug(se);            
        gPool.resetPool();
        JournalLogger.log(25, 2,
            5, new Object[] { gPool.getURL(), se.getLocalizedMessage() });
        return TRANSIENT_FAILURE;
      } catch (NamingException e) {
        // Any other naming error falls through to the final return null, so it is not retried.
        JournalLogger.log(22, 2,
            5, new Object[] { gPool.getURL(), e.getLocalizedMessage() });
        if (db) 
        {
          LDAPUserManagerV2.debug(e);
        }
      } catch (NullPointerException npe) {
        LDAPUserManagerV2.debug("PooledContext.getContext: NullPointerException: " + npe.getMessage() +
            ", therefore scheduling all the contexts in this pool for reinitialization.");
        if (db)
          LDAPUserManagerV2.debug(npe);
        gPool.resetPool();
        JournalLogger.log(22, 2,
            5, new Object[] { gPool.getURL(), npe.getLocalizedMessage() });
        return TRANSIENT_FAILURE;
      }
      return null;
    }

    /**
     * Uses the pool's own configured principal and password; returns null once poolFree has
     * cleared gPool.
     */
    public LdapContext getContext() {
      if (gPool == null)
        return null;
      return getContext(gPool.getPrincipal(), gPool.getCredentials());
    }
    
    /**
     * Returns the environment the ldaps connector was built with, or a new empty table when this
     * slot never connected over ldaps.
     */
    public Hashtable getLdapsEnv() {
      return ldapsConnector != null ? ldapsConnector.getEnv() : new Hashtable();
    }
    
    /**
     * Parse a classpath into a String array.
     *
     * @param aClasspath the classpath to parse
     * @return a String array containing the classpath components
     */
    private static String[] parseClasspath(final String aClasspath) {
      // Splits on ';' when the string contains one, otherwise on the platform path separator, so
      // "a;b:c" yields "a" and "b:c" on any platform; StringTokenizer drops empty elements, so
      // "a;;b" gives two entries.
      ArrayList pathElementList = new ArrayList();
      StringTokenizer sTknzr = null;
      if (aClasspath.indexOf(";") != -1) {
         sTknzr = new StringTokenizer(aClasspath, ";");
      }
      else {
        sTknzr = new StringTokenizer(aClasspath, System.getProperty("path.separator"));
      }
      
      while(sTknzr.hasMoreTokens())
        pathElementList.add(sTknzr.nextToken());
      return (String[])pathElementList.toArray(new String[] {});
    }
    
    /**
     * Synchronized and does nothing while gContext is set. On a NamingException the error is
     * logged and gContext stays null, which makes later getContext calls return null.
     */
    public synchronized void poolInit() {
      boolean db = LDAPUserManagerV2.debugEnabled();
      if (db) LDAPUserManagerV2.debug("PooledContext.poolInit: gContext=" + gContext + ", this=" + this);
      if (gContext != null)
        return;
      
      try {
    	  String url = gPool.getURL();
    	  
    	  Hashtable<String, String> env = new Hashtable<String, String>();
    	  env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    	  env.put(Context.REFERRAL, "follow");
    	  env.put("java.naming.ldap.version", "3");

    	  // Since env holds none of these values yet, both timeouts come from the pool's settings;
    	  // they go into the environment for plain LDAP and become the thread wait for ldaps.
    	  long connectionTimeout = env.contains(LDAP_CONNECT_TIMEOUT) ? Long.parseLong(env.get(LDAP_CONNECT_TIMEOUT)) : gPool.getTimeout();
    	  long readTimeout = env.contains(LDAP_READ_TIMEOUT) ? Long.parseLong(env.get(LDAP_READ_TIMEOUT)) : gPool.getRTimeout();
    	  
          // For ldaps the provider URL is rewritten by LDAPUtil.fixLdapsUrl, SSL is requested and
          // sockets come from SecureSocketFactory.
          if (url.startsWith("ldaps")) {
        	  env.put(Context.PROVIDER_URL, LDAPUtil.fixLdapsUrl(url));
        	  env.put(Context.SECURITY_PROTOCOL, "ssl");
        	  env.put("java.naming.ldap.factory.socket", SecureSocketFactory.class.getName());
          } else {
        	  env.put(Context.PROVIDER_URL, url);
        	  env.put(LDAP_CONNECT_TIMEOUT, String.valueOf(connectionTimeout));
        	  env.put(LDAP_READ_TIMEOUT, String.valueOf(readTimeout));          
          }
          env.put(Context.REFERRAL, "follow");

          // Allows LDAP extended properties to be specified externally.
          addExtendedProperties(env);          
          
          // Extended properties are added after the built-in entries, so an extended entry with
          // the same key replaces the built-in value.
          if (db) LDAPUserManagerV2.debug("PooledContext.poolInit: connect: " + url);

          LdapContext connectContext;
          // The thread's context class loader is switched to the server loader while JNDI loads
          // the provider classes, and the finally block restores it even when connecting throws.
          ClassLoader save = Thread.currentThread().getContextClassLoader();
          Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
          try {
        	  if (url.startsWith("ldaps")) {
        		  // For ldaps the connect timeout is removed, including one set by extended
        		  // properties, and the connect is bounded by joining the connector thread for
        		  // connectionTimeout milliseconds; a timeout or failure leaves the result null.
        		  env.remove(LDAP_CONNECT_TIMEOUT);
        		  ldapsConnector = new LdapsConnector(env, connectionTimeout);
        		  connectContext = (LdapContext)ldapsConnector.getLdapsContext();
        	  } else {
        		  connectContext = new InitialLdapContext(env, null);
        	  }
          } finally {
        	  Thread.currentThread().setContextClassLoader(save);
          }
          // TRANSIENT_FAILURE cannot arrive here, because the connector sets it only when gContext
          // already exists.
          gContext = connectContext;
      } catch (NamingException e) {
        JournalLogger.logError(23, 2,
            new Object[] { gPool.getURL(), e.getLocalizedMessage() });
        if (db)
          LDAPUserManagerV2.debug(e);
      }
    }
    
    /*
     * Adds <Context key> and <Context value> to the specified Hashtable from the
     * property setting (should be in form <Context Key>=<Context Value>).
     */
    private void addExtendedProperties(Hashtable env) {
    	boolean db = LDAPUserManagerV2.debugEnabled();
    	// Allows LDAP extended properties to be specified externally.
    	// Properties should be specified in the following format <Context Key>=<Context Value>.
    	String eProp = Config.getProperty(LDAP_EXTENDED_PROP);
    	// Elements have the form key=value, split at the first '='; "a=b=c" sets key "a" to "b=c",
    	// while an element with no '=' or starting with '=' has an empty key and is skipped.
    	if (eProp != null && eProp.trim().length() != 0) {
    		String[] props = ClasspathUtils.parseClasspath(eProp);

    		for (int i=0; i<props.length; i++) {
    			int idx = props[i].indexOf('=');
    			String key = idx < 0 ? "" : props[i].substring(0, idx);
    			String val = props[i].substring(idx + 1);
    			if (key != null && key.length() != 0) {
    				env.put(key, val);
    				if (db) LDAPUserManagerV2.debug("PooledContext.addExtendedProperties: " + key + "='" + val + "'");
    			}
    		}
    	}
    }

    /**
     * The finally block clears both fields even if close fails, so later getContext calls return
     * null.
     */
    public void poolFree() {
      try {
        if (gContext != null)
          gContext.close();
      } catch (NamingException e) {
        JournalLogger.logWarning(24, 2,
            new Object[] { gPool.getURL(), e.getLocalizedMessage() });
        if (LDAPUserManagerV2.debugEnabled())
          LDAPUserManagerV2.debug(e);
      } finally {
        gContext = null;
        gPool = null;
      }
    }
    
    /**
     * Created by poolInit for ldaps URLs only and null for plain LDAP, which getLdapsEnv checks.
     */
    private LdapsConnector ldapsConnector;
    private class LdapsConnector {
    	private Object state;
    	private boolean db = LDAPUserManagerV2.debugEnabled();
    	private Hashtable env = null;
    	private long timeout = 0;
    	LdapsConnector(final Hashtable env, long timeout) { this.env=env;  this.timeout = timeout; }
    	void setTimeout(long timeout){ this.timeout = timeout; }
    	public Hashtable getEnv(){ return this.env; }
    	Object getLdapsContext(){ return getLdapsContext(null); }
    	/**
    	 * Runs the connect or reconnect on a new Connector thread and waits up to timeout
    	 * milliseconds; a timeout of 0 makes join wait until the thread ends. After the wait it
    	 * sets timedout, so a thread that finishes later closes the context it obtained instead of
    	 * storing it in state. state is cleared on entry, so without a recorded result the call
    	 * returns null.
    	 */
    	Object getLdapsContext(String prin) {
    		state = null; 
    		class Connector extends Thread {
    			boolean timedout = false;
    			Object localState = null;
    			public void run() {
    				// Without an existing context (poolInit's call) this opens a new one;
    				// otherwise it reconnects the shared gContext with the credentials
    				// getCtxWithTransientFailures already put into its environment.
    				if (gContext == null) {
    					try {
    						localState = new InitialLdapContext(env, null); 
    						synchronized (LDAP_EXTENDED_PROP) {
    							if (timedout) { 
    								try { ((LdapContext)localState).close(); localState=null; }
    								catch (Exception e) { JournalLogger.logError(8, 2, new Object[] { gPool.getURL(), e.getLocalizedMessage() }); } 
    							} else state = localState;
    						}
    					} catch (Exception e) {
    						JournalLogger.logError(23, 2, new Object[] { gPool.getURL(), e.getLocalizedMessage() });
    						if (db) LDAPUserManagerV2.debug(e);
    					}
    				} else {
    					LdapContext cntx = null;
    					try {
    						// Set before the reconnect, so a reconnect still running when the wait
    						// ends, or one ending in a communication, service-unavailable or
    						// null-pointer failure, reports TRANSIENT_FAILURE and is retried by
    						// getContext; authentication and other naming failures reset state to
    						// null.
    						state = TRANSIENT_FAILURE;
    						cntx = gContext;
    						gContext.reconnect(null);
    						if (timedout) { 
    							try { cntx.close();cntx=null; }
    							catch (Exception e) { JournalLogger.logError(8, 2, new Object[] { gPool.getURL(), e.getLocalizedMessage() }); } 
    						} else state = cntx;
    					} catch (AuthenticationException ae) {
    						state = null;
    						if (timedout) return;
    						String expl = ae.getExplanation();
    						if (expl != null && LDAPUtil.extendedMessages())
    							JournalLogger.logError(35, 2,
    									new Object[] { gPool.getURL(), prin, expl });
    						else
    							JournalLogger.logError(34, 2,
    									new Object[] { gPool.getURL(), prin });
    					} catch (CommunicationException ce) {
    						if (db) LDAPUserManagerV2.debug("PooledContext.getContext: CommunicationException: " + ce.getMessage() +
    								", therefore scheduling all the contexts in this pool for reinitialization.");
    						if (timedout) return;
    						if (db) LDAPUserManagerV2.debug(ce);
    						gPool.resetPool();
    						JournalLogger.log(22, 2,
    								5, new Object[] { gPool.getURL(), ce.getLocalizedMessage() });
    					} catch (ServiceUnavailableException se) {
    						if (db) LDAPUserManagerV2.debug("PooledContext.getContext: ServiceUnavailableException: " + se.getMessage() +
    								", therefore scheduling all the contexts in this pool for reinitialization.");
    						if (timedout) return;
    						if (db) LDAPUserManagerV2.debug(se);            
    						gPool.resetPool();
    						JournalLogger.log(25, 2,
    								5, new Object[] { gPool.getURL(), se.getLocalizedMessage() });
    					} catch (NamingException e) {
    						state = null;
    						if (timedout) return;
    						JournalLogger.log(22, 2,
    								5, new Object[] { gPool.getURL(), e.getLocalizedMessage() });
    						if (db) LDAPUserManagerV2.debug(e);
    					} catch (NullPointerException npe) {
    						LDAPUserManagerV2.debug("PooledContext.getContext: NullPointerException: " + npe.getMessage() +
    								", therefore scheduling all the contexts in this pool for reinitialization.");
    						if (timedout) return;
    						if (db) LDAPUserManagerV2.debug(npe);
    						gPool.resetPool();
    						JournalLogger.log(22, 2,
    								5, new Object[] { gPool.getURL(), npe.getLocalizedMessage() });
    					}
    				}
    			}
    		}
    		// The caller returns state as it stands when join returns, so the result depends on
    		// how far the thread got within the timeout.
    		Connector t = new Connector(); t.start();
    		try {
    			t.join(timeout);
    			synchronized (ldapsConnector) { t.timedout = true; }
    		} catch (Exception e) { JournalLogger.logError(9998, 2,e.getMessage()); }
    		return state;
    	}
    }
}
