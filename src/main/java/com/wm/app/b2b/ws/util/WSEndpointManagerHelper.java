/*
 * Manages web service endpoint aliases through a WSEndpointManager and keeps their secrets in the
 * outbound password store instead of on the endpoint itself. Lookups fill stored passwords back
 * into the returned endpoints through populateEndpointWithPasswords. addEndpoint and
 * deleteEndpoint write or remove those secrets under handles built from a prefix, the alias type,
 * the transport type and the alias, but only when the manager's store type is PERSIST, and they
 * record security audit events. JMS provider endpoints are tied to JMS triggers, which are loaded
 * at start-up and created or removed together with the endpoint. getEndpointAsIData renders an
 * endpoint with its passwords masked, and redeployWSD redeploys the descriptors bound to an alias.
 */
package com.wm.app.b2b.ws.util;

import static com.wm.lang.websvc.WSEndpoint.CONSUMER;
import static com.wm.lang.websvc.WSEndpoint.MESSAGE_ADDRESSING;
import static com.wm.lang.websvc.WSEndpoint.PROVIDER;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.InterfaceFilter;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.JMSTransportListenerInfo;
import com.wm.app.b2b.server.wss.JMSTransportSenderInfo;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpoint.HTTPTransportInfo;
import com.wm.lang.websvc.WSEndpoint.JMSEndpointInfo;
import com.wm.lang.websvc.WSEndpoint.MessageAddressingProperties;
import com.wm.lang.websvc.WSEndpoint.MessageInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo.TransportType;
import com.wm.lang.websvc.WSEndpoint.WSEndpointAliasType;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This helper class handles security management of web service endpoints and
 * handles JMS trigger manipulation.
 */
public class WSEndpointManagerHelper {

	// The security log event type
	private static final String secEventType = "WEB SERVICES";

	// These constants are used for the success part of the security audit
	// log
	private static final String SUCCESS = "SUCCESS";

	/**
	 * Prefix of the password-store handle for an HTTP or HTTPS transport password. The full handle
	 * appends the alias type, the transport type and the alias, each after a dot.
	 */
	public static final String DEFAULT_TRANSPORT_PASSWORD_HANDLE_PREFIX = "wm.is.admin.WSEndpoint.transport.";

	/**
	 * Prefix of the handle for a message-level password, using the same layout as the transport
	 * handle.
	 */
	public static final String DEFAULT_MESSAGE_PASSWORD_HANDLE_PREFIX = "wm.is.admin.WSEndpoint.message.";
	
	/**
	 * Prefix of the handle for a message-level Kerberos client principal password. It is the
	 * message prefix with an extra krb segment.
	 */
	public static final String DEFAULT_MESSAGE_KRB_CLIENT_PWD_HANDLE_PREFIX = "wm.is.admin.WSEndpoint.message.krb.";
	
	/**
	 * Prefix of the handle for a transport-level Kerberos client principal password.
	 */
	public static final String DEFAULT_Transport_KRB_CLIENT_PWD_HANDLE_PREFIX = "wm.is.admin.WSEndpoint.transport.krb.";

	/**
	 * Mask written in place of any password or client password that getEndpointAsIData returns.
	 */
	public static final String PASSWORD_STRING = "*****";

	/**
	 * This method handles initializing the endpoint mgr and dynamically
	 * registering all the JMS endpoint triggers that have been defined (if the
	 * server's not offline).
	 * 
	 * @param epManager
	 * @param parentDir
	 * @param offline
	 * @throws ServerException
	 */
	public static void initializeEndpointManager(WSEndpointManager epManager,
			File parentDir, boolean offline) throws ServerException {

		// All nine store files sit in an endpoints subdirectory of parentDir.
		File parentFile = new File(parentDir, "endpoints");
		// The files are passed in a fixed order: consumer, then message addressing, then provider,
		// each for HTTP, HTTPS and JMS.
		epManager.initializeFileStore(new File(parentFile, "consumerHTTP.cnf"),
				new File(parentFile, "consumerHTTPS.cnf"), new File(
						parentFile, "consumerJMS.cnf"), new File(parentFile,
						"messageAddressingHTTP.cnf"), new File(parentFile,
						"messageAddressingHTTPS.cnf"), new File(parentFile,
						"messageAddressingJMS.cnf"), new File(parentFile,
						"providerHTTP.cnf"), new File(parentFile,
						"providerHTTPS.cnf"), new File(parentFile,
						"providerJMS.cnf"));

		// When offline, only the file store is initialized and no JMS triggers are loaded.
		if (!offline) {
			List<IData> triggerDataArray = epManager.getEndpointTriggersAsData();
			// A null or empty trigger list simply skips loading.
			if (null != triggerDataArray && !triggerDataArray.isEmpty()) {
				Iterator<IData> j = triggerDataArray.iterator();
				while (j.hasNext()) {
					IData jmsEndpointTriggerAsData = j.next();
					try {
						// Each trigger is loaded on its own, with null as the first argument. A
						// failure is logged and the loop moves on, so one bad trigger does not
						// stop the others from loading.
						JMSTriggerFacade.dynamicallyLoadTrigger(null, jmsEndpointTriggerAsData);
					} catch (Exception ex) {
						JournalLogger.logError(2, 141, ex.toString());
					}
				}
			}
		}
	}

	/**
	 * The three typed getters below only fix the alias type and delegate to getEndpoint.
	 */
	public static WSEndpoint getConsumerEndpoint(WSEndpointManager epManager,
			String alias, TransportType transportType) throws Exception {
		return getEndpoint(epManager, alias, CONSUMER, transportType);
	}

	public static WSEndpoint getMessageAddressingEndpoint(
			WSEndpointManager epManager, String alias,
			TransportType transportType) throws Exception {
		return getEndpoint(epManager, alias, MESSAGE_ADDRESSING, transportType);
	}

	public static WSEndpoint getProviderEndpoint(WSEndpointManager epManager,
			String alias, TransportType transportType) throws Exception {
		return getEndpoint(epManager, alias, PROVIDER, transportType);
	}

	public static WSEndpoint getEndpoint(WSEndpointManager epManager,
			String alias, WSEndpointAliasType endpointType,
			TransportType transportType) throws Exception {

		// A null alias returns null without consulting the manager. endpointExists has no such
		// guard.
		if (alias == null) {
			return null;
		}

		// look up the endpoint
		WSEndpoint endpoint = epManager.getEndpoint(alias, endpointType,
				transportType);
		// A consumer, message addressing or provider endpoint that is found has its stored secrets
		// filled in. Which secrets are filled depends on the alias type, as
		// populateEndpointWithPasswords decides.
		if (null != endpoint
				&& (endpoint.isConsumerAlias()
						|| endpoint.isMessageAddressingAlias() || endpoint
							.isProviderAlias())) {
			populateEndpointWithPasswords(epManager, endpoint);
		}

		// Provider endpoints can carry response-to endpoints in their message addressing
		// properties. Each non-null one in that map also gets its passwords filled in, so the
		// returned provider holds them.
		if (endpoint != null && endpoint.isProviderAlias()) {
			MessageAddressingProperties messageAddressingProperties = endpoint
					.getMessageAddressingProperties();
			if (messageAddressingProperties != null) {
				Map<String, WSEndpoint> responseToMap = messageAddressingProperties
						.getResponseToMap();
				if (responseToMap != null && !responseToMap.isEmpty()) {
					Collection<WSEndpoint> addressingEndpoints = responseToMap
							.values();
					for (WSEndpoint addressingEndpoint : addressingEndpoints) {
						if (addressingEndpoint != null) {
							populateEndpointWithPasswords(epManager,
									addressingEndpoint);
						}
					}
				}
			}
		}
		// Null when no endpoint matches the alias, alias type and transport type.
		return endpoint;
	}

	/**
	 * Pure existence check. It never reads the password store, so nothing in the result is
	 * populated.
	 */
	public static boolean endpointExists(WSEndpointManager epManager,
			String alias, WSEndpointAliasType endpointType,
			TransportType transportType) {
		return epManager.getEndpoint(alias, endpointType, transportType) != null;
	}

	public static WSEndpoint[] listConsumerEndpoints(
			WSEndpointManager epManager, TransportType transportType)
			throws Exception {
		return listEndpoints(epManager, CONSUMER, transportType);
	}

	public static WSEndpoint[] listMessageAddressingEndpoints(
			WSEndpointManager epManager, TransportType transportType)
			throws Exception {
		return listEndpoints(epManager, MESSAGE_ADDRESSING, transportType);
	}

	public static WSEndpoint[] listProviderEndpoints(
			WSEndpointManager epManager, TransportType transportType)
			throws Exception {
		return listEndpoints(epManager, PROVIDER, transportType);
	}

	/**
	 * Makes the same call as listMessageAddressingEndpoints.
	 */
	public static WSEndpoint[] listMsgAddressingEndpoints(
			WSEndpointManager epManager, TransportType transportType)
			throws Exception {
		return listEndpoints(epManager, MESSAGE_ADDRESSING, transportType);
	}

	public static WSEndpoint[] listEndpoints(WSEndpointManager epManager,
			WSEndpointAliasType endpointType, TransportType transportType)
			throws Exception {
		WSEndpoint[] endpoints = epManager.listEndpoints(endpointType, transportType);
		// A null or empty array is returned unchanged. Only consumer and message addressing
		// entries are populated, so provider entries come back without their message Kerberos
		// password, unlike getEndpoint. The array entries must be non-null.
		if (endpoints != null && endpoints.length > 0) {
			for (WSEndpoint endpoint : endpoints) {
				if (endpoint.isConsumerAlias()
						|| endpoint.isMessageAddressingAlias()) {
					populateEndpointWithPasswords(epManager, endpoint);
				}
			}
		}
		return endpoints;
	}

	public static WSEndpoint addEndpoint(WSEndpointManager epManager,
			String alias, String oldAlias, String description,
			WSEndpointAliasType endpointType, TransportInfo tInfo,
			MessageInfo mInfo, MessageAddressingProperties messageAddressingProperties,
			ReliableMessagingConfiguration rmInfo, String executeACL)
			throws Exception {
		// Stays null unless the alias is being renamed. deletePasswords accepts null.
		WSEndpoint oldEndpoint = null;
		// A rename means oldAlias is non-null and differs from alias. The old endpoint is fetched
		// before the add so that its password handles can still be built afterwards.
		if (!(oldAlias == null || oldAlias.equals(alias))) {
			// determine if need to delete old passwords after add
			oldEndpoint = getEndpoint(epManager, oldAlias, endpointType,
					tInfo.getTransportType());
		}

		// A handle is only built for HTTP or HTTPS. The later store and remove calls that use it
		// run only under the same check, so a null handle never reaches the password manager.
		String transportPasswordHandle = null;
		// isHttpTransport tolerates a null tInfo, but tInfo.getTransportType() is called for
		// renames and whenever mInfo is given, so tInfo must be non-null in those cases.
		if (isHttpTransport(tInfo)) {
			// get the transport password handle
			transportPasswordHandle = generateTransportPasswordHandle(alias,
					endpointType, tInfo.getTransportType());
		} else if (isJMSTransportForWSProvider(tInfo, endpointType)) {
			// For a JMS provider, the trigger is registered through the facade before the endpoint
			// is added to the manager.
			JMSEndpointInfo jmsEndpointInfo = (JMSEndpointInfo) tInfo;
			JMSTriggerFacade.addWSProviderEndpoint(alias, jmsEndpointInfo);
		}

		String messagePasswordHandle = null;
		// The message handle is built only when message info is supplied.
		if (mInfo != null) {
			// get the message password handle
			messagePasswordHandle = generateMessagePasswordHandle(alias,
					endpointType, tInfo.getTransportType());
		}

		// add new endpoint
		WSEndpoint addedEndpoint = epManager.addEndpoint(alias, oldAlias,
				description, endpointType, tInfo, mInfo, messageAddressingProperties, rmInfo, executeACL);

		// Passwords are handled only when the manager returned an endpoint of one of the three
		// alias types.
		if (addedEndpoint != null
				&& (addedEndpoint.isConsumerAlias()
						|| addedEndpoint.isProviderAlias() || addedEndpoint
						.isMessageAddressingAlias())) {
			// aliases differ so delete old endpoint passwords
			if (oldAlias != null && !oldAlias.equals(alias)) {
				// The old alias's secrets are removed before the new ones are stored. Their
				// handles differ because the alias segment differs.
				deletePasswords(epManager, oldEndpoint);
			}

			// store the password for transport if specified and password
			// storage is on
			if (isHttpTransport(tInfo)) {
				// The cast is valid because isHttpTransport confirmed HTTP or HTTPS.
				HTTPTransportInfo httpTransportInfo = (HTTPTransportInfo) tInfo;
				// Both a user and a password are needed. The password is copied onto the returned
				// endpoint even when the store type is not PERSIST, so the caller always gets it
				// in memory.
				if (httpTransportInfo.getUser() != null
						&& httpTransportInfo.getPassword() != null) {
					if (WSEndpointManager.StoreType.PERSIST.equals(epManager
							.getStoreType())) {
						OutboundPasswordManager.storePassword(
								transportPasswordHandle, new WmSecureString(
										httpTransportInfo.getPassword()));
					}
					// set the password
					((HTTPTransportInfo) addedEndpoint.getTransportInfo())
							.setPassword(httpTransportInfo.getPassword());
				}

				// delete the password if storage is on and no password
				if (httpTransportInfo.getPassword() == null
						&& WSEndpointManager.StoreType.PERSIST
								.equals(epManager.getStoreType())) {
					// Clears any earlier stored secret when the new info has no password. For
					// example, user "svc" with a null password under PERSIST removes the handle. A
					// password with no user is neither stored nor removed, and it is not copied to
					// the returned endpoint.
					OutboundPasswordManager
							.removePassword(transportPasswordHandle);
				}
			}

			// The message-level password follows the same rules as the transport password, using
			// the message handle.
			if (mInfo != null) {
				// store the password for message info if specified and
				// password storage is on
				if (mInfo.getUser() != null && mInfo.getPassword() != null) {
					if (WSEndpointManager.StoreType.PERSIST.equals(epManager
							.getStoreType())) {
						OutboundPasswordManager.storePassword(
								messagePasswordHandle, new WmSecureString(
										mInfo.getPassword()));
					}
					// Sets the password on the returned endpoint's message info whether or not it
					// was persisted.
					addedEndpoint.getMessageInfo().setPassword(
							mInfo.getPassword());
				}

				// delete the password if storage is on and no password
				if (mInfo.getPassword() == null
						&& WSEndpointManager.StoreType.PERSIST
								.equals(epManager.getStoreType())) {
					// Removes the stored message password under PERSIST when none was given.
					OutboundPasswordManager
							.removePassword(messagePasswordHandle);
				}
			}
		}
		
		//store the client principal password into server
		String messageKrbPasswordHandle=null;
		// Both Kerberos handles start as null and only the branch taken below builds one.
		String transportKrbPasswordHandle=null;
       // Kerberos client passwords are handled only for consumers and providers. Message level
       // Kerberos takes priority: when mInfo is Kerberos, the transport level Kerberos password is
       // not stored in this call. A null mInfo is treated as not Kerberos.
       if (addedEndpoint != null
				&& (addedEndpoint.isConsumerAlias() || addedEndpoint
						.isProviderAlias())) {
	        /*
			 * Store the KRB password for message info if specified and password
			 * storage is on
			 */
				if (mInfo != null && mInfo.isKerberos()) {
					// The handle is built whenever message-level Kerberos is on, even if no client
					// password was supplied, so the removal below can use it.
					messageKrbPasswordHandle = generateMessageKrbClientPasswordHandle(
							alias, endpointType, tInfo.getTransportType());
					// A client password is stored under PERSIST and always copied onto the
					// returned endpoint.
					if (mInfo.getClientPrincipalPwd() != null) {
						if (WSEndpointManager.StoreType.PERSIST
								.equals(epManager.getStoreType())) {
							OutboundPasswordManager
									.storePassword(messageKrbPasswordHandle,
											new WmSecureString(mInfo
													.getClientPrincipalPwd()));
						}
						addedEndpoint.getMessageInfo().setClientPrincipalPwd(
								mInfo.getClientPrincipalPwd());
					}

					// delete the password if storage is on and no password
					if (mInfo.getClientPrincipalPwd() == null
							&& WSEndpointManager.StoreType.PERSIST
									.equals(epManager.getStoreType())) {
						// Under PERSIST, a missing client password removes any previously stored
						// one.
						OutboundPasswordManager
								.removePassword(messageKrbPasswordHandle);
					}
				} else if (isHttpTransport(tInfo)) {
					// This branch does not check httpTransportInfo.isKerberos(). So under PERSIST,
					// an HTTP consumer or provider with no client principal password has its
					// transport Kerberos handle removed.
					HTTPTransportInfo httpTransportInfo = (HTTPTransportInfo) tInfo;
					// The transport Kerberos handle is built from the new alias.
					transportKrbPasswordHandle = generateTransportKrbClientPasswordHandle(
							alias, endpointType, tInfo.getTransportType());
					// store the password for transport if specified and password
					// storage is on
					if (httpTransportInfo.getClientPrincipalPwd() != null) {
						// A transport client password is stored under PERSIST and copied onto the
						// returned endpoint's transport info.
						if (WSEndpointManager.StoreType.PERSIST
								.equals(epManager.getStoreType())) {
							OutboundPasswordManager.storePassword(
									transportKrbPasswordHandle, new WmSecureString(
											httpTransportInfo.getClientPrincipalPwd()));
						}
						// set the password
						((HTTPTransportInfo) addedEndpoint.getTransportInfo())
								.setClientPrincipalPwd(httpTransportInfo
										.getClientPrincipalPwd());
					}

					// delete the password if storage is on and no password
					if (httpTransportInfo.getClientPrincipalPwd() == null
							&& WSEndpointManager.StoreType.PERSIST
									.equals(epManager.getStoreType())) {
						// Removes the stored transport client password under PERSIST when none was
						// given.
						OutboundPasswordManager.removePassword(
								transportKrbPasswordHandle);
					}
				}
		}
		// A non-null oldAlias, which includes re-saving under the same alias, produces the
		// detailed audit entry. A null oldAlias produces the short one.
		if (AuditLogManager.isSecurityLogEnabled()) {
			if (oldAlias != null) {
				// The transport text is built from the data form of tInfo, which needs tInfo to be
				// non-null here.
				IData tData = tInfo.getAsData(endpointType);
				IDataCursor tDataCursor = tData.getCursor();
				// The transport password is removed from the data before it goes into the audit
				// text, along with the nested Kerberos "clientPassword". The message info part is
				// built by hand from named fields and includes no password.
				if (tDataCursor.first("password"))
					tDataCursor.delete();
				// The nested Kerberos settings are looked up by key, so the deletion just above
				// does not affect finding them.
				IData krbData = IDataUtil.getIData(tDataCursor, "kerberosSettingsTransport");
				if (krbData != null) {
					IDataCursor krbCursor = krbData.getCursor();
					if (krbCursor.first("clientPassword"))
						krbCursor.delete();
					// The inner cursor is released before the outer one.
					krbCursor.destroy();
				}
				tDataCursor.destroy();
				// The text snapshot is taken only after both password entries have been deleted.
				StringBuffer transportInfo = new StringBuffer(tData.toString());

				// For HTTP or HTTPS, the Kerberos flag is always appended. The other Kerberos
				// fields are appended only when non-null, and the client password is never
				// included.
				if (isHttpTransport(tInfo)) {
					HTTPTransportInfo httpTransportInfo = (HTTPTransportInfo) tInfo;
					transportInfo.append(" Set Kerberos Properties at transport level:").append(httpTransportInfo.isKerberos());
					if (httpTransportInfo.getJaasContext() != null)
						transportInfo.append(" JAAS Context at transport level:").append(httpTransportInfo.getJaasContext());
					if (httpTransportInfo.getClientPrincipal() != null)
						transportInfo.append(" Client Principal at transport level:").append(httpTransportInfo.getClientPrincipal());
					if (httpTransportInfo.getServicePrincipalName() != null)
						transportInfo.append(" Service Principal Name at transport level:").append(httpTransportInfo.getServicePrincipalName());
					if (httpTransportInfo.getServicePrincipalNameForm() != null)
						transportInfo.append(" Service Principal Name Form at transport level:").append(
								httpTransportInfo.getServicePrincipalNameForm());
				}
				// When mInfo is null, the message part of the audit text is left empty.
				StringBuffer messageInfo = new StringBuffer( 50);
				// Each message field is appended only when non-null, except the Kerberos flag,
				// which is always written.
				if (mInfo != null) {
				if (mInfo.getKeyStoreAlias() != null)
					messageInfo.append(" Server Private key KeyStore alias:").append(mInfo.getKeyStoreAlias());
				if (mInfo.getTrustStoreAlias() != null)
					messageInfo.append(" TrustStore alias:").append(mInfo.getTrustStoreAlias());
				if (mInfo.getUser() != null)
					messageInfo.append(" User Name:").append(mInfo.getUser());
				if (mInfo.getPartnerPublicKeyFileName() != null)
					messageInfo.append(" Partner Public Key File Name:").append( mInfo.getPartnerPublicKeyFileName());
				// Written unconditionally, so the message text is never empty when mInfo exists.
				messageInfo.append(" Set Kerberos Properties:").append(mInfo.isKerberos());
				if (mInfo.getJaasContext() != null)
					messageInfo.append(" JAAS Context:").append(mInfo.getJaasContext());
				if (mInfo.getClientPrincipal() != null)
					messageInfo.append(" Client Principal:").append(mInfo.getClientPrincipal());
				if (mInfo.getServicePrincipalName() != null)
					messageInfo.append(" Service Principal Name:").append(mInfo.getServicePrincipalName());
				if (mInfo.getServicePrincipalNameForm() != null)
					messageInfo.append(" Service Principal Name Form:").append(mInfo.getServicePrincipalNameForm());
				}
				
				// Three arguments go to the log: the alias, the transport text and the message
				// text, each wrapped in braces. For example, with a null mInfo the third argument
				// is " {  }".
				AuditLogManager.securityLog(secEventType, "138", SUCCESS,
						new Object[] { alias,
						" { " + transportInfo.toString() + " }",
						" { " + messageInfo.toString() + " }" });

			} else {
				// log the event
				AuditLogManager.securityLog(secEventType, "137", SUCCESS,
						new Object[] { alias });
			}
		}
		// Can be null if the manager added nothing. In that case no password was stored, but the
		// audit entry is still written.
		return addedEndpoint;
	}

	/**
	 * Example: alias "orders" gives "wm.is.admin.WSEndpoint.message." followed by the alias type's
	 * toString, a dot, the transport type's toString, a dot and "orders".
	 */
	private static String generateMessagePasswordHandle(String alias,
			WSEndpointAliasType aliasType, TransportType tranType) {
		return DEFAULT_MESSAGE_PASSWORD_HANDLE_PREFIX + aliasType.toString()
				+ "." + tranType.toString() + "." + alias;
	}

	/**
	 * Builds the same handle from the endpoint's own fields. The endpoint must have non-null
	 * transport info.
	 */
	private static String generateMessagePasswordHandle(WSEndpoint endpoint) {
		return generateMessagePasswordHandle(endpoint.getAliasName(),
				endpoint.getAliasType(), endpoint.getTransportInfo()
						.getTransportType());
	}

	/**
	 * Same layout as the message handle, under the transport prefix. Renaming an alias changes the
	 * handle, which is why addEndpoint removes the old one.
	 */
	private static String generateTransportPasswordHandle(String alias,
			WSEndpointAliasType aliasType, TransportType tranType) {
		return DEFAULT_TRANSPORT_PASSWORD_HANDLE_PREFIX + aliasType.toString()
				+ "." + tranType.toString() + "." + alias;
	}

	/**
	 * Endpoint form. It requires non-null transport info.
	 */
	private static String generateTransportPasswordHandle(WSEndpoint endpoint) {
		return generateTransportPasswordHandle(endpoint.getAliasName(),
				endpoint.getAliasType(), endpoint.getTransportInfo()
						.getTransportType());
	}

	/**
	 * Message Kerberos handle with the same alias type, transport type and alias suffix.
	 */
	private static String generateMessageKrbClientPasswordHandle(String alias,
			WSEndpointAliasType aliasType, TransportType tranType) {
		return DEFAULT_MESSAGE_KRB_CLIENT_PWD_HANDLE_PREFIX
				+ aliasType.toString() + "." + tranType.toString() + "."
				+ alias;
	}

	/**
	 * Endpoint form. It requires non-null transport info.
	 */
	private static String generateMessageKrbClientPasswordHandle(
			WSEndpoint endpoint) {
		return generateMessageKrbClientPasswordHandle(endpoint.getAliasName(),
				endpoint.getAliasType(), endpoint.getTransportInfo()
						.getTransportType());
	}
	
	/**
	 * Transport Kerberos handle with the same suffix layout.
	 */
	private static String generateTransportKrbClientPasswordHandle(String alias,
			WSEndpointAliasType aliasType, TransportType tranType) {
		return DEFAULT_Transport_KRB_CLIENT_PWD_HANDLE_PREFIX
				+ aliasType.toString() + "." + tranType.toString() + "."
				+ alias;
	}

	/**
	 * Endpoint form. It requires non-null transport info.
	 */
	private static String generateTransportKrbClientPasswordHandle(
			WSEndpoint endpoint) {
		return generateTransportKrbClientPasswordHandle(endpoint.getAliasName(),
				endpoint.getAliasType(), endpoint.getTransportInfo()
						.getTransportType());
	}

	public static boolean deleteEndpoint(WSEndpointManager epManager,
			String alias, WSEndpointAliasType endpointType,
			TransportType transportType) throws Exception {
		// The JMS trigger of a provider is removed before the endpoint itself. Both values are
		// compared by reference.
		if (transportType == TransportInfo.JMS
				&& endpointType == WSEndpointAliasType.PROVIDER) {
			JMSTriggerFacade.deleteWSEndpointTrigger(alias);
		}

		// delete the endpoint
		WSEndpoint deletedEndpoint = epManager.deleteEndpoint(alias,
				endpointType, transportType);

		// delete the associated passwords
		deletePasswords(epManager, deletedEndpoint);

		// The deletion event is logged whenever security logging is on, whether or not an endpoint
		// was removed.
		if (AuditLogManager.isSecurityLogEnabled()) {
			// log the event
			AuditLogManager.securityLog(secEventType, "139", SUCCESS,
					new Object[] { alias });
		}

		// True only when an endpoint was actually removed.
		return deletedEndpoint != null;
	}

	private static void deletePasswords(WSEndpointManager epManager,
			WSEndpoint deletedEndpoint) throws Exception {

		// Plain transport and message passwords are removed only for consumer and message
		// addressing endpoints.
		if (null != deletedEndpoint
				&& (deletedEndpoint.isConsumerAlias() || deletedEndpoint
						.isMessageAddressingAlias())) {
			String passwordHandle = null;
			// remove any associated passwords
			if (deletedEndpoint.getTransportInfo() != null
					&& WSEndpointManager.StoreType.PERSIST.equals(epManager
							.getStoreType())) {
				// Removed whenever transport info exists under PERSIST, whatever the transport
				// type and whether or not a password was ever stored.
				passwordHandle = generateTransportPasswordHandle(deletedEndpoint);
				OutboundPasswordManager.removePassword(passwordHandle);
			}

			if (deletedEndpoint.getMessageInfo() != null
					&& WSEndpointManager.StoreType.PERSIST.equals(epManager
							.getStoreType())) {
				// The message password handle is likewise removed whenever message info exists
				// under PERSIST.
				passwordHandle = generateMessagePasswordHandle(deletedEndpoint);
				OutboundPasswordManager.removePassword(passwordHandle);
			}
		}
		
		//remove Kerberos password store in the server. 
        if (null != deletedEndpoint
                && (deletedEndpoint.isConsumerAlias() || deletedEndpoint.isProviderAlias())) {
        	
	        // Kerberos handles are removed for consumers and providers.
	        String passwordHandle = null;
	        //remove message level password handle
	        if ( (null != deletedEndpoint.getMessageInfo()) 
	        		&& ( deletedEndpoint.getMessageInfo().isKerberos() )
	        		&& (WSEndpointManager.StoreType.PERSIST.equals(epManager.getStoreType()))) {
	        	// The message Kerberos handle is removed only when the stored message info has
	        	// Kerberos on.
	        	passwordHandle = generateMessageKrbClientPasswordHandle(deletedEndpoint);
	        	OutboundPasswordManager.removePassword(passwordHandle);
	        }	  
	        
	        //remove transport level password handle
	        if ((null !=deletedEndpoint.getTransportInfo() ) && deletedEndpoint.isConsumerAlias()
	                && (deletedEndpoint.getTransportInfo().isTransportTypeHTTP() ||
	                        deletedEndpoint.getTransportInfo().isTransportTypeHTTPS() )) {
	        	// The transport Kerberos handle is removed only for HTTP or HTTPS consumers whose
	        	// transport has Kerberos on.
	        	HTTPTransportInfo httpTransportInfo = (HTTPTransportInfo) deletedEndpoint.getTransportInfo();
	        	if ((httpTransportInfo.isKerberos()) && 
	        		(WSEndpointManager.StoreType.PERSIST.equals(epManager.getStoreType()))) {
	        		passwordHandle = generateTransportKrbClientPasswordHandle(deletedEndpoint);
		        	OutboundPasswordManager.removePassword(passwordHandle);
		        }
	       }
        }
	}
	
	// Returns the configured endpoint as IData
	public static IData getEndpointAsIData(WSEndpoint endpoint,
			boolean isOffline) {
		// A null endpoint yields an empty IData rather than null.
		IData endpointData = IDataFactory.create();
		if (endpoint == null)
			return endpointData;

		IDataCursor endpC = endpointData.getCursor();
		// insertAfter adds the entries in the order written, so alias, description and aliasType
		// come first.
		endpC.insertAfter("alias", endpoint.getAliasName());
		endpC.insertAfter("description", endpoint.getDescription());
		endpC.insertAfter("aliasType", endpoint.getAliasType());
		if (endpoint.getTransportInfo() != null) {
			TransportInfo transportInfo = (TransportInfo) endpoint
					.getTransportInfo();
			IData transportInfoData = transportInfo.getAsData(endpoint
					.getAliasType());

			if (transportInfo.isTransportTypeHTTP()
					|| transportInfo.isTransportTypeHTTPS()) {
				// add the alias to the transport info but hide the password
				String pwd = ((HTTPTransportInfo) transportInfo).getPassword();
				// Masking applies only to a password with non-whitespace content. A blank or
				// whitespace-only password is left as it is, and no handle is added.
				if (pwd != null && pwd.trim().length() != 0) {
					IDataCursor transportInfoDataCursor = transportInfoData
							.getCursor();

					// add the handle name
					IDataUtil.put(transportInfoDataCursor,
							"handle",
							generateTransportPasswordHandle(endpoint));

					// hide the password
					transportInfoDataCursor.first("password");
					// first places the cursor on the password entry, and setValue then overwrites
					// it with the mask.
					transportInfoDataCursor.setValue(PASSWORD_STRING);
					transportInfoDataCursor.destroy();
				}
				String clntPrncplPwd = ((HTTPTransportInfo) transportInfo)
						.getClientPrincipalPwd();
				// Uses isEmpty without trimming. For example, a client password of "  " is masked
				// here, while a password of "  " is not masked above.
				if(null != clntPrncplPwd && !clntPrncplPwd.isEmpty()){
					IDataMap transportInfoMap = new IDataMap(transportInfoData);
			        // The handle and the mask are written into the kerberosSettingsTransport
			        // sub-document through IDataMap wrappers.
			        IDataMap kerberosMap = new IDataMap (transportInfoMap.getAsIData("kerberosSettingsTransport"));
			        kerberosMap.put("transportKrbHandle",
			        		generateTransportKrbClientPasswordHandle(endpoint));
			        kerberosMap.put("clientPassword", PASSWORD_STRING);
				}
			}
			// JMS settings are added according to the alias type. A failure is logged with the
			// alias, and the endpoint data is still returned without those settings.
			if (transportInfo.isTransportTypeJMS()) {
				// add the JMS listener or sender settings to the transport info
				if (endpoint.isProviderAlias()) {
					try {
						addJMSProviderInfo(transportInfoData, isOffline);
					} catch (Exception ex) {
						JournalLogger.logError(1, 141,
								endpoint.getAliasName(), ex.toString());
					}
				} else {
					try {
						addJMSConsumerInfo(transportInfoData, isOffline);
					} catch (Exception ex) {
						JournalLogger.logError(1, 141,
								endpoint.getAliasName(), ex.toString());
					}
				}
			}
			// A transportInfo entry is always present, as an empty IData when the endpoint has no
			// transport info.
			endpC.insertAfter("transportInfo", transportInfoData);
		} else {
			endpC.insertAfter("transportInfo", IDataFactory.create());
		}

		// add message info but hide the passwords
		MessageInfo messageInfo = endpoint.getMessageInfo();
		// Unlike transportInfo, the messageInfo entry is added only when message info exists.
		if (messageInfo != null) {
			IData messageInfoData = messageInfo.getAsData(endpoint
					.getAliasType());

			// add the alias to the message info but hide the password
			String pwd = messageInfo.getPassword();
			// The same non-blank rule as for the transport password decides whether the handle is
			// added and the password masked.
			if (pwd != null && pwd.trim().length() != 0) {
				IDataCursor messageInfoDataCursor = messageInfoData.getCursor();

				// add the handle name
				IDataUtil.put(messageInfoDataCursor, "handle",
						generateMessagePasswordHandle(endpoint));

				// hide the password
				messageInfoDataCursor.first("password");
				// Overwrites the password entry that first located.
				messageInfoDataCursor.setValue(PASSWORD_STRING);
				messageInfoDataCursor.destroy();
			}
			
			String clntPrncplPwd = messageInfo
					.getClientPrincipalPwd();
			// The same isEmpty rule as for the transport client password, applied to the
			// kerberosSettings sub-document.
			if(null !=  clntPrncplPwd && ! clntPrncplPwd.isEmpty()){
				IDataMap messageInfoMap = new IDataMap(
						messageInfoData);
		        IDataMap kerberosMap = new IDataMap (messageInfoMap.getAsIData("kerberosSettings"));
		        kerberosMap.put("msgKrbHandle",
		        		generateMessageKrbClientPasswordHandle(endpoint));
		        kerberosMap.put("clientPassword", PASSWORD_STRING);
			}
			endpC.insertAfter("messageInfo", messageInfoData);
		}

		MessageAddressingProperties messageAddressingProperties = endpoint
				.getMessageAddressingProperties();
		// Message addressing and reliable messaging entries are added only when configured.
		if (messageAddressingProperties != null) {
			endpC.insertAfter("messageAddressingProperties",
					messageAddressingProperties.getAsData(endpoint
							.getAliasType()));
		}

		ReliableMessagingConfiguration reliableMessagingProperties = endpoint
				.getReliableMessagingConfiguration();
		if (reliableMessagingProperties != null) {
			endpC.insertAfter("reliableMessagingProperties",
					reliableMessagingProperties.getIData());
		}

		// executeACL is included only for consumer aliases.
		if (endpoint.getAliasType() == WSEndpointAliasType.CONSUMER) {
			endpC.insertAfter("executeACL", endpoint.getExecuteACL());
		}

		endpC.destroy();
		return endpointData;
	}

	/**
	 * Passes the trigger data straight to the manager and does nothing else.
	 */
	public static void updateJMSEndpointInfo(WSEndpointManager epManager,
			String alias, IData endpointTriggerData) {
		epManager.updateJMSEndpointTrigger(alias, endpointTriggerData);
	}

	/**
	 * Adds a wsdlInfo entry built from the provider's JMS listener settings. JMSEndpointInfo is
	 * constructed from the data even when offline, but the entry is added only when online.
	 */
	private static void addJMSProviderInfo(IData transportInfoData,
			boolean isOffline) throws Exception {

		if (transportInfoData != null) {
			JMSEndpointInfo endpointTransportInfo = new JMSEndpointInfo(
					transportInfoData);
			if (!isOffline) {
				// get the WSDL settings
				JMSTransportListenerInfo transportInfo = new JMSTransportListenerInfo(
						endpointTransportInfo);
				IDataCursor ic = transportInfoData.getCursor();
				IDataUtil.put(ic, "wsdlInfo",
						transportInfo.getSettingsAsData());
				ic.destroy();
			}
		}
	}

	/**
	 * Consumer counterpart. It adds a settingsInfo entry from the JMS sender settings, and only
	 * when online.
	 */
	private static void addJMSConsumerInfo(IData transportInfoData,
			boolean isOffline) throws Exception {

		if (transportInfoData != null) {
			JMSEndpointInfo endpointTransportInfo = new JMSEndpointInfo(
					transportInfoData);
			if (!isOffline) {
				// get the transport sender settings
				JMSTransportSenderInfo transportInfo = new JMSTransportSenderInfo(
						endpointTransportInfo);
				IDataCursor ic = transportInfoData.getCursor();
				IDataUtil.put(ic, "settingsInfo",
						transportInfo.getSettingsAsData());
				ic.destroy();
			}
		}
	}

	/**
	 * Fills secrets into the endpoint in place, and only under PERSIST. The transport password
	 * goes to consumer and message addressing endpoints on HTTP or HTTPS. The transport Kerberos
	 * password goes to Kerberos HTTP or HTTPS consumers. The message password goes to consumer and
	 * message addressing endpoints, and the message Kerberos password to consumers and providers.
	 */
	private static void populateEndpointWithPasswords(
			WSEndpointManager epManager, WSEndpoint endpoint)
			throws PasswordManagerException {
		if (null != endpoint) {
			TransportInfo transportInfo = (TransportInfo) endpoint
					.getTransportInfo();
			if ((endpoint.isConsumerAlias() || endpoint
					.isMessageAddressingAlias())
					&& (transportInfo != null)
					&& (transportInfo.isTransportTypeHTTP() || transportInfo
							.isTransportTypeHTTPS())) {
				HTTPTransportInfo httpTransportInfo = (HTTPTransportInfo) transportInfo;
				String user = httpTransportInfo.getUser();
				String passwordStriing = httpTransportInfo.getPassword();
				// Plain passwords are fetched only when a user is set and no password is present
				// yet. For example, user "svc" with a null password under PERSIST picks up the
				// stored value. A handle with no stored value leaves the password null.
				if (user != null
						&& passwordStriing == null
						&& WSEndpointManager.StoreType.PERSIST
								.equals(epManager.getStoreType())) {
					String passwordHandle = generateTransportPasswordHandle(endpoint);
					WmSecureString password = OutboundPasswordManager
							.retrievePassword(passwordHandle);
					if (password != null) {
						httpTransportInfo.setPassword(password.toString());
					}
				}
				
				//retrieve client principal password.
				if (null != transportInfo
						&& endpoint.isConsumerAlias()
						&& ((HTTPTransportInfo)transportInfo).isKerberos()
						&& WSEndpointManager.StoreType.PERSIST
						.equals(epManager.getStoreType())) {
					// The client password is retrieved even if one is already set, and a stored
					// value overwrites it.
					String passwordHandle = generateTransportKrbClientPasswordHandle(endpoint);
					WmSecureString clientPrincipalPwd = OutboundPasswordManager
							.retrievePassword(passwordHandle);
					if (clientPrincipalPwd != null) {
						((HTTPTransportInfo)transportInfo).setClientPrincipalPwd(clientPrincipalPwd
								.toString());
					}
				}
			}

			// The message password is fetched only when a user is set and no password is present.
			MessageInfo messageInfo = (MessageInfo) endpoint.getMessageInfo();
			if ((endpoint.isConsumerAlias() || endpoint
					.isMessageAddressingAlias())
					&& messageInfo != null
					&& messageInfo.getUser() != null
					&& messageInfo.getPassword() == null
					&& WSEndpointManager.StoreType.PERSIST.equals(epManager
							.getStoreType())) {
				String passwordHandle = generateMessagePasswordHandle(endpoint);
				WmSecureString password = OutboundPasswordManager
						.retrievePassword(passwordHandle);
				if (password != null) {
					messageInfo.setPassword(password.toString());
				}
			}

			// The message Kerberos client password is retrieved for consumers and providers
			// whenever Kerberos is on, overwriting any current value when one is stored.
			if ( (null != messageInfo) 
	        		&& ( messageInfo.isKerberos() )
	        		&& (endpoint.isConsumerAlias() || endpoint
							.isProviderAlias())
					&& (WSEndpointManager.StoreType.PERSIST.equals(epManager
							.getStoreType()))) {
				String passwordHandle = generateMessageKrbClientPasswordHandle(endpoint);
				WmSecureString clientPrincipalPwd = OutboundPasswordManager
						.retrievePassword(passwordHandle);
				if (clientPrincipalPwd != null) {
					messageInfo.setClientPrincipalPwd(clientPrincipalPwd.toString());
				}
			}
		}
	}

	/**
	 * Finds every web service descriptor in the current namespace with a binder whose port alias,
	 * or its default, equals alias and whose transport type equals transport ignoring case, and
	 * then redeploys each one.
	 */
	public static void redeployWSD(final String alias, final String transport) {
		// These copies are what the anonymous filter below reads.
		final String falias = alias;
		final String ftransport = transport;

		Namespace ns = Namespace.current();
		Interface root = (Interface) ns.getRootNode();
		List<NSNode> visitor = new LinkedList<NSNode>(); // gather answers here
		InterfaceFilter filter = new InterfaceFilter() {

			// Descends into every interface, so the whole namespace is searched.
			public boolean recurse(final Interface inf) {
				return true;
			}

			public boolean include(NSNode node) {
				boolean retval = false;
				// Only web service descriptor nodes can match.
				if (node.getNodeTypeObj().equals(NSWSDescriptor.TYPE)) {
					NSWSDescriptor desc = (NSWSDescriptor) node;
					WSBinder[] binders = desc.getBinders();
					// The loop stops at the first matching binder. The alias is compared
					// case-sensitively and the transport is not, so "http" matches a binder
					// transport of "HTTP".
					for (int i = 0; i < binders.length && !retval; i++) {
						if (falias.equals(binders[i]
								.getPortAliasOrDefault(desc))
								&& ftransport.equalsIgnoreCase(binders[i]
										.getTransportType())) {
							retval = true;
						}
					}
				}
				return retval;
			}
		};

		// Walks the tree from the root and collects the matching nodes into visitor.
		root.gatherNodes(filter, visitor);

		Iterator<NSNode> i = visitor.iterator();
		while (i.hasNext()) {
			// Each descriptor is deployed on its own. A ServiceException is logged to both logs
			// and the loop continues with the rest. The cast holds because the filter includes
			// only descriptor nodes.
			try {
				WSStackDeploymentUtils
						.deployWSDToAxis((NSWSDescriptor) (i.next()));
			} catch (ServiceException e) {
				Server.logError(e);
				JournalLogger.logError(9998, 141, e.getMessage());
			}
		}

	}

	/**
	 * False for a null transport, so callers can pass tInfo without a null check.
	 */
	private static boolean isHttpTransport(TransportInfo transportInfo) {
		return ( null != transportInfo) && ((transportInfo.isTransportTypeHTTP() || transportInfo
				.isTransportTypeHTTPS()));
	}

	/**
	 * True only for a non-null JMS transport on a provider alias. It selects the trigger
	 * registration in addEndpoint.
	 */
	private static boolean isJMSTransportForWSProvider(
			TransportInfo transportInfo, WSEndpointAliasType endpointType) {
		return (transportInfo != null
				&& transportInfo.isTransportTypeJMS() && endpointType == WSEndpointAliasType.PROVIDER);
	}
}
