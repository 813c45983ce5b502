/*
 * Fetches the event type's infoset, builds the document type and its referenced nodes from it,
 * puts them into the namespace and reports which were added or replaced. A missing event type
 * yields an unsuccessful result instead of an exception; other Broker or namespace failures throw
 * TypeCoderException.
 */
package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import com.wm.app.b2b.broker.BrokerUtil;
import com.wm.app.b2b.broker.resources.ConverterExceptionBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.util.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a document type (and the nodes it references) from a Broker event type: from the node
 * definitions the event type's infoset holds. Nodes that exist are replaced only with overwrite.
 */
public final class ETDToRecordConverter {

    private ETDToRecordConverter() {
    }

    /**
     * Builds ifcName:recName in package pkgName from the event type etdName; the result names the
     * referenced nodes made new (newRefNodes) and the nodes replaced (overwriteNodes).
     */
    public static IData convert(BrokerAdminClient admin, String etdName, Namespace ns, String pkgName, String ifcName,
            String recName, boolean overwrite, String source) throws TypeCoderException {
        RecordContext context = new RecordContext();
        List<String> newRefs = new ArrayList<String>();
        List<String> overwritten = new ArrayList<String>();
        BrokerEvent infoSet;
        try {
            infoSet = admin.getEventTypeInfoset(etdName, BrokerUtil.INFOSET_NAME);
        } catch (BrokerException e) {
            // An unknown event type ends here with isSuccessful "false" and no node lists.
            context.addError("typeCoder004", new LocalizedMessage(ConverterExceptionBundle.class,
                    ConverterExceptionBundle.NO_EVENT_TYPE, null, etdName));
            return context.packageResult();
        }
        String recordName = ifcName + ":" + recName;
        // Collected before any node is put, so old reflects the namespace as it was; infoset entry
        // i is paired with node i.
        List<NSNode> existing = new ArrayList<NSNode>();
        try {
            for (BrokerEvent struct : infoSet.getStructSeqFieldAsEvents(BrokerUtil.IS_BIN, 0, -1)) {
                existing.add(ns.getNode(struct.getUCStringField(BrokerUtil.IS_BIN_NAME)));
            }
        } catch (BrokerException e) {
            throw new TypeCoderException(e);
        }
        NSNode[] nodes = BrokerUtil.creatNodeFromDef(ns, infoSet, pkgName, ifcName, recName);
        for (int i = 0; i < nodes.length; i++) {
            // Node 0 is the document type itself, looked up by its full name; the others use the
            // lookups collected above.
            NSNode old = i == 0 ? ns.getNode(recordName) : existing.get(i);
            // Without overwrite only referenced nodes that already exist are skipped; node 0 is
            // put in every case.
            if (old != null && !overwrite && i > 0) {
                continue;
            }
            try {
                ns.putNode(nodes[i]);
            } catch (Exception e) {
                // Nodes put before this failure stay in the namespace.
                throw new TypeCoderException(e);
            }
            String name = nodes[i].getNSName().getFullName();
            // Example: overwrite false, node 0 new, node 1 existing, node 2 new gives newRefNodes
            // [node 2] and overwriteNodes [], since node 1 is skipped and a new node 0 goes in
            // neither list.
            if (old != null) {
                overwritten.add(name);
            } else if (i > 0) {
                newRefs.add(name);
            }
        }
        IData result = context.packageResult();
        IDataCursor c = result.getCursor();
        IDataUtil.put(c, "newRefNodes", newRefs.toArray(new String[0]));
        IDataUtil.put(c, "overwriteNodes", overwritten.toArray(new String[0]));
        c.destroy();
        return result;
    }
}
