/*
 * Builds the node type of one connector account kind by joining CONNECTOR_ACCOUNT and the subtype
 * with a slash, so create("smtp") passes "connectorAccount/smtp" to NSType; create is a plain
 * factory over the constructor.
 */
package com.wm.lang.ns;

/**
 * The type of a connector account node of one kind ("httpAccount", "smtp", ...): node_type
 * connectorAccount with that node_subtype.
 */
public class NSConnectionType extends NSType {

    private static final long serialVersionUID = 1L;

    public static final String CONNECTOR_ACCOUNT = "connectorAccount";

    protected NSConnectionType(String subtype) {
        super(CONNECTOR_ACCOUNT + "/" + subtype);
    }

    public static NSConnectionType create(String subtype) {
        return new NSConnectionType(subtype);
    }
}
