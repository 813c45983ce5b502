package com.wm.app.b2b.server.cds;

import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.DirectorySearchQuery;
import com.talrero.sc.directory.DirectorySystemFactory;
import com.talrero.sc.directory.IDirectoryGroup;
import com.talrero.sc.directory.IDirectoryPagingCookie;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectorySystem;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.mws.MWSLibrary;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.JNDIManagerIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.naming.directory.DirContext;

/**
 * Directory state is held in static fields, so every instance shares the single CDS session set up
 * by the first successful initialize.
 */
public class CDSUserManager implements JNDIManagerIf {
	/** the directory system used to access user information from CDS */
	static IDirectorySystem ds = null;

	/** the one authenticated session into CDS */
	static IDirectorySession session = null;

	/** cached singleton instance of the CDS user manager provider */
	static CDSUserManager _instance = null;

	/** set once the MWS roles have been mapped into the default IS ACLs
	 * ('My webMethods Administrators' and 'My webMethods Users')
	 */
	static boolean isACLsConfigured = false;
	
	/** class name of this provider */
    public static final String  CDS_UM                               = "com.wm.app.b2b.server.cds.CDSUserManager";
    public static final String  CDS_JDBC_FNALIAS                     = "CentralUsers";
    public static final int     DEBUG_PLUS                           = 5;
    public static final String  removeDefaultMWSRolesInISACL_watt    = "watt.server.removeDefaultMWSRolesInISACL";
    
    // for concurrency control between search (getInstance) and initialize() call
    private static Semaphore available = new Semaphore(0);

    /**
     * static accessor to the singleton provider instance
     * 
     * @return get the singleton provider instance
     */
    public static synchronized CDSUserManager getInstance() {
    	try {
			// The semaphore starts with no permits, so this blocks until initialize has finished
			// (its finally releases one), successful or not. The permit is handed back straight
			// away, which lets later callers through.
			available.acquire();
			return _instance;
		} catch (Exception e) {
			JournalLogger.logError(3, 24, e.getMessage());
		} finally {
			available.release();
		}

    	// Only reached if acquire was interrupted or failed; the instance is returned anyway,
    	// without waiting.
    	return _instance;
    }
    
    /**
     * Get the Object that represents the specified principal
     *
     * @param  name name of the role or group to get
     * @return Group object for the specified principal or null
     */
    @Override
    public Group getGroup(String name) {
    	// Principal type 2 is tried before type 1, so a name that matches both is returned as a
    	// ROLE.
    	IDirectoryPrincipal principal = null;
    	
    	// try Role first
    	principal = getSession().lookupPrincipalByName(name, 2);
    	
    	if (principal != null) {
            String dirid = null;
            String dirname = null;
        	
        	
    		//get the service
            IDirectoryService dir = principal.getDirectoryService();
            if (dir != null) {
                dirid   = dir.getID();
                dirname = dir.getName();
            }

    		CDSGroup role = new CDSGroup(principal.getName(), principal.getID(), "ROLE", dirid, dirname);

    		JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, new Object[] { name,
    				2, role.getName() });

    		return role;
    	}

    	// lookup as group
    	principal = getSession().lookupPrincipalByName(name, 1);

    	if (principal != null) {
            String dirid = null;
            String dirname = null;

        	//get the service
            IDirectoryService dir = principal.getDirectoryService();
            if (dir != null) {
                dirid   = dir.getID();
                dirname = dir.getName();
            }

    		CDSGroup group = new CDSGroup(principal.getName(), principal.getID(), "GROUP", dirid, dirname);

    		JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, new Object[] { name,
    				1, group.getName() });

    		return group;
    	}

    	// Both searched types go into the log line, shown as "1 & 2".
    	StringBuilder builder = new StringBuilder();
    	builder.append(1).append(" & ").append(2);
		JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, new Object[] { name , builder.toString(), null });
		
    	// not a group nor a role, so return null
		return null;

    }
    
    /**
     * get a role for the specified principal name 
     * @param name role name to lookup
     * @return a Group representation of the role or null
     */
	public Group getRole(String name) {
		IDirectoryPrincipal principal = getSession().lookupPrincipalByName(name, 2);
		
		if (principal == null) {
			JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, new Object[] { name,
					2, null });

			return null;
		}
		String dirid = null;
		String dirname = null;

		// get the service
		IDirectoryService dir = principal.getDirectoryService();
		if (dir != null) {
			dirid = dir.getID();
			dirname = dir.getName();
		}

		CDSGroup role = new CDSGroup(principal.getName(), principal.getID(), "ROLE", dirid,
				dirname);

		JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, new Object[] { name,
				2, role.getName() });

		return role;
	}
	/**
     * Get the Object that represents the specified user
     *
     * @param  name user name or DN of the user
     * @return User object for the specified user or null
     */
	@Override
	public User getUser(String name) {

        if (name == null) {
        	JournalLogger.logDebugPlus(DEBUG_PLUS, 24, 24, new Object[] { name, null });
        	return null;
        }
		IDirectoryPrincipal principal = null;
		// An "=" in the name is taken as a DN and searched by DN; anything else is searched by
		// name.
		if (name.indexOf("=") >= 0) {
			principal = getSession().lookupPrincipalByDN(name, 0);
		} else
			principal = getSession().lookupPrincipalByName(name, 0);

		if (principal == null) {
			JournalLogger.logDebugPlus(DEBUG_PLUS, 24, 24, new Object[] { name, null });
			return null;
		}

		// get the service
		IDirectoryService dir = principal.getDirectoryService();
		// The directory service is dereferenced without a null check here, unlike getGroup and
		// getRole.
		CDSUser user = new CDSUser(principal.getName(), principal.getID(), dir.getID(), dir.getName(), principal.getDN());
		user.setEmail(principal.getEmail());

		JournalLogger.logDebugPlus(DEBUG_PLUS, 24, 24, new Object[] { name, user.getName() });
		return user;
	}
    
	@Override
	public boolean initialize() {
		// Returns false after an earlier success, so the session is set up only once per process
		// until shutdown clears _instance.
		if (_instance != null) {
			return false;
		}
		
		/*
		 * find the JDBC Function alias in the core JDBC
		 * get the JDBC pool alias for the function
		 * get the JDBC pool
		 */
		IJDBCConnPoolAdmin admin = null;
		IJDBCConnPoolConfig pc = null;
		IJDBCDriverConfig dc = null;
		IJDBCFunctionConfig fc = null;
		// The pool comes from the "CentralUsers" JDBC function alias; with no function or no pool
		// alias, CDS stays off.
		String jdbcalias = CDS_JDBC_FNALIAS;
        String jdbcpool = null; 
		try {
			admin = JDBCConnectionManager.getConnPoolAdmin();

			fc = admin.getFunctionConfig(jdbcalias);		
			if ((fc != null) && (fc.getConnPoolAlias() != null)) {
				jdbcpool = fc.getConnPoolAlias();

				pc = admin.getConnPoolConfig(jdbcpool);

				if (pc == null) {
					JournalLogger.logError(7, 24, jdbcpool);
					// Returning here still runs the finally and releases a permit, so callers
					// waiting in getInstance or getSession are let through even though CDS is not
					// running.
					return false;
				}

				dc = admin.getDriverConfig(pc.getDriverAlias());
				if (dc == null)
					return false;

				// load up for MWS to use
				System.setProperty("com.talrero.sc.mws.db.driver", dc.getDriverClass());

				// MWS reads its database settings from these system properties, so they have to be
				// set before MWSLibrary.init.
				System.setProperty("com.talrero.sc.mws.db.url", pc.getURLWithParams());
				System.setProperty("com.talrero.sc.mws.db.user", pc.getUserid());
				System.setProperty("com.talrero.sc.mws.db.password", pc.getPassword());
				System.setProperty("com.talrero.sc.mws.db.connections.min", Integer.toString(pc.getMinConn()));
				System.setProperty("com.talrero.sc.mws.db.connections.max", Integer.toString(pc.getMaxConn()));
				System.setProperty("com.talrero.sc.mws.db.idle.timeout", Integer.toString(pc.getIdleTimeout()));
				
			} else { // no JDBC Function and JDBC Pool configured
				return false;
			}
			 
        	/*  set the thread context class loader so that the MWS classes can be loaded
        	 */
            Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());

            /*
        	 * Load up the MWS lib for DB access
        	 */
			MWSLibrary.init();
			
			// The session is created only after MWS is initialised, and _instance is set last, so
			// checkState is true only once all three fields are set.
			ds = DirectorySystemFactory.getDirectorySystem();
			session = ds.createSession();
			
			_instance = this;
			
			JournalLogger.logInfo(12, 24);
		} catch (Throwable t) {
			JournalLogger.logCritical(10, 24, t.getLocalizedMessage());
			Server.logError(t);
			
			// Any failure, including from MWSLibrary.init, leaves the provider not running.
			_instance = null;
			return false;
		} finally {
			// Each call to initialize adds a permit, whatever the outcome.
			available.release();
		}		
		return true;
	}

	@Override
	public void shutdown() {
	
		try {
			// The permit taken here is never given back, so getSession and getInstance calls after
			// shutdown block until initialize runs again.
			available.acquire();
		} catch (Exception e) {
			JournalLogger.logError(3, 24, e.getMessage());
		}
		
		// Teardown happens only when both the session and the directory system exist; otherwise
		// the static fields are left as they are.
		if (session != null && ds != null) {
			ds.destroySession(session);
			/*
			 * Tell MWS that target DB access is DONE
			 */
			MWSLibrary.shutdown();
			
			_instance = null;
			session = null;
			ds = null;
		}
	}
	
    /**
     * Authenticate user by stepping into the CDS user manager
     * find a user in CDS and return a user object for subsequent calls
     * @param username logon name of user to authenticate
     * @param password password to test for authentication
     * @return CDSUser or null if not found and authenticated
     */
	public CDSUser authenticateUser( String username, String password) {

		if (!checkState()) return null;	    	
		
		CDSUser user = null;

		
		try {
			
			// Bad credentials may come back as null or as a DirectoryException; both lead to a
			// null result.
			IDirectoryUser diruser = getSession().authenticateUser(username, password);

			if (diruser != null) {
	            IDirectoryService dir = diruser.getDirectoryService();
	        	user = new CDSUser( diruser.getName(), diruser.getID(), dir.getID(), dir.getName(), diruser.getDN() );
	        }
    		
    	
		} catch (DirectoryException de) {
			JournalLogger.logError(9, 24, de.getMessage());
			Server.logError(de);
			user = null;
		}
		
		return user;
	}


    /** 
     * collect the roles and groups the named user is a member of
     * 
     */
    public static ArrayList<CDSGroup> getRolesAndGroupsforUser(String username) {
    	
		if (!checkState()) return null;
		
		// An unknown user name yields an empty list.
		CDSUserManager cdsum = getInstance();
		CDSUser user = (CDSUser)cdsum.getUser(username);
		
    	ArrayList<CDSGroup> rolesAndGroups = new ArrayList<CDSGroup>();
    	if (user == null) {
    		return rolesAndGroups;
    	}

		List<IDirectoryRole> roles = getSession().getRoleMembership(user.getID());
    	if (roles != null) {
	    	for (int i = 0; i < roles.size(); i++) {
	    		IDirectoryRole role = roles.get(i);
	    		rolesAndGroups.add(CDSGroup.createFromRole(role));
	    	}
    	}

    	List<IDirectoryGroup> groups = getSession().getGroupMembership( user.getID());
    	if (groups != null) {
	    	for (int i = 0; i < groups.size(); i++) {
	    		IDirectoryGroup group = groups.get(i);
	    		rolesAndGroups.add(CDSGroup.createFromGroup(group));
	    	}
    	}

    	return rolesAndGroups;
    }
    
    /**
     * Test for user having a role or group 
     * determine if a user has the requested membership
     * @param user created from the central user provider with all roles and groups
     * @param groupMember role or group to test
     * @return true if CDS user has the role or group
     */
    public boolean hasMember(CDSUser user, CDSGroup groupMember) {
    	if (user == null || groupMember == null) {
    		return false;
    	}

		debugLog(10,"CDSUM.hasMember fetching groups/roles for (user=" + user.getName() + ") (group=" + groupMember.getName() + ")");

    	boolean isMem = false;

		List<IDirectoryRole> roles = getSession().getRoleMembership(user.getID());
    	if (roles != null) {
    		Iterator<IDirectoryRole> i = roles.iterator();
    		while (i.hasNext()) {
				IDirectoryRole role = i.next();

    			if (role==null) continue;

                // A role match is recorded, but the loop keeps going so that every role is added
                // to the user.
                if (groupMember.getName().equals(role.getName())) {
                	isMem = true;
                	JournalLogger.logDebugPlus(DEBUG_PLUS, 26, 24, new Object[] { user.getName(), groupMember.getName(),
                			2 });
                }
                

	    		user.add(CDSGroup.createFromRole(role));
    		}
    	}

    	List<IDirectoryGroup> groups = getSession().getGroupMembership( user.getID());
    	if (groups != null) {
    		Iterator<IDirectoryGroup> i = groups.iterator();
    		while (i.hasNext()) {
				IDirectoryGroup group = i.next();

    			if (group==null) continue;

				// Groups are still added to the user after a role has matched; !isMem only keeps
				// the match from being logged twice.
				if (!isMem &&  groupMember.getName().equals(group.getName())) {
					isMem = true;

					JournalLogger.logDebugPlus(DEBUG_PLUS, 26, 24, new Object[] { user.getName(), groupMember.getName(),
	                			1 });
				}	

				user.add(CDSGroup.createFromGroup(group));

    		}
    	}
    	
		JournalLogger.logDebugPlus(DEBUG_PLUS, 25, 24, new Object[] { user.getName(), isMem ? "is": "is not", groupMember.getName() });
		
    	return isMem;
    }
    
    @Override
    public Vector<IData> searchGroups(String searchString) {

		if (!checkState()) return null;    	
    	// Empty, null or "*" all mean "no filter" and list everything.
    	if ((searchString == null) || (searchString.length() == 0) || (searchString.equals("*"))) {
    		searchString = null;
    	}

    	String 						dirID = null;
    	String 						dirName = null;
    	IDirectoryPagingCookie 		pgCookie = null;
    	// Sets a limit of 200 on the query. The page size comes separately from maxLimit.
    	DirectorySearchQuery 		query = new DirectorySearchQuery(searchString,200,null);
    	List<IDirectoryService> 	dirServices = getSession().listDirectoryServices();
    	TreeMap<String,IData> 		results = new TreeMap<String,IData>();

    	
        int maxLimit = 0;
        maxLimit = Config.getIntProperty(0, "watt.server.jndi.searchresult.maxlimit");
        // A setting of 0 is turned into -1, which leaves the page size to the directory's default.
        if ( maxLimit == 0 ) {
        	maxLimit = -1; // use CDS default
        }

    	Iterator<IDirectoryService> serviceIter = dirServices.iterator();
    	while (serviceIter.hasNext()) {
        	IDirectoryService service = serviceIter.next();

        	dirID = service.getID();
        	dirName = service.getName();
        	
    		// Roles are listed only from the service named "system" (any case), matched by
    		// case-insensitive substring; groups are searched in every service.
    		if (dirName.equalsIgnoreCase("system")) {
    		
        		List<IDirectoryRole> roles = getSession().listRoles();
	    		for (int i = 0; i < roles.size(); i++) {
	    			IDirectoryRole role = roles.get(i);
	   
			    	if (searchString == null)
			    	{
	                	// Results are keyed by name in a TreeMap, so a role and a group with the
	                	// same name keep only whichever entry was stored last, and output is
	                	// sorted by name.
	                	results.put(role.getName(), UserManager.makeIData(dirID, dirName, UserManager.getMessage(UserManager.Role), role.getName(), role.getID()));
			    	} else if (role.getName().toUpperCase().indexOf(searchString.toUpperCase()) >=0 ) {
	                	results.put(role.getName(), UserManager.makeIData(dirID, dirName, UserManager.getMessage(UserManager.Role), role.getName(), role.getID()));
	                }
			    }
			    
    		}
    		
    		pgCookie = getSession().createPagingCookie(service.getID());
    		pgCookie.setPageSize(maxLimit);
    		List<IDirectoryPrincipal> list = getSession().searchDirectory(service.getID(), 1, query,pgCookie);
    		Iterator<IDirectoryPrincipal> iter = list.iterator();
    		while (iter.hasNext()) {
    			IDirectoryPrincipal principal = iter.next();
                results.put(principal.getName(), UserManager.makeIData(dirID, dirName, UserManager.getMessage(UserManager.Group), principal.getName(), principal.getID()));
    		}
    		// The cookie is destroyed for each service inside the loop, since every service gets
    		// its own cookie.
    		getSession().destroyPagingCookie(pgCookie);
    	}
    	

    	Vector<IData> v = new Vector<IData>();
       	v.addAll(results.values());


    	Iterator<String> nameIterator = results.keySet().iterator();
    	StringBuilder builder = new StringBuilder();
    	while (nameIterator.hasNext()) {
    	    builder.append(nameIterator.next()).append(",");
    	}
    	
    	JournalLogger.logDebugPlus(DEBUG_PLUS, 27, 24, new Object[] { searchString, builder.toString() });
    	builder = null;
    	return v;
    }


    /**
     * Returns the properties necessary to configure this provider.  For CDSUM, there
     * are no configuration settings so this function returns null.
     *
     * @return Values containing the properties necessary for configuration, or null if not supported.
     */
    @Override
    public Values getConfiguration() {
    	return null;
    }

    /**
     * This implementation returns null.
     */
    @Override
    public DirContext getDirContext() {
    	return null;
    }

    /**
     * This implementation returns null.
     */
	@Override
	public Enumeration listGroups() {
		return null;
	}

    /**
     * This implementation returns null.
     */
	@Override
	public Enumeration listUsers() {
		return null;
	}

	/**
     * get the roles the current user is a member of
     * @return the role names, an empty array if the current user is not a CDS user, or null if CDS is not running
     */
    public static String[] getRoles() {
    	if (!checkState()) return null;	

    	User theUser = InvokeState.getCurrentUser();

    	if (!(theUser instanceof CDSUser)) {
    		return new String[0];
    	}

    	List<IDirectoryRole> rolesList = getSession().getRoleMembership(((CDSUser)theUser).getID());
    	// getRoleMembership's result is used without a null check, unlike in hasMember.
    	String[] roles = new String[rolesList.size()];

    	for (int i = 0; i < rolesList.size(); i++) {
    			IDirectoryRole role = rolesList.get(i);
                roles[i] = role.getName();
        }
        return roles;

    }

    public static boolean isRunning() {
    	// Does not wait on the semaphore; it only reports whether all static CDS state is set.
    	return checkState();
    }
    
	private static boolean checkState() {
		if ((_instance == null) || (ds == null) || (session == null)) {
			return false;
		}
		
		return true;
	}
	
    /**
     * Accessor to service the session establishment and gets to user manager when needed
     * @return an authenticated IDirectorySession
     */
    public static IDirectorySession getSession() {
    	try {
			// Same acquire-and-release pattern as getInstance: blocks until initialize has run at
			// least once, then returns the permit.
			available.acquire();
			return session;
		} catch (Exception e) {
			JournalLogger.logError(3, 24, e.getMessage());
		} finally {
			available.release();
		}

    	return session;
    }
    
    public static void autoConfigAcls() {
    	
        // A static flag makes this run once per process, even if neither role exists yet, so roles
        // that turn up later are not added.
        if (!isACLsConfigured) {
	        final String ROLE_MWS_ADMINISTRATORS = "My webMethods Administrators"; 
	
	        final String ROLE_MWS_USERS          = "My webMethods Users"; 
	        
	        boolean removeDefaultMWSRolesInISACL = Config.getBooleanProperty(false, removeDefaultMWSRolesInISACL_watt);
	
	        Group mwsAdminGroup = UserManager.getGroup(ROLE_MWS_ADMINISTRATORS);
	        Group mwsUserGroup  = UserManager.getGroup(ROLE_MWS_USERS);
	
	        // Setting the watt property to true skips adding the MWS roles to the ACLs, but still
	        // marks the ACLs as configured.
	        if (mwsUserGroup != null && removeDefaultMWSRolesInISACL == false) {
	        	
	            UserManager.addGroupToISAcl("Anonymous", ROLE_MWS_USERS );
	            UserManager.addGroupToISAcl("Default"  , ROLE_MWS_USERS );
	        }
	        
	        if (mwsAdminGroup != null && removeDefaultMWSRolesInISACL == false) {
	        	
	            UserManager.addGroupToISAcl("Administrators", ROLE_MWS_ADMINISTRATORS );
	            UserManager.addGroupToISAcl("Internal"      , ROLE_MWS_ADMINISTRATORS );
	            UserManager.addGroupToISAcl("Developers"    , ROLE_MWS_ADMINISTRATORS );
	            UserManager.addGroupToISAcl("Replicators"   , ROLE_MWS_ADMINISTRATORS );
	        }
	        
	        isACLsConfigured = true;
        }
    }
    
    /**
     * Build a user list by first searching all possible users and then returning an array of names.
     *
     * @param searchString the pattern to search for
     * @return an array of user names or null, if none are found
     */
	public static String[] searchUsers(String searchString) {
    	if (!checkState()) return null;	
    	
    	if ((searchString == null) || (searchString.length() == 0) || (searchString.equals("*"))) {
    		searchString = null;
    	}

    	IDirectoryPagingCookie 		pgCookie = null;
    	// limit the search to 500
    	DirectorySearchQuery 		query = new DirectorySearchQuery(searchString,500,null);
    	List<IDirectoryService> 	dirServices = getSession().listDirectoryServices();
    	// A TreeSet drops duplicate names across directory services and keeps them sorted.
    	TreeSet<String> 			results = new TreeSet<String>();

        int maxLimit = 0;
        maxLimit = Config.getIntProperty(0, "watt.server.jndi.searchresult.maxlimit");
        if ( maxLimit == 0 ) {
        	maxLimit = -1; // use CDS default
        }

    	Iterator<IDirectoryService> serviceIter = dirServices.iterator();
    	while (serviceIter.hasNext()) {
        	IDirectoryService service = serviceIter.next();
    		pgCookie = getSession().createPagingCookie(service.getID());
    		pgCookie.setPageSize(maxLimit);
    		List<IDirectoryPrincipal> list = getSession().searchDirectory(service.getID(), 0, query,pgCookie);

    		Iterator<IDirectoryPrincipal> iter = list.iterator();
    		while (iter.hasNext()) {
    			IDirectoryPrincipal principal = iter.next();

                results.add(principal.getName());
    		}
    		getSession().destroyPagingCookie(pgCookie);
    	}

    	String [] list = null;
        // When nothing is found the result is null, not an empty array.
        if (results != null && results.size() > 0) {
            list = new String[results.size()];

            int i = 0;
            Iterator<String> iter = results.iterator();
            while (iter.hasNext()) {
                String result = iter.next();
                list[i++] = result;
        	}
    	}

    	JournalLogger.logDebugPlus(DEBUG_PLUS, 28, 24, new Object[] { searchString, results.toString() });

        return list;
	}
	
	public static Properties removePasswordProps(Properties sysprops) {
		// Works on a copy, so the password property stays in the caller's Properties and in the
		// system properties.
		Properties props = new Properties();
		props.putAll(sysprops);
		props.remove("com.talrero.sc.mws.db.password");
		
		return props;
	}
	
	/*
	 * DO NOT USE unless needed
	 */
    protected static void debugLog(int level, String message) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("(jtid=");
    	sb.append(Thread.currentThread().getId());
    	sb.append(") ");
    	sb.append(message);
    	
		// Always logs under facility 12 with the given level, no matter what facility the caller
		// uses elsewhere.
		JournalLogger.log(9999, 12, level,
				sb.toString());
		
	}
}
