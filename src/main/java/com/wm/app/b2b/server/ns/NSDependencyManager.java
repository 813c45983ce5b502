/*
 * Links namespace nodes to a generic dependency manager. It converts between NSName references and
 * live nodes, reports display names and types, classifies document types, and collects the
 * outgoing references of each kind of node. current() keeps one DependencyManagerClassic per
 * workspace id in a static map, and each wraps a fresh instance whose flags are read from
 * configuration. getReferenceInfo gathers the raw references for a node kind, then getFinalResults
 * passes them through a resolver chosen by the node's type and subtype. Most public queries return
 * null or false while the manager is disabled.
 */
package com.wm.app.b2b.server.ns;

import com.talrero.is.graphql.NSGraphQLDescriptor;
import com.talrero.is.graphql.NSGraphQLRef;
import com.wm.app.b2b.server.DependencyResolverMaster;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JavaService;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.NSWebSocketEndpoint;
import com.wm.lang.ns.RESTDescriptor;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.util.Config;
import com.wm.util.List;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NSDependencyManager {
    /**
     * Starts true, but the constructor always overwrites it from configuration.
     */
    private boolean enabled = true;
    private boolean bidirectional = false;

    public static final String DEPENDENCY_MANAGER_BIDIRECTIONAL_WATT = "watt.server.ns.dependencyManager.bidirectional";
    public static final boolean DEPENDENCY_MANAGER_BIDIRECTIONAL_WATT_DEFAULT = true;

    /**
     * Shared by every caller and keyed by the workspace id, or the root id when no workspace is
     * set; current() fills entries lazily.
     */
    static Map<String, DependencyManagerClassic> workspaceDependencyManagers = new HashMap<>();

    /**
     * Private, so instances come only from current(), each wrapped in its own
     * DependencyManagerClassic.
     */
    private NSDependencyManager() {
        // Boolean.parseBoolean yields true only for the text "true" in any case, so any other
        // configured value disables the manager.
        boolean enabledValue = Boolean.parseBoolean(
                Config.getProperty(DependencyManager.DEPENDENCY_MANAGER_ENABLE_WATT_DEFAULT,
                        DependencyManager.DEPENDENCY_MANAGER_ENABLE_WATT));
        this.setEnabled(enabledValue);
        boolean bidirectionalValue = Config.getBooleanProperty(DEPENDENCY_MANAGER_BIDIRECTIONAL_WATT_DEFAULT,
                DEPENDENCY_MANAGER_BIDIRECTIONAL_WATT);
        this.setBidirectional(bidirectionalValue);
    }

    /**
     * An InvokeState is created and installed first when none is current, so the workspace id can
     * always be read.
     */
    public static DependencyManager current() {
        if (InvokeState.getCurrentState() == null)
            InvokeState.setCurrentState(new InvokeState());
        String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();

        // On a miss, a new manager is built, tagged with the workspace id and cached, so later
        // calls for the same workspace get the same instance.
        DependencyManagerClassic dm = workspaceDependencyManagers.get(workspaceId);
        if (dm == null) {
            dm = new DependencyManagerClassic(new NSDependencyManager());
            dm.setWorkspaceId(workspaceId);
            workspaceDependencyManagers.put(workspaceId, dm);
        }
        return dm;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isBidirectional() {
        return this.bidirectional;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    /**
     * Resolves an NSName through the current namespace; any other object is returned unchanged, so
     * callers can pass nodes or names.
     */
    public Object getNode(Object reference) {
        if (!isEnabled())
            return null;

        if (reference instanceof NSName) {
            NSName nsName = (NSName) reference;
            return Namespace.current().getNode(nsName);
        }
        return reference;
    }

    /**
     * The inverse of getNode: a namespace node becomes its NSName, and other objects pass through
     * unchanged.
     */
    public Object getReference(Object node) {
        if (!isEnabled())
            return null;

        if (node instanceof NSNode) {
            NSNode nsNode = (NSNode) node;
            return nsNode.getNSName();
        }
        return node;
    }

    /**
     * A resolved node with a package is prefixed by the package name, e.g. package PkgA and name
     * a.b:svc give "PkgA/a.b:svc"; a null reference gives "", and an unresolved name gives its
     * plain text.
     */
    public String getName(Object reference) {
        if (!isEnabled())
            return null;
        if (reference == null)
            return "";
        if (reference instanceof NSName) {
            NSNode node = Namespace.current().getNode((NSName) reference);
            if (node != null && node.getPackage() != null) {
                return node.getPackage().getName() + "/" + reference.toString();
            } else {
                return reference.toString();
            }
        }
        return reference.toString();
    }

    /**
     * Services report their service type and triggers their trigger type. Other nodes report their
     * node type, an unresolved name gets a type built from its own text, and any non-NSName
     * reference is typed "DSP".
     */
    public NSType getType(Object reference) {
        if (!isEnabled())
            return null;
        if (reference == null)
            return NSType.create("");
        if (reference instanceof NSName) {
            NSNode node = Namespace.current().getNode((NSName) reference);
            if (node != null) {
                if (node instanceof NSService) {
                    NSService nsService = (NSService) node;
                    return nsService.getServiceType();
                } else if (node instanceof NSTrigger) {
                    NSTrigger nsTrigger = (NSTrigger) node;
                    return nsTrigger.getTriggerType();
                } else {
                    return node.getNodeTypeObj();
                }
            } else {
                return NSType.create(reference.toString());
            }
        } else {
            return NSType.create("DSP");
        }
    }

    /**
     * The name is expected in the "package/nsname" form built by getName; everything after the
     * first slash is used, e.g. "PkgA/a.b:doc" gives a.b:doc. With no slash, indexOf returns -1
     * and the whole string is used.
     */
    public boolean isPublishable(String name, NSType type) {
        if (!isEnabled() || type == null || !type.equals(NSRecord.TYPE))
            return false;

        NSName nodeName = NSName.create(name.substring(name.indexOf('/') + 1));
        NSRecord rec = (NSRecord) Namespace.current().getNode(nodeName);
        if (rec != null) {
            return rec.isPublishable();
        }

        return false;
    }

    /**
     * Same name parsing as isPublishable; it reports whether the resolved document type is
     * XML-based.
     */
    public boolean isXmlRecord(String name, NSType type) {
        if (!isEnabled() || type == null || !type.equals(NSRecord.TYPE))
            return false;

        NSName nodeName = NSName.create(name.substring(name.indexOf('/') + 1));
        NSRecord rec = (NSRecord) Namespace.current().getNode(nodeName);
        if (rec != null) {
            return rec.isXml();
        }
        return false;
    }

    /**
     * Same name parsing as isPublishable; it reports whether the resolved document type is
     * JSON-schema based.
     */
    public boolean isJsonSchemaRecord(String name, NSType type) {
        if (!isEnabled() || type == null || !type.equals(NSRecord.TYPE))
            return false;

        NSName nodeName = NSName.create(name.substring(name.indexOf('/') + 1));
        NSRecord rec = (NSRecord) Namespace.current().getNode(nodeName);
        if (rec != null) {
            return rec.isJson();
        }
        return false;
    }

    /**
     * True when the record's hints hold a non-null string under NotificationDocument; the string's
     * value is not examined.
     */
    public boolean isNotification(String name, NSType type) {
        if (!isEnabled() || type == null || !type.equals(NSRecord.TYPE))
            return false;

        NSName nodeName = NSName.create(name.substring(name.indexOf('/') + 1));
        NSRecord rec = (NSRecord) Namespace.current().getNode(nodeName);
        if (rec != null) {
            IData hints = rec.getHints();
            if (hints != null) {
                String hint = ValuesEmulator.getString(hints, "NotificationDocument");
                if (hint != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The branches run from specific to general, and the plain NSNode case comes last, so each
     * subtype must be tested before it.
     */
    public NSReference[] getReferenceInfo(Object node) {
        NSReference[] results = null;
        if (!isEnabled())
            return null;

        // A service's result starts with the records named in its signature, followed by
        // references specific to its kind.
        if (node instanceof NSService) {
            NSService svc = (NSService) node;
            NSReference[] sigRefs = ServiceRef.getReferencedRecords(svc);

            NSReference[] refs = NSReference.REFERENCE_NONE;
            NSReference[] wsdRefs = NSReference.REFERENCE_NONE;
            NSReference[] radRefs = NSReference.REFERENCE_NONE;
            NSReference[] triggerRefs = NSReference.REFERENCE_NONE;

            if (svc.getServiceType().isJavaService()) {
                // Java services contribute no service references, because getReferencedServices
                // always returns an empty array.
                refs = getReferencedServices((JavaService) node);
            } else {
                if (svc.getServiceType().isFlowService()) {
                    FlowRoot flow = ((FlowSvcImpl) svc).getFlowRoot();
                    if (flow == null) {
                        // A flow service without a flow root returns null for the whole call,
                        // dropping its signature references too.
                        return null;
                    } else {
                        refs = FlowRef.getReferencedServices(flow);
                    }
                    String parentWSDName = ((FlowSvcImpl) svc).getParentWSD();
                    if (parentWSDName != null) {
                        wsdRefs = new NSReference[1];
                        wsdRefs[0] = new NSReference(NSName.create(parentWSDName), "PARENT_WSD");
                    }
                    String parentRADName = ((FlowSvcImpl) svc).getParentRAD();
                    if (parentRADName != null) {
                        radRefs = new NSReference[1];
                        radRefs[0] = new NSReference(NSName.create(parentRADName), "PARENT_RAD");
                    }
                    if (svc.getServiceType().subtypeEquals("streamingService")
                            || svc.getServiceType().subtypeEquals("streamingTransform")) {
                        // Streaming services point back to a trigger: the last segment of the
                        // service's interface name, if it ends with "_", loses that underscore,
                        // e.g. "orders_" becomes "orders". It is then joined with ":" to the
                        // interface name of the service name's parent.
                        String triggerNodeName = svc.getNSName().getInterfaceNSName().getNodeName().toString();
                        if (triggerNodeName.endsWith("_")) {
                            triggerNodeName = triggerNodeName.substring(0, triggerNodeName.lastIndexOf("_"));
                            NSName parentName = svc.getNSName().getParent();
                            if (parentName != null) {
                                triggerRefs = new NSReference[1];
                                NSName triggerName = NSName
                                        .create(parentName.getInterfaceNSName().getFullName() + ":" + triggerNodeName);
                                triggerRefs[0] = new NSReference(triggerName, "PARENT_TRIGGER");
                            }
                        }
                    }

                } else if (svc.getServiceType().isSpecService()) {
                    refs = NSReference.REFERENCE_NONE;
                } else {
                    refs = svc.getDependencies();
                }
            }

            // Parts are laid out in a fixed order: signature, then service, WSD, RAD and trigger
            // references; each loop offsets by the lengths of the parts before it.
            results = new NSReference[sigRefs.length + refs.length + wsdRefs.length + radRefs.length
                    + triggerRefs.length];
            for (int i = 0; i < sigRefs.length; i++) {
                results[i] = sigRefs[i];
            }
            for (int i = 0; i < refs.length; i++) {
                results[sigRefs.length + i] = refs[i];
            }
            for (int i = 0; i < wsdRefs.length; i++) {
                results[sigRefs.length + refs.length + i] = wsdRefs[i];
            }
            for (int i = 0; i < radRefs.length; i++) {
                results[sigRefs.length + refs.length + wsdRefs.length + i] = radRefs[i];
            }
            for (int i = 0; i < triggerRefs.length; i++) {
                results[refs.length + sigRefs.length + wsdRefs.length + radRefs.length + i] = triggerRefs[i];
            }
            NSServiceType nsSvcType = svc.getServiceType();
            return getFinalResults(results, (NSService) node, nsSvcType);
        } else if (node instanceof NSRecord) {
            NSRecord nsRecord = (NSRecord) node;
            // Clears the record's parent before its references are gathered, which alters the node
            // passed in.
            nsRecord.setParent(null);
            results = RecordRef.getReferencedRecords((NSRecord) node);
            NSType nodeTypeObj = nsRecord.getNodeTypeObj();
            return getFinalResults(results, nsRecord, nodeTypeObj);
        } else if (node instanceof NSSchema) {
            NSSchema nsSchema = (NSSchema) node;
            results = getReferencedSchema((NSSchema) node);
            NSType nodeTypeObj = nsSchema.getNodeTypeObj();
            return getFinalResults(results, nsSchema, nodeTypeObj);
        } else if (node instanceof NSWSDescriptor) {
            NSWSDescriptor nsWSDescriptor = (NSWSDescriptor) node;
            results = WSDescriptorRef.getDependencies((NSWSDescriptor) node);
            NSType nodeTypeObj = nsWSDescriptor.getNodeTypeObj();
            return getFinalResults(results, nsWSDescriptor, nodeTypeObj);
        } else if (node instanceof String && DSPRef.isDSP((String) node)) {
            // DSP file paths return their service references directly, without a resolver pass.
            return DSPRef.getReferencedServices(new File((String) node));
        } else if (node instanceof RESTDescriptor) {
            RESTDescriptor restDescriptor = ((RESTDescriptor) node);
            // A REST descriptor that is neither a provider nor a consumer leaves results null, and
            // that null is passed on to getFinalResults.
            if (node instanceof NSRESTDescriptor) {
                results = RESTDescriptorRef.getReferencedElements((NSRESTDescriptor) node);
            } else if (node instanceof NSRESTConsumerDescriptor) {
                results = RESTDescriptorRef.getReferencedElementsForConsumer((NSRESTConsumerDescriptor) node);
            }
            NSType nodeTypeObj = restDescriptor.getNodeTypeObj();
            return getFinalResults(results, restDescriptor, nodeTypeObj);
        } else if (node instanceof NSProviderDescriptor) {
            NSProviderDescriptor providerDescriptor = (NSProviderDescriptor) node;
            results = RESTDescriptorRef.getReferencedElements(providerDescriptor);
            NSType nodeTypeObj = providerDescriptor.getNodeTypeObj();
            return getFinalResults(results, providerDescriptor, nodeTypeObj);
        } else if (node instanceof NSConsumerDescriptor) {
            NSConsumerDescriptor consumerDescriptor = (NSConsumerDescriptor) node;
            results = NSConsumerDescriptorRef.getReferencedElements(consumerDescriptor);
            NSType nodeTypeObj = consumerDescriptor.getNodeTypeObj();
            return getFinalResults(results, consumerDescriptor, nodeTypeObj);
        } else if (node instanceof NSWebSocketEndpoint) {
            NSWebSocketEndpoint nsWebSocketEndpoint = (NSWebSocketEndpoint) node;
            results = NSWebSocketEndpoint.getReferencedServices(nsWebSocketEndpoint);
            NSType nodeTypeObj = nsWebSocketEndpoint.getNodeTypeObj();
            return getFinalResults(results, nsWebSocketEndpoint, nodeTypeObj);
        } else if (node instanceof NSGraphQLDescriptor) {
            NSGraphQLDescriptor graphQLDescriptor = (NSGraphQLDescriptor) node;
            results = NSGraphQLRef.getDependencies((NSGraphQLDescriptor) node);
            NSType nodeTypeObj = graphQLDescriptor.getNodeTypeObj();
            return getFinalResults(results, graphQLDescriptor, nodeTypeObj);
        } else if (node instanceof NSGRPCDescriptor) {
            NSGRPCDescriptor grpcDescriptor = (NSGRPCDescriptor) node;
            results = GRPCDescriptorRef.getDependencies(grpcDescriptor);
            NSType nodeTypeObj = grpcDescriptor.getNodeTypeObj();
            return getFinalResults(results, grpcDescriptor, nodeTypeObj);
        } else if (node instanceof NSNode) {
            NSNode nsNode = (NSNode) node;
            results = nsNode.getDependencies();
            NSType nodeTypeObj = nsNode.getNodeTypeObj();
            return getFinalResults(results, nsNode, nodeTypeObj);
        }

        // Non-DSP strings, null and other objects fall through to null.
        return null;
    }

    /**
     * For service types the subtype comes from NSServiceType.getSubtype rather than the generic
     * getSubType. With no type, results are returned unchanged.
     */
    private NSReference[] getFinalResults(NSReference[] results, NSNode nsNode, NSType nodeTypeObj) {
        if (nodeTypeObj != null) {
            String subType = nodeTypeObj.getSubType();
            if (nodeTypeObj instanceof NSServiceType) {
                subType = ((NSServiceType) nodeTypeObj).getSubtype();
            }
            return getRefInfo(nsNode, results, nodeTypeObj.getType(), subType);
            
        }
        return results;
    }

    private NSReference[] getRefInfo(Object node, NSReference[] results, String type, String subtype) {
        NSReference[] finalResult = results;
        // A resolver registered for the type and subtype may replace the list; without one, the
        // list is kept as is.
        DependencyResolver resolver = DependencyResolverMaster.getResolver(type, subtype);
        if (resolver != null) {
            finalResult = resolver.getReferenceInfo(node, results);
        }
        return finalResult;
    }

    private NSReference[] getReferencedServices(JavaService javaSvc) {
        return NSReference.REFERENCE_NONE;
    }

    private NSReference[] getReferencedSchema(NSSchema schema) {
        return NSReference.REFERENCE_NONE;
    }

    /**
     * Checks the given paths against the flow maps of a flow service for a record node; it returns
     * null when disabled, when the name is not a flow service, or when the node is not a record.
     */
    public String[] getInvalidPaths(String nsname, String[] paths, Object node) {
        NSName name = NSName.create(nsname);
        NSNode nsNode = Namespace.current().getNode(name);
        if (isEnabled() && nsNode instanceof FlowSvcImpl) {
            if (node instanceof NSRecord) {
                FlowRoot root = ((FlowSvcImpl) nsNode).getFlowRoot();
                return FlowRef.getInvalidFlowMapPaths(root, paths, (NSRecord) node);
            }
        }
        return null;
    }

    /**
     * The last stack element is treated as the referencing node. The result is true only when it
     * is a flow service and the reference's path resolves to a disabled flow element; an empty
     * stack or a missing path gives false, and the enabled flag is not checked.
     */
    public boolean isFlowServiceDisabled(NSReference refInfo, List stack) {
        if (stack.size() == 0)
            return false;
        Object node = stack.elementAt(stack.size() - 1);
        if (node instanceof FlowSvcImpl) {
            boolean ret = false;
            FlowRoot flowRoot = ((FlowSvcImpl) node).getFlowRoot();
            FlowPathInfo flowPathInfo = (FlowPathInfo) (Object) FlowPathInfo.current();
            if (refInfo.getPath() != null) {

                Object pathTarget = flowPathInfo.get(flowRoot, refInfo.getPath());
                if (pathTarget instanceof FlowElement) {
                    ret = !((FlowElement) pathTarget).isEnabled();
                }
            }
            return ret;
        } else {
            return false;
        }
    }
}
