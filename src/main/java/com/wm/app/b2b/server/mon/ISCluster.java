package com.wm.app.b2b.server.mon;

import com.talrero.is.net.IPAddressUtil;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.mon.event.ISEventSubscriber;
import com.wm.app.b2b.server.mon.event.ISMonEvtMgr;
import com.wm.app.b2b.server.mon.event.MatchAllEvents;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * the ISCluster object represents Integration Server
 * cluster information
 */
public class ISCluster extends OMIManagedObject {

    /***
     * wm.server.query:getClusterSettings
     */
    static final NSName query_cluster = NSName.create( "wm.server.query:getClusterSettings" );
	
	/**
	 * creates the ISCluster object.
	 */
	static ISCluster create() throws ResourceAccessException, ISMException {
		// invoke the service that creates the managed object
		IData in = IDataFactory.create();
		// Returns null when the service gives no output, the cluster-aware key is absent, or its
		// value is not "true", so callers must treat null as "no cluster".
		IData out = Util.serviceInvoke( query_cluster, in );

		// process what is returned
		if (out == null) {
			return null;
		}

		IDataCursor idc = out.getCursor();
		if (!idc.first("watt.server.cluster.aware")) {
			return null;
		}
		
		// Boolean.parseBoolean returns false for null or any text other than "true" in any case.
		boolean clusterAware = Boolean.parseBoolean((String)idc.getValue());
		if (!clusterAware) {
			return null;
		}		

		String systemName = Config.getProperty("watt.server.key");

		MessageKey displayName = new MessageKey(systemName);
		MessageKey objectDescription = new MessageKey(Util.getStringFromBundle(
				ISMExceptionBundle.IS_CLUSTER), ISMExceptionBundle.IS_CLUSTER);

		MessageKey contactInfo = new MessageKey(Util.getStringFromBundle(
				ISMExceptionBundle.CONTACT_LOCATION),
				ISMExceptionBundle.CONTACT_LOCATION);

		MessageKey implementationVendor = new MessageKey(
				Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),
				ISMExceptionBundle.IMPL_VENDOR);
		MessageKey implementationVersion = new MessageKey(Build.getVersion());

		MessageKey objectStatus = getClusterStatus(Values.use(out));

		// The status-change time is the creation moment, not a time reported by the cluster.
		long lastStatusChange = System.currentTimeMillis();

		// create the managed object and return
		return new ISCluster(systemName, displayName, objectDescription,
				contactInfo, implementationVendor, implementationVersion,
				objectStatus, lastStatusChange);
	}

	ISCluster(String systemName, MessageKey displayName,
			MessageKey objectDescription, MessageKey contactInfo,
			MessageKey implementationVendor, MessageKey implementationVersion,
			MessageKey objectStatus, long lastStatusChange) {
		super(displayName, objectDescription, contactInfo,
				implementationVendor, implementationVersion, objectStatus,
				lastStatusChange, systemName);
	}

	/**
	 * A null map gives a failed status with the bundle text as default value; otherwise the status
	 * is operational exactly when a "hosts" entry exists, whatever its content.
	 */
	static MessageKey getClusterStatus(Values props) {
		if (props == null) {
			return new MessageKey(
					Util.getStringFromBundle(ISMExceptionBundle.OBJECT_STATUS_FAILED));
		}
		
		Object hosts = props.get( "hosts" );
		if(hosts != null){
			return new MessageKey("OPERATIONAL", ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
		}
		
		return new MessageKey("FAILED", ISMExceptionBundle.OBJECT_STATUS_FAILED);

	}
	
	/**
	 * Returns the status for the cluster
	 * 
	 * @return the status for the cluster
	 */
	@Override
	public String getObjectStatus() {
		// invoke the service that queries the server
		IData in = IDataFactory.create( );

		// Any failure of the query is swallowed so the status call never throws; a null result
		// then maps to the failed status.
		IData out = null;
		try {
			out = Util.serviceInvoke( query_cluster, in );
		} catch (Exception e) {
		}

		MessageKey status = getClusterStatus(Values.use(out));

		return (status == null ? null : status.getDefaultValue());
	}

	
	public String getSystemName()		{ return gSystemName; }

	/**
	 * Returns the ID for the node.
	 * 
	 * @return ID for the node.
	 */
	String getNodeIdentity() throws ISMException {
		// invoke the service that queries the cluster settings
		IData in = IDataFactory.create();
		// The query result is used only to return null when nothing comes back; the name itself
		// comes from ClusterManager.
		IData out = Util.serviceInvoke(query_cluster, in);

		// process what is returned
		if (out == null) {
			return null;
		}
		
		return ClusterManager.getNodeName();

	}

	/**
	 * Returns the Cluster Cache Refresh interval, which is always 0.
	 * 
	 * @return 0
	 */
	public int getClusterRefresh() throws ISMException {
		// invoke the service that queries the cluster settings
		IData in = IDataFactory.create();
		IData out = Util.serviceInvoke(query_cluster, in);

		// process what is returned
		if (out == null) {
			return 0;
		}
		
		// Both paths return 0; the query only surfaces its exception.
		return 0;
	}

	
	/**
	 * Returns the shared session timeout
	 * 
	 * @return the shared session timeout.
	 */
	public int getSessionTimeout() throws ISMException {
		// invoke the service that queries the cluster settings
		IData in = IDataFactory.create();
		IData out = Util.serviceInvoke(query_cluster, in);

		// process what is returned
		if (out == null) {
			return 0;
		}

		IDataCursor idc = out.getCursor();

		// Without a cluster-specific timeout the local state manager timeout is used, narrowed to
		// int.
		if (!idc.first("watt.server.cluster.SessTimeout")) {
			return (int)StateManager.getTimeout();
		}

		String timeout = (String) idc.getValue();

		// A non-numeric timeout value throws NumberFormatException.
		return Integer.parseInt(timeout);
	}

	/**
	 * Gets the load balancing ports
	 * 
	 * @return load-balancing enabled ports, or null
	 * if there are no load-balancing ports
	 */
	int[] getLoadBalancingPorts(String protocol) throws ISMException {
		// get the listener type for 
		// port in Integration Server
		String filter;
		// Servers at or above CONGO_VERSION mark load-balancing listeners as "loadbal"; older ones
		// use "proxy". The type match ignores case.
		if(Build.getInternalVersion() >= Build.CONGO_VERSION){
			filter = "loadbal";
		}else{
			filter = "proxy";
		}

		// get list of available listeners
		// for the specified protocol
		Hashtable table = ISPort.getListenerList(protocol);
		Vector ports = new Vector();
		Enumeration en = table.keys();
		String listenerKey;
		String pkg;
		while(en.hasMoreElements()){
			listenerKey = (String) en.nextElement();
			pkg = (String) table.get(listenerKey);
			IData listenerProps = ISPort.getListenerProps(listenerKey, pkg);
			// get listener type
			IDataCursor idc = listenerProps.getCursor();
			String listenerType=null;

			// listener type
			if(idc.first("listenerType"))
				listenerType = (String) idc.getValue();

			// get port number
			idc.first("port");
			// The port key is looked up without checking it exists, so getValue reads whatever the
			// cursor holds after a failed lookup.
			String port = ISPort.getPortNumber(idc.getValue());

			// if load-balancing enabled port
			if(filter.equalsIgnoreCase(listenerType)){
				ports.addElement(port);
			}
		}

		// An empty result gives null rather than a zero-length array; each port string must parse
		// as an int or NumberFormatException is thrown.
		if(ports.size() > 0){
			int[] iPorts = new int[ports.size()];
			for(int j=0; j < ports.size(); j++){
				iPorts[j] = Integer.parseInt((String) ports.elementAt(j));
			}
			return iPorts;
		}
		return null;
	}
	
	/**
	 * Returns a list of Load Balancer HTTP ports.
	 * Returns null if there are no Load Balancer HTTP ports.
	 * 
	 * @return list of Load Balancer HTTP ports.
	 */
	public int[] getLBHTTPPorts() throws ISMException {
		return getLoadBalancingPorts("HTTP");
	}

	/**
	 * Returns a list of Load Balancer HTTPS ports.
	 * Returns null if there are no Load Balancer HTTPS ports.
	 * 
	 * @return list of Load Balancer HTTPS ports.
	 */
	public int[] getLBHTTPSPorts() throws ISMException {
		return getLoadBalancingPorts("HTTPS");
	}

	/**
	 * Returns a list of Cluster Members (host:port)
	 * 
	 * @return list of cluster members.
	 */
	public String[] getClusterMembers() throws ISMException {
		// invoke the service that queries the cluster settings
		IData in = IDataFactory.create();
		IData out = Util.serviceInvoke(query_cluster, in);

		// process what is returned
		if (out == null) {
			return null;
		}

		IDataCursor idc = out.getCursor();
		if (!idc.first("hosts")) {
			return null;
		}

		Values[] hosts = (Values[]) idc.getValue();

		// process what is returned
		if ((hosts == null) || (hosts.length == 0)) {
			return null;
		}

		String[] shosts = new String[hosts.length];
		
        // use the primary listener port, defaulting to 5555
        String priport = "5555";
		ServerListenerIf sli = ListenerAdmin.getPrimaryListener();
        if (sli != null){
            priport = String.valueOf(sli.getPort());
        }

		for (int i = 0; i < hosts.length; i++) {
			// A host "node1" with primary port 5555 gives the entry built by
			// concatHostAndPortString from "node1" and "5555".
			shosts[i] = IPAddressUtil.concatHostAndPortString(hosts[i].getString("host"), priport);
		}

		return shosts;
	}

	@Override
	boolean permitGet() {
		// Reading is allowed only when the caller may invoke the cluster query service, and each
		// allowed read is audited.
		if (!Util.permitInvoke(query_cluster))
			return false;
		Util.auditLog( query_cluster );
		return true;
	}


	@Override
	boolean permitSet()
	{
		// internal management object, no need for permission check
		return true;
	}


	@Override
	String getResourceName()
	{
		return getSystemName();
	}
	
	/**
	 * Subscribe to all cluster related events
	 * @param ise
	 * @throws ISMInvParamException
	 */
	public static void subscribe(ISEventSubscriber ise) throws ISMInvParamException{
		MatchAllEvents mae = new MatchAllEvents(ise);
		ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
		// Subscribes and unsubscribes at level 10 with a match-all filter; both calls must use the
		// same level for the unsubscribe to pair with the subscribe.
		evtMgr.subscribe(10, mae);	
	}

	/**
	 * Unsubscribe from all cluster related events
	 * @param ise
	 * @throws ISMInvParamException
	 */
	public static void unsubscribe(ISEventSubscriber ise) throws ISMInvParamException{
		MatchAllEvents mae = new MatchAllEvents(ise);
		ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
		evtMgr.unsubscribe(10, mae);	
	}
}
