/*
 * Models one endpoint alias as an immutable record of name, type and ACL plus four optional
 * settings objects, and converts it to and from an IData. fromData and getAsData mirror each
 * other: getAsData writes each settings block as a copy, and create reads those keys back, picking
 * the transport subclass from the "transportType" key. The nested Settings classes wrap an IData
 * that stays live, so setPassword and setClientPrincipalPwd change the document the settings were
 * built on. getAsData and getSettingsAsData hand out deep copies.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ServerException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A web service endpoint alias: its name, description, alias type (provider, consumer or message
 * addressing), transport settings (HTTP, HTTPS or JMS), message (WS-Security) settings, message
 * addressing properties, reliable messaging settings and execute ACL.
 */
public class WSEndpoint {

	public enum WSEndpointAliasType {
		PROVIDER, CONSUMER, MESSAGE_ADDRESSING
	}

	public static final WSEndpointAliasType PROVIDER = WSEndpointAliasType.PROVIDER;
	public static final WSEndpointAliasType CONSUMER = WSEndpointAliasType.CONSUMER;
	public static final WSEndpointAliasType MESSAGE_ADDRESSING = WSEndpointAliasType.MESSAGE_ADDRESSING;

	private final String aliasName;
	private final String description;
	private final WSEndpointAliasType aliasType;
	private final TransportInfo transportInfo;
	private final MessageInfo messageInfo;
	private final MessageAddressingProperties messageAddressingProperties;
	private final ReliableMessagingConfiguration reliableMessagingConfiguration;
	private final String executeACL;

	public WSEndpoint(String aliasName, String description, WSEndpointAliasType aliasType, TransportInfo transportInfo,
			MessageInfo messageInfo, MessageAddressingProperties messageAddressingProperties,
			ReliableMessagingConfiguration reliableMessagingConfiguration, String executeACL) {
		this.aliasName = aliasName;
		this.description = description;
		this.aliasType = aliasType;
		this.transportInfo = transportInfo;
		this.messageInfo = messageInfo;
		this.messageAddressingProperties = messageAddressingProperties;
		this.reliableMessagingConfiguration = reliableMessagingConfiguration;
		this.executeACL = executeACL;
	}

	/** An endpoint as getAsData gives it. */
	public static WSEndpoint create(IData data) {
		// Turns the checked ServerException of fromData into an unchecked IllegalStateException.
		// In the shown code that exception comes only from a bad response endpoint transport type.
		try {
			return fromData(data);
		} catch (ServerException e) {
			throw new IllegalStateException(e);
		}
	}

	private static WSEndpoint fromData(IData data) throws ServerException {
		IDataCursor c = data.getCursor();
		// The alias type must be the exact name of a constant such as "PROVIDER", since valueOf is
		// case-sensitive.
		WSEndpointAliasType type = WSEndpointAliasType.valueOf(IDataUtil.getString(c, "aliasType"));
		IData t = IDataUtil.getIData(c, "transportInfo");
		IData m = IDataUtil.getIData(c, "messageInfo");
		IData ma = IDataUtil.getIData(c, "messageAddressingProperties");
		IData rm = IDataUtil.getIData(c, "reliableMessagingConfiguration");
		// A missing transportInfo still yields settings, because TransportInfo.create(null) builds
		// empty HTTP settings. The other three blocks stay null when absent, and message info and
		// addressing properties receive the alias type read above.
		WSEndpoint endpoint = new WSEndpoint(IDataUtil.getString(c, "aliasName"), IDataUtil.getString(c, "description"), type,
				TransportInfo.create(t), m == null ? null : new MessageInfo(m, type),
				ma == null ? null : new MessageAddressingProperties(ma, type),
				rm == null ? null : new ReliableMessagingConfiguration(rm), IDataUtil.getString(c, "executeACL"));
		c.destroy();
		return endpoint;
	}

	public IData getAsData() {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		IDataUtil.put(c, "aliasName", aliasName);
		IDataUtil.put(c, "description", description);
		// Stored by enum name, so the valueOf in fromData can read it back.
		IDataUtil.put(c, "aliasType", aliasType.name());
		IDataUtil.put(c, "executeACL", executeACL);
		// Absent blocks are left out of the document rather than written as null, so fromData sees
		// them as missing.
		if (transportInfo != null) {
			IDataUtil.put(c, "transportInfo", transportInfo.getAsData(aliasType));
		}
		if (messageInfo != null) {
			IDataUtil.put(c, "messageInfo", messageInfo.getAsData(aliasType));
		}
		if (messageAddressingProperties != null) {
			IDataUtil.put(c, "messageAddressingProperties", messageAddressingProperties.getAsData(aliasType));
		}
		if (reliableMessagingConfiguration != null) {
			IDataUtil.put(c, "reliableMessagingConfiguration", reliableMessagingConfiguration.getAsData());
		}
		c.destroy();
		return data;
	}

	public String getAliasName() {
		return aliasName;
	}

	public String getDescription() {
		return description;
	}

	public WSEndpointAliasType getAliasType() {
		return aliasType;
	}

	public boolean isConsumerAlias() {
		return aliasType == WSEndpointAliasType.CONSUMER;
	}

	public boolean isProviderAlias() {
		return aliasType == WSEndpointAliasType.PROVIDER;
	}

	public boolean isMessageAddressingAlias() {
		return aliasType == WSEndpointAliasType.MESSAGE_ADDRESSING;
	}

	public TransportInfo getTransportInfo() {
		return transportInfo;
	}

	public HTTPTransportInfo getHTTPTransportInfo() {
		// Also returns HTTPS settings, since HTTPSTransportInfo extends HTTPTransportInfo.
		return transportInfo instanceof HTTPTransportInfo ? (HTTPTransportInfo) transportInfo : null;
	}

	public HTTPSTransportInfo getHTTPSTransportInfo() {
		return transportInfo instanceof HTTPSTransportInfo ? (HTTPSTransportInfo) transportInfo : null;
	}

	public JMSEndpointInfo getJMSEndpointInfo() {
		return transportInfo instanceof JMSEndpointInfo ? (JMSEndpointInfo) transportInfo : null;
	}

	public MessageInfo getMessageInfo() {
		return messageInfo;
	}

	public MessageAddressingProperties getMessageAddressingProperties() {
		return messageAddressingProperties;
	}

	public ReliableMessagingConfiguration getReliableMessagingConfiguration() {
		return reliableMessagingConfiguration;
	}

	public String getExecuteACL() {
		return executeACL;
	}

	/**
	 * Settings kept as named values.
	 */
	public abstract static class Settings {

		/**
		 * The live document. get and set work on it directly, never on a copy.
		 */
		protected final IData data;

		protected Settings(IData data) {
			this.data = data == null ? IDataFactory.create() : data;
		}

		protected String get(String key) {
			IDataCursor c = data.getCursor();
			// Any value type is accepted and turned into text through toString; a stored Integer
			// 8080 comes back as "8080".
			Object value = c.first(key) ? c.getValue() : null;
			c.destroy();
			return value == null ? null : value.toString();
		}

		protected void set(String key, Object value) {
			IDataCursor c = data.getCursor();
			IDataUtil.put(c, key, value);
			c.destroy();
		}

		/** The settings as the alias type shows them (a copy). */
		public IData getAsData(WSEndpointAliasType aliasType) {
			return copy(data);
		}

		public IData getSettingsAsData() {
			return copy(data);
		}

		public String getUser() {
			return get("user");
		}

		public String getPassword() {
			return get("password");
		}

		/**
		 * Writes into the live document. WSEndpointManager hands out endpoints built from copies,
		 * so this does not reach its store.
		 */
		public void setPassword(String password) {
			set("password", password);
		}

		public boolean isKerberos() {
			// kerberosValue maps an empty jaasContext to null, so an empty entry does not turn
			// Kerberos on.
			return getJaasContext() != null;
		}

		/**
		 * Lets subclasses change the key of the Kerberos block: base settings read
		 * "kerberosSettings", while transport settings read "kerberosSettingsTransport".
		 */
		protected String kerberosSuffix() {
			return "";
		}

		private String kerberos(String key) {
			IDataCursor c = data.getCursor();
			IData kerberos = IDataUtil.getIData(c, "kerberosSettings" + kerberosSuffix());
			c.destroy();
			return kerberos == null ? null : kerberosValue(kerberos, key);
		}

		private static String kerberosValue(IData kerberos, String key) {
			IDataCursor c = kerberos.getCursor();
			String value = IDataUtil.getString(c, key);
			c.destroy();
			// Empty strings count as unset, so every Kerberos getter gives null for both a missing
			// value and "".
			return value == null || value.isEmpty() ? null : value;
		}

		public String getJaasContext() {
			return kerberos("jaasContext");
		}

		public String getClientPrincipal() {
			return kerberos("clientPrincipal");
		}

		public String getClientPrincipalPwd() {
			return kerberos("clientPassword");
		}

		public void setClientPrincipalPwd(String password) {
			IDataCursor c = data.getCursor();
			IData kerberos = IDataUtil.getIData(c, "kerberosSettings" + kerberosSuffix());
			// Creates the Kerberos block on first use and puts it into the settings before
			// writing, so the password lands in the live document either way.
			if (kerberos == null) {
				kerberos = IDataFactory.create();
				IDataUtil.put(c, "kerberosSettings" + kerberosSuffix(), kerberos);
			}
			c.destroy();
			IDataCursor k = kerberos.getCursor();
			IDataUtil.put(k, "clientPassword", password);
			k.destroy();
		}

		public String getServicePrincipalName() {
			return kerberos("servicePrincipalName");
		}

		public String getServicePrincipalNameForm() {
			return kerberos("servicePrincipalNameForm");
		}

		@Override
		public String toString() {
			return String.valueOf(data);
		}
	}

	/**
	 * The transport settings of an endpoint.
	 */
	public abstract static class TransportInfo extends Settings {

		public enum TransportType {
			HTTP, HTTPS, JMS
		}

		public static final TransportType HTTP = TransportType.HTTP;
		public static final TransportType HTTPS = TransportType.HTTPS;
		public static final TransportType JMS = TransportType.JMS;

		private final TransportType transportType;

		protected TransportInfo(IData data, TransportType transportType) {
			super(data);
			this.transportType = transportType;
		}

		static TransportInfo create(IData data) {
			// A null document is allowed and falls through to HTTP with empty settings.
			IDataCursor c = data == null ? null : data.getCursor();
			String type = c == null ? null : IDataUtil.getString(c, "transportType");
			if (c != null) {
				c.destroy();
			}
			if ("HTTPS".equals(type)) {
				return new HTTPSTransportInfo(data);
			}
			// Only the exact strings "HTTPS" and "JMS" choose those types. Anything else,
			// including null or "https", gives HTTP.
			return "JMS".equals(type) ? new JMSEndpointInfo(data) : new HTTPTransportInfo(data);
		}

		public TransportType getTransportType() {
			return transportType;
		}

		public boolean isTransportTypeHTTP() {
			return transportType == TransportType.HTTP;
		}

		public boolean isTransportTypeHTTPS() {
			return transportType == TransportType.HTTPS;
		}

		public boolean isTransportTypeJMS() {
			return transportType == TransportType.JMS;
		}

		@Override
		protected String kerberosSuffix() {
			return "Transport";
		}

		@Override
		public IData getAsData(WSEndpointAliasType aliasType) {
			// The copy gains a "transportType" entry, so create picks the same subclass when the
			// data is read back.
			IData copy = super.getAsData(aliasType);
			IDataCursor c = copy.getCursor();
			IDataUtil.put(c, "transportType", transportType.name());
			c.destroy();
			return copy;
		}
	}

	/** HTTP transport settings: host, port, user, password, authentication type. */
	public static class HTTPTransportInfo extends TransportInfo {

		public HTTPTransportInfo(IData data) {
			// Delegates to the protected constructor, which HTTPSTransportInfo uses to pass its
			// own type.
			this(data, TransportType.HTTP);
		}

		protected HTTPTransportInfo(IData data, TransportType type) {
			super(data, type);
		}
	}

	/** HTTPS transport settings: those of HTTP and the keystore, key and truststore aliases. */
	public static class HTTPSTransportInfo extends HTTPTransportInfo {

		public HTTPSTransportInfo(IData data) {
			super(data, TransportType.HTTPS);
		}
	}

	/** JMS transport settings: connection alias, destinations, delivery settings. */
	public static class JMSEndpointInfo extends TransportInfo {

		public JMSEndpointInfo(IData data) {
			super(data, TransportType.JMS);
		}

		public String getConnectionAliasName() {
			return get("connectionAliasName");
		}
	}

	/** The message (WS-Security) settings of an endpoint. */
	public static class MessageInfo extends Settings {

		private final WSEndpointAliasType aliasType;

		public MessageInfo(IData data, WSEndpointAliasType aliasType) {
			super(data);
			this.aliasType = aliasType;
		}

		public WSEndpointAliasType getAliasType() {
			return aliasType;
		}

		public String getKeyStoreAlias() {
			return get("keyStoreAlias");
		}

		public String getTrustStoreAlias() {
			return get("trustStoreAlias");
		}

		public String getPartnerPublicKeyFileName() {
			return get("partnerPublicKeyFileName");
		}
	}

	/**
	 * The WS-Addressing properties of an endpoint: the to, from, reply-to and fault-to endpoint
	 * references, and the message addressing endpoints responses go to, by address.
	 */
	public static class MessageAddressingProperties extends Settings {

		private final WSEndpointAliasType aliasType;

		public MessageAddressingProperties(IData data, WSEndpointAliasType aliasType) throws ServerException {
			super(data);
			this.aliasType = aliasType;
			// Reads through this.data, which the super constructor has already replaced with an
			// empty document when data was null.
			IDataCursor c = this.data.getCursor();
			IData[] responseTo = IDataUtil.getIDataArray(c, "responseToMap");
			c.destroy();
			for (IData entry : responseTo == null ? new IData[0] : responseTo) {
				IDataCursor e = entry.getCursor();
				String transportType = IDataUtil.getString(e, "transportType");
				e.destroy();
				try {
					// valueOf throws both for an unknown name and for null, and both are caught.
					// Each response entry must name HTTP, HTTPS or JMS exactly, or the whole
					// object is refused.
					TransportInfo.TransportType.valueOf(transportType);
				} catch (RuntimeException ex) {
					throw new ServerException("Invalid transport type of a response endpoint: " + transportType);
				}
			}
		}

		private EndpointReference reference(String key) {
			IDataCursor c = data.getCursor();
			IData reference = IDataUtil.getIData(c, key);
			c.destroy();
			// Each call wraps the nested document afresh, so the reference sees later changes to
			// it.
			return reference == null ? null : new EndpointReference(reference);
		}

		public EndpointReference getTo() {
			return reference("to");
		}

		public EndpointReference getFrom() {
			return reference("from");
		}

		public EndpointReference getReplyTo() {
			return reference("replyTo");
		}

		public EndpointReference getFaultTo() {
			return reference("faultTo");
		}

		/** The message addressing endpoints responses are sent to, by address. */
		public Map<String, WSEndpoint> getResponseToMap() {
			IDataCursor c = data.getCursor();
			IData[] responseTo = IDataUtil.getIDataArray(c, "responseToMap");
			c.destroy();
			if (responseTo == null) {
				return null;
			}
			Map<String, WSEndpoint> map = new LinkedHashMap<>();
			for (IData entry : responseTo) {
				IDataCursor e = entry.getCursor();
				String address = IDataUtil.getString(e, "address");
				String alias = IDataUtil.getString(e, "messageAddressingEndpointAlias");
				String transportType = IDataUtil.getString(e, "transportType");
				e.destroy();
				// Looks each alias up in the manager's message addressing store for the entry's
				// transport. An unknown alias maps its address to null, and a repeated address
				// keeps the last entry.
				WSEndpoint endpoint = WSEndpointManager.current().getEndpoint(alias, WSEndpointAliasType.MESSAGE_ADDRESSING,
						TransportInfo.TransportType.valueOf(transportType));
				map.put(address, endpoint);
			}
			return map;
		}

		public WSEndpointAliasType getAliasType() {
			return aliasType;
		}
	}

	/** A copy of the data (its nested documents copied too). */
	static IData copy(IData data) {
		try {
			// Nested documents are cloned as well, per deepClone. Its checked IOException is
			// rethrown as an IllegalStateException.
			return IDataUtil.deepClone(data);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
