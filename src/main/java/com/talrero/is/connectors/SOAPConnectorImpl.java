/*
 * Manages SOAP connector objects in the Integration Server namespace: SOAP accounts, which can be
 * created, updated, deleted, listed and read back as properties, and web service descriptors
 * generated from a WSDL, together with the flow services generated under them. Account writes turn
 * a string property map into IData, build an NSSoapAccount from it and persist it through
 * NSFacade. Connector creation makes a project folder and then invokes the wsdl2wsd service.
 * Listing and deletion derive related names from the descriptor name: "iface:node" has its
 * generated folder at "iface.node_" and its services in "iface.node_.connectors". Server failures
 * are rethrown as ConnectorConfigException carrying the cause's message.
 */
package com.talrero.is.connectors;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSSoapAccount;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.wsdl.WMWSDLLocator;
import com.wm.lang.wsdl.WSDLSourceBuilder;
import com.wm.util.Name;
import com.wm.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.wsdl.WSDLException;

public class SOAPConnectorImpl extends BaseConnector{

    /**
     * Stores the ConnectorInfo in the inherited field; no other instance state is kept, so each
     * call works only from its arguments and the current Namespace.
     */
    public SOAPConnectorImpl(ConnectorInfo connectorInfo) {
        this.connectorInfo = connectorInfo;
    }

    @Override
    public String createAccount(Map<String, String> accountProperties) throws ConnectorConfigException {

        // The account name is resolved first so the same value can be passed into the connection
        // map and returned to the caller.
        String nsName = getAccountNSName(accountProperties);
        IData data =  getAccountDetailsAsIdata(accountProperties);
        IDataMap connectionMap = getConnectionMap(accountProperties, nsName, NSSoapAccount.subType);
        // Merges the raw property IData with the connection map, so the node data holds both the
        // connection settings and every input property.
        IDataUtil.merge(data, connectionMap.getIData());
        // The same merged IData both constructs the node and is applied again with setFromData
        // before the save.
        NSSoapAccount soapAccount = new NSSoapAccount(Namespace.current(),connectionMap.getIData());
        soapAccount.setFromData(connectionMap.getIData());
        try {
            NSFacade.saveNewNSNode(soapAccount);
        } catch (Exception e) {
            // Any save failure, such as a name that already exists, is reported only through the
            // wrapped message.
            throw new ConnectorConfigException("Unable to create SOAP account. " + e.getLocalizedMessage());
        }
        return nsName;

    }

    /**
     * Copies every entry into a fresh IData with string values, for example {"user":"a"} becomes
     * an IData with user="a", so callers can merge or overlay it without changing the input map.
     */
    private IData getAccountDetailsAsIdata(Map<String, String> accountProperties){
        IDataMap propertiesMap = new IDataMap(accountProperties);
        IDataMap soapProps = new IDataMap();
        for(String inputKey:propertiesMap.keySet()){
            String val = propertiesMap.getAsString(inputKey);
            soapProps.put(inputKey,val);
        }
       return soapProps.getIData();
   }

    /**
     * Throws on any failure; createConnector is the caller and wraps the error. It expects
     * properties to contain a connectorMetadata document with wsdlUrl and
     * validateSchemaUsingXerces.
     */
    private void generateWSD(IData properties, String packageName, String nodeNSName) throws Exception {
        IData connectorMetadata =IDataUtil.getIData(properties.getCursor(),"connectorMetadata");
        String wsdlUrl = IDataUtil.getString(connectorMetadata.getCursor(), "wsdlUrl");
        String validateSchemaUsingXerces =IDataUtil.getString(connectorMetadata.getCursor(),"validateSchemaUsingXerces");
        IDataMap inputData = new IDataMap();
        inputData.put("node_pkg", packageName);
        inputData.put("node_nsName", nodeNSName);
        inputData.put("direction", "outbound");
        wsdlUrl=getWSDLFilePath(wsdlUrl);
        inputData.put("wsdlURL", wsdlUrl);
        inputData.put("WSICompliant", "false");
        // Sources are null when the URL is null or the WSDL cannot be parsed, and null is then
        // passed on as wsdlSources.
        IData[] sources = buildWSDLSources(wsdlUrl);
        inputData.put("wsdlSources", sources);
        inputData.put("generateXOPObjectForBase64Binary", "false");
        inputData.put("validateSchemaUsingXerces", validateSchemaUsingXerces);
        inputData.put("registerDoctypes", "true");
        File file = new File(wsdlUrl);
        String uriPath = "file://" + file.getAbsolutePath().replace("\\", "\\\\");
        inputData.put("originURI", uriPath);
        inputData.put("enableCompatibility", "false");
        // The output of wsdl2wsd is not read; only an exception from the invoke signals failure.
        Service.doInvoke(NSName.create("wm.server.ws:wsdl2wsd"), inputData.getIData());
    }

    @Override
    public void updateAccount(Map<String, String> accountProperties) throws ConnectorConfigException {
        // The account is located by the connectionName entry, which must be non-empty.
        String accountNsName = accountProperties.get("connectionName");
        if (Strings.isEmpty(accountNsName))
            throw new ConnectorConfigException("Missing required input connectionName.");
        NSAccount node = (NSAccount) Namespace.current().getNode(accountNsName);
        if (node == null)
            throw new ConnectorConfigException("Account Node " + accountNsName + " is not found.");
        // The cast requires the resolved account node to be a SOAP account.
        NSSoapAccount accountNode  = (NSSoapAccount) getSpecificAccountNode(node);
        IData existingNodeData = accountNode.getAsData();
        if (existingNodeData == null)
            throw new ConnectorConfigException("Unable to read node data for account: " + accountNsName );

        // Overlays the new properties onto the stored node data: keys in the input replace stored
        // values and other keys keep theirs, for example stored {user:a, timeout:30} with input
        // {user:b} gives {user:b, timeout:30}.
        IDataCursor existingCursor = existingNodeData.getCursor();
        IData newNodeData = getAccountDetailsAsIdata(accountProperties);
        IDataCursor newCursor = newNodeData.getCursor();
        while (newCursor.next()) {
            String key = newCursor.getKey();
            Object value = newCursor.getValue();
            IDataUtil.put(existingCursor, key, value);
        }
        // Both cursors are released before existingNodeData is used to rebuild the node.
        newCursor.destroy();
        existingCursor.destroy();

        // A new node object is built from the merged data rather than changing accountNode, and
        // updateNSNode then replaces the stored node.
        NSSoapAccount soapAccount = new NSSoapAccount(Namespace.current(), existingNodeData);
        soapAccount.setFromData(existingNodeData);
        try {
            NSFacade.updateNSNode(soapAccount);
        } catch (Exception e) {
            throw new ConnectorConfigException("New Soap account could not be saved. " + e.getLocalizedMessage());
        }

    }

    @Override
    public void deleteAccount(String accountNsName) throws ConnectorConfigException {
        if (Strings.isEmpty(accountNsName)) {
            throw new ConnectorConfigException("Missing required input accountNsName.");
        }
        // Only the name is checked; the node's subtype is not, so any account node at this name is
        // deleted.
        NSAccount accountNode = (NSAccount) Namespace.current().getNode(accountNsName);
        if (accountNode == null) {
            throw new ConnectorConfigException("Account Node is not found " + accountNsName);
        }
        try {
            NSFacade.deleteNSNode(accountNode);
        } catch (Exception e) {
            throw new ConnectorConfigException("Error in deleting soap account. " +  e.getLocalizedMessage());
        }
    }

    /**
     * Returns null for a null URL or a WSDLException; other exceptions from the builder propagate
     * to the caller.
     */
    private static IData[] buildWSDLSources(String wsdlURL) {
        if (wsdlURL != null) {
            WSDLSourceBuilder wsdlSourceBuilder =  new WSDLSourceBuilder(new WMWSDLLocator(wsdlURL));
            try {
                return wsdlSourceBuilder.build();
            } catch (WSDLException e) {
                return null;
            }
        }
        return null;
    }

    private String getWSDLFilePath(String wsdlFilename) {
        return "file:///" + wsdlFilename;
    }

    @Override
    public List<ServiceInfo> listOperations( String connectorNSName) throws ConnectorConfigException {

        if (Strings.isEmpty(connectorNSName)) {
            throw new ConnectorConfigException("Missing required input connectorNsName.");
        }
        NSName fullNSName = NSName.create(connectorNSName);
        NSNode wsdNode = Namespace.current().getNode(fullNSName);

        if (wsdNode==null)
            throw new ConnectorConfigException("connector node "+ connectorNSName +"is not found.");

        // The cast requires the named node to be a web service descriptor.
        NSWSDescriptor wsd = (NSWSDescriptor) wsdNode;

        WSBinder[] binders = wsd.getBinders();

        List<String> connectors = new ArrayList<>();

        // Builds a name of the form portType_operation for each operation of each binder, for
        // example port type PT with operation get gives "PT_get"; an inbound descriptor adds
        // nothing, so the result is an empty list.
        for (WSBinder binder : binders) {
            String[] opNames = binder.getOperationNames();
            String portTypeName = binder.getPortTypeName();
            for (String opName : opNames) {
                if (!wsd.isInbound()) {
                    String connectorName = portTypeName + "_" + opName;
                    connectors.add(connectorName);
                }
            }
        }
        List<ServiceInfo> serviceList = new ArrayList<>();

        if (!connectors.isEmpty()) {
            // The TreeSet removes duplicate names, such as one operation exposed by two binders on
            // the same port type, and sorts the rest alphabetically.
            SortedSet<String> connectorsSet = new TreeSet<>(connectors);
            connectors = new ArrayList<>(connectorsSet);
            Name ifcName = fullNSName.getInterfaceName();
            Name nodeName = fullNSName.getNodeName();
            for (String connectorName : connectors) {
                if (!wsd.isInbound()) {
                    // generated connector services live in "<interface>.<node>_.connectors"
                    NSName connectorNsName = NSName.create(ifcName.toString() + "." + nodeName + "_.connectors", connectorName);
                    NSNode nsNode = Namespace.current().getNode(connectorNsName);
                    FlowSvcImpl flow = (FlowSvcImpl) nsNode;
                    // The returned name is the node part, for example "PT_get", while the
                    // namespace is the full "iface.node_.connectors:PT_get".
                    String svcName = flow.getNSName().getNodeName().toString();
                    ServiceInfo svcInfo = new ServiceInfo();
                    svcInfo.setName(svcName);
                    svcInfo.setDisplayName(svcName);
                    svcInfo.setNamespace(connectorNsName.getFullName());
                    serviceList.add(svcInfo);
                }
            }
        }

        return serviceList;

    }

    @Override
    public List<String> listResources(String packageName) throws ConnectorConfigException {
        // The package name is not validated here; every node of the package is scanned.
        Vector vec = Namespace.current().getNodes(new com.wm.app.b2b.server.Package(packageName));
        List<String> resources =  new ArrayList<>();
        for (int i = 0; i != vec.size(); i++) {
            Object obj = vec.get(i);
                if (obj instanceof FlowSvcImpl) {
            NSServiceType servType = ((FlowSvcImpl)obj).getServiceType();
                    // Keeps only flow services whose subtype is "webservice", compared ignoring
                    // case, and returns their full namespace names.
                    if (servType.getSubtype().equalsIgnoreCase("webservice")) {
                        resources.add(((FlowSvcImpl)obj).getNSName().getFullName());
                    }
                }
        }
        return resources;
    }

    @Override
    public List<IData> listAccounts(String packageName) throws ConnectorConfigException{

       List<IData> accounts = new ArrayList<>();
       if (Strings.isEmpty(packageName)) {
           throw new ConnectorConfigException("Missing required input packageName.");
       }

       try{
            // A missing package yields null, which is turned into an explicit error.
            com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current().getPackage(packageName);
            if (pkg == null){
                throw new ConnectorConfigException("Package " +packageName+ " does not exist.");
            }
            Vector <NSNode> nodes = Namespace.current().getNodes(pkg);
            for(NSNode node: nodes){
                if(node!=null && node instanceof NSAccount){
                    NSAccount account = (NSAccount) node;
                    String nodeSubType = account.getNodeTypeObj().getSubType().toString();
                    // Only accounts whose subtype matches the SOAP account subtype, ignoring case,
                    // are listed, each as an IData holding accountName (node part) and
                    // accountNsName (full name).
                    if(!Strings.isEmpty(nodeSubType) && nodeSubType.equalsIgnoreCase(NSSoapAccount.subType)){
                        IData data = IDataFactory.create();
                        IDataMap dataMap = IDataMap.of(data);
                        dataMap.put("accountName",account.getNSName().getNodeName());
                        dataMap.put("accountNsName",account.getNSName().getFullName());
                        accounts.add(dataMap.getIData());
                    }
                }
            }

        }catch(Exception e){
           // This also catches the "does not exist" error thrown above, so that message reaches
           // the caller with this prefix added.
           throw new ConnectorConfigException("Error in listing Soap connector accounts : " + e.getMessage());
       }

       return accounts;
    }

    @Override
    public void createConnector(IData properties) throws ConnectorConfigException {
        try{
        IDataMap propertiesMap = new IDataMap(properties);
        String packageName =  propertiesMap.getAsString("packageName");
        String projectName = propertiesMap.getAsString("projectName");
        String connectorName = propertiesMap.getAsString("connectorName");
        String connectorType = "soap";
        // For projectName p1 and connectorName c1 the folder is "project.p1.soap.connectors" and
        // the descriptor below is "project.p1.soap.connectors:c1"; the folder is created before
        // the descriptor is generated into it.
        createFolder("project." + projectName + "." + connectorType + ".connectors", packageName );
        String nodeNSName = "project." + projectName + "." + connectorType + ".connectors:" + connectorName;
        generateWSD(properties, packageName, nodeNSName);
        }catch(Exception e){
            // Every failure is wrapped here, including missing connectorMetadata and errors from
            // wsdl2wsd.
            throw new ConnectorConfigException("Unable to create SOAP connector : " + e.getLocalizedMessage());
        }
    }

    @Override
    public void deleteConnector(String connectorNSName) throws ConnectorConfigException {
        try {
            if (Strings.isEmpty(connectorNSName)) {
                throw new ConnectorConfigException("Missing required input connectorNsName.");
            }
            NSName fullNSName = NSName.create(connectorNSName);
            NSNode wsdNode = Namespace.current().getNode(fullNSName);

            if (wsdNode == null)
                throw new ConnectorConfigException("connector node is not found : "+ connectorNSName);

            // folder holding the generated artifacts of the descriptor
            String interfaceName = connectorNSName.substring(0, connectorNSName.indexOf(":"));
            // For "a.b:c" this yields interface "a.b" and node "c", so the folder is "a.b.c_", the
            // folder that listOperations reads services from.
            String connectorNodeName = connectorNSName.substring(connectorNSName.indexOf(":") + 1);
            String wsdFolder = interfaceName + "." + connectorNodeName + "_";

            try{
                IDataMap baseIfcInput = new IDataMap();
                baseIfcInput.put("node_pkg", wsdNode.getPackage().getName());
                baseIfcInput.put("node_nsName", wsdFolder);
                baseIfcInput.put("isCascaded", "true");
                // The generated folder is deleted with cascade before the descriptor node, in the
                // same package as the descriptor.
                Service.doInvoke(NSName.create("wm.server.ns:deleteNode"), baseIfcInput.getIData());
                NSFacade.deleteNSNode(wsdNode);

            } catch (Exception e) {
                throw new ConnectorConfigException("Error in deleting soap account. " + e.getLocalizedMessage());
            }

        } catch (Exception e) {
            // Errors from the inner block are wrapped a second time, so callers see both prefixes
            // in the message.
            throw new ConnectorConfigException("Unable to delete SOAP connector : " + e.getLocalizedMessage());
        }

    }

    @Override
    public IData getServiceSignature(String operationName) throws ConnectorConfigException {
        if (Strings.isEmpty(operationName)) {
            throw new ConnectorConfigException("Missing required input operationName.");
        }
        IData signatureData = null;
        try {
            NSName fullNSName = NSName.create(operationName);
            NSNode node = Namespace.current().getNode(fullNSName);
            // A missing node or one that is not a flow service fails this check, and the method
            // then returns null rather than throwing.
            if (node instanceof FlowSvcImpl) {
                NSSignature signature = ((FlowSvcImpl) node).getSignature();
                signatureData = signature.getAsData();
            }
        } catch (Exception e) {
            throw new ConnectorConfigException("Failed to get service signature for operation :  " + e.getMessage());
        }
        return signatureData;
    }

    @Override
    public Map<String, String> fetchAccountProperties(String accountName) throws ConnectorConfigException {
        Map<String, String> map = new HashMap<>();
        try {
            // The key set comes from the SOAP account class, so the returned map has the same keys
            // whether or not the account is found.
            List<String> accountParam = NSSoapAccount.getSoapConnectionProperties();
            IData nodeData = null;
            NSAccount node = (NSAccount) Namespace.current().getNode(accountName);
            NSSoapAccount accountNode = (NSSoapAccount) getSpecificAccountNode(node);
            if (accountNode != null) {
                nodeData = accountNode.getAsData();
            }
            for (int i = 0; i < accountParam.size(); i++) {
                // Each value is read as a top-level string from the node data; when the node data
                // is null, every key maps to null.
                map.put(accountParam.get(i), nodeData == null ? null : ValuesEmulator.getString(nodeData, accountParam.get(i)));
            }
        } catch (Exception e) {
            throw new ConnectorConfigException("Failed to get soap account properties :  " + e.getMessage());
        }
        return map;
    }
}
