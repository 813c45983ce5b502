package com.wm.app.b2b.server;

import com.talrero.fabric.agent.FabricAgent;
import com.talrero.fabric.agent.handler.jaxrpc.JAXRPCFabricHandler;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.jaxrpc.JAXRPCException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

/**
 * *****************************************************************************
 * This class manages the Fabric Broker Agent
 * ******************************************************************************
 */
public class FabricAgentManager {
	static final String WSS_1_0_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSS_1_1_NS = "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd";
	static final String HEADER = "Security";
	static final QName WS_SECURITY_POLICY_TYPE_QNAME = new QName("http://www.talrero.com/2007/01/policy/security", "SecurityPolicy");

	static final String FABRIC_AGENT_REGISTRY_FILE = "fabric-agent.xml";

	/**
	 * Initializes the Fabric Broker Agent.
	 * 
	 * @throws   JAXRPCException  raised when the JAXRPC Fabric Handler could not be initialized
	 */
	public static final void init() throws JAXRPCException {
		// Sets the config root before the agent loads so the FabricAgent can find fabric-agent.xml
		// under the server config directory; the load must come after this property is set.
		String configPath = Server.getConfDir().getAbsolutePath();

		// This property is set so that the FabricAgent can locate fabric-agent.xml in the config directory

		System.setProperty("com.talrero.sc.config.configRoot", configPath);
		String xmlPath = configPath + File.separatorChar + FABRIC_AGENT_REGISTRY_FILE;
		ClassLoader contextClassLoaderOrig = null;
		try {
			// we need to make sure the right classloader is used, but we also need to restore the context
			// class loader on exit.
			contextClassLoaderOrig = Thread.currentThread().getContextClassLoader();
			// The agent loads and starts with the server class loader as the context loader; the
			// finally block always restores the caller's loader, even when load or start throws.
			Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
			FabricAgent.getInstance().load(null, xmlPath);
			FabricAgent.getInstance().start();
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoaderOrig);
		}

		// Registration runs only after the agent has loaded and started; if either throws, no
		// handler is registered.
		registerJAXRPCFabricHandler();
	}

	/**
	 * Registers one JAXRPCFabricHandler instance, with the same HandlerInfo, under the same name
	 * for both server-side and client-side chains.
	 */
	private static final void registerJAXRPCFabricHandler() throws JAXRPCException {
		Handler jaxRpcHandler = new JAXRPCFabricHandler();
		// Initialize a HandlerInfo
		HandlerInfo handlerInfo = new HandlerInfo();
		Class handlerClass = jaxRpcHandler.getClass();
		handlerInfo.setHandlerClass(handlerClass);

		// This needs to be added so that the WSS JAXRPC handler will be fired for
		// web services Client Invocation as well.
		// we add the Security header and the correct version is filterd by the Handler chain
		QName[] headers = {
				new QName(WSS_1_0_NS, HEADER),
				new QName(WSS_1_1_NS, HEADER)
		};
		// Both WS-Security 1.0 and 1.1 Security headers are declared, so the handler understands
		// either version and the chain picks the matching one.
		handlerInfo.setHeaders(headers);

		Map<String, String> handlerConfig = new HashMap<String, String>();
		handlerConfig.put("facilityType", "WSSecurityFacility");
		// The policy type is passed as the QName string form, "{namespace}SecurityPolicy".
		handlerConfig.put("policyType", WS_SECURITY_POLICY_TYPE_QNAME.toString());
		handlerInfo.setHandlerConfig(handlerConfig);

		JAXHandlerRegistry registry = JAXHandlerRegistry.current();

		// register the server handlers
		registry.register("WS Security Handler", jaxRpcHandler, handlerInfo, true);

		// register the client handlers
		registry.register("WS Security Handler", jaxRpcHandler, handlerInfo, false);
	}
}
