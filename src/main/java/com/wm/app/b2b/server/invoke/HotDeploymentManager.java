package com.wm.app.b2b.server.invoke;

import com.talrero.is.client.HotDeploymentProxy;
import com.talrero.is.client.IHotDeployment;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * HotDeploymentManager manages hot deployment.
 * 
 */
public class HotDeploymentManager implements IHotDeployment{
	/**
	 * Guards pkgName, nodeList, ftpPaths, state and isCancel, and is the monitor that waiting
	 * callers and cancel block on.
	 */
	private Object lock = new Object();
	private AtomicBoolean isInProgess=new AtomicBoolean(false);
	private String pkgName;
	private Set<String> nodeList;
	// ns paths, e.g. /ns/flowInput/flowForNS/targetFlow
	private Set<String> ftpPaths;
	private HotDeploymentState state;
	private boolean isCancel = false;
	private List<Subscription> subscriptions = null; 
	
	//Each thread uses this state flag to make sure that hot deployment is NOT in progress while the thread is undergoing hot deployment.
	//This is to avoid the deadlock situation when hot deployment threads itself make a call that start/endHotDeployment methods.  
	private ThreadLocal inProgressState = new ThreadLocal(){
		protected Object initialValue() {
			return false;
		}
	};
	
	//timeout value in second
	public static final int HOTDEPLOYMENT_DEFAULT_TIMEOUT = 60;
	//Poll period
	private static final int HOTDEPLOYMENT_POLL_INTERVAL = 1000;
	
	private static class Subscription {
		private Set<String> nodeNames;
		private HotDeploymentLifecycleHandler handler;
		public Subscription(Set<String> nodeNames, HotDeploymentLifecycleHandler handler) {
			this.nodeNames = nodeNames;
			this.handler = handler;
		}
		public Set<String> getNodeNames() {
			return nodeNames;
		}
		public HotDeploymentLifecycleHandler getHandler() {
			return handler;
		}
	}
	
	private enum HotDeploymentState{
		IDLE, WAIT, INSTALL, DONE, CANCELLED;
		
	}
	
	private enum HotDeploymentEvent{
		START, END, CANCEL;
	}
	
	private boolean isEnabled = Config.getBooleanProperty(false, "watt.server.enableHotDeployment");
	private int timeout = Config.getIntProperty(HOTDEPLOYMENT_DEFAULT_TIMEOUT, "watt.server.hotDeploymentTimeout");
	private boolean isAutoRecover = Config.getBooleanProperty(false, "watt.server.hotDeploymentAutoRecover");

	private HotDeploymentManager() {
	}
	
	private static class HotDeploymentManagerHolder{
		private static final HotDeploymentManager instance = new HotDeploymentManager();
	}
	
	public static HotDeploymentManager getInstance() {
		return HotDeploymentManagerHolder.instance;
	}
	
	public static void init() {
		HotDeploymentProxy.getInstance().setHotDeploymentManager(getInstance());
	}
	
	/**
	 * whether Hot-Deployment is disabled or enabled
	 * @return true if enabled
	 */
	public boolean isEnableHotDeployment() {
		return isEnabled;
	}
		
	public void setEnableHotDeployment(boolean enableHotDeployment) {
		Config.setProperty("watt.server.enableHotDeployment", Boolean.toString(enableHotDeployment));
		isEnabled = enableHotDeployment;
	}
		
		/**
		 * get the timeout value
		 * @return the timeout value
		 */
	public int getHotDeploymentTimeout() {
		return timeout;
	}
	
	public void setHotDeploymentTimeout(int hotDeploymentTimeout) {
		Config.setProperty("watt.server.hotDeploymentTimeout", Integer.toString(hotDeploymentTimeout));
		timeout = hotDeploymentTimeout;
	}
	
	/**
	 * get the auto recover indicator
	 * @return the auto recover indicator
	 */
	public boolean isHotDeploymentAutoRecover() {
		return isAutoRecover;
	}
	
	public void setHotDeploymentAutoRecover(boolean hotDeploymentAutoRecover) {
		Config.setProperty("watt.server.hotDeploymentAutoRecover", Boolean.toString(hotDeploymentAutoRecover));
		isAutoRecover = hotDeploymentAutoRecover;
	}
	
	/**
	 * Whether Hot Deployment in process
	 * @return true if hot deployment is in process
	 */
	public boolean isHotDeploymentInProgress() {
		return isInProgess.get();
	}
	
	/**
	 * Get the in progress hot deployment package name
	 * @return package name
	 */
	public String getHotDeploymentPackageName() {
		synchronized(lock) {
			return pkgName;
		}
	}
	
	/**
	 * Register a hot deployment event handler
	 * @param nodeNames register for specific package nodes, e.g. <code>pub.flow:debugLog</code>. 
	 *  If nodes is not one of the node in the package where the hot deployment is ongoing, there are no callbacks to the handler.
	 * @param handler hot deployment event handler
	 */
	public void registerHotDeploymentListener(Set<String> nodeNames, HotDeploymentLifecycleHandler handler) {
		Subscription subscription = new Subscription(nodeNames, handler);
		// Lazy creation and add are not under the lock, so concurrent registrations can race.
		if (null == subscriptions) {
			//create lazily
			subscriptions = new ArrayList<Subscription>();			
		}
		
		subscriptions.add(subscription);			
	}

	/**
	 * unregister a hot deployment subscription previously registered through: {@link #registerHotDeploymentListener}
	 * @param handler hot deployment event handler registered before
	 */
	public void unRegisterHotDeploymentListener(HotDeploymentLifecycleHandler handler) {
		if (subscriptions == null || subscriptions.isEmpty() || handler == null){
			return;
		}
		Subscription subscription = null;
		boolean found = false;
		for (Iterator<Subscription> iter = subscriptions.iterator(); iter.hasNext();){
			subscription = iter.next();
			if (subscription == null){
				continue;
			}
			HotDeploymentLifecycleHandler sHandler = subscription.getHandler();
			if (handler == sHandler){
				found = true;
				break;
			}
		}
		// Only the first subscription found with the same handler instance is removed.
		if (found && subscription != null){
			subscriptions.remove(subscription);
		}
	}
	
	/**
	 * Starts hot-deployment. After this call the package is queued for possible
	 * hot-deployment until {@link #dequeuePackageAfterHotDeployment(String)} is called.
	 * @param pkgName package name to be hot-deployed.
	 * @return whether can hot-deploy
	 * @throws HotDeploymentException
	 */
	public boolean enqueuePackageForHotDeployment(String pkgName) throws HotDeploymentException {

		boolean isSystemPkg = false;

		if (pkgName == null) {
			return false;
		}

		com.wm.app.b2b.server.Package pkg = com.wm.app.b2b.server.PackageManager.getPackage(pkgName);

		if (pkg == null) {
			return false;
		}

		if (pkg.getManifest() != null) {
			isSystemPkg = pkg.getManifest().isSystemPkg();
		}
		
		if (isSystemPkg) {
			Object [] args = {pkgName};
			JournalLogger.logError(5, 155, args);
			throw new HotDeploymentException(getFormattedErrorMessage("155.5", args));
		}
		
		String nodeListAsStr = null;
		// All per-deployment fields are reset together under the lock so that blocked callers
		// never see a half-set deployment. The state starts at IDLE, which lets callers through
		// until waitForInFlightTasks moves it to WAIT.
		synchronized(lock){
			nodeList = getHotDeployableNodes(pkgName);
			ftpPaths = getFTPPaths(nodeList);
			this.pkgName = pkgName;
			isCancel = false;
			nodeListAsStr = nodeList.toString();
			state = HotDeploymentState.IDLE;
			isInProgess.set(true);			
		}
		// Listener failures are swallowed so they cannot abort the deployment.
		try {
			processSubscriptions(HotDeploymentEvent.START);
		} catch (Throwable t) {
			//Eat the error to not affect RTS operation
		}

        JournalLogger.logDebugPlus(1, 155, new Object[] {nodeListAsStr} );
		
		// Let all threads headed toward this method proceed, this thread is in progress.
		Boolean inProgressStateFlag = (Boolean)inProgressState.get();
		if (null == inProgressStateFlag || !inProgressStateFlag) {
			inProgressStateFlag = true;
		}
		inProgressState.set(inProgressStateFlag);
		
		return true;
		
	}

	/**
	 * Ends hot-deployment. After this call the package is dequeued.
	 * @param pkgName package name to be hot-deployed.
	 */
	public void dequeuePackageAfterHotDeployment(String pkgName) {
		// Ignored unless the name matches the current deployment, so a stale or duplicate dequeue
		// does nothing.
		if ((pkgName == null) || !pkgName.equals(this.pkgName)) {
			return;
		}			
		
		//Notify subscribers that hot deployment ended
		try {
			processSubscriptions(HotDeploymentEvent.END);
		} catch (Throwable t) {
			//Eat the error to not affect RTS operation
		}	
		
		
		// State DONE plus notifyAll releases every caller looping in blockForHotDeploy.
		synchronized(lock) {
			markDone();
			this.state = HotDeploymentState.DONE;
			lock.notifyAll();		
			isInProgess.set(false);
		}
		
		// Let all threads headed toward this method proceed, this thread is NOT in progress.
		Boolean inProgressStateFlag = (Boolean)inProgressState.get();
		if (null == inProgressStateFlag || inProgressStateFlag) {
			inProgressStateFlag = false;
		}
		inProgressState.set(inProgressStateFlag);
	}
	
	/**
	 * Cancel In-Flight tasks in given package
	 * @param pkgName package name whose in-flight tasks are to cancel.
	 */
	public void cancelHotDeployment(String pkgName) throws HotDeploymentException{
		// Cancelling is only allowed before INSTALL. Once installing, done or cancelled, it
		// throws. This waits, holding the lock between waits, until waitForInFlightTasks sees
		// isCancel and sets CANCELLED. If no wait loop is running, it blocks indefinitely.
		synchronized(lock){
			if (this.state.compareTo(HotDeploymentState.INSTALL) >= 0) {
				throw new HotDeploymentException(getFormattedErrorMessage("155.10", (Object[])null));
			}
			// cancel in-flight task			
			isCancel = true;
			while (!state.equals(HotDeploymentState.CANCELLED)) {
			try{
				lock.wait();					
			}catch(InterruptedException e){
                JournalLogger.logDebugPlus(9998, 155, new Object[] {e.getLocalizedMessage()});
			}			
		}
			JournalLogger.logDebugPlus(9, 155, new Object[] {pkgName} );
			// subscribers need to know that hotdeployment was cancelled		
			processSubscriptions(HotDeploymentEvent.CANCEL);
			markDone();
			isInProgess.set(false);
		}
	}
	
	/**
	 * Clears the per-deployment data but leaves state alone, so DONE or CANCELLED stays visible to
	 * waiters.
	 */
	private void markDone(){
		ftpPaths = null;
		pkgName = null;
		nodeList = null;
		isCancel = false;
	}
	
	/**
	 * Block Normal flow if hot-deployment is in progress and service is tied to node being hot deployed.
	 * @param nodeName node being invoked
	 */
	public void blockIfHotDeploy(String nodeName) {
		InvokeState currentState = InvokeState.getCurrentState();
		// Threads with no invoke state, and privileged ones, are never blocked.
		if (null == currentState || currentState.isPrivileged()) {
			return;
		}
		
		blockIfHotDeploy(nodeName, Long.MAX_VALUE);
		
	}
	
	/**
	 * Block flow if hot-deployment is in progress and service is related to package being hot-deployed
	 * @param nodeName node being invoked
	 * @param timeout time to block
	 */
	public void blockIfHotDeploy(String nodeName, long timeout) {
		blockForHotDeploy(nodeName, timeout);				
	}
	
	/**
	 * Whether Hot Deployment in process for specificed package
	 * @param packageName the queried package name
	 * @return true if hot deployment is in process
	 */
	public boolean isHotDeploymentInProgress(String packageName) {
		synchronized(lock) {
			return isHotDeploymentInProgress() && (null != packageName) && (packageName.equals(pkgName));
		}
	}
	
	private void blockForHotDeploy(String nodeName, long timeout) {
		if (!isEnableHotDeployment()){
			return;
		}
		if (!isHotDeploymentInProgress()) {
			return;
		}
		// Only nodes of the deploying package or its predecessors are blocked. This reads nodeList
		// without the lock.
		if ((nodeList != null) && (!nodeList.isEmpty()) && nodeList.contains(nodeName)) {
			Boolean inProgressStateFlag = (Boolean)inProgressState.get();
			if (null != inProgressStateFlag && inProgressStateFlag) {
				// allow this thread preceed, it is already undergoing hot deployment state change.
				return;
			}
			HotDeploymentState localState = HotDeploymentState.IDLE;
			synchronized(lock){
				localState = state;
			}	
			// During WAIT, a caller whose call stack holds an in-flight service is let through.
			// Blocking it would keep that service in flight, and the in-flight wait would never
			// end.
			if (localState.equals(HotDeploymentState.WAIT)) {
				//if one of the calling service is in-flight, allow it to pass so
				//so that it can finish - if not it would deadlock with the task
				//where we are waiting to start
				InvokeState is = InvokeState.getCurrentState();
				Stack callStack = (Stack)is.getCallStack().clone();
				int size = callStack.size();
				if(size > 0) {
					for(int i = size - 1; i >= 0; i--) {
						NSService serviceName = (NSService) callStack.elementAt(i);
						if (null != serviceName && Statistics.isServiceInFlight(serviceName.getNSName())) {
							return;
						}
					}
				}
			}
			JournalLogger.logInfo(4, 155, new Object[]{nodeName,pkgName});
			// Loops until the state leaves WAIT or INSTALL. After each timed wait it re-checks the
			// state, so a timeout alone does not release the caller.
			while(true) {
				synchronized(lock){
					if(state.equals(HotDeploymentState.IDLE)) {
						break;
					}			
					if (state.equals(HotDeploymentState.DONE) ||
						state.equals(HotDeploymentState.CANCELLED)) {
						break;
					}
						
					if (state.equals(HotDeploymentState.WAIT) || state.equals(HotDeploymentState.INSTALL)) {						
						try{
							lock.wait(timeout);
						}catch(InterruptedException e){
			                JournalLogger.logDebugPlus(9998, 155, new Object[] {e.getLocalizedMessage()});
						}					
					}	
				}					
			}
		}		
	}
	
	/**
	 * Covers the package plus all its predecessors, since their services are also treated as
	 * affected by the deployment.
	 */
	private Set<String> getHotDeployableNodes(String pkgName){
		Set<String> allNodes = new HashSet<String>();
		//Get a handle to current installed version of service's package
		com.wm.app.b2b.server.Package svcPackage = com.wm.app.b2b.server.PackageManager.getPackage(pkgName);		
		Set<String> allNodesInPkg =  getHotDeployableNodesInPkg(svcPackage);
		allNodes.addAll(allNodesInPkg);		
		
		Vector<String> dependentPkgs = new Vector<String>();
		PackageManager.getAllPredecessors(pkgName, dependentPkgs);

		for (Iterator<String> iter = dependentPkgs.iterator(); iter.hasNext();) {
			String dependentPkgName = iter.next();
			com.wm.app.b2b.server.Package dependentAsPkg = com.wm.app.b2b.server.PackageManager.getPackage(dependentPkgName);
			allNodesInPkg =  getHotDeployableNodesInPkg(dependentAsPkg);
			allNodes.addAll(allNodesInPkg);						
		}							
		return allNodes;
	}
	
	/**
	 * Polls once a second until no deployable node is in flight, then sets INSTALL. A timeout or
	 * cancel sets CANCELLED instead and throws afterwards. With the default of 60 s, about 60
	 * polls run before timing out.
	 */
	public void waitForInFlightTasks() throws HotDeploymentException {
		Set<String> inFlightTasksList = null;
		boolean done = false;
		int timeout = getHotDeploymentTimeout() * 1000;  //calculate milliseconds
		Object o = new Object(); // temp object to wait on
		
		long start = System.currentTimeMillis();		
		boolean isTimeOut = false;
		String cancelled = null;
		synchronized(lock) {
			this.state = HotDeploymentState.WAIT;
		}
		do {
			synchronized(lock) {
				// Cancel and timeout are only acted on at the top of the next pass, and continue
				// then leaves the loop because done is true.
				if(isCancel || isTimeOut) {
					cancelled = isCancel ? pkgName : null;
					this.state = HotDeploymentState.CANCELLED;
					lock.notifyAll();
					done = true;
					continue;
				}
			}
			inFlightTasksList = getInFlightTasks(nodeList);
			if( (null != inFlightTasksList) && inFlightTasksList.isEmpty()) {
				synchronized(lock) {										
					this.state = HotDeploymentState.INSTALL;
					lock.notifyAll();
				}
				done = true;
			}else {
				//Log the in-flight tasks to the console
                JournalLogger.logInfo(2, 155, new Object[] {inFlightTasksList.toString()});
				
				//Wait for 1000ms for the in-flight tasks to finish
				synchronized(o){
					try{
						o.wait(HOTDEPLOYMENT_POLL_INTERVAL);
					}catch(Exception e){
                        JournalLogger.logDebugPlus(9998, 155, new Object[] {e.getLocalizedMessage()});
					}
					
				}
				long now = System.currentTimeMillis();
				if ((now - start) >= timeout) {
					//We have timed out
                    JournalLogger.logError(3, 155);
					isTimeOut = true;
				}
			}
		}while(!done);
		if(cancelled != null){
			Object [] args = {cancelled};
			throw new HotDeploymentException(getFormattedErrorMessage("155.9", args));
		}
		if (isTimeOut) {
			throw new HotDeploymentException(getFormattedErrorMessage("155.3", (Object[])null));
		}
	}

	private Set<String> getInFlightTasks(Set<String> nodeSet) {	
		List<NSName> inFlightServices = Statistics.getInFlightServices();
		Set<String> inFlightOut = new HashSet<String>();
		if (nodeSet == null) return inFlightOut;
		for (Iterator<NSName> iter= inFlightServices.iterator(); iter.hasNext();){
			NSName nsName = (NSName)iter.next(); 
			if (nodeSet.contains(nsName.toString())){
				inFlightOut.add(nsName.toString());				
			}			
		}	
		return inFlightOut;
	}

	// get the nodes in this package.
	private static Set<String> getHotDeployableNodesInPkg(com.wm.app.b2b.server.Package pkg) {
		HashSet<String> nodes = new HashSet<String>(16);

		NSNode [] nodesArray = Namespace.getInterface(null).getNodes();
		getNodes(pkg, nodes, nodesArray);
		
		// remove startup and shutdown services
		Vector startupServices = pkg.getStartupServices();
		if (startupServices != null) {
			nodes.removeAll(startupServices);
		}
		Vector shutdownServices = pkg.getShutdownServices();
		if (shutdownServices != null) {
			nodes.removeAll(shutdownServices);
		}
		return nodes;
	}

	private void processSubscriptions(HotDeploymentEvent event){
		if (subscriptions == null || subscriptions.isEmpty()){
			return;
		}
		Subscription subscription = null;
		for (Iterator<Subscription> iter = subscriptions.iterator(); iter.hasNext();){
			subscription= (Subscription) iter.next();
			Set<String> nodeNames = subscription.getNodeNames();
			HotDeploymentLifecycleHandler handler = subscription.getHandler();
			// only the first node name of the subscription is checked
			Iterator<String> nodeNameIter = nodeNames.iterator();
			if (nodeNameIter.hasNext()){
				String nodeName = (String)nodeNameIter.next();
				//Check whether the listener service is in the hot deployment list
				if (nodeList != null &&
					nodeList.contains(nodeName)) {
					if (HotDeploymentEvent.START.equals(event)) {
						handler.hotDeploymentStarted();						
					}else if (HotDeploymentEvent.END.equals(event)) {
						handler.hotDeploymentEnded();
					}else if (HotDeploymentEvent.CANCEL.equals(event)) {
						handler.hotDeploymentCancelled();
					}
					
				}				
			}
		}
	}
	
	// get the FTP paths (ns paths) e.g. /ns/flowInput/flowForNS/targetFlow
	private static Set<String> getFTPPaths(Set<String> nodes) {
		HashSet<String> paths = new HashSet<String>(16);
		for (String node : nodes) {
			paths.add(rewritePath(node));
		}
		return paths;
	}

	/**
	 * Descends into interfaces whose description path exists in the package's store. Non-interface
	 * nodes are kept only if they belong to this same package instance.
	 */
	private static void getNodes(com.wm.app.b2b.server.Package pkg, HashSet<String> nodes, NSNode[] nodesArray) {
		for (int i=0; i<nodesArray.length; i++) {
			if (nodesArray[i].getNodeTypeObj().equals(NSInterface.TYPE)) {
				if (pkg.getStore().descriptionPathExists(nodesArray[i].getNSName())) {
					getNodes(pkg, nodes, Namespace.getInterface(nodesArray[i].getNSName()).getNodes());
				}
			}else{
				if(pkg==nodesArray[i].getPackage()) nodes.add(nodesArray[i].getNSName().getFullName());
			}
		}
	}

	// e.g. rewritePath("pub.list:appendToStringList") returns "/ns/pub/list/appendToStringList"
	//		rewritePath("domain.subdomain:interface:service") returns "/ns/domain/subdomain/interface/service"
	private static String rewritePath(String nsName) {
		// Both separators become slashes, e.g. "a.b:c" gives "/ns/a/b/c".
		nsName = nsName.replace(".", "/");
		nsName = nsName.replace(":", "/");
		return "/ns/" + nsName;
	}
	
	
	/**
	 * Check whether the path in hot-deployment
	 * @param nsPath the specified FTP path 
	 * @return true if the path is in hot-deployment
	 */
	public boolean containsPath(String nsPath) {
		// ftpPaths is null when no deployment is active.
		synchronized(lock) {
			return ftpPaths != null && ftpPaths.contains(nsPath);
		}
	}
	
	private static String getFormattedErrorMessage(String key, Object ... args){
		ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle");
		String message = BundleUtil.getString(bundle,key);
		message = MessageFormat.format(message, args);
		return message;
	}
	
}
