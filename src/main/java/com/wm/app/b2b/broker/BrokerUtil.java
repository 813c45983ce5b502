package com.wm.app.b2b.broker;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.broker.conv.ETDToRecordConverter;
import com.wm.app.b2b.broker.conv.RecordContext;
import com.wm.app.b2b.broker.conv.RecordToETDConverter;
import com.wm.app.b2b.broker.conv.TypeCoderException;
import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.broker.sync.resources.SyncBundle;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.SpecService;
import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerFilterConverter;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.MalformedExpressionException;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.Namespace;
import com.wm.msg.Filter;
import com.wm.msg.ICondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedIOException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Utility class of broker package.
 */
public class BrokerUtil
{
	public final static String INFOSET_NAME = "is";

	public final static String IS_BIN = "is_bin";
	public final static String IS_BIN_NAME = "isBinName";
	public final static String IS_BIN_NODE_DEF = "binNodeDef";

	public final static String PARAM_REFERENCED = "referenced";
	public final static String REF_NAME = "name";
	public final static String REF_REFERENCE = "reference";

	public final static String NDF_FILE = "node.ndf";
	public final static String WMPUBLIC = "WmPublic";
	public final static String WMROOT = "WmRoot";

	private static final String COLON = ":";

    /**
     * Create a BrokerAdminTypeDef object in the broker and store the node in namespace.
     *
     * @param ns The Namespace
     * @param client The BrokerAdminClient
     * @param eventTypeName The name of the event type.
     * @param record The NSRecord object that represent the ETD
     * @param timeToLive The time to live value of the ETD
     * @param storageType The storage type of the ETD
     * @return The IData object that represents the result of this operation
     * @throws TypeCoderException if cannot set the ETD
     */
	public static IData creatEventTypeDef(Namespace ns, BrokerAdminClient client, Name eventTypeName,
			NSRecord record, int timeToLive, int storageType, String pdtAliasName, boolean clientValidation) throws TypeCoderException
	{
		try
		{
            String name = eventTypeName.toString();
            String tempName = name;
            BrokerAdminTypeDef temp = null;
            int surfix = 1;
            // Storage type 0 maps to broker storage type 1 and every other value maps to 3; the
            // same mapping is used in setTypeDef.
            int brokerStorageType = (storageType == 0 ? 1 : 3);
            // non-conflicting name is needed
            do{
                try{
                    // Cleared before each lookup so that a failed lookup leaves null and ends the
                    // loop; otherwise the previous hit would keep the loop running.
                    temp = null;
                    temp = client.getEventAdminTypeDef(tempName);
                }catch(BrokerException e){
                    // no such type, the name is free
                }
                if(temp != null){
                    // Suffixes are appended to the original name, not the previous candidate:
                    // "a::b" is tried, then "a::b_1", then "a::b_2", never "a::b_1_2".
                    tempName = Strings.cat(name, "_", String.valueOf(surfix));
                    surfix ++;
                }
            }while(temp != null);

            // The type definition is built under the non-conflicting name, but the converter below
            // is given the requested name.
            BrokerAdminTypeDef def = new BrokerAdminTypeDef(tempName, (short) 32767);
			def.setStorageType(brokerStorageType);
			def.setTimeToLive(timeToLive);
			def.setValidationType(3);
            IData result = RecordToETDConverter.convert(def, name, record);
            IDataCursor idc = result.getCursor();
            // The broker type, node, infoset and client-group lists are only written when the
            // conversion succeeded; a failed conversion still returns its result unchanged.
            if (IDataUtil.getBoolean(idc, "isSuccessful")) {
                    client.setEventAdminTypeDef(def);
                    // set the information back to node
                    EventDescription ed = EventDescription.create(pdtAliasName, Name.create(tempName), timeToLive, storageType, clientValidation);
                    // The event description is attached to the record before it is stored, so the
                    // saved node.ndf refers to the broker name that was actually used.
                    NSRecordUtil.transform(record, ed);
                    ns.putNode(record);
                    NSName nsName = record.getNSName();
                    com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)record.getPackage();
                    Values val = new Values();
                    val.put("record", record.getValues());
                    try{
                        // The node is saved to disk after being put in the namespace; an
                        // IOException here goes to the outer catch, which clears the event
                        // description again.
                        pkg.getStore().addToNode(nsName, NDF_FILE, val);
                    }catch(IOException e){
                        throw new TypeCoderException(e);
                    }
                    try{
				createInfoSet(client, tempName, record);
			}catch(LocalizedIOException e)
                    {
                            throw new TypeCoderException(e);
                    }
                    // Both lists are extended before the triggers are re-registered, so
                    // re-registration can subscribe to the new type.
                    addToCanPublishList(tempName);
                    addToCanSubscribeList(tempName);
                    BrokerUtil.reregisterTriggers(record);
            }
            return result;

		}catch(Exception e)
		{
			// restore the event description
			NSRecordUtil.transform(record, null);
			// Any failure, including one after the broker type was set, undoes the event
			// description on the record but leaves whatever the broker already holds.
			throw new TypeCoderException(e);
		}
	}

	/**
	 * Packs the node definitions of the record and of everything it references into one infoset
	 * named INFOSET_NAME on the broker event type.
	 */
	public static void createInfoSet(BrokerAdminClient client, String name, NSRecord record)
			throws BrokerException, LocalizedIOException
	{
		BrokerEvent infoSet = new BrokerEvent(null, INFOSET_NAME);
		getNodeDefs(record, infoSet, client);
		client.setEventTypeInfoset(name, INFOSET_NAME, infoSet);
	}

	/**
	 * Rebuilds namespace nodes from an infoset written by createInfoSet. Entry 0 is the record
	 * itself and later entries are its referenced nodes.
	 */
	public static NSNode[] creatNodeFromDef(Namespace ns, BrokerEvent infoSet, String pkgName, String ifcName,
			String recordName) throws TypeCoderException
	{
		NSNode[] records = null;
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(pkgName);
		com.wm.app.b2b.server.Package owpkg = null;
		XMLCoder coder = null;
		coder = new XMLCoder();
		try
		{
			// Offset 0 with count -1 reads the whole struct sequence; an empty sequence yields an
			// empty array.
			BrokerEvent[] structs = infoSet.getStructSeqFieldAsEvents(IS_BIN, 0, -1);
			records = new NSNode[structs.length];
			for(int i = 0; i < structs.length; i++)
			{
				BrokerEvent struct = structs[i];
				String name;
				if(i == 0)
				{
					// use the original name to prevent infoset binding problem
					name = Strings.cat(ifcName, COLON, recordName);
				}else
				{
					name = struct.getUCStringField(IS_BIN_NAME);
				}
				String nodeDefString = struct.getUCStringField(IS_BIN_NODE_DEF);
				// The definition string was stored as UTF-8 text of the node.ndf file, so it is
				// turned back into UTF-8 bytes before decoding.
				byte[] ba = nodeDefString.getBytes("UTF8");
				Values nodeDefValue = (Values)coder.decodeFromBytes(ba);
				nodeDefValue.toString();
				Enumeration e = nodeDefValue.keys();
				while(e.hasMoreElements())
				{
					String key = (String)e.nextElement();
					System.out.println(" key -->" + key);
				}
				NSName nsName = NSName.create(name);
				NSNode nsnode = null;
				NSNode currentNode = ns.getNode(nsName);
				// An existing referenced node (never entry 0) is recreated in the package that
				// already owns it. owpkg is not reset, so once set it is also used for later
				// entries.
				if(currentNode != null && i > 0)
				{
					String owPkgName = currentNode.getPackage().getName();
					owpkg = PackageManager.getPackage(owPkgName);
				}
				// Nodes whose names are not yet in the namespace go into pkgName's package unless
				// an earlier entry set owpkg.
				nsnode = PackageManager.createNode(owpkg != null ? owpkg : pkg, nsName, nodeDefValue);
				if(nsnode instanceof NSRecord)
				{
					// drop the notification document hint if it exists
					NSRecord record = (NSRecord)nsnode;
					IData hints = record.getHints();
					if(hints != null)
					{
						// The NotificationDocument hint is not carried over to nodes recreated
						// from the broker.
						IDataUtil.remove(hints.getCursor(), "NotificationDocument");
					}
				}
				records[i] = nsnode;
			}
		}catch(Exception e)
		{
			throw new TypeCoderException(e);
		}
		return records;
	}

	/**
	 * Fills the IS_BIN field of infoSet with one struct per node: the record first, then every
	 * node it references, directly or indirectly.
	 */
	private static void getNodeDefs(NSRecord record, BrokerEvent infoSet, BrokerAdminClient client)
			throws BrokerException, LocalizedIOException
	{
		DependencyManager dmgr = NSDependencyManager.current();
		IData refs = dmgr.getReferenced(record, null);
		Vector set = new Vector(10);
		IData[] refData = null;
		Vector holder = new Vector(5);
		com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();

		// The record's own name is added first so that it lands at index 0, which
		// creditNodeFromDef relies on to rename that entry.
		set.add(record.getNSName().toString());
		if(refs != null)
		{
			IDataCursor idc = refs.getCursor();
			if(idc.first(REF_REFERENCE))
			{
				refData = (IData[])idc.getValue();
			}
			idc.destroy();
		}

		if(refData != null)
		{
			recursiveGetNames(refData, set);
		}
		int index = 0;
		for(int i = 0; i < set.size(); i++)
		{
			String name = (String)set.get(i);
			// Nodes from the WmPublic and WmRoot packages are skipped; they are assumed present on
			// every server.
			if(name.startsWith(WMPUBLIC) || name.startsWith(WMROOT))
			{
				continue;
			}
			String pkgName;
			// A name with a '/' is split into package and node name, "Pkg/a.b:c" giving package
			// "Pkg" and node "a.b:c"; a name without one takes the package of the local node.
			int charIndex = name.indexOf('/');
			if(charIndex != -1)
			{
				pkgName = name.substring(0, charIndex);
				name = name.substring(charIndex + 1);
			}else
			{
				// the node is from local namespace
				NSName nsName = NSName.create(name);
				NSNode node = ns.getNode(nsName);
				if(node == null)
				{
					// Local names that no longer resolve are dropped and do not use up an index.
					continue;
				}
				pkgName = node.getPackage().getName();
			}
			String nodef = getNodeDefString(name, pkgName);
			// Struct names run is_0, is_1, ... with no gaps, because index only advances for
			// entries that were added.
			String eventName = Strings.cat(INFOSET_NAME, "_", String.valueOf(index));
			BrokerEvent temp = new BrokerEvent(null, eventName);
			temp.setUCStringField(IS_BIN_NAME, name);
			temp.setUCStringField(IS_BIN_NODE_DEF, nodef);
			holder.add(temp);
			index++;
		}
		BrokerEvent[] structs = new BrokerEvent[holder.size()];
		holder.copyInto(structs);
		infoSet.setStructSeqFieldFromEvents(IS_BIN, 0, -1, -1, structs);
	}

	/**
	 * Depth-first walk over the "reference" trees; names are added once in first-seen order, so
	 * shared references are not repeated.
	 */
	private static void recursiveGetNames(IData[] refData, Vector set)
	{
		for(int i = 0; i < refData.length; i++)
		{
			IDataCursor idc = refData[i].getCursor();
			if(idc.first(REF_NAME))
			{
				String name = (String)idc.getValue();
				if(!set.contains(name))
				{
					set.add(name);
				}
			}
			if(idc.first(REF_REFERENCE))
			{
				recursiveGetNames((IData[])idc.getValue(), set);
			}
		}
	}

	/**
	 * Returns the contents of the node.ndf file of the node, or an empty string when the package
	 * directory, node directory or file is missing.
	 */
	private static String getNodeDefString(String recordName, String pkgName) throws LocalizedIOException
	{
		String s = null;
		FileInputStream fis;
		File f, subdir = null, df;
		int n;
		byte b[];
		int result;
		StringBuffer buffer = new StringBuffer(200);
		NSName nsName = NSName.create(recordName);
		f = PackageManager.getNSPath(getNSDir(pkgName), nsName);
		if(f != null)
		{
			Name node = nsName.getNodeName();
			subdir = new File(f, node.toString());
		}
		if(subdir != null)
		{
			nsName.getNodeName();

			df = new File(subdir, NDF_FILE);
			if(df.exists())
			{
				try
				{
					fis = new FileInputStream(df);
					// Reads in chunks of whatever available() reports. Each chunk is decoded as
					// UTF-8 on its own, so a multi-byte character split across two reads would be
					// decoded wrongly.
					while((n = fis.available()) > 0)
					{
						b = new byte[n];
						result = fis.read(b);
						if(result == -1)
						{
							break;
						}
						s = new String(b, "UTF8");
						buffer.append(s);
					}
					// The stream is not closed when a read throws.
					fis.close();
				}catch(IOException e)
				{
					throw new LocalizedIOException(e.getMessage());
				}
			}
		}
		return buffer.toString();
	}

	private static File getNSDir(String pkgName)
	{
		// The server home directory comes from the watt.server.homeDir system property, or the
		// current directory when it is unset.
		Resources res = new Resources(System.getProperty("watt.server.homeDir", "."), true);
		File f = res.getPackageNSDir(pkgName);
		return f;
	}

    /**
     * Create(update) a BrokerAdminTypeDef object according to the given NSRecord.
     *
     * @param nsrec The NSRecord object that represents the ETD
     * @return The IData object that represents the result of this operation
     * @throws SyncException If cannot create or update the ETD
     */
	public static IData setTypeDef(NSRecord nsrec) throws SyncException
	{
		BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
		com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
		boolean nameChanged = false;
		try
		{
			EventDescription ed = nsrec.getEventDescription();
			Name name = ed.getBrokerEventTypeName();
			String name_string = name.toString();
			// fix the non-qualified name
			if(name_string.startsWith("wm::offline::"))
			{
                name_string = Strings.cat("wm::is::", name_string.substring("wm::offline::".length()));
                name_string = getNonConflictName(admin, name_string);
				name = Name.create(name_string);
				nameChanged = true;
				// drop the registration under the old name
				EventTypeRegistry.current().unregister(nsrec);
			}else if(!name_string.startsWith("wm::is::"))
			{
				// qualify the name under wm::is::
				name_string = Strings.cat("wm::is::", name_string.replace(".", "::"));
				name = Name.create(name_string);
				nameChanged = true;
				// drop the registration under the old name
				EventTypeRegistry.current().unregister(nsrec);
			}
			int brokerStorageType = (ed.getStorageType() == 0 ? 1 : 3);
			int timeToLive = ed.getTimeToLive();
			BrokerAdminTypeDef def = new BrokerAdminTypeDef(name_string, (short) 32767);
			def.setStorageType(brokerStorageType);
			def.setTimeToLive(timeToLive);
			def.setValidationType(3);
            IData data = RecordToETDConverter.convert(def, name_string, nsrec);
			// The definition is written even when the converter reports failure; unlike
			// creatEventTypeDef, the isSuccessful flag is not checked.
			admin.setEventAdminTypeDef(def);
			// The new name is only saved to the record and node.ndf after the broker accepted the
			// type, so a broker failure leaves the local name alone.
			if(nameChanged)
			{
				// update the event description
				ed.setBrokerEventTypeName(name);
				putNode(ns, nsrec);
			}
            createInfoSet(admin, name_string, nsrec);
            addToCanPublishList(name_string);
            addToCanSubscribeList(name_string);
            BrokerUtil.reregisterTriggers(nsrec);
            return data;
		}catch(Exception ex)
		{
			throw new SyncException(ex);
		}
	}

    /**
     * Delete a PDT Event type definition
     *
     * @param nsrec The NSRecord object that represents the PDT Event type
     * @param ns The NameSpace
     * @param edname The name of the event definition
     * @param force Not used
     * @throws SyncException If the node cannot be deleted
     */
	public static void delTypeDef(NSRecord nsrec, com.wm.app.b2b.server.ns.Namespace ns, Name edname, boolean force) throws SyncException
	{
		BrokerSynchronizer.current().getAdminClient();
		try
		{
            // The type is taken off both lists before the node is deleted. If the deletion fails
            // they are added back, in publish-then-subscribe order.
            deleteFromCanSubscribeList(edname.toString());
            deleteFromCanPublishList(edname.toString());
			ns.deleteNode(nsrec);
		}catch(Exception ex)
		{
            addToCanPublishList(edname.toString());
            addToCanSubscribeList(edname.toString());
			throw new SyncException(ex);
		}
	}

    /**
     * Add the event speicfied by the etdName to the can subscribe list.
     * If the etdName is null or an empty string or already in the list, this method does nothing.
     *
     * @param etdName The name of the event type
     */
	public static void addToCanSubscribeList(String etdName)
	{
        // Null and empty names are ignored. Both add methods log failures rather than throw, so
        // callers cannot tell whether the list changed.
        if(etdName == null || etdName.equals(""))
        {
            return;
        }
        String clientGroupName = null;
        try
        {
		BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
		BrokerTransportFactory btf = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
			clientGroupName = btf.getClientGroup();
			String[] list = admin.getClientGroupCanSubscribeList(clientGroupName);
            for(int i = 0; i < list.length; i++)
            {
                    if(etdName.equals(list[i]))
                    {
                        return;
                    }
            }
            // Null and empty entries returned by the broker are dropped before the name is
            // appended, so the stored list is cleaned as a side effect.
            list = fixList(list);
			String[] newlist = new String[list.length + 1];
			System.arraycopy(list, 0, newlist, 0, list.length);
			newlist[newlist.length - 1] = etdName;
			admin.setClientGroupCanSubscribeList(clientGroupName, newlist);
        }catch(Exception ex)
        {
            // The client group may still be null here if the failure happened before it was
            // resolved.
            Object[] parms = new Object[2]; 
                parms[0] = etdName;
                parms[1] = clientGroupName;
                LocalizedMessage msg = new LocalizedMessage(SyncBundle.class.getName(), "18", parms, SyncBundle.class.getClassLoader());

            JournalLogger.logCritical(2, 97, msg.getLocalizedMessage());
        }
	}

    /**
     * Add the event speicfied by the etdName to the can publish list.
     * If the etdName is null or an empty string or already in the list, this method does nothing.
     *
     * @param etdName The name of the event type
     */
	public static void addToCanPublishList(String etdName)
	{
        if(etdName == null || etdName.equals(""))
        {
            return;
        }
        String clientGroupName = null;
        try
        {
		BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
		BrokerTransportFactory btf = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
			clientGroupName = btf.getClientGroup();
			String[] list = admin.getClientGroupCanPublishList(clientGroupName);
            for(int i = 0; i < list.length; i++)
            {
                    if(etdName.equals(list[i]))
                    {
                        return;
                    }
            }
            list = fixList(list);
			String[] newlist = new String[list.length + 1];
			System.arraycopy(list, 0, newlist, 0, list.length);
			newlist[newlist.length - 1] = etdName;
			admin.setClientGroupCanPublishList(clientGroupName, newlist);
        }catch(Exception ex)
        {
            Object[] parms = new Object[2];
            parms[0] = etdName;
            parms[1] = clientGroupName;
            LocalizedMessage msg = new LocalizedMessage(SyncBundle.class.getName(), "17", parms, SyncBundle.class.getClassLoader());
            JournalLogger.logCritical(2, 97, msg.getLocalizedMessage());
        }
	}

    /**
     * Fix the input String array by dropping null and empty entries
     *
     * @param list The String array
     * @return The fixed array
     */
    private static String[] fixList(String[] list)
    {
        // A null list becomes an empty array, so callers can always append.
        if(list == null)
        {
            return new String[0];
        }
        Vector v = new Vector();
        for(int i = 0; i < list.length; i++)
        {
            if(list[i] != null && !list[i].equals(""))
            {
                v.add(list[i]);
            }
        }
        String[] newlist = new String[v.size()];
        v.copyInto(newlist);
        return newlist;
    }

    /**
     * Delete the event speicfied by the etdName from the can subscribe list
     *
     * @param etdName The name of the event type
     */
	public static void deleteFromCanSubscribeList(String etdName)
	{
	    // Failures are only logged, so a delete that fails leaves the type in the list without
	    // telling the caller.
	    if(etdName == null || etdName.equals(""))
        {
            return;
        }
        try
        {
            BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
            BrokerTransportFactory btf = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
            String clientGroupName = btf.getClientGroup(); 
            String[] list = admin.getClientGroupCanSubscribeList(clientGroupName);
            String[] newlist = delFromList(list, etdName);
            admin.setClientGroupCanSubscribeList(clientGroupName, newlist);
    }catch(Exception ex)
	{
            JournalLogger.logCritical(2, 97, ex.toString());
	}
	}

    /**
     * Delete the event speicfied by the etdName from the can publish list
     *
     * @param etdName The name of the event type
     */
	public static void deleteFromCanPublishList(String etdName)
	{
        if(etdName == null || etdName.equals(""))
        {
            return;
        }
        try
        {
            BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
            BrokerTransportFactory btf = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
            String clientGroupName = btf.getClientGroup(); 
            String[] list = admin.getClientGroupCanPublishList(clientGroupName);
            String[] newlist = delFromList(list, etdName);
            admin.setClientGroupCanPublishList(clientGroupName, newlist);
    }catch(Exception ex)
    {
            JournalLogger.logCritical(2, 97, ex.toString());
    }
	}

    /**
     * Get the Strings of the dependent trigger names
     *
     * @param node The NSNode from which to get the dependent
     * @return The String array that contains dependent trigger names
     */
    public static String[] getTriggerDependencies(NSNode node)
    {
	// Keeps only dependents whose exact class is Trigger; subclasses are filtered out.
	DependencyManager.Filter filter = new DependencyManager.Filter()
	{
	    public Object filter(Object node)
	    {
		    if(node != null && node.getClass() == Trigger.class)
		    {
			return node;
		    }
		    return null;
	    }
	    public Object securityFilter(Object node)
	    {
		    if(node != null && node.getClass() == Trigger.class)
		    {
			return node;
		    }
		    return null;
	    }
	};
        DependencyManager dmgr = NSDependencyManager.current();
	    IData deps = dmgr.getDependent(node, filter);
	if(deps == null)
	{
		return new String[0];
	}
	IDataCursor ic = deps.getCursor();
	// Returns an empty array when there are no dependents or no referencedBy entry. Names keep the
	// "package/" prefix that reregisterTriggers and cancelTriggerSubscriptions strip.
	IData[] refbys = (IData[])IDataUtil.get(ic, "referencedBy");
	if(refbys == null)
	{
		return new String[0];
	}
	Vector dv = new Vector();
		for(int i = 0; i < refbys.length; i++)
	    {
		IDataCursor ric = refbys[i].getCursor();
		String trigName = IDataUtil.getString(ric, "name");
		dv.add(trigName);
	    }
	    String[] depStrings = new String[dv.size()];
        dv.copyInto(depStrings);
        return depStrings;
    }

    /**
     * Delte the String of etdName from the given list.
     *
     * @param list The String array that contains event names
     * @param etdName The String of etdName
     * @return The new String array
     */
    private static String[] delFromList(String[] list, String etdName)
    {
        // When nothing is removed, the original array comes back unchanged, including any null or
        // empty entries. Only a real removal returns the cleaned list.
        String[] newlist = list;
        list = fixList(list);
        if(list != null && list.length > 0)
        {
            int pos = -1; 
            for(int i = 0; i < list.length; i++)
            {
                if(list[i].equals(etdName))
                {
                    pos = i;
                    break;
                }
            }
            if(pos > -1)
            {
                newlist = new String[list.length - 1];
                System.arraycopy(list, 0, newlist, 0, pos);
                // pos is always below list.length here; the copy moves the tail left by one, so
                // removing "b" from {a,b,c} gives {a,c}.
                if(pos < list.length)
                {
                    System.arraycopy(list, pos + 1, newlist, pos, newlist.length - pos);
                }
            }
        }
        return newlist;
    }

    /**
     * Submit a Record corresponding to the name specified by the nsName parameter to the Messaging system.
     *
     * @param nsName The name of the node which should be a record that represents an ETD
     * @param debugFlag The flag to turn on debug output
     * @return The IData object that represents the result of this operation
     * @throws SyncException If cannot create or update the ETD
     * @throws TypeCoderException If cannot create or update the ETD
     */
	public static IData submit(String nsName, boolean debugFlag) throws SyncException, TypeCoderException
	{
		com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
		NSNode node = ns.getNode(NSName.create(nsName));
		return submit(node, debugFlag);
	}

    /**
     * Submit a Record corresponding to the passed NSNode object to the Messaging system.
     *
     * @param node The NSNode object to submit
     * @param debugFlag The flag to turn on debug output
     * @return The IData object that represents the result of this operation
     * @throws SyncException If cannot create or update the ETD
     * @throws TypeCoderException If cannot create or update the ETD
     */
	public static IData submit(NSNode node, boolean debugFlag) throws SyncException, TypeCoderException
	{
        if(debugFlag)
        {
            System.out.println("*** submit 1 " + (node != null ? node.getNodeTypeObj() : null));
        }

        IData data = null;
        RuntimeConfiguration runtimeConfiguration = null;
        try
        {
            // A failure to read the runtime configuration is only logged; with a null
            // configuration, alias stays null and the record is treated as local.
            runtimeConfiguration = DispatchFacade.getRuntimeConfigurationIfNotNull();
        }catch(Exception ex)
        {
            com.wm.app.b2b.server.Server.logError(ex);
        }
        if(node != null && node.getNodeTypeObj().equals(NSRecord.TYPE))
		{
			NSRecord nsrec = (NSRecord)node;
			if(nsrec.isPublishable())
			{
				String nsName = node.getNSName().toString();
                ConnectionAlias alias = null;
                EventDescription ed = nsrec.getEventDescription();
                if(ed != null && runtimeConfiguration != null)
                {
                    String aliasName = ed.getConnectionAliasName();
                    // An empty alias name falls back to the default connection alias.
                    if(aliasName != null && aliasName.length() >= 1)
                    {
                        try
                        {
                            alias = runtimeConfiguration.getConnectionAlias(aliasName);
                        }catch(MessagingSubsystemException e)
                        {
                          com.wm.app.b2b.server.Server.logError(e);
                        }
                    }else
                    {
                        try
                        {
                            alias = runtimeConfiguration.getDefaultConnectionAlias();
                        }catch(MessagingSubsystemException e)
                        {
                          com.wm.app.b2b.server.Server.logError(e);
                        }
                    }
                }
                if(alias == null || alias.getType().equals(ConnectionAlias.TYPE.LOCAL) || alias.getType().equals(ConnectionAlias.TYPE.DAPP))
                {
                    data = IDataFactory.create();
                    RecordContext context = new RecordContext();
                    data = context.packageResult();
                    IDataUtil.put(data.getCursor(), "successfulPDTs", new String[]{nsName});
                }else if(alias.getType().equals(ConnectionAlias.TYPE.UM))
                {
                    data = UMUtil.submit(nsrec, debugFlag, (UMConnectionAlias)alias);
                }
                else
                {
        		// Any alias type that is neither local, DAPP nor UM goes down the broker path.
        		if(!BrokerSynchronizer.current().isConnect())
                {
        			// error cannot connection to broker
        			return reportNotConnect(nsName);
        		}
        		data = setTypeDef(nsrec);
        		// remove the error message when succeed
        		SyncState syncState = SyncStateManager.current().getSyncState(nsrec.getNSName());
        		// The stored sync error for the node is cleared only after setTypeDef succeeded.
        		syncState.reset();
                    IDataCursor idc = data.getCursor();
                    IDataUtil.put(idc, "successfulPDTs", new String[]{nsName});
                }
			}
		}
        return data;
    }

    /**
     * Submit the corresponding Records of the given Strings array to the Messaging system.
     *
     * @param nsNames The String array which contains the names of the nodes to submit
     * @param debugFlag The flag to turn on debug output
     * @return The IData object that represents the result of this operation
     */
	public static IData submitMany(String[] nsNames, boolean debugFlag)
	{
        IData totalresult = IDataFactory.create();
        Vector errors = new Vector();
        Vector warnings = new Vector();
        Vector succeedNodes = new Vector(4);
        Vector unsucceedNodes = new Vector(4);
        com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
        for(String nsName : nsNames)
        {
            LocalizedMessage errMsg = null;
            try
            {
                NSNode node = ns.getNode(NSName.create(nsName));
                if(node == null)
                {
                    errMsg = new LocalizedMessage(SyncBundle.class, "21", null, nsName);
                }else if(!node.getNodeTypeObj().equals(NSRecord.TYPE))
                {
                    errMsg = new LocalizedMessage(SyncBundle.class, "22", null, nsName);
                }else if(!((NSRecord)node).isPublishable())
                {
                    errMsg = new LocalizedMessage(SyncBundle.class, "23", null, nsName);
    }else
    {
                    IData result = null;

                    result = submit(node, debugFlag);

                    if(result == null)
                    {
                        // Message 9 is used both for a null result and for an exception.
                        errMsg = new LocalizedMessage(SyncBundle.class, "9", null, nsName);
                    }else
                    {
                        copyErrorWarning(errors, warnings, result);
                        IDataCursor dc = result.getCursor();
                        if(IDataUtil.getBoolean(dc, "isSuccessful"))
                        {
                            succeedNodes.add(nsName);
        }else
        {
                            unsucceedNodes.add(nsName);
                        }
                        dc.destroy();
        }
    }
            }catch(Exception ex)
            {
                errMsg = new LocalizedMessage(SyncBundle.class, "9", null, new String []{nsName, ex.toString()});
            }
            if(errMsg != null)
            {
                addError(errors, errMsg);
                unsucceedNodes.add(nsName);
            }
        }
        IDataCursor idc = totalresult.getCursor();
        // "errors" is only present when there was an error; the other keys are always set,
        // possibly to empty arrays.
        if(!errors.isEmpty())
        {
            IDataUtil.put(idc, "errors", (IData[])errors.toArray(new IData[0]));
    }
        IDataUtil.put(idc, "warnings", (IData[])warnings.toArray(new IData[0]));
        IDataUtil.put(idc, "successfulPDTs", (String[])succeedNodes.toArray(new String[0]));
        IDataUtil.put(idc, "unsuccessfulPDTs", (String[])unsucceedNodes.toArray(new String[0]));
        idc.destroy();
        return totalresult;
	}

    /**
     * Synchronize the corresponding node of the given nsName with the corresponding ETD at the Messaging system.
     *
     * @param nsName The name of the node to sync
     * @param admin The BrokerAdminClient object
     * @param ns The Namespace
     * @param succeedNodes The Vector object to save the succeed nodes
     * @param unsucceedNodes The Vector object to save the unsucceed nodes
     * @param newrefNodes The Vector object to save the newly added reference nodes
     * @param warnings The Vector object to save the warning messages
     * @param errors The Vector object to save the error messages
     * @param deletedNodes The Vector object to save the deleted nodes
     * @param overwriteNodes The Vector object to save the nodes to overwriteNodes
     * @param debugFlag The flag to turn on debug output
     * @param overwrite The flag to overwrite the existing nodes
     */
	public static void syncToBroker(String nsName, BrokerAdminClient admin, com.wm.app.b2b.server.ns.Namespace ns, Vector succeedNodes,
			Vector unsucceedNodes, Vector newrefNodes, Vector warnings, Vector errors, Vector deletedNodes,
			Vector overwriteNodes, boolean debugFlag, boolean overwrite)
	{
		boolean lockedNode = false;
		NSName nsname = NSName.create(nsName);
		NSNode node = ns.getNode(nsname);
		// The node is dereferenced before the try, so a name that does not resolve throws a
		// NullPointerException to the caller.
		NSPackage pkg = node.getPackage();
        try
        {
            if(!BrokerSynchronizer.current().isConnect())
            {
                LocalizedMessage msg = new LocalizedMessage(SyncBundle.class, "16", null);
                addError(errors, msg);
                unsucceedNodes.add(nsName);
                return;
            }
            IData lockInfo = NSLockManager.getLockDetails(nsName);
            int lockStatus = NSLockManager.getLockStatus(lockInfo);
           if(node instanceof NSRecord && !((NSRecord)node).isModifiable())
            {
                LocalizedMessage msg = new LocalizedMessage(SyncBundle.class, "24", null, nsName);
                addError(errors, msg);
                if(unsucceedNodes != null)
                {
                    unsucceedNodes.add(nsName);
                }
                return;
            }
            // Lock status 3 skips locking, and such a node is never unlocked here either; any
            // other status needs a lock, which this call then releases.
            if(lockStatus != 3)
        {
            if(!NSLockManager.lockNode(nsName))
            {
                LocalizedMessage msg = new LocalizedMessage(SyncBundle.class, "11", null, nsName);
                    // Lock failures are only reported for publishable records. The cast assumes
                    // the node is a record.
                    if(((NSRecord)node).isPublishable())
                    {
                        addError(errors, msg);
                        if(unsucceedNodes != null)
                        {
                            unsucceedNodes.add(nsName);
                        }
                    }
                return;
            }
           lockedNode = true;
        }

        try
        {
            if(node.getNodeTypeObj().equals(NSRecord.TYPE))
                {
            NSRecord nsrec = (NSRecord)node;
                    if(((NSRecord)node).isPublishable())
                    {
            Name betn = nsrec.getEventDescription().getBrokerEventTypeName();
            SyncState syncStatus = SyncStateManager.current().getSyncState(nsname);
            int status = syncStatus.getStatus();
            // Sync status 4 deletes the local node and its list entries instead of pulling the
            // broker type.
            if(status == 4)
            {
                delTypeDef(nsrec, ns, betn, true);
                if(deletedNodes != null)
                {
                    deletedNodes.add(nsName);
                }
            }else
            {
                IData result = ETDToRecordConverter.convert(admin, betn.toString(), ns, pkg.getName(), nsname
                        .getInterfaceName().toString(), nsname.getNodeName().toString(), overwrite,
                        "broker://" + betn.toString());
                copyErrorWarning(errors, warnings, result);
                IDataCursor rdc = result.getCursor();
                if(IDataUtil.getBoolean(rdc, "isSuccessful"))
                {
                    succeedNodes.add(nsName);
                    // The node is looked up again because the conversion may have replaced it in
                    // the namespace.
                    reregisterTriggers((NSRecord)ns.getNode(nsname));
                }else
                {
                    unsucceedNodes.add(nsName);
                }
                String[] newRefs = (String[])IDataUtil.get(rdc, "newRefNodes");
                if(newRefs != null && newrefNodes != null)
                {
                    for(int j = 0; j < newRefs.length; j++)
                    {
                        newrefNodes.add(newRefs[j]);
                    }
                }
                String[] owNodes = (String[])IDataUtil.get(rdc, "overwriteNodes");
                if(owNodes != null && overwriteNodes != null)
                {
                    for(int j = 0; j < owNodes.length; j++)
                    {
                        // Overwritten nodes are collected without duplicates; new reference nodes
                        // may repeat.
                        if(!(overwriteNodes.contains(owNodes[j])))
                        {
                            overwriteNodes.add(owNodes[j]);
                        }
                    }
                }
                rdc.destroy();
            }
                    }
                }
        }catch(Exception ex)
        {
            String[] earray =
            {nsName, ex.toString()};
            LocalizedMessage msg = new LocalizedMessage(SyncBundle.class, "10", null, earray);
            addError(errors, msg);
            if(unsucceedNodes != null)
            {
                unsucceedNodes.add(nsName);
        }
        }finally
        {
            // The lock is released only if this call took it and it is still held.
            if(lockedNode && NSLockManager.isLocked(nsName))
            {
                NSLockManager.unLock(nsName);
    }
            }
        }catch(Exception e)
        {
            // Message 11 is also used for failures outside the inner try, such as reading the
            // lock.
            LocalizedMessage msg = new LocalizedMessage(SyncBundle.class, "11", null, nsName);
            addError(errors, msg);
            if(unsucceedNodes != null)
            {
                unsucceedNodes.add(nsName);
            }
        }
	}

    /**
     * Synchronize the nodes specified by the given nsNames String array with the corresponding ETDs at the Messaging system.
     *
     * @param nsNames The String array that contains the names of the nodes to sync
     * @param admin The BrokerAdminClient object
     * @param ns The Namespace
     * @param debugFlag The flag to turn on debug output
     * @param overwrite The flag to overwrite the existing nodes
     * @return The IData object that represents the result of this operation
     */
	public static IData syncManyToBroker(String[] nsNames, BrokerAdminClient admin, com.wm.app.b2b.server.ns.Namespace ns, boolean debugFlag,
			boolean overwrite)
	{

		IData totalresult = IDataFactory.create();
		Vector errors = new Vector();
		Vector warnings = new Vector();
		Vector deletedNodes = new Vector(4); // delete node list
		Vector succeedNodes = new Vector(4); // create/overwrite
		Vector unsucceedNodes = new Vector(4);
		Vector newrefNodes = new Vector(4);
		Vector overwriteNodes = new Vector(4);
		for(int i = 0; i < nsNames.length; i++)
		{
			syncToBroker(nsNames[i], admin, ns, succeedNodes, unsucceedNodes, newrefNodes, warnings, errors,
					deletedNodes, overwriteNodes, debugFlag, overwrite);
		}
		IDataCursor idc = totalresult.getCursor();
		if(!errors.isEmpty())
		{
			IData[] ierrors = new IData[errors.size()];
			errors.copyInto(ierrors);
			IDataUtil.put(idc, "errors", ierrors);
		}
		IData[] iwarnings = new IData[warnings.size()];
		warnings.copyInto(iwarnings);
		IDataUtil.put(idc, "warnings", iwarnings);
		String[] sn = new String[succeedNodes.size()];
		succeedNodes.copyInto(sn);
		IDataUtil.put(idc, "successfulPDTs", sn);
		String[] usn = new String[unsucceedNodes.size()];
		unsucceedNodes.copyInto(usn);
		IDataUtil.put(idc, "unsuccessfulPDTs", usn);
		String[] dn = new String[deletedNodes.size()];
		deletedNodes.copyInto(dn);
		IDataUtil.put(idc, "deletedNodes", dn);
		String[] nrn = new String[newrefNodes.size()];
		newrefNodes.copyInto(nrn);
		IDataUtil.put(idc, "newRefNodes", nrn);
		String[] own = new String[overwriteNodes.size()];
		overwriteNodes.copyInto(own);
		IDataUtil.put(idc, "overwriteNodes", own);
		idc.destroy();
		return totalresult;
	}

    /**
     * Put a record node to the Namespace.
     *
     * @param ns The Namespace
     * @param record The record to put
     * @throws TypeCoderException If cannot put the record
     */
    public static void putNode(com.wm.app.b2b.server.ns.Namespace ns, NSRecord record) throws TypeCoderException
	{
        ns.putNode(record);
        NSName nsName = record.getNSName();
        com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)record.getPackage();
        Values val = new Values();
        val.put("record", record.getValues());
        try{
        pkg.getStore().addToNode(nsName, NDF_FILE, val);
        }catch(IOException e){
            throw new TypeCoderException(e);
        }
    }

    /**
     * Add the given LocalizedMessage object to the Error Vector.
     *
     * @param errors The Vector to save the error
     * @param msg The LocalizedMessage
     */
    private static void addError(Vector errors, LocalizedMessage msg)
    {
        IData error = IDataFactory.create();
        IDataCursor idc = error.getCursor();
        // The message is rendered in the locale of the current invoke.
        IDataUtil.put(idc, "errorMessage", msg.getLocalizedMessage(InvokeState.getCurrentLocale()));
	errors.add(error);
	idc.destroy();
    }

    /**
     * Add the Errors and Warnings in the given IData object to the given error Vector and warning Vector.
     *
     * @param errors The Vector to multiple errors
     * @param warnings The Vector to multiple warnings
     * @param result The IData object that contains the errors and warnings
     */
    private static void copyErrorWarning(Vector errors, Vector warnings, IData result)
    {
        IDataCursor idc = result.getCursor();
        IData[] iErrors = (IData[])IDataUtil.get(idc, "errors");
        IData[] iWarnings = (IData[])IDataUtil.get(idc, "warnings");
        if(iErrors != null)
        {
            for(int i = 0; i < iErrors.length; i++)
            {
                errors.add(iErrors[i]);
	}
        }
        if(iWarnings != null)
        {
            for(int i = 0; i < iWarnings.length; i++)
            {
                warnings.add(iWarnings[i]);
            }
	}

        idc.destroy();
    }

    /**
     * Report error of can not connect to broker provider
     *
     * @param nsName The local node name which cannot connect to provider
     * @return an IData which represents error message
     */
	private static IData reportNotConnect(String nsName)
	{
		IData badResult = IDataFactory.create();
		String[] badNode =
		{nsName};
		IDataCursor bdc = badResult.getCursor();
		IDataUtil.put(bdc, "unsuccessfulPDTs", badNode);
		LocalizedMessage msg = new LocalizedMessage(SyncBundle.class, "16", null);
		IData errorMsg = IDataFactory.create();
		IDataCursor idc = errorMsg.getCursor();
		IDataUtil.put(idc, "errorMessage", msg.getLocalizedMessage(InvokeState.getCurrentLocale()));
		IData[] ierrors =
		{errorMsg};
		IDataUtil.put(bdc, "errors", ierrors);
		// isSuccessful is written to the error entry, not to the top-level result, and as the
		// string "false".
		IDataUtil.put(idc, "isSuccessful", "false");
		return badResult;
	}

    /**
     * Clear the SyncState for the given node object.
     *
     * @param node The NSNode whose SyncState to clear
     */
    public static void clearSyncState(NSNode node)
    {
        if(node instanceof NSRecord && ((NSRecord)node).isPublishable())
        {
            SyncState state = SyncStateManager.current().getSyncState(node.getNSName());
            if(state != null)
            {
                state.destroy();
            }
        }
    }

    /**
     * Test if an event type with the given name exists on the broker.
     *
     * @param etdName The name of the event type
     * @return True if the broker has the event type, false if not or if the broker is not connected
     */
    public static boolean existsOnBroker(Name etdName)
    {
        if(etdName == null)
        {
            throw new NullPointerException();
        }
        if(!BrokerSynchronizer.current().isConnect())
        {
            return false;
        }
        BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
        if(admin == null)
        {
            return false;
        }
        Object e = null;
        try
        {
            e = admin.getEventTypeDef(etdName.toString());
            return e != null;
        }catch(BrokerException bex)
        {
            return false;
        }
    }

    /**
     * Reregister the triggers dependent on the given NSRecord.
     *
     * @param record The NSRecord object
     */
    public static void reregisterTriggers(NSRecord record)
    {
        try
        {
            if(!record.isPublishable())
            {
                return;
            }
            // The broker name is taken from BrokerEventCoder, not from the record, so the name
            // must already be known there.
            String brokerEveTypeName = BrokerEventCoder.getEventDescription(record.getNSName()).getBrokerEventTypeName().toString();
            BrokerTransportFactory btf = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
            String[] triggerNames = getTriggerDependencies(record);
            for(int i = 0; i < triggerNames.length; i++)
            {
                if(triggerNames[i] != null)
                {
                    int pos = triggerNames[i].indexOf("/");
                    if(pos >= 0)
                    {
                        NSName nsname = NSName.create(triggerNames[i].substring(pos + 1));
                        NSNode node = com.wm.app.b2b.server.ns.Namespace.current().getNode(nsname);
                        if((Object)node instanceof Trigger)
                        {
                            String brokerClientId = btf.resolveTriggerName(nsname);
                            BrokerBaseTransport brokerTransport = (BrokerBaseTransport)btf.getTransport(brokerClientId);
                            String[] realSubs = brokerTransport.getSubscriptionsEventType();
                            // A trigger is re-registered only when its transport does not yet
                            // subscribe to the type; the enabled flags are set to their current
                            // values around it.
                            if(!containsEventTypeDef(brokerEveTypeName, realSubs))
                            {
                                Trigger trigger = (Trigger)(Object)node;
                                trigger.unregister();
                                trigger.setExecuteEnabled(trigger.getExecuteEnabled());
                                trigger.setDeliveryEnabled(trigger.getDeliveryEnabled());
                                trigger.register();
                            }
                        }
                    }
                }
            }
        }catch(Exception ex)
        {
            JournalLogger.logCritical(2, 97, ex.getLocalizedMessage());
        }
    }

    /**
     * Test if the given real subscription matches the event name.
     *
     * @param brokerEveTypeName The event name
     * @param realSubs The String array that contains all subscriptions
     * @return True if matches or if either argument is null, otherwise false
     */
    private static boolean containsEventTypeDef(String brokerEveTypeName, String[] realSubs)
    {
        // Null input counts as a match, which skips re-registration.
        if(brokerEveTypeName == null || realSubs == null)
        {
            return true;
        }
        for(int i = 0; i < realSubs.length; i++)
        {
            if(brokerEveTypeName.equals(realSubs[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Delete the ETD from the broker server.
     *
     * @param record The NSRecord object that represents the ETD
     * @param in The Values object that contains the isCascaded value
     * @throws SyncException If cannot delete the ETD
     * @throws BrokerException If cannot destroy the ETD
     */
    public static void deleteOnProvider(NSRecord record, Values in) throws SyncException, BrokerException
    {
        // Returns quietly when there is no admin client, no connection or no such broker type.
        boolean isCascaded = in.getBoolean("isCascaded");
        EventDescription ed = record.getEventDescription();
        Name defname = ed.getBrokerEventTypeName();
        String str_defName = defname.toString();
        BrokerAdminClient ac = BrokerSynchronizer.current().getAdminClient();
        if(ac == null || !BrokerSynchronizer.current().isConnect())
        {
            return;
        }
        boolean foundEDT = true;
        try
        {
            ac.getEventAdminTypeDef(str_defName);
        }catch(BrokerException ex)
        {
            foundEDT = false;
        }
        if(foundEDT)
        {
            try
            {
                deleteFromCanSubscribeList(str_defName);
                deleteFromCanPublishList(str_defName);
                cancelTriggerSubscriptions(record);
                // Without isCascaded, the broker type is kept and only the lists, subscriptions
                // and registration are removed.
                if(isCascaded)
                {
                        // only destroy the event type in broker when cascaded
                    ac.destroyEventType(str_defName, true);
                }
                EventTypeRegistry.current().unregister(record);
            }catch(BrokerException ex)
            {
                // On failure the lists and triggers are restored before the exception is
                // re-thrown. An unchecked exception skips this.
                addToCanSubscribeList(str_defName);
                addToCanPublishList(str_defName);
                BrokerUtil.reregisterTriggers(record);
                throw ex;
            }catch(SyncException e)
            {
                addToCanSubscribeList(str_defName);
                addToCanPublishList(str_defName);
                BrokerUtil.reregisterTriggers(record);
                throw e;
            }
        }
    }

    /**
     * Change the trigger state on the broker server for the given array of trigger names.
     *
     * @param triggerNames The String array that contains trigger names
     * @param enable True to enable the trigger, false to disable the trigger
     * @return The messages for the triggers that could not be changed
     * @throws Exception If cannot set the trigger state
     */
    public static final List<String> changeBrokerTriggersState(String[] triggerNames, boolean enable) throws Exception {
        List<String> unSuccessTriggers = new ArrayList<String>();
        if (triggerNames != null && triggerNames.length > 0) {
            for (String triggerName : triggerNames) {
                try {
                    NSNode triggerNode = com.wm.app.b2b.server.ns.Namespace.current().getNode(triggerName);
                    if (triggerNode != null && ((Object) triggerNode instanceof Trigger)) {
                        Trigger trigger = (Trigger) (Object) triggerNode;
                        IDataCursor cursor = trigger.getAsData().getCursor();
                        String triggerType = getNonEmptyString(cursor, "trigger_type");
                        boolean isValidBrokerTrigger = triggerName != null && !triggerName.isEmpty() && "broker-trigger".equals(triggerType);
                        if (isValidBrokerTrigger) {
                            if (enable) {
                                // Enabling only acts when both flags are off, and disabling when
                                // either is on; a half-enabled trigger reports "already enabled".
                                if (!(trigger.getExecuteEnabled()) && !(trigger.getDeliveryEnabled())) {
                                    trigger.setExecuteEnabled(true);
                                    trigger.setDeliveryEnabled(true);
                                } else {
                                    unSuccessTriggers.add(triggerName + " is already enabled.");
                                }
                            } else {
                                if (!(trigger.getExecuteEnabled()) && !(trigger.getDeliveryEnabled())) {
                                    unSuccessTriggers.add(triggerName + " is already disabled.");
                                } else {
                                    trigger.setExecuteEnabled(false);
                                    trigger.setDeliveryEnabled(false);
                                }
                            }
                            // validateTrigger throws for a bad condition, which leaves the flags
                            // changed but the trigger not re-registered.
                            validateTrigger(trigger);
                            DependencyManager dMgr = NSDependencyManager.current();
                            TriggerManager tMgr = TriggerManager.getDefault();
                            boolean deleteSubscription = false;
                            if (tMgr != null) {
                                // The trigger is unregistered without deleting its subscription,
                                // re-read from its own data and registered again so the new flags
                                // take effect.
                                tMgr.unregisterTrigger(trigger, deleteSubscription);
                            }
                            dMgr.unregister(trigger);
                            trigger.setValues(Values.use(trigger.getAsData()));
                            dMgr.register(trigger);
                            if (tMgr != null) {
                                tMgr.registerTrigger(trigger);
                            }
                        } else {
                            unSuccessTriggers.add(triggerName + " is not a valid broker trigger.");
                        }
                    } else {
                        unSuccessTriggers.add("Could not find trigger: " + triggerName);
                    }
                } catch (Exception ex) {
                    unSuccessTriggers.add("Error processing trigger " + triggerName + ": " + ex.getMessage());
                }
            }
        }
        return unSuccessTriggers;
    }

    private static String getNonEmptyString(IDataCursor cursor, String key) {
        if (cursor.first(key)) {
            Object value = cursor.getValue();
            if (value instanceof String) {
                return (String) value;
            }
        }
        return null;
    }

    private static boolean validateTrigger(Trigger trigger) throws ServiceException{
        com.wm.app.b2b.server.dispatcher.trigger.ProcessingState state = trigger.getProcessingState();
        // Only fully enabled triggers are checked; the return value is always true, errors come as
        // ServiceException.
        if(!(state.isDeliveryEnabled() && state.isExecuteEnabled())) {
            return true;
        }
        try {
            if(TriggerManager.getDefault() != null){
                TriggerManager.getDefault().validateTrigger(trigger);
            }
        } catch (InvalidDocumentException ex) {
                String msgId = ex.getMsgId();
                // Other InvalidDocumentException codes are ignored and checking goes on.
                if (msgId.equals(DispatchExceptionBundle.INVALID_DOCUMENT)) {
                throw new ServiceException("Document type "+ex.getInfo().getSubstitutions()+" does not exist");
                }
            }
        ICondition[] conditions = trigger.getConditions();
        com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
        NSName svcName = null;
        List pairs = null;
        ListIterator<MessageTypeFilterPair> li = null;
        String docType = null;
        NSNode dtNode = null;
        String conditionName = null;

        if (conditions == null) {
            return true;
        }
        boolean foundJoin = false;
        for (int i = 0; i < conditions.length; i++) {
            conditionName = conditions[i].getName();
            svcName = conditions[i].getServiceName();
            if(svcName == null){
                throw new ServiceException("Trigger condition "+conditionName+" does not have a service");
            }

            BaseService baseService = com.wm.app.b2b.server.ns.Namespace.getService(svcName);
            if(baseService == null || baseService instanceof SpecService) {
                throw new ServiceException(svcName.toString()+" does not exist or it is not a service");
            }
            pairs = conditions[i].getMessageTypeFilterPairs();

            if(pairs == null || pairs.size() <= 0) {
                throw new ServiceException("Trigger condition "+conditionName+" does not have a document type; A trigger condition must have at least one document type");
            }
            li = pairs.listIterator();
            while(li.hasNext()) {
                MessageTypeFilterPair mtfp = li.next();
                docType = mtfp.getMessageType();
                Filter f = mtfp.getFilter();
                dtNode = ns.getNode(docType);
                if (dtNode == null) {
                    throw new ServiceException("Document type " + docType + " does not exist");
                }
                if (!dtNode.getNodeTypeObj().equals(NSRecord.TYPE) || !((NSRecord)dtNode).isPublishable()) {
                    throw new ServiceException(docType + " is not a publishable document type.");
                }

                if (f != null){
                    try{
                        BrokerFilterConverter.syntaxCheck(f.getSource());
                    }catch(MalformedExpressionException me){
                        throw new ServiceException(String.format("Invalid filter %s for document type %s: %s", f.getSource(), docType, me.getLocalizedMessage()));
                    }
                }
            }
            // At most one join condition is allowed per trigger.
            if("join".equals(conditions[i].getType()) ) {
                if(foundJoin){
                    throw new ServiceException("Multiple join conditions are not allowed in a single trigger.");
                }
                foundJoin = true;
            }

        }
        return true;
    }
	/**
	 * Cancel subscriptions of the event
	 *
	 * @param node The NSNode
	 * @throws SyncException if there is an error
	 */
	public static void cancelTriggerSubscriptions(NSNode node) throws SyncException
	{
		String[] deps = getTriggerDependencies(node);
		try
		{
			if(deps != null && deps.length > 0)
			{
				for(int i = 0; i < deps.length; i++)
				{
					BrokerTransportFactory btf = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
					// With no '/', pos is -1 and the whole name is used.
					int pos = deps[i].indexOf("/");
					String tname = deps[i].substring(pos + 1);
					NSName triggerNSName = NSName.create(tname);
					String brokerClientId = btf.resolveTriggerName(triggerNSName);
					BrokerBaseTransport brokerTransport = (BrokerBaseTransport)btf.getTransport(brokerClientId);
					if(brokerTransport != null)
					{
						brokerTransport.cancelSubscription(node.getNSName(), null);
					}
				}
			}
		}catch(CommException ce)
		{
			throw new SyncException(ce);
		}
	}

    /**
     * Get an unused event name
     *
     * @param client The BrokerAdminClient
     * @param name The event name
     * @return A non-conflict name for the broker event type
     */
    static String getNonConflictName(BrokerAdminClient client, String name)
    {
        BrokerAdminTypeDef temp = null;
        int surfix = 1;
        String tempName = name;

        do{
            try{
                temp = null;
                temp = client.getEventAdminTypeDef(tempName);
            }catch(BrokerException e){
                // no such type, the name is free
            }
            if(temp != null){
                tempName = Strings.cat(name, "_", String.valueOf(surfix));
                surfix ++;
            }
        }while(temp != null);
	return tempName;
    }
}
