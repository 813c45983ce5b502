/*
 * Holds the settings of one LDAP directory server and pools LDAP contexts to it. ConfiguredServer
 * is itself an ObjectPool whose createObject makes PooledContext objects, and each directory
 * method allocates one, runs a lookup or search, and returns it in a finally block. Settings come
 * in through setFromData or setIData and go out through getAsData or getIData as IData keyed by
 * the *_KEY constants. The password lives in OutboundPasswordManager under a generated handle.
 * gAvailable becomes true only when setFromDataWithException first initializes the pool and false
 * in cleanup, so directory calls before configuration or after cleanup return early.
 */
package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataCodable;
import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledObject;
import com.wm.util.security.WmSecureString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;

public class ConfiguredServer extends ObjectPool implements IDataCodable, IDataPortable
{
	/**
	 * Keys of the IData written by getAsData and read by setFromDataWithException. CRED_KEY is
	 * only read, so a saved configuration carries the password handle under CRED_HANDLE_KEY but
	 * never the password itself.
	 */
	public static final String URL_KEY="url";
	public static final String CRED_HANDLE_KEY="credhandle";
	public static final String PRIN_KEY="prin";
	public static final String CRED_KEY="cred";
	public static final String TIMEOUT_KEY="timeout";
	public static final String POOL_MIN_KEY="poolmin";
	public static final String POOL_MAX_KEY="poolmax";
	public static final String USE_AF_KEY="useaf";
	public static final String DN_PREFIX_KEY="dnprefix";
	public static final String DN_SUFFIX_KEY="dnsuffix";
	public static final String UID_PROP_KEY="uidprop";
	public static final String USER_ROOT_DN_KEY="userrootdn";
	public static final String USE_CACHING_KEY="usecaching";
	public static final String USER_EMAIL_KEY="useremail";
	public static final String GROUP_KEY="group";
	public static final String M_ATTR_KEY="mattr";
	public static final String GID_PROP_KEY="gidprop";
	public static final String GROUP_ROOT_DN_KEY="grouprootdn";
	public static final String UUID_KEY="uuid";
	public static final String CACHE_SIZE_KEY="CacheSize";
	public static final String CACHE_EXPIRE_KEY="CacheExpire";
	public static final String SETTINGS_KEY="settings";

	/**
	 * Set true only at the end of a setFromDataWithException call that initializes the pool, and
	 * set false by cleanup. Every directory method returns early with an empty, false or null
	 * result while it is false.
	 */
	private boolean gAvailable=false;

	private String gURL="ldap://localhost:389/";
	private String gPrin=null;
	private String gCredHandle=null;
	/**
	 * Milliseconds each directory method waits in allocate for a free pooled context. resetPool
	 * also passes it to ThreadManager.runTarget.
	 */
	private long gTimeout=5000;
	private long rTimeout=30000; //Pool Return Timeout (in milliseconds)
	private long poolTimeout=30000; //Pool Allocation timeout (in milliseconds)
	private String uuid=null;

	/**
	 * When true, a user DN is built as gDNPrefix + uid + gDNSuffix and looked up directly. When
	 * false, users are found by searching under gUserRootDN for gUIDProperty equal to the uid.
	 */
	private boolean gUseAffices=false;
	private String gUIDProperty=null;
	private String gUserRootDN=null;
	private String gDNPrefix=null;
	private String gDNSuffix=null;
	private boolean gUseCaching=true;
	private String gUserEmail=null;

	private String gDefaultGroup=null;

	private String gMemberAttribute=null;
	private String gGIDProperty=null;
	private String gGroupRootDN=null;

	/**
	 * Reread from watt.server.ldap.doNotBind on each setFromDataWithException call that gets
	 * non-null data. When true, bind answers false for every DN without touching the server.
	 */
	private boolean gDoNotBind=false;

	public synchronized String getURL()
	{
		return gURL;
	}
	/**
	 * Null and an unchanged value are ignored so reapplying the same settings does not rebuild the
	 * pool. The comparison uses the untrimmed argument, while the stored value is trimmed, and any
	 * real change schedules resetPool.
	 */
	public synchronized void setURL(String url)
	{
		if (url == null || url.equals(gURL))
			return;
		gURL=url.trim();
		resetPool();
	}

	public String getPrincipal()
	{
		return gPrin;
	}
	public void setPrincipal(String prin)
	{
		if (prin != null)
		{
			prin=prin.trim();
		}
		gPrin=prin;
	}

	/*
	** Get the cleartext password. Use with care.
	** The Security Framework is not responsible if
	** you create a security hole by caching the
	** returned value in a non-SecureString.
	*/
	public synchronized String getCredentials()
	{
		// Returns null when no handle has been assigned yet, when the password manager holds
		// nothing under the handle, or when retrieval fails. A failure is journaled with the
		// handle and never thrown to the caller.
		if (gCredHandle == null)
			return null;
		try
		{
			WmSecureString cred=OutboundPasswordManager.retrievePassword(gCredHandle);
			if (cred == null)
				return null;
			return cred.toString();
		}
		catch (PasswordManagerException e)
		{
			JournalLogger.logError(17,2,new Object[] { gCredHandle, e.getLocalizedMessage() });
			LDAPUserManagerV2.debug(e);
		}
		return null;
	}

	/**
	 * Shared by all instances, seeded from the clock when the class loads and incremented once per
	 * new handle. A seed of N gives OPE_HANDLE_PREFIX followed by N for the first handle and N+1
	 * for the next.
	 */
	private static long nextHandle=System.currentTimeMillis();
	public static final String OPE_HANDLE_PREFIX="wm.is.admin.ldap.ConfiguredServer.";

	/**
	 * Adopts a handle read from stored settings, so a later setCredentials overwrites the password
	 * already kept under it instead of minting a new handle.
	 */
	private void setCredHandle(String handle)
	{
		this.gCredHandle=handle;
	}

	private String getNextHandle()
	{
		// Handles are unique only within this JVM. The counter is shared by all instances, so it
		// is advanced under the class lock.
		synchronized (ConfiguredServer.class)
		{
			return (OPE_HANDLE_PREFIX+(nextHandle++));
		}
	}

	/*
	** Store a cleartext password. Use with care.
	** The Security Framework is not responsible if
	** you create a security hole by storing the
	** cleartext value, as a non-SecureString, in memory.
	*/
	public synchronized void setCredentials(String cred)
	{
		// Storage failures are dropped here; the two-argument form has already journaled them.
		try
		{
			setCredentials(cred,false);
		}
		catch (PasswordManagerException e)
		{
			// Ignore it	
		}
	}

	/**
	 * A null password is stored as an empty string. The handle is created on the first store and
	 * then reused, so later calls overwrite the same entry. If storing fails, the handle stays
	 * assigned, and the exception reaches the caller only when rethrow is true.
	 */
	public synchronized void setCredentials(String cred, boolean rethrow) throws PasswordManagerException
	{
		if (cred == null)
			cred="";
		if (gCredHandle == null)
		{
			gCredHandle=this.getNextHandle();
			LDAPUserManagerV2.debug("CS.setCredentials: created secure password handle: "+gCredHandle);
		}
		try
		{
			OutboundPasswordManager.storePassword(gCredHandle,new WmSecureString(cred));
		}
		catch (PasswordManagerException e)
		{
			JournalLogger.logError(18,2,new Object[] { gCredHandle, e.getLocalizedMessage() });
			LDAPUserManagerV2.debug(e);
			if (rethrow)
				throw e;
		}
	}

	/**
	 * Clears gAvailable before releasing the pooled contexts, so calls that arrive during cleanup
	 * bail out instead of allocating. The stored password is then removed and the handle nulled,
	 * so a later setCredentials creates a fresh handle.
	 */
	public synchronized void cleanup()
	{
		LDAPUserManagerV2.debug("CS.cleanup: removing "+this);
		gAvailable=false;
		gDefaultGroup=null;
		this.releaseAll();

		if (gCredHandle != null)
		{
			try
			{
				OutboundPasswordManager.removePassword(gCredHandle);
			}
			catch (PasswordManagerException e)
			{
				JournalLogger.logError(19,2,new Object[] { gCredHandle, e.getLocalizedMessage() });
				LDAPUserManagerV2.debug(e);
			}
			gCredHandle=null;
		}
	}

	public String getUUID()
	{
		return uuid;
	}

	public void setUUID(String id)
	{
		this.uuid=id;
	}


	public long getTimeout()
	{
		return gTimeout;
	}
	public void setTimeout(long millis)
	{
		gTimeout=millis;
	}


	public long getRTimeout()
	{
		return rTimeout;
	}

	public void setRTimeout(long millis)
	{
		rTimeout=millis;
	}

	public long getPoolTimeout()
	{
		return poolTimeout;
	}

	public void setPoolTimeout(long millis)
	{
		poolTimeout=millis;
	}

	public String getUserEmail()
	{
		return gUserEmail;
	}
	public void setUserEmail(String email)
	{
		gUserEmail=email;
	}

	public String getDefaultGroup()
	{
		return gDefaultGroup;
    }
	public void setDefaultGroup(String group)
	{
		gDefaultGroup=group;
    }

	public String getMemberAttribute()
	{
		return gMemberAttribute;
    }
	public void setMemberAttribute(String attribute)
	{
		gMemberAttribute=attribute;
    }

	// Asynchronously releases and re-initializes the context pool
    public void resetPool() 
	 {
		// When the server is starting up 
		//or no wm app thread pool exists yet, simply return
		if (ThreadManager.getThreadPool() == null)
			return;
		 // The flag is cleared before the task is queued, and the task rebuilds only while it is
		 // still false. If several resets queue up, the first task to get the lock rebuilds and
		 // sets the flag, and the rest skip, unless another resetPool cleared it in between.
		 gPoolReset=false;
		 // The task locks the same object that setFromDataWithException and the other synchronized
		 // methods use. When setURL calls resetPool from inside setFromDataWithException, the
		 // rebuild therefore cannot start until the new settings are fully applied.
		 final Object lock=this;
		 ThreadManager.runTarget(new Runnable()
			 {
					public void run()
					{
						synchronized (lock)
						{
							if (!gPoolReset)
							{
								releaseAll();
								initPool();
								gPoolReset=true;
							}
						}
					}
			 },gTimeout);
		}

		private boolean gPoolReset=false;
		/**
		watt.server.ldap.memberInfoInGroups flag indicates whether group object holds member,
		default setting is true for most of LDAP implementation but for some it might be false
		**/
		public static final String  LDAP_MEMBER_PROP="watt.server.ldap.memberInfoInGroups";
		public static final String  LDAP_MEMBER_PROP_DEFAULT = "true";
		public static final String  LDAP_GROUP_OBJCLASS = "watt.server.ldap.groupObjectClass";
		public static final String  LDAP_GROUP_OBJCLASS_DEFAULT = "group";
		public static final String  LDAP_USER_OBJCLASS = "watt.server.ldap.userObjectClass";
		public static final String  LDAP_USER_OBJCLASS_DEFAULT = "user";

		/**
		 * The empty block only waits for whoever holds the lock at entry, such as a running
		 * reconfiguration or pool rebuild. The lock is not kept during super.allocate, so a
		 * reconfiguration that starts afterwards can still overlap the allocation.
		 */
		@Override
		public PooledObject allocate(boolean wait, long timeout)
		{
			// Wait for any synchronized reconfiguration in progress to finish
			synchronized (this) {}
			return super.allocate(wait,timeout);
		}

		/**
		 * The pool is not filled here. setFromDataWithException applies the configured bounds with
		 * setBounds and initializes the pool the first time it runs.
		 */
		public ConfiguredServer()
		{
			super(0,10,"LDAP Context Pool",true);
			LDAPUserManagerV2.debug("CS: Creating new Configured Server (delaying pool init): "+this);
		}

		/**
		 * Resolves a user ID to a map with keys dn, cn, sn and email, where the last three may map
		 * to null. It returns null when the ID is null or blank, the server is unavailable, no
		 * context is free, nothing matches, or a naming error occurs. The thread's context class
		 * loader is switched to the server loader for the JNDI calls and restored in the finally
		 * block.
		 */
		public HashMap<String,String> getDNFromUid(String uid)
		{
			HashMap<String,String> result=new HashMap<String,String>();

			ClassLoader save=Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
			if (uid == null || uid.trim().length() == 0)
				return null;

			boolean db=LDAPUserManagerV2.debugEnabled();
			if (!gAvailable)
			{
				if (db)
				{
					LDAPUserManagerV2.debug("CS.getDNFromUid: uid="+uid+": bailing out because this configured server is no longer available.");
				}
				return null;
			}

			if (db)
			{
				LDAPUserManagerV2.debug("CS.getDNFromUid: uid="+uid+", timeout="+gTimeout+", "+allocatable()+" available / "+getMaxSize()+" max");
			}
			// A null context means none became free within gTimeout. The case is journaled and the
			// caller sees the same null as for an unknown user.
			PooledContext ctx=(PooledContext)allocate(gTimeout);
			
			if (ctx == null)
			{
				JournalLogger.logError(8,2);
				return null;
			}
			String dn=null;
			try
			{
				LdapContext context=ctx==null?null:ctx.getContext();
				if (context == null)
				{
					JournalLogger.logError(9,2,gURL);
					return null;
				}
				// Affix mode needs no search. Prefix uid=, suffix ,ou=people,o=corp and uid jdoe
				// give uid=jdoe,ou=people,o=corp, which is escaped and looked up directly. A
				// missing entry raises NamingException, which is journaled and turned into null.
				if (gUseAffices)
				{
					DirContext dc;
					try
					{
						dn=gDNPrefix+uid+gDNSuffix;
						if (db)
						{
							LDAPUserManagerV2.debug("CS.getDNFromUID: synthesized: "+dn);
						}
						//this is to measure overhead of ldap operations 
						long startTime = System.nanoTime();
						dc=(DirContext)context.lookup(LDAPUtil.escapeDN(dn));
						long elapsedTime =System.nanoTime() - startTime;
						if (db)
						{
							LDAPUserManagerV2.debug("LDAP context lookup took: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
						}
						if (dc != null)
						{
							try
							{

								result.put("dn", dc.getNameInNamespace());
								// gUserEmail is requested alongside cn and sn. The entry's
								// DirContext is closed in the finally block even when reading its
								// attributes fails.
								String[] attributesToFetch = {"cn", "sn", gUserEmail};
								Attributes attributeList = dc.getAttributes(dc.composeName(dc.getNameInNamespace(), ""),attributesToFetch);

								extractUserAttributes(attributeList, result, gUserEmail);
								return result;
							}
							finally
							{
								dc.close();
							}
						}
						return null;
					}
					catch (NamingException ne)
					{
						JournalLogger.log(6,2,5,new Object[] { dn, ne });
						if (db)
						{
							LDAPUserManagerV2.debug(ne);
						}
						return null;
					}
				}
				else
				{
					NamingEnumeration ne;
					SearchResult sr;
					DirContext dc;
					try
					{
						// The filter template ({0}={1}) is filled by JNDI from the argument array,
						// so the uid is encoded as a filter value rather than pasted into the
						// filter text.
						SearchControls controls=new SearchControls();
						controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
						controls.setReturningObjFlag(true);
						controls.setReturningAttributes(new String[] {"dn", gUIDProperty, gUserEmail, "cn", "sn"});
						if (db)
						{
							LDAPUserManagerV2.debug("CS.getDNFromUID: querying from "+gUserRootDN+" with filter ("+gUIDProperty+"="+uid+")");
						}
						long startTime = System.nanoTime();
						ne=context.search(gUserRootDN,getFilterString(false),new Object[] { gUIDProperty, uid },controls);
						long elapsedTime = System.nanoTime() - startTime;

						if (db)
						{
							LDAPUserManagerV2.debug("LDAP context search took: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
						}

						String referralSetting=String.valueOf(context.getEnvironment().get("java.naming.referral"));
						if(referralSetting.equals("null")){
							referralSetting="ignore";
						}

						while (ne.hasMore())
						{
							sr=(SearchResult)ne.next();

							if (referralSetting.equalsIgnoreCase("ignore"))
							{
								String name=sr.getNameInNamespace();
								if (db)
									LDAPUserManagerV2.debug("CS.getDNFromUID: queried NameInNamespace = "+name);
								if (name != null && name.startsWith("ldap://"))
								{
									return null;
								}
							}

							// More than one match only logs a warning, and the loop continues.
							if (ne.hasMore())
							{
								JournalLogger.logWarning(7,2,new Object[] { gUIDProperty, uid, gUserEmail });
							}
							// Fetch CN and SN
							Attributes attributes = null;
							if (!sr.isRelative())
							{
								dn=sr.getName();
								attributes = sr.getAttributes();
								if (db)
								{
									LDAPUserManagerV2.debug("CS.getDNFromUID: queried(probably referral): "+dn);
								}
								result.put("dn", dn);
								extractUserAttributes(attributes, result, gUserEmail);
							}
							else
							{
								// A relative result is an entry under the search base. Its full DN
								// comes from the returned object, the map is returned at once, and
								// any later matches are never read.
								dc=(DirContext)sr.getObject();
								dn = dc.getNameInNamespace();
								result.put("dn", dc.getNameInNamespace());
								
								extractUserAttributes(sr.getAttributes(), result, gUserEmail);
								 
								dc.close();
								if (db)
								{
									LDAPUserManagerV2.debug("CS.getDNFromUID: queried: "+dn);
								}
								return result;
							}
						}
						return null;
					}
					catch (NamingException e)
					{
						JournalLogger.logError(10,2,new Object[] { uid, e.getLocalizedMessage() });
						if (db)
						{
							LDAPUserManagerV2.debug(e);
						}
						return null;
					}
				}
			}
			finally
			{
				// Every exit from the try block, including its early returns, gives the context
				// back to the pool and restores the saved class loader.
				if (ctx != null)
					ctx.poolReturn();
				Thread.currentThread().setContextClassLoader(save);
			}
		}

		/*
		 *  Extract Common Name (cn), surname(sn) and email profile properties
		 *  from the attributes retreived from LDAP.
		 *  If any attribute is not found, set it to null in the 
		 *  return-value map (result)
		 */
		private void extractUserAttributes(Attributes attributes, HashMap<String,String> result, String emailAttributeName) throws NamingException
		{
			// Only the first value of each attribute is kept, as a string; an entry with two cn
			// values records the first. A blank email attribute name records email as null without
			// any lookup. setFromDataWithException turns a null email setting into a blank one.
			Attribute commonNameAttribute = attributes.get("cn");
			if(commonNameAttribute != null && commonNameAttribute.get(0) != null){
				result.put("cn", commonNameAttribute.get(0).toString());
			}else{
				result.put("cn", null);
			}
			
			Attribute surNameAttribute = attributes.get("sn");
			if(surNameAttribute != null && surNameAttribute.get(0) != null){
				result.put("sn", surNameAttribute.get(0).toString());
			}else{
				result.put("sn", null);
			}
	
			if (!StringUtils.isBlank(emailAttributeName)) {
				Attribute emailAttribute = attributes.get(emailAttributeName);
				if(emailAttribute != null && emailAttribute.get(0) != null){
					result.put("email", emailAttribute.get(0).toString());
				}else{
					result.put("email", null);
				}
			} else {
				result.put("email", null);
			}
		}

		/**
		 * Authenticates by asking the pooled context for a context bound as the given DN and
		 * password, and treats a null result as a failed bind. The checks run in this order:
		 * binding disabled, server unavailable, DN null, no free context. Each returns false
		 * before any bind is tried.
		 */
		public boolean bind(String dn, String creds)
		{
			if (gDoNotBind)
				return false;
			boolean db=LDAPUserManagerV2.debugEnabled();
			if (!gAvailable)
			{
				if (db)
				{
					LDAPUserManagerV2.debug("CS.bind: dn="+dn+": bailing out because this configured server is no longer available.");
				}
				return false;
			}

			if (db)
			{
				LDAPUserManagerV2.debug("CS.bind: dn="+dn+", creds"+(creds==null?"=null":".length="+creds.length())+", timeout="+gTimeout+", "+allocatable()+" available / "+getMaxSize()+" max");
			}
			if (dn==null)
			{
				return false;
			}

			PooledContext ctx=(PooledContext)allocate(gTimeout);

			if (ctx == null)
			{
				JournalLogger.logError(8,2);
				return false;
			}
			try
			{
				LdapContext context=ctx.getContext(LDAPUtil.escapeDN(dn),creds);
				if (context == null)
				{
					JournalLogger.log(11,2,5,dn);
					return false;
				}
				else
				{
					if (db)
					{
						LDAPUserManagerV2.debug("CS.bind: successful for "+dn);
					}
				}
			}
			finally
			{
				ctx.poolReturn();
			}
			return true;
		}

		/**
		 * Answers membership with one object-scope search on a single entry. With member info in
		 * groups, it reads the group entry and tests gMemberAttribute against the user DN.
		 * Otherwise it reads the user entry and tests the same attribute against the group DN. A
		 * DN outside the context root, a naming error or any other Throwable yields false.
		 */
		public boolean isMember(LUser user, LGroup group)
		{
			boolean db=LDAPUserManagerV2.debugEnabled();
			if (!gAvailable)
			{
				if (db)
				{
					LDAPUserManagerV2.debug("CS.isMember: user="+user+": bailing out because this configured server is no longer available.");
				}
				return false;
			}

			if (db)
			{
				LDAPUserManagerV2.debug("CS.isMember: user="+user+", group="+group+", timeout="+gTimeout+", "+allocatable()+" available / "+getMaxSize()+" max");
			}

			PooledContext ctx=(PooledContext)allocate(gTimeout);
			if (ctx == null)
			{
				JournalLogger.logError(8,2);
				return false;
			}
			try
			{
				LdapContext context=ctx.getContext();
				if (context == null)
				{
					JournalLogger.logError(9,2,gURL);
					return false;
				}
				/*
				** Look up from the context's root for efficiency.
				** Eliminate the common root with ldap.members.
				*/
				NameParser np=context.getNameParser("");
				Name ldapMembers=null;
				String attrValue=null;
				if (isMemberInfoInGroups()) 
				{
					if(db) LDAPUserManagerV2.debug("CS.isMember: attempting lookup(" + group.getDN()  + ")");
					ldapMembers=np.parse(LDAPUtil.escapeDN(group.getDN()));
					attrValue=user.getDN(); // attrValue is the user to check group membership for

				} else {
					if(db) LDAPUserManagerV2.debug("CS.isMember: attempting lookup(" + user.getDN() + ")");
					ldapMembers=np.parse(LDAPUtil.escapeDN(user.getDN()));
					attrValue=group.getDN(); // attrValue is the group to check user membership for
				}
				
				// Search names are relative to the context, so the context root is removed from
				// the entry DN first. Name indices count from the rightmost RDN, so with root
				// o=corp and group cn=admins,ou=groups,o=corp, startsWith matches and getSuffix(1)
				// leaves cn=admins,ou=groups. An empty root has size 0 and leaves the DN whole.
				Name root=np.parse(LDAPUtil.escapeDN(context.getNameInNamespace()));
				if (!ldapMembers.startsWith(root))
				{
					if (db)
					{
						LDAPUserManagerV2.debug("CS.isMember: "+ldapMembers+" is not under root "+root);
					}
					return false;
				}
				else
				{
					if (db)
					{
						LDAPUserManagerV2.debug("CS.isMember: "+ldapMembers+" startsWith "+root+"");
					}
				}

				ldapMembers=ldapMembers.getSuffix(root.size());
				if (db)
				{
					LDAPUserManagerV2.debug("CS.isMember: attempting lookup with "+ldapMembers);
				}

				SearchControls controls=new SearchControls();
				controls.setSearchScope(SearchControls.OBJECT_SCOPE);
				controls.setReturningObjFlag(true);
				controls.setReturningAttributes(new String[] {gMemberAttribute, gGIDProperty});
				long startTime = System.nanoTime();
				// The template filled with the member attribute and the other DN matches only if
				// that exact value is present, so any returned entry means membership.
				NamingEnumeration ne=context.search(ldapMembers,getFilterString(false),new Object[] { gMemberAttribute, attrValue },controls);
				long elapsedTime = System.nanoTime() - startTime;
				if (db)
				{
					LDAPUserManagerV2.debug("LDAP context search took: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
				}
				if (ne.hasMore())
				{
					if (db)
					{
						LDAPUserManagerV2.debug("CS.isMember: "+user+" found as member of "+group);
					}
					return true;
				}
				else
				{
					if (db)
					{
						LDAPUserManagerV2.debug("CS.isMember: "+user+" not a member of "+group);
					}
				}
			}
			catch (NamingException e)
			{
				if (db)
				{
					LDAPUserManagerV2.debug("CS.isMember: "+user+" not a member of "+group);
				}
				if (db)
				{
					LDAPUserManagerV2.debug(e);
				}
			}
			catch (Throwable e){
				if (db)
				{
					LDAPUserManagerV2.debug(e);
				}
			}
			finally
			{
				if (db)
				{
					LDAPUserManagerV2.debug("CS.isMember finally");
				}
				ctx.poolReturn();
			}
			return false;
		}

		/**
		 * Returns the IDs whose ID attribute matches the given pattern. escapeFilterValue keeps *
		 * so wildcards still work, as in jd* matching every ID starting with jd. Errors are
		 * journaled and the IDs collected so far are returned, never null.
		 */
		public List<String> listUsers(String filter)
		{
			List<String> users = new ArrayList<String>();
			boolean db=LDAPUserManagerV2.debugEnabled();
			if (!gAvailable)
			{
				if (db)
				{
					LDAPUserManagerV2.debug("CS.listUsers: bailing out because this configured server is no longer available.");
				}
				return users;
			}

			PooledContext ctx=(PooledContext)allocate(gTimeout);
			if (ctx == null)
			{
				JournalLogger.logError(8,2);
				return users;
			}
			String userIDAtt=null;
			String searchRoot=null;
			SearchControls controls=null;
			try
			{
				LdapContext context=ctx.getContext();
				if (context == null)
				{
					JournalLogger.logError(9,2,gURL);
					return users;
				}
				controls=new SearchControls();
				// The property defaults to 0, which SearchControls treats as no count limit. When
				// a positive limit is exceeded, JNDI throws SizeLimitExceededException while the
				// loop enumerates, and the generic handler below catches it, so the list stays
				// partial.
				int maxLimit = Config.getIntProperty ( 0, "watt.server.jndi.searchresult.maxlimit" );
				controls.setCountLimit(maxLimit); //By default there is no limit.

				// Outside affix mode, the ID attribute is gUIDProperty, searched over the whole
				// subtree of gUserRootDN.
				if (!gUseAffices)
				{
					userIDAtt=gUIDProperty;
					controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
					controls.setReturningObjFlag(true);
					controls.setReturningAttributes(new String[] {userIDAtt});
					searchRoot=gUserRootDN;
				}
				else
				{
					// Do an ocSingleLevel search with the UID property
					// from the DN prefix, under the DN suffix.
					if (gDNPrefix==null || gDNSuffix==null)
					{
						JournalLogger.logWarning(42,2,"[DN Prefix/Sufix]");
						return users;
					}
					// The ID attribute is the part of the prefix before '=', and only direct
					// children of the suffix are searched. Prefix uid= and suffix
					// ,ou=people,o=corp search one level under ou=people,o=corp for uid. A prefix
					// without '=' gives index -1 and one starting with '=' gives 0; both stop with
					// a warning.
					int index=gDNPrefix.indexOf('=');
					if (index <=0)
					{
						JournalLogger.logWarning(42,2,gDNPrefix);
						return users;
					}
					userIDAtt=gDNPrefix.substring(0,index);
					controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
					controls.setReturningObjFlag(true);
					controls.setReturningAttributes(new String[] {userIDAtt});
					searchRoot=gDNSuffix;

					/*
					** remove leading ","
					*/
					if (searchRoot.startsWith(","))
					{
						searchRoot=searchRoot.substring(1);
					}
				}
				long startTime = System.nanoTime();
				NamingEnumeration ne=context.search(searchRoot,userIDAtt+"="+escapeFilterValue(filter),controls);
				long elapsedTime = System.nanoTime() - startTime;
				if (db)
				{
					LDAPUserManagerV2.debug("LDAP context search took: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
				}
				if (ne == null)
					return users;
				while (ne.hasMore())
				{
					SearchResult sr=(SearchResult)ne.next();
					DirContext dc=null;
					String dn=null;

					// Only relative results, meaning entries under the search base, are listed.
					// Any other name is logged and skipped.
					if (sr.isRelative())
					{
						dc=(DirContext)sr.getObject();
						dn=dc.getNameInNamespace();
						if (db)
						{
							LDAPUserManagerV2.debug("CS.listUsers: queried: "+dn);
						}
					}
					else
					{
						dn=LDAPUtil.escapeDN(sr.getName());
						if (db)
						{
							LDAPUserManagerV2.debug("CS.listUsers: queried(probably referral): "+dn);
						}
						continue;
					}
					Attributes attrs = sr.getAttributes();
					Attribute attr=attrs.get(userIDAtt);
					if (attr == null)
					{
						JournalLogger.logWarning(13,2,new Object[] { dn, userIDAtt });
					}
					else
					{
						// Only the first value of the ID attribute is added, cast to String.
						String name=(String)attr.get();
						users.add(name);
					}
					dc.close();
				}
				if (db)
				{
					LDAPUserManagerV2.debug("CS.listUsers: found "+users);
				}
			}
			catch (Exception e)
			{
				JournalLogger.logError(44,2,new Object[] { gURL, searchRoot, e.getLocalizedMessage() });
				if (db)
				{
					LDAPUserManagerV2.debug(e);
				}
			}
			finally
			{
				ctx.poolReturn();
			}
			return users;
		}

		/**
		 * Lists every user by searching for entries that have the ID attribute at all (attr=*). It
		 * then rereads that attribute from each returned entry object.
		 */
		public ArrayList listUsers()
		{
			boolean db=LDAPUserManagerV2.debugEnabled();

			ArrayList users=new ArrayList();

			if (!gAvailable)
			{
				if (db)
				{
					LDAPUserManagerV2.debug("CS.listUsers: bailing out because this configured server is no longer available.");
				}
				return users;
			}

			PooledContext ctx=(PooledContext)allocate(gTimeout);
			if (ctx == null)
			{
				JournalLogger.logError(8,2);
				return users;
			}
			String userIDAtt=null;
			String searchRoot=null;
			SearchControls controls=null;

			try
			{
				LdapContext context=ctx.getContext();
				if (context == null)
				{
					JournalLogger.logError(9,2,gURL);
					return users;
				}
				controls=new SearchControls();
				
				int maxLimit = Config.getIntProperty ( 0, "watt.server.jndi.searchresult.maxlimit" );
				controls.setCountLimit(maxLimit); //By default there is no limit.

				if (!gUseAffices)
				{
					userIDAtt=gUIDProperty;
					controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
					controls.setReturningObjFlag(true);
					searchRoot=gUserRootDN;
				}
				else
				{
					// Do an ocSingleLevel search with the UID property
					// from the DN prefix, under the DN suffix.
					if (gDNPrefix==null || gDNSuffix==null)
					{
						JournalLogger.logWarning(42,2,"[DN Prefix/Sufix]");
						return users;
					}
					int index=gDNPrefix.indexOf('=');
					if (index <=0)
					{
						JournalLogger.logWarning(42,2,gDNPrefix);
						return users;
					}
					userIDAtt=gDNPrefix.substring(0,index);
					controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
					controls.setReturningObjFlag(true);
					searchRoot=gDNSuffix;

					/*
					** remove leading ","
					*/
					if (searchRoot.startsWith(","))
					{
						searchRoot=searchRoot.substring(1);
					}
				}
				// gUserEmail is requested along with the ID attribute, but only the ID attribute
				// is read from each entry below.
				controls.setReturningAttributes(new String[] {userIDAtt, gUserEmail});
				long startTime = System.nanoTime();
				NamingEnumeration ne=context.search(searchRoot,userIDAtt+"=*",controls);
				long elapsedTime = System.nanoTime() - startTime;
				if (db)
				{
					LDAPUserManagerV2.debug("LDAP context search took: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
				}

				if (ne == null)
					return users;
				while (ne.hasMore())
				{
					SearchResult sr=(SearchResult)ne.next();
					DirContext dc=null;
					String dn=null;

					if (sr.isRelative())
					{
						dc=(DirContext)sr.getObject();
						dn=dc.getNameInNamespace();
						if (db)
						{
							LDAPUserManagerV2.debug("CS.listUsers: queried: "+dn);
						}
					}
					else
					{
						dn=LDAPUtil.escapeDN(sr.getName());
						if (db)
						{
							LDAPUserManagerV2.debug("CS.listUsers: queried(probably referral): "+dn);
						}
						continue;
					}
		
		  			Attributes attrs = dc.getAttributes("",new String[]{userIDAtt});
					
		  			Attribute attr=attrs.get(userIDAtt);
					if (attr == null)
					{
						JournalLogger.logWarning(13,2,new Object[] { dn, userIDAtt });
					}
					else
					{
						String name=(String)attr.get();
						users.add(name);
					}
					dc.close();
				}
				if (db)
				{
					LDAPUserManagerV2.debug("CS.listUsers: found "+users);
				}
			}
			catch (Exception e)
			{
				JournalLogger.logError(44,2,new Object[] { gURL, searchRoot, e.getLocalizedMessage() });
				if (db)
				{
					LDAPUserManagerV2.debug(e);
				}
			}
			finally
			{
				ctx.poolReturn();
			}
			return users;
		}

		/**
		 * Runs the caller's filter unchanged under grouproot and maps each group's gnattr value to
		 * its DN. The filter is not escaped here, so callers must pass valid filter syntax. Naming
		 * errors are journaled, and the pairs inserted before the error stay in the map.
		 */
		public IData findGroups(String grouproot, String filter, String gnattr)
		{
			boolean db=LDAPUserManagerV2.debugEnabled();
			IData map=IDataFactory.create();
			if (!gAvailable)
			{
				if (db)
				{
					LDAPUserManagerV2.debug("CS.findGroups: grouproot="+grouproot+": bailing out because this configured server is no longer available.");
				}
				return map;
			}

			if (db)
			{
				LDAPUserManagerV2.debug("CS.findGroups: grouproot="+grouproot+", filter="+filter+", gnattr="+gnattr+", timeout="+gTimeout+", "+allocatable()+" available / "+getMaxSize()+" max");
			}
			PooledContext ctx=(PooledContext)allocate(gTimeout);
			if (ctx == null)
			{
				JournalLogger.logError ( 8, 2 );
				return map;
			}
			IDataCursor c=map.getCursor();
			try
			{
				LdapContext context=ctx.getContext();
				if (context == null)
				{
					JournalLogger.logError ( 9, 2, gURL);
					return map;
				}
				SearchControls controls=new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningObjFlag(true);
				controls.setReturningAttributes(new String[] {gnattr});
				long startTime = System.nanoTime();
				NamingEnumeration ne=context.search(grouproot,filter,controls);
				long elapsedTime = System.nanoTime() - startTime;
				if (db)
				{
					LDAPUserManagerV2.debug("LDAP context lookup took: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
				}
				while (ne.hasMore())
				{
					SearchResult sr=(SearchResult)ne.next();
					DirContext dc=null;
					String dn=null;

					if (sr.isRelative())
					{
						dc=(DirContext)sr.getObject();
						dn=dc.getNameInNamespace();
						if (db)
						{
							LDAPUserManagerV2.debug("CS.findGroups: queried: "+dn);
						}
					}
					else
					{
						dn=LDAPUtil.escapeDN(sr.getName());
						if (db)
						{
							LDAPUserManagerV2.debug("CS.findGroups: queried(probably referral): "+dn);
						}
						continue;
					}
		
		  			Attributes attrs = dc.getAttributes("",new String[]{gnattr});
				
		  			Attribute attr=attrs.get(gnattr);
					if (attr == null)
					{
						JournalLogger.logWarning ( 13,2,new Object[] {dn, gnattr} );
					}
					else
					{
						String name=(String)attr.get();
						c.insertAfter(name,dn);
					}
					dc.close();
				}

				if (db)
				{
					LDAPUserManagerV2.debug("CS.findGroups: found "+map);
				}
			}
			catch (NamingException e)
			{
				JournalLogger.logError(14,2,new Object[] {gURL,grouproot,filter,e.getLocalizedMessage()});
				if (db)
				{
					LDAPUserManagerV2.debug(e);
				}
			}
			finally
			{
				c.destroy();
				ctx.poolReturn();
			}
			return map;
		}

		/**
		 * Returns one IData per group under gGroupRootDN whose gGIDProperty matches the pattern,
		 * built by UserManager.makeIData from the name and DN. Results are fetched page by page
		 * when a page size is configured. Errors are journaled and leave the list partial.
		 */
		public Vector<IData> searchGroups(String filtr)
		{
			boolean db=LDAPUserManagerV2.debugEnabled();

			String userListattr=gMemberAttribute; //Membership attribute contain list of users
			String grouproot=gGroupRootDN;  //group root to be searched
			String gIDattr=gGIDProperty;

			Vector<IData> list=new Vector<IData>();
			byte[] ldapCookie=null;

			// A null or blank pattern becomes *. An exact * may be replaced by
			// watt.server.ldap.groupSearchFilter, which is used unescaped, and a * is appended
			// when the result has none. A configured value adm with gGIDProperty cn therefore
			// searches cn=adm*.
			String filter=filtr;
			if (filter==null || filter.trim().equals("")){

				filter="*"; //get all group DN's
			}
			filter=escapeFilterValue(filter);

			if (filter.equals("*"))
			{
				String searchFilter=Config.getProperty("watt.server.ldap.groupSearchFilter");
				if(StringUtils.isNotBlank(searchFilter))
				{
					filter=searchFilter;
				}			
				if(filter.indexOf('*')<0) filter+="*";
			}

			// These required settings are checked before availability and before any context is
			// taken. A misconfigured server therefore returns an empty list with a warning naming
			// the missing setting.
			if (gIDattr==null || gIDattr.trim().equals("")){
				JournalLogger.logWarning ( 42, 2, "[Group ID Property]" );
				return list;
			}
			if (grouproot==null || grouproot.trim().equals("")){

				JournalLogger.logWarning ( 42, 2,"[Group Root DN]" );

				return list;

			}
			if (userListattr==null || userListattr.trim().equals("")){

				JournalLogger.logWarning ( 42, 2, "[Group Member Attribute]" );

				return list;
			}
			if (!gAvailable)
			{
				if (db)
				{
					LDAPUserManagerV2.debug("CS.searchGroups: grouproot="+grouproot+": bailing out because this configured server is no longer available.");
				}
				return list;
			}

			if (db)
			{
				LDAPUserManagerV2.debug("CS.searchGroups: grouproot="+grouproot+", filter="+filter+", userListattr="+userListattr+", timeout="+gTimeout+", "+allocatable()+" available / "+getMaxSize()+" max");
			}
			PooledContext ctx=(PooledContext)allocate(gTimeout);
			if (ctx == null)
			{
				JournalLogger.logError ( 8, 2 );
				return list;
			}
			LdapContext pagedContext=null;
			try
			{
				LdapContext context=ctx.getContext();
				if (context == null)
				{
					JournalLogger.logError ( 9, 2, gURL );
					return list;
				}
				SearchControls controls=new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningObjFlag(true);
				int maxLimit = Config.getIntProperty ( 0, "watt.server.jndi.searchresult.maxlimit" );
				controls.setCountLimit(maxLimit); //By default there is no limit.
				// A positive watt.server.jndi.searchresult.pageSize puts a critical paged-results
				// control on the pooled context. pagedContext remembers this so the finally block
				// can clear the request controls before the context returns to the pool and is
				// reused by other calls.
				int pageSize = Config.getIntProperty ( 0, "watt.server.jndi.searchresult.pageSize" );
				if ( pageSize > 0 )
				{
					pagedContext=context;
					context.setRequestControls(new Control[]{new PagedResultsControl(pageSize, true)});
				}

				// With the default true, only groups carrying the needed data are listed. When
				// member info is in groups, the member attribute must be present; otherwise only
				// the group ID is required. false lists every match and reads only the ID.
				boolean includeOnlyActiveGroups = Config.getBooleanProperty(true, "watt.server.ldap.includeOnlyActiveGroups");

				do
				{
					long startTime = System.nanoTime();
					NamingEnumeration ne=context.search(grouproot,gIDattr+"="+filter,controls);
					long elapsedTime = System.nanoTime() - startTime;
					if (db)
					{
						LDAPUserManagerV2.debug("LDAP context search took: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
					}

					while (ne.hasMore())
					{
						SearchResult sr=(SearchResult)ne.next();
						DirContext dc=null;
						String dn=null;

						if (sr.isRelative())
						{
							dc=(DirContext)sr.getObject();
							dn=dc.getNameInNamespace();
							if (db)
							{
								LDAPUserManagerV2.debug("CS.searchGroups: queried: "+dn);
							}
						}
						else
						{
							dn=LDAPUtil.escapeDN(sr.getName());
							if (db)
							{
								LDAPUserManagerV2.debug("CS.searchGroups: queried(probably referral): "+dn);
							}
							continue; //Don't report referrals to groups yet...
						}

						Attribute usersList=null;
						
						Attributes attrs=null;

						Attribute grpId = null;
						// if we need group membership and gid
						if (includeOnlyActiveGroups)
						{
							attrs = dc.getAttributes("", new String[] {gIDattr, userListattr});
							// get group membership attribute
							if ( attrs != null )
								usersList = attrs.get(userListattr);
						}
						else
						{
							attrs = dc.getAttributes("", new String[] {gIDattr});
						}

						// get group id
						if ( attrs != null )
							grpId = attrs.get(gIDattr);

						if (includeOnlyActiveGroups) 
						{
							// Entries lacking the needed attribute are skipped, and the warning is
							// journaled only when debugging is on.
							if((isMemberInfoInGroups() && usersList==null) || (!isMemberInfoInGroups()  && grpId == null))
							{
								if (db)
								{
									JournalLogger.logWarning(13,2,new Object[] {dn, userListattr});
								}

							}
							else
							{
								String groupName=(String)grpId.get();

								// Commas in the DN become | inside the brackets, so name admins
								// with DN cn=admins,ou=groups is listed as
								// admins[cn=admins|ou=groups].
								list.add(UserManager.makeIData("ldap","ldap",UserManager.getMessage ( UserManager.Group ),groupName+"["+dn.toString().replace(',','|')+"]"));
							}
						}
						else
						{
							String groupName=(String)grpId.get();

							list.add(UserManager.makeIData("ldap","ldap",UserManager.getMessage ( UserManager.Group ),groupName+"["+dn.toString().replace(',','|')+"]"));
						}

						dc.close();
					}

					// After each page, the server's cookie is read and, when paging, sent back in
					// a new control to fetch the next page. The loop ends when getCookie returns
					// null, which happens when no paged response control arrived or the server
					// reported no more entries.
					ldapCookie = getCookie(context);

					if ( pageSize > 0 )
						context.setRequestControls(new Control[]{new PagedResultsControl(pageSize, ldapCookie,
								Control.CRITICAL)});
					//The search is complete when ldapCookie is NULL

				} while ((ldapCookie != null) );

				// An empty result is journaled as a warning but still returned normally.
				if (list.isEmpty())
				{
					JournalLogger.logWarning(45,2,new Object[] { gURL, grouproot, gIDattr+"="+filter });
				}

			}
			catch (NamingException e)
			{
				JournalLogger.logError(14,2,new Object[] {gURL,grouproot,filter,e.getLocalizedMessage()});
				if (db)
				{
					LDAPUserManagerV2.debug(e);
				}
			}
			catch (IOException e)
			{
				JournalLogger.logError(14,2,new Object[] {gURL,grouproot,filter,e.getLocalizedMessage()});
				if (db)
				{
					LDAPUserManagerV2.debug(e);
				}
			}
			finally
			{
				if (pagedContext != null)
				{
					try
					{
						pagedContext.setRequestControls(null);
					}
					catch (NamingException e)
					{
						if (db)
						{
							LDAPUserManagerV2.debug(e);
						}
					}
				}
				ctx.poolReturn();
			}
			return list;
		}

		/**
		 * Create a single ACL mapping, given the group name
		 * and the ConfiguredServer
		 *
		 * @param aclgroup ACL group to which the LGroup should be added
		 * @param groupname Display name of the group in the LDAP server
		 * @param dn DN of the group in the LDAP server
		 */
		public void createACLMapping(String aclgroup, String groupname, String dn) throws IOException
		{
			boolean db=LDAPUserManagerV2.debugEnabled();
			if (!gAvailable)
			{
				if (db)
				{
					LDAPUserManagerV2.debug("CS.createACLMapping: aclgroup="+aclgroup+": bailing out because this configured server is no longer available.");
				}
				return;
			}

			if (db)
			{
				LDAPUserManagerV2.debug("CS.createACLMappings: aclgroup="+aclgroup+", groupname="+groupname+", dn="+dn);
			}

			LDAPUserManagerV2 lum=LDAPUserManagerV2.getInstance();
			if (lum == null)
			{
				JournalLogger.logError(15,2);
				return;
			}
			// Holding the user manager's lock keeps the ACL change, its save and the group
			// registration together. Because ACLManager.save runs before lum.addGroup, a save that
			// throws leaves the group unregistered with the manager. The new LGroup records this
			// server's uuid.
			synchronized (lum)
			{
				ACLGroup g=ACLManager.getGroup(aclgroup);
				if (g == null)
				{
					JournalLogger.logError(16,2,aclgroup);
					return;
				}

				LGroup group=new LGroup(groupname,dn,uuid);
				g.addAllow(group);

				ACLManager.save();

				lum.addGroup(group);
			}
			if (db)
			{
				LDAPUserManagerV2.debug("CS.createACLMapping: acl mapped okay and saved");
			}
		}

		/**
		 * Writes the password handle, never the password. The timeout and pool bounds go in as
		 * Long and the two flags as strings, the forms that setFromDataWithException casts and
		 * parses back.
		 */
		public synchronized IData getAsData()
		{
			IData data=IDataFactory.create();
			IDataCursor c=data.getCursor();

			c.insertAfter(URL_KEY,gURL);
			c.insertAfter(PRIN_KEY,gPrin);
			c.insertAfter(CRED_HANDLE_KEY,gCredHandle);
			c.insertAfter(TIMEOUT_KEY,gTimeout);
			c.insertAfter(POOL_MIN_KEY,(long)getMinSize());
			c.insertAfter(POOL_MAX_KEY,(long)getMaxSize());
			
			c.insertAfter(USE_AF_KEY,String.valueOf(gUseAffices));
			c.insertAfter(DN_PREFIX_KEY,gDNPrefix);
			c.insertAfter(DN_SUFFIX_KEY,gDNSuffix);
			c.insertAfter(UID_PROP_KEY,gUIDProperty);
			c.insertAfter(USER_ROOT_DN_KEY,gUserRootDN);
			c.insertAfter(USE_CACHING_KEY,String.valueOf(gUseCaching));

			c.insertAfter(USER_EMAIL_KEY,gUserEmail);

			c.insertAfter(GROUP_KEY,gDefaultGroup);
			c.insertAfter(M_ATTR_KEY,gMemberAttribute);
			c.insertAfter(GID_PROP_KEY,gGIDProperty);
			c.insertAfter(GROUP_ROOT_DN_KEY,gGroupRootDN);
			c.insertAfter(UUID_KEY,uuid);

			c.destroy();
			return data;
		}

		/**
		 * Drops a password-store failure silently; setFromDataWithException lets the caller see
		 * it.
		 */
		public synchronized void setFromData(IData data)
		{
			try 
			{
				setFromDataWithException(data);
			} catch (PasswordManagerException e) {}
		}

		/**
		 * Applies only the keys present in data and leaves the other settings unchanged. It then
		 * normalizes the affix and email settings, applies the pool bounds and, on first use,
		 * initializes the pool and marks the server available. Null data skips key processing but
		 * still normalizes and reapplies the current bounds.
		 */
		public synchronized void setFromDataWithException(IData data) throws PasswordManagerException
		{
			int min=getMinSize();
			int max=getMaxSize();

			if (data != null)
			{
				IDataCursor c=data.getCursor();

				if (c.first(URL_KEY))
				{
					setURL((String)c.getValue());
				}
				// The handle is adopted before CRED_KEY is handled, so a supplied password is
				// stored under the saved handle instead of a new one.
				if (c.first(CRED_HANDLE_KEY))
				{
					setCredHandle((String)c.getValue());
				}
				if (c.first(PRIN_KEY))
				{
					setPrincipal((String)c.getValue());
				}
				// The check uses the principal already applied above. An empty password with
				// principal cn=admin is ignored and the stored one kept, while an empty password
				// with no principal is stored as empty. A store failure is rethrown to the caller.
				if (c.first(CRED_KEY))
				{
					/*
					** don't overwrite with a null or empty string
					** if the principal name is also null or empty.
					*/
					String prin=getPrincipal();
					String cred=(String)c.getValue();
					if ((cred != null && cred.length()>0) 
							|| 
						(prin == null || prin.length()==0))
					{
						setCredentials((String)c.getValue(),true);
					}
				}
				if (c.first(TIMEOUT_KEY))
				{
					// The timeout and pool sizes must arrive as Long, as getAsData writes them;
					// any other type throws ClassCastException.
					setTimeout((Long)c.getValue());
				}
				if (c.first(POOL_MIN_KEY))
				{
					min=((Long)c.getValue()).intValue();
				}
				if (c.first(POOL_MAX_KEY))
				{
					max=((Long)c.getValue()).intValue();
				}

				if (c.first(USE_AF_KEY))
				{
					gUseAffices=Boolean.valueOf((String)c.getValue()).booleanValue();
				}
				if (c.first(DN_PREFIX_KEY))
				{
					gDNPrefix=(String)c.getValue();
				}
				if (c.first(DN_SUFFIX_KEY))
				{
					gDNSuffix=(String)c.getValue();
				}
				if (c.first(UID_PROP_KEY))
				{
					gUIDProperty=(String)c.getValue();
				}
				if (c.first(USER_ROOT_DN_KEY))
				{
					gUserRootDN=(String)c.getValue();
				}
				if (c.first(USE_CACHING_KEY))
				{
					gUseCaching=Boolean.valueOf((String)c.getValue()).booleanValue();
				}
				if (c.first(USER_EMAIL_KEY))
				{
					gUserEmail=(String)c.getValue();
				}

				if (c.first(GROUP_KEY))
				{
					gDefaultGroup=(String)c.getValue();
				}
				if (c.first(M_ATTR_KEY))
				{
					gMemberAttribute=(String)c.getValue();
				}
				if (c.first(GID_PROP_KEY))
				{
					gGIDProperty=(String)c.getValue();
				}
				if (c.first(GROUP_ROOT_DN_KEY))
				{
					gGroupRootDN=(String)c.getValue();
				}
				// Whenever data is given, a missing or empty uuid is replaced by a random one. The
				// LGroup objects built by createACLMapping then always carry a non-empty
				// identifier for this server.
				if (c.first(UUID_KEY))
				{
					String id=(String)c.getValue();
					if (id == null || id.equals(""))
					{
						setUUID(UUID.randomUUID().toString());
					}
					else
					{
						uuid=id;
					}
				}
				else
				{
					// no UUID stored: generate one
					setUUID(UUID.randomUUID().toString());
				}
				c.destroy();

				// Read on each configuration pass, so changing the server property takes effect at
				// the next setFromData.
				gDoNotBind="true".equals(Config.getProperty("watt.server.ldap.doNotBind"));
			}
			// Prefix, suffix and email are left non-null and trimmed, so the concatenation in
			// getDNFromUid and the blank check in extractUserAttributes work without null checks.
			// With no suffix, prefix uid= and uid jdoe yield uid=jdoe.
			if (gDNPrefix==null)
			{
				gDNPrefix="";
			}
			else
			{
				gDNPrefix=gDNPrefix.trim();
			}
			if (gDNSuffix==null)
			{
				gDNSuffix="";
			}
			else
			{
				gDNSuffix=gDNSuffix.trim();
			}
			if (gUserEmail==null)
			{
				gUserEmail="";
			}
			else
			{
				gUserEmail=gUserEmail.trim();
			}
			if (gUIDProperty != null)
			{
				gUIDProperty=gUIDProperty.trim();
			}
			if (gUserRootDN != null)
			{
				gUserRootDN=gUserRootDN.trim();
			}
			if (gMemberAttribute != null)
			{
				gMemberAttribute=gMemberAttribute.trim();
			}

			// Bounds are applied on every call. The pool is initialized and gAvailable set only
			// while the inherited create field is 0, so later calls keep the existing pool unless
			// setURL scheduled a rebuild.
			setBounds(min,max);
			if (create==0)
			{
				LDAPUserManagerV2.debug("CS initializing pool: "+this);
				initPool();
				gAvailable=true;
			}
		}


		public void setIData(IData idata)
		{
			setFromData(idata);
		}

		public IData getIData()
		{
			return getAsData();
		}

		/**
		 * Factory used by the pool: each pooled object is a PooledContext tied to this server, and
		 * the directory methods get their LdapContext from it.
		 */
		public PooledObject createObject()
		{
			return new PooledContext(this);
		}

		/**
		 * Holds only the last value read, because isMemberInfoInGroups rereads the property on
		 * every call.
		 */
		private static boolean gsMemberInfoInGroups = true;

		/* This function determines the LDAP group implementation
		for a storing mamber info either in the group object or in the user object.
		In case, it's configured as group object (default yes). The boolean value needs
		to be true.
		*/
		private static boolean isMemberInfoInGroups()
		{
			// Only the exact value false moves member info to user entries; a missing property or
			// any other value means true.
			String value = Config.getProperty(LDAP_MEMBER_PROP_DEFAULT,LDAP_MEMBER_PROP);

			if("false".equals(value)){
				gsMemberInfoInGroups = false;
			}else{
				gsMemberInfoInGroups = true;
			}

			return gsMemberInfoInGroups;
		}

		/* This function constructs the filter to be used in search method. 
		For member info stored in group object filter is ("objectClass=group") however, stored in user
		object filter is ("objectClass=user").
		The attribute group and user object class is picked from config file. property = watt.server.ldap.groupObjectClass
		and watt.server.ldap.userObjectClass
		*/

		private static String getFilterString(boolean useGroupUserFilter)
		{
			// false gives the template ({0}={1}), which JNDI fills from the filterArgs array. true
			// gives an objectClass filter chosen by where membership is stored, by default
			// (objectClass=group) with member info in groups and (objectClass=user) otherwise.
			String filter;
			if (useGroupUserFilter) {				
				if (isMemberInfoInGroups()){
					String groupObjectClass=Config.getProperty(LDAP_GROUP_OBJCLASS_DEFAULT,LDAP_GROUP_OBJCLASS);
					filter = "(objectClass=" + groupObjectClass + ")";
				} else {
					String userObjectClass=Config.getProperty(LDAP_USER_OBJCLASS_DEFAULT,LDAP_USER_OBJCLASS);
					filter = "(objectClass=" + userObjectClass + ")"; 
				}
			} else {
				filter="({0}={1})";
			}
			if (LDAPUserManagerV2.debugEnabled()){
				LDAPUserManagerV2.debug("Filter selected : " + filter);
			}
			return filter;
		}

		/*
		 * Get all the groups associated with user for this configured LDAP server
		 */
		public List<String> retrieveAllGroupsForUser(LUser user)
		{
			String groupRoot = gGroupRootDN;
			List<String> list = new ArrayList<String>();  // Initialization to an empty list

			boolean db=LDAPUserManagerV2.debugEnabled();
			if (db)
				LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: Starting for user "+user);

			if (!gAvailable)
			{
				if (db)
				{
					LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: user="+user+": bailing out because this configured server is no longer available.");
				}
				return null;
			}

			PooledContext ctx=(PooledContext)allocate(gTimeout);

			if (ctx == null)
			{
				JournalLogger.logError(8,2);
				if (db)
					LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: Timeout allocating PooledContext");
				return null;
			}
			String filter=null;
			try
			{
				LdapContext context=ctx.getContext();
				if (context == null)
				{
					JournalLogger.logError(9,2,gURL);
					if (db)
						LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: Failed to get LdapContext from PooledContext");
					return null;
				}
				if (db)
					LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: Successfully got LdapContext");
				SearchControls controls=new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningObjFlag(true);
				String attrValue=user.getDN(); 
				if(isMemberInfoInGroups())
					filter=getFilterString(false);
				else
					filter=getFilterString(true);

				DNGroupMapper mapper = DNGroupMapper.getInstance();

				// Searches the group subtree for entries whose member attribute equals the user
				// DN, and adds each match's alias or its gGIDProperty value.
				if (isMemberInfoInGroups()) {

					controls.setReturningAttributes(new String[] {gGIDProperty});
					//Logs time taken to execute the ldap.search operation
					long startTime = System.nanoTime();
					NamingEnumeration<SearchResult> results=context.search(groupRoot,filter, new Object[] { gMemberAttribute,attrValue },controls);
					long elapsedTime = System.nanoTime() - startTime;
					if (db){
						LDAPUserManagerV2.debug("LDAP context search took: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
					}
					if (db)
						LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: Querying "+getURL()+", name="+groupRoot+", filter="+filter+", filterArgs={"+gMemberAttribute+","+attrValue+"}");
					while (results.hasMore()) {
						SearchResult searchResult=(SearchResult)results.nextElement();
						Attributes attrs = searchResult.getAttributes();
						if (attrs != null)
						{
							Attribute attr = attrs.get(gGIDProperty);
							if(attr!=null)
							{
								Object attribVal = attr.get();
								if(attribVal!=null)
								{
									String grpName = attribVal.toString();
									String groupDN = searchResult.getNameInNamespace();
									String alias = mapper.getAliasByDN(groupDN);
									if (alias!=null)
										list.add(alias);
									else
										list.add(grpName);
								}
							}
						}
					}
				}
				else {
					// Reads the member attribute from the user's entry, where each value is a
					// group DN. Without an alias, the name is the value of an RDN of type
					// gGIDProperty, so cn=admins,ou=groups gives admins when gGIDProperty is cn. A
					// value with no such RDN adds nothing, and one that is not a valid DN raises a
					// naming error and makes the result null.
					controls.setReturningAttributes(new String[] {gMemberAttribute});
					//Logs time taken to execute the ldap.search operation
					long startTime = System.nanoTime();
					// Subtree scope based at the user DN matches the user entry and any entries
					// below it that satisfy the objectClass filter. No filter arguments are
					// needed.
					NamingEnumeration<SearchResult> results=context.search(user.getDN(),filter,null,controls);
					long elapsedTime = System.nanoTime() - startTime;
					if (db){
						LDAPUserManagerV2.debug("LDAP context search took: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
					}
					if (db)
						LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: Querying "+getURL()+", name="+user.getDN()+", filter="+filter+", filterArgs={}");

					while (results.hasMore()) {
						SearchResult searchResult=(SearchResult)results.nextElement();
						Attributes searchResultAttributes=searchResult.getAttributes();
						Attribute groupMemberAttribute=searchResultAttributes.get(gMemberAttribute);
						//Check if user is associated with any group
						if(groupMemberAttribute!=null)
						{
							//Get each group DN
							NamingEnumeration<?> groupMemberAttributeEnum=groupMemberAttribute.getAll();
							while(groupMemberAttributeEnum.hasMore())
							{
								String attribute=groupMemberAttributeEnum.next().toString();
								//Extract group name from group DN
								LdapName ldapName=new LdapName(attribute);

								String alias = mapper.getAliasByDN(attribute);
								if (alias!=null)
									list.add(alias);
								else
								{
									List<Rdn> rdnList=ldapName.getRdns();
									for (Rdn rdn : rdnList) {
										if (rdn.getType().equalsIgnoreCase(gGIDProperty) && rdn.getValue() != null) {
											String groupName = rdn.getValue().toString();
											LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: Extracted group name: " + groupName + " from DN: " + attribute);
											list.add(groupName);
											break;
										}
									}
								}
							}
						}
					}
				}

			} catch (NamingException e) {
				// In exception case it is better not return partial list
				// to be consistent with "user/group" contract. "By contract, this method will return null 
				// when an error occurs".
				list = null;
				JournalLogger.logError(54,2,new Object[]{gURL,groupRoot,filter,e.getLocalizedMessage()});

				if(db)
					LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: NamingException occurred: "+e.getMessage());
				if (db)
				{
					LDAPUserManagerV2.debug(e);
					LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: NamingException occurred, returning null instead of partial list.");
				}
			}
			catch (Throwable e) {
				if(db)
					LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: Unexpected exception: "+e.getMessage());
				if (db)
				{
					LDAPUserManagerV2.debug(e);
				}
			}
			finally
			{
				if(db)
					LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser: finally, returning context to the pool");
				ctx.poolReturn();
			}
			if (db)
				LDAPUserManagerV2.debug("CS.retrieveAllGroupsForUser returning: "+list);
			return list;
		}

		/*
		 * Get all the users associated to a group for this configured LDAP server
		 */
		public List<String> retrieveAllUsersForGroup(LGroup group) {

			String groupRootDN = gGroupRootDN;
			String userRootDN = gUserRootDN;
			List<String> list = new ArrayList<String>();  // Initialization to an empty list
			String groupDN=group.getDN();
			String memberAttribute = getMemberAttribute();
			boolean db=LDAPUserManagerV2.debugEnabled();
			if (!gAvailable)
			{
				if (db)
				{
					LDAPUserManagerV2.debug("CS.retrieveAllUsersForGroup: user="+group.getName()+": bailing out because this configured server is no longer available.");
				}
				return null;
			}

			PooledContext ctx=(PooledContext)allocate(gTimeout);

			if (ctx == null)
			{
				JournalLogger.logError(8,2);
				return null;
			}

			String filter=null;

			try
			{
				LdapContext context=ctx.getContext();
				if (context == null)
				{
					JournalLogger.logError(9,2,gURL);
					return null;
				}
				SearchControls controls=new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningObjFlag(true);
				if(isMemberInfoInGroups()){
					filter=getFilterString(true);
				}else{
					filter=getFilterString(false);
				}

				// With member info in groups, the group entry's member values are user DNs, and
				// the ID is the value of an RDN of type gUIDProperty, so uid=jdoe,ou=people gives
				// jdoe. Otherwise, users under gUserRootDN whose member attribute equals the group
				// DN are found, and their gUIDProperty values are listed.
				if (isMemberInfoInGroups()) {
					//Logs time taken to execute the ldap.search operation
					long startTime = System.nanoTime();
					NamingEnumeration<SearchResult> results=context.search(groupDN,filter,null,controls);
					long elapsedTime = System.nanoTime() - startTime;
					if (db){
						LDAPUserManagerV2.debug("LDAP context search took: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
					}

					if (db)
						LDAPUserManagerV2.debug("CS.retrieveAllUsersforGroup: Querying "+getURL()+", name="+groupDN+", filter="+filter+"}");

					while (results.hasMore())
					{
						SearchResult searchResult=results.nextElement();
						Attributes attrs = searchResult.getAttributes();
						if (attrs != null)
						{
							Attribute attr = attrs.get(memberAttribute);
							if (attr != null)
							{
								Enumeration values = attr.getAll();
								while (values.hasMoreElements()) {
									String unprocessedUserDN = values.nextElement().toString();
									//Extract username from user DN
									LdapName ldapName = new LdapName(unprocessedUserDN);
									List<Rdn> rdnList=ldapName.getRdns();
									//iterate through the Rdn list to identify the user's UID property
									//Extract UID property and assign value from the list
									for (Rdn rdn : rdnList) {
										if (rdn.getType().equalsIgnoreCase(gUIDProperty) && rdn.getValue() != null) {
											list.add(rdn.getValue().toString());
											break;
										}
									}
								}
							}
						}
					}
				}
				else
				{
					//Logs time taken to execute the ldap.search operation
					long startTime = System.nanoTime();
					NamingEnumeration<SearchResult> results = context.search(userRootDN, filter, new Object[]{gMemberAttribute, groupDN}, controls);
					long elapsedTime = System.nanoTime() - startTime;
					if (db){
						LDAPUserManagerV2.debug("LDAP context search took: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
					}
					if(db)
						LDAPUserManagerV2.debug("CS.retrieveAllUsersForGroup: Querying "+getURL()+", name="+groupDN+", filter="+filter+", filterArgs={"+gMemberAttribute+","+groupDN+"}");

					while(results.hasMore()){
						SearchResult searchResult = results.nextElement();
						Attributes attrs = searchResult.getAttributes();
						if (attrs != null)
						{
							Attribute attr = attrs.get(gUIDProperty);
							if(attr!=null)
							{
								Object attribVal = attr.get();
								if(attribVal!=null)
								{
									String userName = attribVal.toString();
									list.add(userName);
								}
							}
						}
					}
				}
			}
			catch (NamingException e) {
				// In exception case it is better not return partial list
				// to be consistent with "user/group" contract. "By contract, this method will return null 
				// when an error occurs".
				list = null;
				JournalLogger.logError(53,2,new Object[]{gURL,groupRootDN,filter,e.getLocalizedMessage()});
				if(db)
					LDAPUserManagerV2.debug("CS.retrieveAllUsersForGroup: NamingException occurred");
			}
			catch (Throwable e) {
				if (db)
				{
					LDAPUserManagerV2.debug(e);
				}
			}
			finally
			{
				if(db)
					LDAPUserManagerV2.debug("CS.retrieveAllUsersForGroup: finally, returning context to the pool");
				ctx.poolReturn();
			}
			if (db)
				LDAPUserManagerV2.debug("CS.retrieveAllUsersForGroup returning: "+list);
			return list;
		}

		/*
		 * Escapes the special characters of an LDAP filter value (RFC 4515),
		 * keeping '*' so that wildcard patterns still match.
		 */
		private static String escapeFilterValue(String value)
		{
			// Null passes through unchanged. a(b) becomes a\28b\29, a backslash becomes \5c and
			// NUL becomes \00, while x* stays x* so it still works as a wildcard.
			if (value == null)
				return null;
			StringBuilder sb = new StringBuilder(value.length());
			for (char ch : value.toCharArray()) {
				switch (ch) {
					case '\\': sb.append("\\5c"); break;
					case '(': sb.append("\\28"); break;
					case ')': sb.append("\\29"); break;
					case '\0': sb.append("\\00"); break;
					default: sb.append(ch);
				}
			}
			return sb.toString();
		}

		/**
		 * Reads the response controls of the last operation on c and returns the paged-results
		 * cookie. The result is null when no such control came back or the server has no more
		 * entries. If several such controls arrive, the last one wins.
		 */
		private static byte[] getCookie(LdapContext c)
				throws NamingException {
			byte[] ldapCookie = null;
			// Examine the paged results control response
			Control[] controls = c.getResponseControls();
			if (controls != null) {
				for (int i = 0; i < controls.length; i++) {
					if (controls[i] instanceof PagedResultsResponseControl) {
						PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
						ldapCookie = prrc.getCookie();
					}

				}
			}

			return ldapCookie;
		}
}
