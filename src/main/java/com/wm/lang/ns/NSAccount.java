/*
 * Represents a connector account node whose pairs outside node_ are its connection properties.
 * create picks the account class from the node_subtype text. fromData leaves the node_ pairs to
 * NSNode and copies every other pair into props, and toData merges props back over NSNode's pairs.
 * Param describes one property of an account kind and derives its key, label and secrecy from the
 * constant's name.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A connector account node (node_type connectorAccount): the connection properties of one
 * account of a connector kind (node_subtype), kept beside the node_ pairs of its node.ndf.
 */
public class NSAccount extends NSNode {

    /** A connection property of an account kind: its key in the node, label, and flags. */
    public interface Param {

        String name();

        boolean isRequired();

        /** A secret (password, token, OAuth or API key), kept in the password store. */
        default boolean isSecure() {
            String n = name();
            // Matched on the name's text: SMTP_PASSWORD and OAUTH_CLIENT_ID are secret, but
            // MY_TOKEN is not, since TOKEN must match exactly.
            return n.endsWith("PASSWORD") || n.endsWith("_PASS") || n.equals("TOKEN") || n.contains("OAUTH")
                    || n.contains("API_KEY");
        }

        /** The property's key: the constant's name in lower camel case (MAILHOST_PORT: mailhostPort). */
        default String getTemplateProperty() {
            StringBuilder sb = new StringBuilder();
            boolean up = false;
            for (char c : name().toCharArray()) {
                if (c == '_') {
                    up = true;
                } else {
                    // Underscores are dropped and only the letter after one is upper-cased, so
                    // API_KEY gives apiKey.
                    sb.append(up ? Character.toUpperCase(c) : Character.toLowerCase(c));
                    up = false;
                }
            }
            return sb.toString();
        }

        /** The property's label: the constant's words capitalised (MAILHOST_PORT: Mailhost Port). */
        default String getDisplayName() {
            StringBuilder sb = new StringBuilder();
            for (String w : name().split("_")) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                // Each word keeps its first character and lower-cases the rest, so API_KEY gives
                // Api Key.
                sb.append(w.charAt(0)).append(w.substring(1).toLowerCase());
            }
            return sb.toString();
        }
    }

    private Values props = new Values();

    public NSAccount(Namespace ns, IData data) {
        super(ns, null, null, NSType.create(NSConnectionType.CONNECTOR_ACCOUNT));
        setFromData(data);
    }

    /** The account the data describes, of its kind's class. */
    public static NSAccount create(Namespace ns, IData data) {
        // Null data, an absent subtype and an unknown subtype all give a plain NSAccount.
        String sub = data == null ? null : string(data, KEY_NODE_SUBTYPE);
        if (sub != null) {
            switch (sub) {
                case NSHTTPAccount.subType:
                    return new NSHTTPAccount(ns, data);
                case NSRestAccount.subType:
                    return new NSRestAccount(ns, data);
                case NSSoapAccount.subType:
                    return new NSSoapAccount(ns, data);
                case NSSmtpAccount.subType:
                    return new NSSmtpAccount(ns, data);
                case NSFtpAccount.subType:
                    return new NSFtpAccount(ns, data);
                case NSSftpAccount.subType:
                    return new NSSftpAccount(ns, data);
                default:
            }
        }
        return new NSAccount(ns, data);
    }

    /** The account's kind (its node_subtype). */
    public String getType() {
        return getNodeTypeObj().getSubType();
    }

    public String getAssetId() {
        return getNSName() == null ? null : getNSName().getFullName();
    }

    /** The account node's name for an asset id. */
    public static String getNamespaceFromAssetId(String assetId) {
        // Returns the id unchanged, since getAssetId uses the node's full name as the asset id.
        return assetId;
    }

    public String getConnectionName() {
        return getNSName() == null ? null : getNSName().getNodeName().toString();
    }

    public String getDisplayName() {
        return getConnectionName();
    }

    /** The account's details: its record accountDetails where it keeps one (FTP, SFTP), else its properties. */
    public IData getConnectionProperties() {
        Object details = props.get("accountDetails");
        return (Values) (details instanceof IData ? Values.use((IData) details) : props).clone();
    }

    public void setConnectionProperties(IData data) {
        // Null clears the properties. The new data replaces accountDetails when the account keeps
        // such a record, and otherwise replaces the whole property set.
        Values v = data == null ? new Values() : (Values) Values.use(data).clone();
        if (props.get("accountDetails") instanceof IData) {
            props.put("accountDetails", v);
        } else {
            props = v;
        }
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        // Pairs outside node_ that NSNode wrote are overwritten from props or removed. The
        // remaining props keys are then added, so the result is the node_ pairs plus exactly
        // props.
        for (String k : v.getValueKeys()) {
            if (!k.startsWith("node_")) {
                if (props.containsKey(k)) {
                    v.put(k, props.get(k));
                } else {
                    v.remove(k);
                }
            }
        }
        for (String k : props.getValueKeys()) {
            if (!v.containsKey(k)) {
                v.put(k, props.get(k));
            }
        }
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        String sub = v.getString(KEY_NODE_SUBTYPE);
        // The type is CONNECTOR_ACCOUNT, then '/', then the subtype, and getType reads back the
        // subtype part. Without a subtype the type stays plain CONNECTOR_ACCOUNT.
        setNodeTypeObj(NSType.create(sub == null ? NSConnectionType.CONNECTOR_ACCOUNT : NSConnectionType.CONNECTOR_ACCOUNT + "/" + sub));
        props = new Values();
        // props is rebuilt from scratch, so a key that was present before but is missing from this
        // data is gone.
        for (String k : v.getValueKeys()) {
            if (!k.startsWith("node_")) {
                props.put(k, v.get(k));
            }
        }
    }
}
