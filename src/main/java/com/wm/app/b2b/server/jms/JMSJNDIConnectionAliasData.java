/*
 * Namespace node holding the stored configuration of a JNDI-based JMS connection alias; SUB_TYPE
 * is written as its node_subtype.
 */
package com.wm.app.b2b.server.jms;

import com.wm.data.IData;
import com.wm.lang.ns.Namespace;

public class JMSJNDIConnectionAliasData extends ConnectionDataNode {

    public static final String SUB_TYPE = "jmsjndiConnectionConfig";

    public JMSJNDIConnectionAliasData(Namespace ns, IData values) {
        super(ns, values);
    }

}
