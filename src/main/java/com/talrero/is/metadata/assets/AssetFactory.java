package com.talrero.is.metadata.assets;

import com.talrero.is.graphql.NSGraphQLDescriptor;
import com.talrero.is.log.Log;
import com.talrero.is.metadata.assets.ns.AdapterConnectionAsset;
import com.talrero.is.metadata.assets.ns.AdapterListenerAsset;
import com.talrero.is.metadata.assets.ns.AdapterNotificationAsset;
import com.talrero.is.metadata.assets.ns.AdapterServiceAsset;
import com.talrero.is.metadata.assets.ns.BaseServiceAsset;
import com.talrero.is.metadata.assets.ns.BlazeRuleServiceAsset;
import com.talrero.is.metadata.assets.ns.CServiceAsset;
import com.talrero.is.metadata.assets.ns.DotNetServiceAsset;
import com.talrero.is.metadata.assets.ns.FlatFileDictionaryAsset;
import com.talrero.is.metadata.assets.ns.FlatFileSchemaAsset;
import com.talrero.is.metadata.assets.ns.FlowServiceAsset;
import com.talrero.is.metadata.assets.ns.InterfaceAsset;
import com.talrero.is.metadata.assets.ns.JMSTriggerAsset;
import com.talrero.is.metadata.assets.ns.JavaServiceAsset;
import com.talrero.is.metadata.assets.ns.NSGraphQLDescriptorAsset;
import com.talrero.is.metadata.assets.ns.NSNodeAsset;
import com.talrero.is.metadata.assets.ns.NSRESTResourceAsset;
import com.talrero.is.metadata.assets.ns.NSRecordAsset;
import com.talrero.is.metadata.assets.ns.NSSchemaAsset;
import com.talrero.is.metadata.assets.ns.NSServiceAsset;
import com.talrero.is.metadata.assets.ns.NSTriggerAsset;
import com.talrero.is.metadata.assets.ns.NSWebSocketEndpointAsset;
import com.talrero.is.metadata.assets.ns.PackageAsset;
import com.talrero.is.metadata.assets.ns.RESTResourceAsset;
import com.talrero.is.metadata.assets.ns.ReferenceDataAsset;
import com.talrero.is.metadata.assets.ns.SpecServiceAsset;
import com.talrero.is.metadata.assets.ns.TriggerAsset;
import com.talrero.is.metadata.assets.ns.WSConnectorServiceAsset;
import com.talrero.is.metadata.assets.ns.WSDConsumerAsset;
import com.talrero.is.metadata.assets.ns.WSDProviderAsset;
import com.talrero.is.metadata.assets.ns.XSLTServiceAsset;
import com.talrero.is.metadata.lang.APException;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APConfiguration;
import com.talrero.is.metadata.util.APLog;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.SpecService;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.referenceData.NSReferenceDataDescriptor;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.NSWebSocketEndpoint;

/**
 * Concrete factory class responsible for creating specific asset instances.<br>
 * This class can be instantiated and its methods overridden to provide a means
 * for an application to supply a custom instance of a given IAsset.
 * 
 */
public class AssetFactory 
{

	/**
	 * Default constructor.
	 */
	public AssetFactory()
	{
	}
	

	/**
	 * Creates an asset instance based on the given flow service.
	 * 
	 * @param svc the flow service for which to create an asset instance.
	 * @return an Asset instance specific to the type of the given service.
	 */
	public Asset createFlowServiceAsset(FlowSvcImpl svc, Package pkg)
		throws APException
	{
		// Returns null for the "webtap" subtype, which is only logged.
		Asset asset = null;
		NSServiceType svcType = svc.getServiceType();
		String svcSubType = svcType.getSubtype();
				
		// Here the subtype is dereferenced without a null check, unlike in the Java service path,
		// so a null subtype throws.
		if(svcSubType.equals("webservice")){
			asset = new WSConnectorServiceAsset(svc, pkg);
		}else if(svcSubType.equals("webtap")){
			APLog.debug("webtap is not yet handled");
		}else{
			asset = new FlowServiceAsset(svc, pkg);
		}

		return asset;
	}



	/**
	 * Creates an asset instance based on the given java service.
	 * 
	 * @param svc the java service for which to create an asset instance.
	 * @return an Asset instance specific to the type of the given service.
	 */
	public Asset createJavaServiceAsset(JavaService svc, Package pkg)
		throws APException
	{
		Asset asset = null;

		NSServiceType svcType = svc.getServiceType();
		String svcSubType = svcType.getSubtype();

		// Only the subtype "c" selects the C service asset; a null or any other subtype gives a
		// plain Java service asset.
		if((svcSubType != null) && svcSubType.equals("c")){
			asset = new CServiceAsset(svc, pkg);
		}else{
			asset = new JavaServiceAsset(svc, pkg);
		}

		return asset;
	}



	/**
	 * Creates an asset instance based on the given node service.
	 * 
	 * @param svc the node service for which to create an asset instance.
	 * @param pkg the given package into which an asset is to be created
	 * @return an Asset instance specific to the type of the given service.
	 */
	public Asset createServiceAsset(NSService svc, Package pkg)
		throws APException
	{
		Asset asset = null;
		NSServiceType svcType = svc.getServiceType();
		String svcTypeStr = svcType.getValue();

		// The order of these checks matters. The kind checks on the type run before the string
		// matches, and BaseService comes before the NSService fallback. The mainframe branches
		// leave the result null.
		if(svcType.isJavaService()){
			asset = createJavaServiceAsset((JavaService)svc, pkg);
		}else if (svcType.isFlowService()){
			asset = createFlowServiceAsset((FlowSvcImpl)svc, pkg);
		}else if(svcType.isSpecService()){
			asset = new SpecServiceAsset((SpecService)svc, pkg);
		}else if("dotnet/unknown".equals(svcTypeStr)){
			asset = new DotNetServiceAsset((BaseService) svc, pkg);
		}else if("AdapterService/unknown".equals(svcTypeStr) || "AdapterService".equals(svcTypeStr)){
			asset = new AdapterServiceAsset((BaseService)svc, pkg);
		}else if("xsltservice".equals(svcTypeStr) || "xsltservice/unknown".equals(svcTypeStr)){
			asset = new XSLTServiceAsset((BaseService)svc, pkg);
		}else if("rule/blaze".equals(svcTypeStr)){
			// Blaze rule services are cast to FlowSvcImpl, so the node must be a flow
			// implementation even though its type string differs.
			asset = new BlazeRuleServiceAsset((FlowSvcImpl)svc, pkg);
		}else if("mainframetran".equals(svcTypeStr) || "mainframetran/unknown".equals(svcTypeStr)){
			APLog.trace("mainframe trans is not yet handled");
		}else if("mainframegroup/unknown".equals(svcTypeStr)){
			APLog.trace("mainframe group is not yet handled");
		}else if(svcType.isRefDataService()){
			asset = new ReferenceDataAsset((NSReferenceDataDescriptor) svc, pkg);
		}else if(svc instanceof BaseService){
			Log.info(APMessageBundle.DEFAULTING_TO_BASE_SERVICE, new Object[0]);
			asset = new BaseServiceAsset((BaseService)svc, pkg);
		}else{
			Log.info(APMessageBundle.DEFAULTING_TO_NS_SERVICE, new Object[0]);
			asset = new NSServiceAsset(svc, pkg);
		}

		return asset;
	}



	/**
	 * Creates an asset instance based on the given node trigger.
	 * 
	 * @param trigger the node trigger for which to create an asset instance.
	 * @param pkg the given package into which an asset is to be created
	 * @return an Asset instance specific to the type of the given trigger.
	 */
	public Asset createTriggerAsset(NSTrigger trigger, Package pkg)
		throws APException
	{
		Asset asset = null;

		if(trigger instanceof JMSTrigger){
			asset = new JMSTriggerAsset((JMSTrigger)trigger, pkg);
		}else if((Object)trigger instanceof Trigger){
			asset = new TriggerAsset((Trigger)(Object)trigger, pkg);
		}else{
			asset = new NSTriggerAsset(trigger, pkg);
		}

		return asset;
	}



	/**
	 * Determines if the given node asset can be created by this factory.
	 * 
	 * @param node the node for which to create an asset instance.
	 * @param pkg the package that contains the node for which this asset is to be created
	 * @return <code>true</code> if this factory can create an asset instance representing
	 * the given node; <code>false</code> otherwise
	 */
	public boolean canCreateAsset(NSNode node, Package pkg)
	{
		// This always allows creation; subclasses can override it to filter which nodes get an
		// asset.
		return true;
	}



	private Asset createWSDAsset(NSWSDescriptor wsd, Package pkg)
	{
		Asset asset = null;

		// Inbound descriptors become provider assets and all others become consumer assets.
		boolean isProvider = wsd.isInbound();
		if(isProvider){
			asset = new WSDProviderAsset(wsd, pkg);
		}else{
			asset = new WSDConsumerAsset(wsd, pkg);
		}

		return asset;
	}



	private Asset createInterfaceAsset(Interface iface, Package pkg)
	{
		Asset asset = null;
		// Interfaces are checked for REST methods only when CSAF is enabled; otherwise every
		// interface is a plain interface asset.
		if(APConfiguration.isCSAFEnabled()){
			boolean isRest = RESTResourceAsset.hasRESTMethod(iface, pkg);
			if(isRest){
				asset = new RESTResourceAsset(iface, pkg);
			}else{
				asset = new InterfaceAsset(iface, pkg);
			}
		}else{
			asset = new InterfaceAsset(iface, pkg);
		}

		return asset;
	}

	/**
	 * Creates an asset instance based on the given node REST resource.
	 * 
	 * @param restResource the REST resource
	 * @param pkg          the given package into which an asset is to be created
	 * @return an Asset instance representing the given REST resource.
	 */
	public Asset createRESTResourceAsset(NSRESTResource restResource, Package pkg) throws APException {
		return new NSRESTResourceAsset(restResource, pkg);
	}



	public Asset createNSWebSocketEndpointAsset(NSWebSocketEndpoint webSocketEndpoint, Package pkg) throws APException {
		return new NSWebSocketEndpointAsset(webSocketEndpoint, pkg);
	}



	public Asset createNSGraphQLEndpointAsset(NSGraphQLDescriptor graphQLDescriptor, Package pkg) throws APException {
		return new NSGraphQLDescriptorAsset(graphQLDescriptor, pkg);
	}


	/**
	 * Creates an asset instance based on the given node.
	 * 
	 * @param node the node for which to create an asset instance.
	 * @param pkg the given package into which an asset is to be created
	 * @return An Asset instance representing the given node or null if
	 * no asset can be created for it.
	 */
	public Asset create(NSNode node, Package pkg)
		throws APException
	{
		// The filter runs before the null check, so an override may be called with a null node.
		if(!canCreateAsset(node, pkg)){
			return null;
		}

		// A null node stands for a container. With no package it becomes the server asset,
		// otherwise the package asset.
		if(node == null){
			return (pkg == null) ?
				(Asset)new ServerAsset() :
				(Asset)new PackageAsset(pkg);
		}
		NSType type = node.getNodeTypeObj();
		final String typeStr = type.getValue();
		Asset asset = null;
		// Instance checks come before the type-string matches, so services and WS descriptors
		// never reach the string branches. The result can still be null when service creation
		// skips a type.
		if(node instanceof NSService){
			asset = createServiceAsset((NSService)node, pkg);
		}else if(node instanceof NSWSDescriptor){
			asset = createWSDAsset((NSWSDescriptor)node, pkg);
		}else if("schema".equals(typeStr)){
			asset = new NSSchemaAsset((NSSchema)node, pkg);
		}else if("interface".equals(typeStr)){
			asset = createInterfaceAsset((Interface)node, pkg);
		}else if("record".equals(typeStr)){
			// Records are built through a static factory rather than a constructor.
			asset = NSRecordAsset.create((NSRecord)node, pkg);
		}else if("webMethods/trigger".equals(typeStr)){
			asset = createTriggerAsset((NSTrigger)node, pkg);
		}else if("AdapterRuntimeNotification".equals(typeStr)){
			asset = new AdapterNotificationAsset(node, pkg);
		}else if("AdapterRuntimeListener".equals(typeStr)){
			asset = new AdapterListenerAsset(node, pkg);
		}else if("ConnectionData".equals(typeStr)){
			asset = new AdapterConnectionAsset(node, pkg);
		}else if("Flat File Schema".equals(typeStr)){
			asset = new FlatFileSchemaAsset(node, pkg);
		}else if("Document Part Holder".equals(typeStr)){
			asset = new FlatFileDictionaryAsset(node, pkg);
		}else if("restResource".equals(typeStr)){
			asset = new NSRESTResourceAsset((NSRESTResource)node, pkg);
		}else if("webMethods/WebSocket".equals(typeStr)){
			asset = new NSWebSocketEndpointAsset((NSWebSocketEndpoint)node, pkg);
		}else if("graphqldescriptor".equals(typeStr)){
			asset = new NSGraphQLDescriptorAsset(node, pkg);
		}else{
			// fall back onto the generic node asset
			asset = new NSNodeAsset(node, pkg);
		}

		return asset;
	}
}
