package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.ns.resources.NSLockManagerBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;
import com.wm.util.Config;
import com.wm.util.LocalizedException;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;

import java.util.Hashtable;
import java.util.Vector;

/*
 * this class is a wrapper for using the lock manager features depending upon the
 * setting in the properties file.
 */

public class NSLockManager {

	public static final String KEY_NS_LOCK_PROPERTY = "watt.server.ns.lockingMode";

	// values for the property
	public static final String NO_LOCKING = "none"; // no locking used
	public static final String FULL_LOCKING = "full"; // standard and support locking
	public static final String SYSTEM_LOCKING = "system"; // system locking for the whole repo
	public static final String VCS_LOCKING = "vcs";

	// lock status codes returned by getLockStatus
	private static final Integer UNLOCKED = 2;
	private static final Integer USER_LOCKED = 3;
	private static final Integer OTHER_LOCKED = 4;
	private static final Integer SYSTEM_LOCKED = 5;

	private static LockManagerIf _lockManager;
	private static String _lockingMode = FULL_LOCKING;
	private static boolean _isVCSLockingMode = false;

	static {
		// Read once when the class loads; a change to the property takes effect only after a
		// restart. The mode defaults to full locking when the property is unset.
		_lockingMode = Config.getProperty(FULL_LOCKING, KEY_NS_LOCK_PROPERTY);
		try {
			// The vcs mode reports itself as full locking through getLockingMode, with system
			// locking turned off on the repository manager; isVCSLockingMode is the only way to
			// tell it apart.
			if (VCS_LOCKING.equalsIgnoreCase(_lockingMode)) {
				_lockingMode = FULL_LOCKING;
				_isVCSLockingMode = true;
				RepoLockManager rlm = new RepoLockManager();
				rlm.setSystemLockingEnabled(false);
				_lockManager = rlm;
			} else if (FULL_LOCKING.equalsIgnoreCase(_lockingMode)) {
				_lockManager = new RepoLockManager();
			} else if (SYSTEM_LOCKING.equalsIgnoreCase(_lockingMode)) {
				_lockManager = new SystemLockManager();
			} else if (NO_LOCKING.equalsIgnoreCase(_lockingMode)) {
				_lockManager = new DummyLockManager();
			} else {
				// invalid value for the lock manager so use the dummy manager
				_lockManager = new DummyLockManager();
				_lockingMode = NO_LOCKING;
			}
		} catch (Exception e) {
			System.out.println("Exception while initializing the LockManager " + e);
			_lockingMode = NO_LOCKING;
			_lockManager = new DummyLockManager();
		}
	}

	public static String getLockingMode() {
		return _lockingMode;
	}

	public static boolean isVCSLockingMode() {
		return _isVCSLockingMode;
	}

	/**
	 * Tries to lock the node for the specified user. Also records the host information in the lock if required
	 * 
	 * @param nsn
	 *            - name of the node
	 * @param user
	 *            - user for which the lock is required
	 * @param hostname
	 *            - name of the invoking host
	 */
	public static boolean lock(String nsn, String user, String hostname) {
		return _lockManager.lock(nsn, user, hostname);
	}

	/**
	 * Tries to lock the node for the current user. The owner of the package is intentionally not checked as users with
	 * locking privileges should be able to lock non-owned package nodes.
	 * 
	 * @param nsn
	 *            - name of the node
	 */
	public static boolean lock(String nsn) {
		return _lockManager.lock(nsn);
	}

	public static IData getLockDetails(String nsn) {
		return _lockManager.getLockDetails(nsn);
	}

	/**
	 * Locking Manager needs to implement this
	 */
	public static IData getAllLockDetails() {
		return _lockManager.getAllLockDetails();
	}

	public static boolean isLocked(String nsn) {
		return _lockManager.isLocked(nsn);
	}

	public static boolean unLock(String nsn) {
		return _lockManager.unLock(nsn);
	}

	/**
	 * 
	 * @param isAdminUser
	 *            - if the user can perform admin operations on the nsn
	 */

	public static boolean unLock(String nsn, String user, boolean isAdminUser) {
		return _lockManager.unLock(nsn, user, isAdminUser);
	}

	public static boolean systemUnLock(String nsn, boolean force) {
		return _lockManager.systemUnLock(nsn, force);
	}

	/**
	 * converts the lock owner to a status
	 * 
	 * @param sLD
	 *            - LockDetails
	 * @return returns the lock status code
	 */

	public static Integer getLockStatus(IData sLD) {
		// A null argument means no lock exists. Precondition: lock details that are present must
		// carry an OWNER entry, otherwise the equals call below throws a NullPointerException.
		Integer returnCode = null;
		// the node is unlocked
		if (sLD == null) {
			returnCode = NSLockManager.UNLOCKED;
		} else {
			String currentOwner = null;
			IDataCursor cr = sLD.getCursor();
			if (cr.first("OWNER")) {
				currentOwner = (String) cr.getValue();
			}
			cr.destroy();

			if (currentOwner.equals("WM_NS_SYSTEM_USER")) {
				returnCode = NSLockManager.SYSTEM_LOCKED;
			} else {
				// The status compares the owner against the user of the current invocation, so
				// this must run on a thread with an invoke state and a current user.
				InvokeState.getCurrentState();
				User u = InvokeState.getCurrentUser();
				String user = u.getName();
				if (currentOwner.equals(user)) {
					returnCode = NSLockManager.USER_LOCKED;
				} else {
					returnCode = NSLockManager.OTHER_LOCKED;
				}
			}
		}
		return returnCode;
	}

	/**
	 * Returns Vector containing the node names of java services which are in the same interface and package as the
	 * argument service.
	 * 
	 */

	public static Vector getSiblingJavaServices(NSService nsSvc, NSName ifcName) {
		// Precondition: ifcName must resolve to an interface node in the current namespace. Only
		// services of the same node type are considered, and those in another package are skipped.
		// A sibling that cannot be inspected is silently left out, so the result may be shorter
		// than the interface's child count.
		NSInterface parentNode = (NSInterface) Namespace.current().getNode(ifcName);
		NSNode[] siblingSvcs = parentNode.getNodesByType(new NSType[] { nsSvc.getNodeTypeObj() });
		Vector siblingJSvcs = new Vector(siblingSvcs.length); // initialized with the
		// number of siblings

		String pkg = nsSvc.getPackage().getName();
		for (int i = 0; i < siblingSvcs.length; i++) {
			try {
				NSService sSvc = (NSService) siblingSvcs[i];
				if (sSvc.getServiceType().isJavaService()) {
					if (pkg.equals(sSvc.getPackage().getName())) {
						siblingJSvcs.addElement(siblingSvcs[i].getNSName().getFullName());
					}
				}
			} catch (Exception ex) {
			}
		}
		return siblingJSvcs;
	}

	/**
	 * This method is used to lock all the siblings of java service prior to editing. The function locks the siblings
	 * only if all of them can be locked by the user. Also, if locking of any sibling service fails, an additional
	 * element is added to the returnData Hashtable which contains the name of the service which failed for locking.
	 * 
	 * @param svc
	 *            - Service to be locked
	 * @param ifcName
	 *            - interface containing the service
	 * @param returnData
	 *            (Hashtable) - out parm for the full lock details
	 * @param systemLock
	 *            (boolean) - flag for system locking
	 * @return boolean - true if all siblings locked, false if the user can't lock even one of them.
	 */

	public static boolean lockSiblingJavaSvcs(NSService svc, NSName ifcName, Hashtable returnData, boolean systemLock) {
		// All or nothing: the siblings are locked in list order, and the first failure releases
		// every sibling locked before it. For example, with siblings A, B and C, if C fails then B
		// and A are unlocked and false is returned.
		Vector dependentNodes = getSiblingJavaServices(svc, ifcName);
		int siblingNo = dependentNodes.size();
		boolean acquiredLock = false;
		boolean canWrite = false;
		for (int i = 0; i < siblingNo; i++) {
			// The system path never checks write access, so canWrite stays false. A system lock
			// failure is therefore also reported in returnData as canWrite=false.
			if (systemLock) { // for system locking lock the service with WM_NS_SYSTEM_USER
				acquiredLock = NSLockManager.lock((String) dependentNodes.elementAt(i), "WM_NS_SYSTEM_USER",
						ServerAPI.getServerName());
			} else {
				String nsn = (String) dependentNodes.elementAt(i);
				canWrite = ACLManager.writeAcl(nsn);
				if (canWrite) {
					acquiredLock = NSLockManager.lock(nsn);
				} else {
					// The locks already taken are released here and again in the failure block
					// below; unlocking the same node twice is assumed to be harmless.
					for (int k = 0; k < i; k++) {
						NSLockManager.unLock((String) dependentNodes.elementAt(k));
					}
					acquiredLock = false;
				}
			}
			if (!acquiredLock) {
				for (int j = 0; j < i; j++) {
					NSLockManager.unLock((String) dependentNodes.elementAt(j));
				}
				if (!canWrite && returnData != null) {
					returnData.put("canWrite", false);
				}
				if (returnData != null) {
					returnData.put("FAILED_SVC", dependentNodes.elementAt(i));

					// The owner is looked up after the rollback, so it reflects whoever holds the
					// failed sibling.
					IData lockDetails = getLockDetails((String) dependentNodes.elementAt(i));
					String owner = null;
					if (lockDetails != null) {
						IDataCursor detCr = lockDetails.getCursor();
						if (detCr.first("OWNER"))
							owner = (String) detCr.getValue();
						detCr.destroy();
					}

					if (owner != null)
						returnData.put("OWNER", owner);

				}
				return false;
			}

		}
		// On success the caller receives the full list of locked siblings under DEPENDENT_LOCKS.
		if (dependentNodes != null) {
			if (returnData != null)
				returnData.put("DEPENDENT_LOCKS", dependentNodes);
		}
		return true;
	}

	/**
	 * prepares the lock details for the user browsing
	 * 
	 * return IData of the lock tables USER_LOCKS - lock owner is the given user, SYSTEM_LOCKS - lock owner is the
	 * system user, OTHER_LOCKS - lock owner is another user, USER_LOCKED_NODES - nodes locked by the given user (only
	 * if there are any)
	 * 
	 * Only nodes the current user may browse are included, unless the current user is the given user.
	 * 
	 * @param user
	 *            - whose locks are requested
	 */

	public static IData getLockedNodesForUser(String user) {
		IData allLocks = getAllLockDetails();

		IDataCursor lockCr = allLocks.getCursor();

		IData result = IDataFactory.create();

		// prepare empty containers
		IData userLocks = IDataFactory.create();
		IDataCursor userCr = userLocks.getCursor();

		IData otherLocks = IDataFactory.create();
		IDataCursor otherCr = otherLocks.getCursor();

		IData systemLocks = IDataFactory.create();
		IDataCursor systemCr = systemLocks.getCursor();

		IDataCursor dstCr = result.getCursor();

		Vector userLockedVector = new Vector();

		Namespace nSpace = (Namespace.current());
		// start the browsing for the user locks

		Vector keysVector = new Vector();
		InvokeState.getCurrentState();
		String currentUser = InvokeState.getCurrentUser().getName();

		// Locks on nodes the current user cannot browse are shown only when the current user is
		// asking about their own locks. In that case all locks are included, not just the user's
		// own.
		while (lockCr.next()) {
			String nodeName = lockCr.getKey();
			if (ACLManager.browseAcl(nodeName)) {
				keysVector.addElement(nodeName);
			} else {
				if (currentUser.equals(user)) {
					// current user will always have access to own locks
					keysVector.addElement(nodeName);

				}
			}

		}

		// The keys are sorted so that each container is filled in name order through insertAfter.
		String[] keysArray = (String[]) keysVector.toArray(new String[0]);
		keysArray = QuickSort.sort(keysArray);

		NSNode node = null;
		for (int i = 0; i < keysArray.length; i++) {
			String nodeName = keysArray[i];
			// The cursor is moved to each sorted key. This relies on every key having come from
			// allLocks, and every entry being a Values object that carries OWNER.
			lockCr.first(nodeName);
			Values lockDetails = (Values) lockCr.getValue();
			String currentOwner = (String) lockDetails.get("OWNER");
			if (currentOwner.equals(user)) {
				userCr.insertAfter(nodeName, lockDetails);
				node = nSpace.getNode(nodeName);
				// A lock whose node is no longer in the namespace still appears in USER_LOCKS but
				// is left out of USER_LOCKED_NODES.
				if (node != null)
					userLockedVector.addElement(node);
			} else if (currentOwner.equals("WM_NS_SYSTEM_USER")) {
				systemCr.insertAfter(nodeName, lockDetails);
			} else {
				otherCr.insertAfter(nodeName, lockDetails);
			}
		}

		// userCr is never destroyed here, unlike the other cursors.
		otherCr.destroy();
		lockCr.destroy();
		systemCr.destroy();

		if (userLockedVector.size() > 0) {
			NSNode[] userLockedNodes = (NSNode[]) userLockedVector.toArray(new NSNode[0]);
			dstCr.insertAfter("USER_LOCKED_NODES", userLockedNodes);
		}
		dstCr.insertAfter("USER_LOCKS", userLocks);
		dstCr.insertAfter("SYSTEM_LOCKS", systemLocks);
		dstCr.insertAfter("OTHER_LOCKS", otherLocks);

		dstCr.destroy();

		return result;
	}

	public static final boolean lockNode(String nsn) throws LocalizedException {
		return lockNode(nsn, null);
	}

	public static final boolean lockNode(String nsn, Hashtable returnData) throws LocalizedException {

		if (nsn == null)
			return false;

		// A scratch table is supplied so the sibling-locking error details below can always be
		// read.
		if (returnData == null)
			returnData = new Hashtable();

		NSName nsName = NSName.create(nsn);
		NSNode node = Namespace.current().getNode(nsName);

		if (node == null)
			throw new LocalizedException(NSLockManagerBundle.class, NSLockManagerBundle.NS_NODE_NOT_EXIST, "", nsn);

		IData lockDetails = NSLockManager.getLockDetails(nsn);

		// Without write access, a node that is already locked by the current user is still
		// accepted and passed on to locking; any other case is refused.
		if (ACLManager.writeAcl(nsn) == false) {
			if (lockDetails == null) {
				throw new LocalizedException(NSLockManagerBundle.class, NSLockManagerBundle.NS_NO_WRITE_PRIVS, "", nsn);
			} else {
				Integer lockStatus = getLockStatus(lockDetails);
				if (lockStatus.intValue() != USER_LOCKED.intValue())
					throw new LocalizedException(NSLockManagerBundle.class, NSLockManagerBundle.NS_NO_WRITE_PRIVS, "",
							nsn);
			}
		}

		boolean acquiredLock = false;
		// Java services in the same interface and package are locked together as a group, so a
		// Java service is never locked alone.
		if (node.getNodeTypeObj().equals(NSService.TYPE) && ((NSService) node).getServiceType().isJavaService()) {

			NSService svc = (NSService) node;
			NSName ifcName = svc.getNSName().getInterfaceNSName();
			// Synchronisation is on the NSName object returned by getInterfaceNSName. This
			// serialises callers only if that call returns the same instance for the same
			// interface.
			synchronized (ifcName) {

				acquiredLock = lockSiblingJavaSvcs(svc, ifcName, returnData, false);

				String owner = null;
				// This owner comes from the details read before locking, not from the sibling that
				// actually failed, unless no lock existed beforehand.
				if (lockDetails != null) {
					IDataCursor detCr = lockDetails.getCursor();
					if (detCr.first("OWNER"))
						owner = (String) detCr.getValue();
					detCr.destroy();
				} else
					owner = (String) returnData.get("OWNER");

				if (acquiredLock == false) {

					Object[] args = new Object[] { returnData.get("FAILED_SVC"), owner };

					Boolean canWrite = (Boolean) returnData.get("canWrite");
					if (canWrite != null && canWrite.booleanValue() == false) {
						throw new LocalizedException(NSLockManagerBundle.class,
								NSLockManagerBundle.NS_NO_WRITE_PRIVS, "", args);
					} else {
						throw new LocalizedException(NSLockManagerBundle.class,
								NSLockManagerBundle.NS_UNABLE_TO_LOCK, "", args);
					}
				}
			}

		} else {
			acquiredLock = lock(nsName.getFullName());
		}

		return acquiredLock;
	}

	public static final boolean unLockNode(String nsn) throws LocalizedException {

		return unLockNode(nsn, null);

	}

	public static final boolean unLockNode(String nsn, Vector returnData) throws LocalizedException {

		if (nsn == null)
			return false;

		NSName nsName = NSName.create(nsn);
		NSNode node = Namespace.current().getNode(nsName);

		if (node == null)
			throw new LocalizedException(NSLockManagerBundle.class, NSLockManagerBundle.NS_NODE_NOT_EXIST, "", nsn);

		// Without write access, only the lock owner may unlock. A lock with no OWNER entry passes
		// this check.
		if (ACLManager.writeAcl(nsn) == false) {

			IData lockDetails = NSLockManager.getLockDetails(nsn);

			if (lockDetails != null) {

				IDataCursor ldic = lockDetails.getCursor();

				if (ldic.first("OWNER")) {
					String currentUser = InvokeState.getCurrentUser().getName();
					String owner = (String) ldic.getValue();

					if (!currentUser.equals(owner)) {
						ldic.destroy();
						throw new LocalizedException(NSLockManagerBundle.class, NSLockManagerBundle.NS_NO_WRITE_PRIVS,
								"", nsn);
					}
				}
				ldic.destroy();
			}
		}

		boolean unLocked = false;
		Vector dependentNodes = null;
		if (node.getNodeTypeObj().equals(NSService.TYPE) && ((NSService) node).getServiceType().isJavaService()) {

			NSService svc = (NSService) node;
			NSName ifcName = svc.getNSName().getInterfaceNSName();
			synchronized (ifcName) {

				dependentNodes = getSiblingJavaServices(svc, ifcName);
				int siblingNo = dependentNodes.size();

				// Unlocking stops at the first failure, so siblings after that point stay locked
				// and false is returned.
				for (int i = 0; i < siblingNo; i++) {
					String nodeName = (String) dependentNodes.elementAt(i);
					unLocked = unLock(nodeName);
					if (!unLocked) {
						break;
					}
				}

			}

		} else {
			// For a node that is not a Java service, the result of unLock is ignored and true is
			// always returned.
			unLock(nsName.getFullName());
			unLocked = true;
		}

		// Only Java service unlocks fill returnData, and all siblings are added even if unlocking
		// stopped early.
		if (returnData != null && dependentNodes != null) {
			for (int i = 0; i < dependentNodes.size(); i++) {
				returnData.addElement(dependentNodes.elementAt(i));
			}

		}

		return unLocked;

	}

}
