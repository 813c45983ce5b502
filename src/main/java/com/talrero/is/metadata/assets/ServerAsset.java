/*
 * ServerAsset represents the running server as an asset. Its constructor captures the host
 * address, display name and current port, plus the ports of enabled HTTP and HTTPS listeners with
 * the primary one first. The name is re-read from configuration on each call and falls back to the
 * captured host, while the display name is fixed at construction. Location and category are null,
 * and its URI and toString differ from the base. Static helpers collect JMS alias and broker
 * connection assets and look up interface addresses.
 */
package com.talrero.is.metadata.assets;

import com.talrero.is.metadata.assets.ns.BrokerConnectionAsset;
import com.talrero.is.metadata.assets.ns.JMSAliasAsset;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetLocationType;
import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.metadata.util.APConfiguration;
import com.talrero.is.net.IPAddressUtil;
import com.talrero.is.net.NetUtil;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServerListenerIf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the representation of an Integration Server as an asset.
 */
public class ServerAsset extends Asset
{
	public static final String DEFAULT_NAME = "IntegrationServer";
	/**
	 * Both null, so the server URI carries no location or category.
	 */
	public static final AssetCategoryType CATEGORY_TYPE_SERVER = null;
	public static final AssetLocationType LOCATION_TYPE_SERVER = null;

    private final String _displayName; 
	private final String _host;

	private final int _port;

	private final List<Integer> _httpsPorts;
	private final List<Integer> _httpPorts;


	/**
	 * Independent of any instance; getHasURI uses it in place of the base logical URI.
	 */
	public static URI createURI()
	{
	    return Asset.createURI(LOCATION_TYPE_SERVER, CATEGORY_TYPE_SERVER, null, APConfiguration.getInstance().getIdentifier());
	}



	public ServerAsset()
	{
	    _host = NetUtil.getUniqueIPAddressName();

	    // getConfigHost reads _host, so _host must be assigned first or the fallback would be
	    // null.
	    String displayName = getConfigHost();
        _displayName = displayName;

        _port = ServerAPI.getCurrentPort();

		ServerListenerIf[] listeners = ListenerAdmin.listListeners();
		_httpPorts = new ArrayList<Integer>();
		_httpsPorts = new ArrayList<Integer>();

		// Disabled listeners are skipped, and protocols other than exactly "HTTPS" or "HTTP" are
		// ignored.
		for (ServerListenerIf listener : listeners)
		{
			if(listener.isEnabled()){
				String protocol = listener.getProtocol();

				if("HTTPS".equals(protocol)){
				    addPort(_httpsPorts, listener);
				}else if("HTTP".equals(protocol)){
                    addPort(_httpPorts, listener);
				}
			}
		}
	}

	/**
	 * Each call builds a fresh map holding exactly the JMS_ALIAS and BROKER_CONNECTION keys.
	 */
	public static Map<AssetType, Collection<Asset>> getServerAssets(){
	    Map<AssetType, Collection<Asset>> svrAssets = new HashMap<AssetType, Collection<Asset>>();

        Collection<JMSAliasAsset> jmsAliasAssets = JMSAliasAsset.createAll();
        svrAssets.put(AssetType.JMS_ALIAS, new ArrayList<Asset>(jmsAliasAssets));

        Collection<BrokerConnectionAsset> brokerConnAssets = BrokerConnectionAsset.createAll();
        svrAssets.put(AssetType.BROKER_CONNECTION, new ArrayList<Asset>(brokerConnAssets));

	    return svrAssets;
	}

	private void addPort(List<Integer> portList, ServerListenerIf listener)
	{
	    // A primary listener is inserted at index 0 and others are appended. For example,
	    // non-primary 8080 followed by primary 5555 gives [5555, 8080]; a later primary pushes an
	    // earlier one back.
	    portList.add(listener.isPrimary() ? 0 : portList.size(), Integer.valueOf(listener.getPort()));
	}

	// Disambiguates between user modified display name for server and default system generated name
	public final String getConfigHost()
	{
	    APConfiguration cfg = APConfiguration.getInstance();
        String hostName = cfg.getHostName();
        // A null or empty configured host falls back to the captured address. Because it is read
        // on every call, getName follows configuration changes while _displayName keeps the
        // construction-time value.
        if ((hostName == null) || (hostName.length() == 0)) {
            hostName = _host;
        }

        return hostName;
	}

	@Override
    public String getName()
	{
		return getConfigHost();
	}

    @Override
    public String getDisplayName()
    {
        return _displayName;
    }
	
	@Override
    public AssetLocationType getLocation()
	{
		return LOCATION_TYPE_SERVER;
	}

	@Override
    public AssetCategoryType getCategory()
	{
		return CATEGORY_TYPE_SERVER;
	}

	public String getHost()
	{
		return _host;
	}

	public int getPort()
	{
		return _port;
	}


	@Override
    protected String onJAXRClassification()
	{
		// Fixed classification, still subject to the base class's shared availability flag.
		return "ESBInstanceAsset";
	}


	
	/**
	 * Appends the first non link-local IPv4 and IPv6 addresses of the unique
	 * network interface to the given buffers, if they are still empty.
	 */
	public static void lookupAddresses(StringBuffer ipv4Addr, StringBuffer ipv6Addr)
	{
	    NetworkInterface iface = NetUtil.getUniqueNetworkInterface();

        // Without a unique interface, both buffers are left untouched.
        if (iface != null) {
            Enumeration<?> ien = iface.getInetAddresses();
            while (ien.hasMoreElements()) {
                InetAddress ip = (InetAddress) ien.nextElement();
                if (ip instanceof Inet4Address) {
                    Inet4Address ipv4 = (Inet4Address) ip;
                    // The length check keeps only the first qualifying address per family, and
                    // appends nothing if the caller passes a non-empty buffer.
                    if (!ipv4.isLinkLocalAddress() && (ipv4Addr.length() == 0)) {
                        ipv4Addr.append(ipv4.getHostAddress());
                    }
                } else if (ip instanceof Inet6Address) {
                    Inet6Address ipv6 = (Inet6Address) ip;
                    if (!ipv6.isLinkLocalAddress() && (ipv6Addr.length() == 0)) {
                        ipv6Addr.append(ipv6.getHostAddress());
                    }
                }
            }
        }
	}

    @Override
    public String toString()
    {
        // Shows host and port rather than the name that the base toString returns.
        return IPAddressUtil.concatHostAndPortString(getHost(), getPort());
    }

    @Override
    public String getHasURI()
    {
        return createURI().toString();
    }
}
