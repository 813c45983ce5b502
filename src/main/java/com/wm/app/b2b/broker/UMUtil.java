package com.wm.app.b2b.broker;

import com.google.protobuf.DescriptorProtos;
import com.pcbsys.nirvana.client.ProtobufDescriptor;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.wm.app.b2b.broker.conv.EventTypeDefContext;
import com.wm.app.b2b.broker.conv.RecordContext;
import com.wm.app.b2b.broker.conv.Transformer;
import com.wm.app.b2b.broker.conv.TypeCoderException;
import com.wm.app.b2b.broker.resources.ConverterExceptionBundle;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.broker.sync.resources.SyncBundle;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.coder.ProtobufUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Every member is static and the class keeps no fields; shared state lives in the current
 * Namespace, SyncStateManager, EventTypeRegistry and TriggerManager instances.
 */
public class UMUtil
{
    /**
     * Returns null when the record is not publishable, because data is assigned only inside that
     * branch. The record is dereferenced by isPublishable, so a null record throws there even
     * though the debug line tolerates null.
     */
    public static IData submit(NSRecord nsrec, boolean debugFlag, UMConnectionAlias alias) throws SyncException, TypeCoderException
    {
        if (debugFlag)
        {
            System.out.println("*** UMUtil.submit " + (nsrec != null ? nsrec.getNSName().getFullName() : "null"));
        }
        // The context only gathers warnings here; they are attached to the result at the end
        // whether or not the provider was reached.
        EventTypeDefContext context = new EventTypeDefContext();
        // The visited list is shared with the recursive walk so a record reached twice, or through
        // a reference cycle, is checked once.
        ArrayList<NSRecord> visited = new ArrayList<NSRecord>();
        IData data = null;
        if (nsrec.isPublishable())
        {
            String nsName = nsrec.getNSName().getFullName();
            // Field-name checks apply only to protobuf-encoded records; other records go straight
            // to the connection check.
            if (nsrec.isUseProtoBuf())
            {
                NSField[] fields = nsrec.getFields();
                for (NSField field : fields)
                {

                    // Invalid-name and duplicate-name warnings are exclusive: a field whose name
                    // is invalid is not also tested for duplication. Each warning carries the
                    // field name and the record's full name.
                    if (!ProtobufUtil.isValidPbName(field.getName()))
                    {
                        String[] names = { field.getName(), nsName };
                        context.addWarning("typeCoder002",
                                           new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.INVALID_FIELD_NAME_UM, null, names));
                    }
                    else if (ProtobufUtil.isDuplicateField(nsrec, field.getName()))
                    {
                        String[] names = { field.getName(), nsName };
                        context.addWarning("typeCoder001",
                                           new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.FOUND_DUP_RECORD_NAME_UM, null, names));
                    }
                    // Nested records are walked with a colon-joined path, e.g. field "addr" under
                    // "pkg.docs:Order" is reported as "pkg.docs:Order:addr".
                    if (field instanceof NSRecord)
                    {
                        validateInternal(context, nsName + ":" + field.getName(), (NSRecord) field, visited);
                        visited.add(nsrec);
                    }
                }

            }
            // When the alias is down nothing is sent; the result lists this record under
            // unsuccessfulPDTs with one localized error.
            if (!alias.isConnected())
            {
                data = reportNotConnect(nsName);
            }
            else
            {
                // Any failure inside setTypeDef surfaces as SyncException and skips the sync-state
                // reset and trigger reregistration below.
                data = setTypeDef(nsrec, alias);
                // The record's sync state is reset only after the channel was created
                // successfully.
                SyncStateManager.current().getSyncState(nsrec.getNSName()).reset();
                IDataCursor idc = data.getCursor();
                IDataUtil.put(idc, "successfulPDTs", new String[] { nsName });
                // Triggers associated with this document's full name are reregistered after its
                // channel exists.
                TriggerManager.getDefault().reregisterAssociatedTriggers(nsrec.getNSName().getFullName());

            }
            // A fresh cursor moved to the end appends warnings after the existing keys, in both
            // the connected and the not-connected result.
            IDataCursor idc = data.getCursor();
            idc.last();
            IDataUtil.put(idc, "warnings", context.getWarnings());

        }
        return data;
    }

    /**
     * Depth-first check of one nested record's fields, adding the same warnings as submit with
     * nsname as the path prefix. It returns at once for a record already visited; otherwise it
     * marks the record before descending, which stops endless recursion on self-referencing
     * structures.
     */
    private static void validateInternal(EventTypeDefContext context, String nsname, NSRecord nsr, ArrayList<NSRecord> visited)
    {
        if (visited.contains(nsr))
            return;
        else
            visited.add(nsr);

        // For a record reference the referenced record is also consulted, so a reference to an
        // already visited record is not walked again.
        if (nsr instanceof NSRecordRef)
        {
            NSRecord nsrRef = ((NSRecordRef) nsr).getNSRecord();
            if (visited.contains(nsrRef))
            {
                return;
            }
            else
                visited.add(nsr);
        }
        NSField[] fields = nsr.getFields();
        for (NSField field : fields)
        {

            if (!ProtobufUtil.isValidPbName(field.getName()))
            {
                String[] names = { field.getName(), nsname };
                context.addWarning("typeCoder002",
                                   new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.INVALID_FIELD_NAME_UM, null, names));
            }
            else if (ProtobufUtil.isDuplicateField(nsr, field.getName()))
            {
                String[] names = { field.getName(), nsname };
                context.addWarning("typeCoder001",
                                   new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.FOUND_DUP_RECORD_NAME_UM, null, names));
            }
            // The same visited list is passed down, so sibling and deeper fields share one set of
            // already checked records.
            if (field instanceof NSRecord)
            {
                validateInternal(context, nsname + ":" + field.getName(), (NSRecord) field, visited);
            }
        }

    }

    /**
     * Makes the record's provider event-type name match the name generated from its namespace
     * name, saves the record if that name changed, and creates the channel through the alias.
     * Every exception, checked or not, is wrapped in SyncException, so callers see one failure
     * type.
     */
    private static IData setTypeDef(NSRecord nsrec, UMConnectionAlias alias) throws SyncException
    {
        Namespace ns = Namespace.current();
        boolean nameChanged = false;
        try {
            EventDescription ed        = nsrec.getEventDescription();
            Name             name      = ed.getBrokerEventTypeName();
            String           name_string     = name.toString();
            // A name that starts with this prefix has it replaced, e.g. "wm::offline::Foo" becomes
            // "wm::is::Foo".
            String           cmwprefix = "wm::offline::";
            if (name_string.startsWith(cmwprefix))
            {
                String formattedName = "wm::is::";
                name_string = Strings.cat(formattedName, name_string.substring(cmwprefix.length()));
                nameChanged = true;
            }
            String recName = nsrec.getNSName().getFullName();
            String formattedRecName = Transformer.genEventTypeName(recName, true, true).toString();
            // After this check name_string always equals the generated name. The prefix rewrite
            // above still forces a save when it fired, even if the rewritten name already matched.
            if(!name_string.equals(formattedRecName))
            {
                name_string = formattedRecName;
                nameChanged = true;
                JournalLogger.logInfo(998, 153,"Renaming provider definition for document type "
                                + recName
                                + ". Note: the document type name and its provider definition must match when connecting to UM.");
            }
            // The record is unregistered under its old name before the event description gets the
            // new one, and is then written back to the namespace and to its node.ndf.
            if (nameChanged)
            {
                EventTypeRegistry.current().unregister(nsrec);
                name = Name.create(name_string);
                ed.setBrokerEventTypeName(name);
                putNode(ns, nsrec);
            }
            // The channel is created from the updated event description, so it follows the new
            // name when one was set.
            alias.createChannel(ed);
            reregisterTriggers(nsrec);
            // The result starts as a fresh RecordContext package; submit adds successfulPDTs and
            // warnings to it.
            RecordContext          context = new RecordContext();
            IData                  data    = context.packageResult();

            return data;

        } catch (Exception ex) {
            
            throw new SyncException(ex);
        }
    }

    /**
     * Replaces the record in the in-memory namespace, then merges its values under the "record"
     * key into the package's node.ndf. The package comes from casting record.getPackage() to the
     * server Package type. An IOException from the store is rethrown as TypeCoderException after
     * the in-memory node has already been replaced.
     */
    public static void putNode(Namespace ns, NSRecord record) throws TypeCoderException
    {
        ns.putNode(record);
        NSName nsName = record.getNSName();

        com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)record.getPackage();
        Values val = new Values();
        val.put("record", record.getValues());
        try {
            pkg.getStore().addToNode(nsName, "node.ndf", val);
        }
        catch(IOException e) {
            throw new TypeCoderException(e);
        }
    }


    /**
     * Reports documents whose protobuf descriptor differs from the one stored on their channel,
     * changing neither side. Documents come from nsNames if given, else from packageNames, else
     * from every publishable document in the namespace. Mismatches go to outOfSync (package,
     * documentName, channelName, optional protoFileName), and failures go to errors with the same
     * keys plus an error text. With no runtime configuration or no UM default alias the result is
     * empty.
     */
    public static IData compareDocsProtobufDescriptor(String[] nsNames, String[] packageNames, String protoFileLocation, String decompile)
            throws MessagingSubsystemException
    {
        Namespace             ns           = Namespace.current();
        List<NSRecord>        docsToBeSynced  = new ArrayList<NSRecord>();
        List<IData>           errorMessages   = new ArrayList<IData>();
        List<String>          unSuccessNodes  = new ArrayList<String>();
        LocalizedMessage      errMsg          = null;
        List<IData>           outOfSyncDocs   = new ArrayList<>();
        List<IData>           errorDocs       = new ArrayList<>();

        if (nsNames != null)
        {
            for (String nsName: nsNames)
            {
                // Each name is resolved and marked with a localized SyncBundle message when it is
                // missing, is not a record, or is not publishable.
                NSNode node = ns.getNode(NSName.create(nsName));
                String            syncBundle = "com.wm.app.b2b.broker.sync.resources.SyncBundle";
                if (node == null)
                {
                    errMsg = new LocalizedMessage(syncBundle, "21", nsName, null);
                }
                else if (!node.getNodeTypeObj().equals(NSRecord.TYPE))
                {
                    errMsg = new LocalizedMessage(syncBundle, "22", nsName, null);
                }
                else if (!((NSRecord)node).isPublishable())
                {
                    errMsg = new LocalizedMessage(syncBundle, "23", nsName, null);
                }
                else
                {
                    docsToBeSynced.add((NSRecord)node);
                }

                if (errMsg != null)
                {
                    addError(errorMessages, errMsg);
                    unSuccessNodes.add(nsName);
                }
            }
        }
        else if (packageNames != null)
        {
            for (String packageName: packageNames)
            {
                com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)ns.getPackage(packageName);
                if (pkg != null)
                {
                    // Unknown package names are skipped, as are nodes that are not records or not
                    // publishable.
                    Vector<NSNode> nodes = ns.getNodes(pkg);
                    for (NSNode node : nodes)
                    {
                        if (node.getNodeTypeObj().equals(NSRecord.TYPE)
                           && ((NSRecord)node).isPublishable())
                        {
                            docsToBeSynced.add((NSRecord)node);
                        }
                    }
                }
            }
        }
        else
        {
            docsToBeSynced.addAll(ns.getPublishableDocuments());
        }

        RuntimeConfiguration rtc;
        try
        {
            // A CommException while fetching the runtime configuration is rethrown as
            // MessagingSubsystemException; a null configuration leads to the empty result.
            rtc = DispatchFacade.getRuntimeConfigurationIfNotNull();
        }
        catch (CommException e)
        {
            throw new MessagingSubsystemException(e);
        }
        IData results = IDataFactory.create();
        if (rtc != null)
        {
            ConnectionAlias alias = rtc.getDefaultConnectionAlias();
            if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.UM))
            {
                if (alias.isConnected())
                {
                    for (NSRecord nsRecord: docsToBeSynced.toArray(new NSRecord[0]))
                    {
                        if ( nsRecord.isPublishable())
                        {
                            String formattedChannelName = null;
                            IData nsrResult = IDataFactory.create();
                            IDataCursor nsrResultC = nsrResult.getCursor();
                            try
                            {
//lookupChannel returns nChannel; ChannelAttrs have what we want
                                formattedChannelName = formatChannelString(nsRecord);
                                // Any exception from the channel lookup or the comparison falls
                                // through to the catch below, which records the document under
                                // errors.
                                nChannel channel = ((UMConnectionAlias)alias).lookupChannel(formattedChannelName);
                                // Records that are not protobuf-encoded, or that have no
                                // descriptor bytes, are neither out of sync nor errors and do not
                                // appear in the result.
                                if (nsRecord.isProtobuf())
                                {
                                    byte[] bytes = nsRecord.getProtoBufDescriptorBytes();
                                    if (bytes != null)
                                    {
                                        // The record's bytes are compared only with element 0 of
                                        // the channel's descriptor sets; any further sets on the
                                        // channel are not looked at.
                                        byte[][] recordProtobufDesc = new byte[1][bytes.length];
                                        recordProtobufDesc[0] = bytes;
                                        byte[][] protobufDesc = channel.getChannelAttributes().getProtobufDescriptorSets();
                                        if(protobufDesc != null)
                                        {
                                            // Arrays.equals compares contents byte by byte, so
                                            // only identical serialized descriptors count as in
                                            // sync.
                                            if(!Arrays.equals(protobufDesc[0], recordProtobufDesc[0]))
                                            {
                                                IDataUtil.put(nsrResultC, "package", (nsRecord.getPackage()).getName());
                                                IDataUtil.put(nsrResultC, "documentName", nsRecord.getNSName().getFullName());
                                                IDataUtil.put(nsrResultC, "channelName", formattedChannelName);
                                                // A .proto file is written only when the location is
                                                // non-empty and the last parameter equals "true",
                                                // ignoring case; that parameter must be non-null
                                                // whenever a location is given.
                                                if (!ValidationsUtil.isNullOREmpty(protoFileLocation) && decompile.equalsIgnoreCase("true"))
                                                {
                                                    Path protoFilePath = null;
                                                    try
                                                    {
                                                        Path path = Paths.get(protoFileLocation);
                                                        if (!Files.exists(path)) { java.nio.file.Files.createDirectories(path);}
                                                        // The file is named after the document's full name
                                                        // with colons turned into underscores, e.g.
                                                        // "pkg.docs:Order" gives "pkg.docs_Order.proto" in
                                                        // the given directory. An existing file is reused,
                                                        // and FileOutputStream truncates it.
                                                        protoFilePath = Paths.get(path.toString() + File.separator + nsRecord.getNSName().getFullName().replace(":", "_") + ".proto");
                                                        if (!Files.exists(protoFilePath)) Files.createFile(protoFilePath);
                                                    }
                                                    catch (Exception ex)
                                                    {
                                                        IDataUtil.put(nsrResultC, "error", ex.getLocalizedMessage());
                                                    }
                                                    FileOutputStream os = new FileOutputStream(protoFilePath.toFile());
                                                    com.wm.util.coder.ReverseProtoParser pbd =	new com.wm.util.coder.ReverseProtoParser(os);
                                                    // The channel's descriptor set, not the record's, is
                                                    // parsed and turned back into proto source, so the
                                                    // file shows what the provider holds.
                                                    pbd.reverseProto(DescriptorProtos.FileDescriptorSet.parseFrom(protobufDesc[0]));
                                                    os.close();
                                                    IDataUtil.put(nsrResultC, "protoFileName", protoFilePath.toAbsolutePath());
                                                }
                                                outOfSyncDocs.add(nsrResult);
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                // The entry keeps any keys already put and moves to errors;
                                // channelName stays null if building the channel name itself
                                // failed.
                                IDataUtil.put(nsrResultC, "package", (nsRecord.getPackage()).getName());
                                IDataUtil.put(nsrResultC, "documentName", nsRecord.getNSName().getFullName());
                                IDataUtil.put(nsrResultC, "channelName", formattedChannelName);
                                IDataUtil.put(nsrResultC, "error", "Error while comparing document: " + nsRecord.getNSName().getFullName() + ", Error: " + ex.getLocalizedMessage());
                                errorDocs.add(nsrResult);
                            }
                        }
                    }
                    IDataUtil.put(results.getCursor(), "outOfSync", outOfSyncDocs.toArray(new IData[outOfSyncDocs.size()]));
                    if (errorDocs.size() > 0)
                    {
                        IDataUtil.put(results.getCursor(), "errors", errorDocs.toArray(new IData[errorDocs.size()]));
                    }
                }
                else
                {
                    return reportNotConnect("");
                }
            }
        }
        return results;
    }

    /**
     * Builds the channel lookup name from the record's provider event-type name, adding "wm::is::"
     * only when it is missing, e.g. "A::B" gives "wm::is::A::B" while "wm::is::A::B" is returned
     * unchanged.
     */
    private static String formatChannelString(NSRecord nsRecord)
    {
        EventDescription ed = nsRecord.getEventDescription();
        Name nsrName = ed.getBrokerEventTypeName();
        String nameString = nsrName.toString();
        String cmwprefix = "wm::is::";
        if(!nameString.startsWith(cmwprefix))
        {
            return Strings.cat(cmwprefix, nameString);
        }
        else
        {
            return nameString;
        }
    }

    /**
     * Localizes the message to the current invocation's locale and appends it to the list as an
     * IData with an errorMessage key.
     */
    private static void addError(List<IData> errors, LocalizedMessage msg)
    {
        IData     error = IDataFactory.create();
        IDataCursor  idc   = error.getCursor();

        IDataUtil.put(idc, "errorMessage", msg.getLocalizedMessage(InvokeState.getCurrentLocale()));
        errors.add(error);
        idc.destroy();
    }

    private static void reregisterTriggers(NSRecord record)
    {


    }

    /**
     * Builds the not-connected result: unsuccessfulPDTs holds the given name (callers pass an
     * empty string when no single document applies), and errors holds one entry with localized
     * SyncBundle message "16" and isSuccessful "false". isSuccessful is put after the entry is
     * placed in the array, and it still shows up because the array holds a reference to the same
     * IData.
     */
    private static IData reportNotConnect(String nsName)
    {
        IData      badResult  = IDataFactory.create();
        String[]   badNode    = { nsName };
        IDataCursor bdc        = badResult.getCursor();
        IDataUtil.put(bdc, "unsuccessfulPDTs", badNode);
        LocalizedMessage    msg      = new LocalizedMessage(SyncBundle.class, "16",null);
        IData               errorMsg = IDataFactory.create();
        IDataCursor         idc      = errorMsg.getCursor();
        IDataUtil.put(idc, "errorMessage", msg.getLocalizedMessage(InvokeState.getCurrentLocale()));
        IData[] ierrors = {errorMsg};
        IDataUtil.put(bdc, "errors", ierrors);
        IDataUtil.put(idc, "isSuccessful","false");
        return badResult;
    }

    /**
     * Looks up the record's sync state in the current manager and delegates; the overload accepts
     * a null state.
     */
    public static void deleteOnProvider(NSRecord record, UMConnectionAlias alias)
    {
        EventDescription ed = record.getEventDescription();
        SyncStateManager mgr = SyncStateManager.current();
        SyncState syncStatus = mgr.getSyncState(record.getNSName());
        deleteOnProvider(ed, syncStatus, alias);
    }

    /**
     * Destroys any given sync state first, then removes the channel unless that state's status was
     * 5. When no state is given, status stays -1 and deletion goes ahead.
     */
    public static void deleteOnProvider(EventDescription ed, SyncState syncStatus, UMConnectionAlias alias)
    {
        int status = -1;
        if (syncStatus != null)
        {
            status = syncStatus.getStatus();
            syncStatus.destroy();
        }
        if (status != 5)
        {
            // With a shared client prefix the channel is left in place and only an informational
            // journal entry is written.
            if (alias.isClientPrefixShared())
            {
                JournalLogger.logInfo(107,153);
            }
            else
            {
                if (alias.isConnected())
                {
                    try
                    {
                        // A false return from deleteChannel is logged as a warning. A
                        // MessagingSubsystemException is written to both the server error log and
                        // the journal and does not propagate.
                        if (alias.deleteChannel(ed))
                        {
                            JournalLogger.logInfo(100, 153, new String[] { alias.formatChannelName(ed.getBrokerEventTypeName().toString()), alias.getName() });
                        }
                        else
                        {
                            JournalLogger.logWarning(103, 153, new String[] { alias.formatChannelName(ed.getBrokerEventTypeName().toString()), alias.getName() });
                        }
                    }
                    catch (MessagingSubsystemException e)
                    {
                        Server.logError(e);
                        JournalLogger.logWarning(101, 153, new String[] { alias.formatChannelName(ed.getBrokerEventTypeName().toString()), alias.getName(), e.toString() });
                    }
                }
                else
                {
                    // When the alias is disconnected nothing is deleted; the attempt is only
                    // logged.
                    JournalLogger.logInfo(102, 153, new String[] { alias.formatChannelName(ed.getBrokerEventTypeName().toString()), alias.getName() });
                }
            }
        }
    }

    /**
     * Brings the default UM alias's channels in line with the given records. A channel whose first
     * descriptor set differs from the record's bytes receives the record's descriptor, and records
     * whose channel lookup fails with a not-found cause are created together in one
     * BrokerUtil.submitMany call. Other failures are logged and returned as text in
     * additionalErrors. Returns an empty IData with no runtime configuration or UM default alias,
     * and reportNotConnect's result when the alias is disconnected.
     */
    public static IData syncPRTDocs(NSRecord[] nsRecs) throws MessagingSubsystemException
    {
    RuntimeConfiguration rtc;
    try
    {
        rtc = DispatchFacade.getRuntimeConfigurationIfNotNull();
    }
    catch (CommException e)
    {
        throw new MessagingSubsystemException(e);
    }

    IData results = IDataFactory.create();
    if (rtc != null)
        {
            ConnectionAlias alias = rtc.getDefaultConnectionAlias();
        if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.UM))
        {
            if (alias.isConnected())
            {
                // docsTobeSynced collects full names of records that have no channel yet; errors
                // collects per-record failures so one bad record does not stop the loop.
                List<String> docsTobeSynced = new ArrayList<>();
                List<Exception> errors = new ArrayList<>();
                for (NSRecord nsRecord: nsRecs)
                {
                    if ( nsRecord.isPublishable())
                    {
                        try
                        {
//lookupChannel returns nChannel; ChannelAttrs have what we want
                            String formattedChannelName = formatChannelString(nsRecord);
                            nChannel channel = ((UMConnectionAlias)alias).lookupChannel(formattedChannelName);
                            if (nsRecord.isProtobuf())
                            {
                                byte[] bytes = nsRecord.getProtoBufDescriptorBytes();
                                if (bytes != null)
                                {
                                    byte[][] recordProtobufDesc = new byte[1][bytes.length];
                                    recordProtobufDesc[0] = bytes;
                                    byte[][] protobufDesc = channel.getChannelAttributes().getProtobufDescriptorSets();
                                    if(protobufDesc != null)
                                    {
                                        if(!Arrays.equals(protobufDesc[0], recordProtobufDesc[0]))
                                        {
                                            debug("Updating Protobuf Definition for channel: " + formattedChannelName);
                                            // The descriptor is named after the channel and sent
                                            // as a one-element list, replacing the channel's
                                            // protobuf definitions.
                                            ProtobufDescriptor descriptor = new ProtobufDescriptor(formattedChannelName,bytes);
                                            channel.updateProtobufDefinitions(Arrays.asList(descriptor));
                                        }
                                    }
                                }
                            }
                        }
                        catch (MessagingSubsystemException ex)
                        {
                            // Only a MessagingSubsystemException caused by a missing channel sends
                            // the record to resubmission; any other cause becomes an error entry.
                            if(ex.getCause() instanceof nChannelNotFoundException)
                            {
                                docsTobeSynced.add(nsRecord.getNSName().getFullName());
                            }
                            else
                            {
                                errors.add(new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, new String[] {"error whie syncing document: " + nsRecord.getNSName().getFullName(),ex.toString()}));
                            }
                        }
                        catch (Exception ex)
                        {
                            errors.add(new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, new String[] {"error whie syncing document: " + nsRecord.getNSName().getFullName(),ex.toString()}));
                        }
                    }
                }
                List<String> additionalErrors = new ArrayList<>();
                if (!docsTobeSynced.isEmpty())
                {
                    debug("Syncing documents: "+ docsTobeSynced);
                    // When records are resubmitted, submitMany's result replaces the empty results
                    // object and receives additionalErrors below; otherwise the fresh empty IData
                    // does.
                    results = BrokerUtil.submitMany( docsTobeSynced.toArray(new String[0]), TypeSynchronizer.verbose());
                }
                for (Exception ex: errors)
                {
                    additionalErrors.add(ex.getMessage());
                    JournalLogger.logError(999, 153, "UMUtil#syncPRTDocs: " +  ex);
                }
                // A connected result always has additionalErrors, as an empty array when nothing
                // failed.
                IDataUtil.put(results.getCursor(), "additionalErrors",additionalErrors.toArray(new String[0]));
            }
            else
            {
                return reportNotConnect("");
            }
            }
        }

        return results;
    }

    /**
     * Resolves names to publishable records, syncs those through syncPRTDocs, then merges its own
     * rejections into that result under errors and unsuccessfulPDTs.
     */
    public static IData checkAndSyncInternalDocs(String[] recordNSNames) throws MessagingSubsystemException
    {
        Namespace ns = Namespace.current();
        List<NSRecord> docsToBeSynced = new ArrayList<>();
        List<IData> errorMessages = new ArrayList<>();
        List<String> unSuccessNodes = new ArrayList<>();
        for (String nsName: recordNSNames) {
            // errMsg is reset for each name so a rejection does not carry over to the next name.
            LocalizedMessage errMsg = null;
            NSNode node = ns.getNode(NSName.create(nsName));
            String syncBundle = "com.wm.app.b2b.broker.sync.resources.SyncBundle";

            if (node == null)
            {
                errMsg = new LocalizedMessage(syncBundle, "21", nsName, null);
            }
            else if (!node.getNodeTypeObj().equals(NSRecord.TYPE))
            {
                errMsg = new LocalizedMessage(syncBundle, "22", nsName, null);
            }
            else if (!((NSRecord) node).isPublishable())
            {
                errMsg = new LocalizedMessage(syncBundle, "23", nsName, null);
            }
            else
            {
                docsToBeSynced.add((NSRecord) node);
            }

            if (errMsg != null) {
                addError(errorMessages, errMsg);
                unSuccessNodes.add(nsName);
            }
        }

        // syncPRTDocs runs even when every name was rejected; with an empty array and a connected
        // alias it still returns an additionalErrors key.
        IData result = syncPRTDocs(docsToBeSynced.toArray(new NSRecord[0]));
        // An empty IData is substituted for a null result so the merges below always have
        // somewhere to write.
        if(result == null){
            result = IDataFactory.create();
        }
        IDataCursor idc = result.getCursor();

        // Local errors come first, then any errors syncPRTDocs reported, such as the not-connected
        // entry; nullToEmpty turns a missing key into an empty array. E.g. two rejected names plus
        // one not-connected error give three entries.
        if (!errorMessages.isEmpty()) {
            errorMessages.addAll( Arrays.asList(
                    (IData[]) ArrayUtils.nullToEmpty(
                            IDataUtil.getIDataArray(idc, "errors"), IData[].class)));
            IDataUtil.put(idc, "errors", errorMessages.toArray(new IData[0]));
        }

        // Same merge for unsuccessfulPDTs: rejected names first, then the provider's, e.g. ["a:b"]
        // plus [""] from reportNotConnect gives ["a:b", ""].
        if (!unSuccessNodes.isEmpty()) {
            unSuccessNodes.addAll(Arrays.asList(ArrayUtils.nullToEmpty(IDataUtil.getStringArray(idc, "unsuccessfulPDTs"))));
            IDataUtil.put(idc, "unsuccessfulPDTs", unSuccessNodes.toArray(new String[0]));
        }
        return result;
    }

    /**
     * Writes to the journal at debug-plus level only when that level is enabled for the given
     * codes, prefixing the message with "UMConnectionAlias - ".
     */
    private static void debug(String msg)
    {
        boolean debug = JournalLogger.isLogEnabledDebugPlus(2, 1, 154);
        if (debug) {
            JournalLogger.logDebugPlus(2, 1, 154, "UMConnectionAlias - " + msg);
        }
    }
}
