package com.wm.app.b2b.server.jms;

import com.wm.data.IData;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * A connection configuration node (node_type connectionConfiguration): a connection alias kept
 * in a package's namespace, whose node_subtype names the kind of connection (for example
 * jmsjndiConnectionConfig) and whose connectionDetails hold the alias's settings.
 */
public class ConnectionDataNode extends NSNode {

	public static final String NODE_TYPE = "connectionConfiguration";

	public ConnectionDataNode(Namespace ns, IData values) {
		super(ns, null, null, NSType.create(NODE_TYPE));
		setFromData(values);
	}

	/** The node of a node definition (node.ndf) read from a package. */
	public static ConnectionDataNode create(Namespace ns, IData nodeDef) {
		Values v = Values.use(nodeDef);
		if (JMSJNDIConnectionAliasData.SUB_TYPE.equals(v.getString(KEY_NODE_SUBTYPE))) {
			return new JMSJNDIConnectionAliasData(ns, nodeDef);
		}
		return new ConnectionDataNode(ns, nodeDef);
	}

	/** The alias's settings (connectionDetails). */
	public IData getConnectionDetails() {
		Object details = getValues().get("connectionDetails");
		return details instanceof IData ? (IData) details : null;
	}

	@Override
	protected void fromData(Values v) {
		super.fromData(v);
		String subType = v.getString(KEY_NODE_SUBTYPE);
		setNodeTypeObj(NSType.create(subType == null || subType.length() == 0 ? NODE_TYPE : NODE_TYPE + "/" + subType));
	}

	/** The node's data always carries its name and package, which the alias is built from. */
	@Override
	protected Values toData() {
		Values v = super.toData();
		put(v, KEY_NODE_TYPE, NODE_TYPE);
		if (getNodeTypeObj() != null && getNodeTypeObj().getSubType() != null) {
			put(v, KEY_NODE_SUBTYPE, getNodeTypeObj().getSubType());
		}
		if (getNSName() != null) {
			put(v, KEY_NODE_NSNAME, getNSName().getFullName());
		}
		if (getPackage() != null) {
			put(v, KEY_NODE_PKG, getPackage().getName());
		}
		return v;
	}
}
