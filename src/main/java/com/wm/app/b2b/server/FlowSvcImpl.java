/*
 * Loads a flow service from the flow.xml file in its node directory, runs it, and supports
 * searching and schema reconciliation over the loaded steps. validate parses the XML with WQL tree
 * queries into nested Values, one per step, through loadFlow and the per-element loaders. It then
 * wraps the result in a FlowRoot and stores it with setFlowRoot, which also sets the valid flag.
 * getValues, getAsData and baseInvoke trigger that load lazily while the flag is still false.
 * baseInvoke runs the root through a FlowState against the caller's pipeline. The search methods
 * and reconcile walk the same FlowRoot and the inherited signature.
 */
package com.wm.app.b2b.server;

import com.talrero.g11n.util.iContext;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowException;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapForEach;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowService;
import com.wm.lang.flow.FlowState;
import com.wm.lang.flow.sig.ForEachSignature;
import com.wm.lang.flow.sig.InvokeSignature;
import com.wm.lang.flow.sig.SignatureState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchCondition;
import com.wm.lang.ns.search.SearchData;
import com.wm.lang.ns.search.SearchResult;
import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xql.TreeExpression;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;

/**
 * A service whose body is a tree of flow steps held in root; the fields root and valid, plus the
 * inherited gParentWSD and gParentRAD, are the state that the loading, invoking, persisting and
 * searching methods share.
 */
public class FlowSvcImpl extends BaseService {
   
    
    private static final boolean _debug = false;
    
    //
    // the root contains a ref to all of the services inthe flow
    //
    FlowRoot        	root = null;
    
    /**
     * Set to true only by setFlowRoot when given a non-null root; while it is false,
     * initializeService and baseInvoke call validate to reload flow.xml from disk.
     */
    boolean         	valid = false;
    
    /**
     * Constructor loads the key parts.
     */
    public FlowSvcImpl(Package pkg, NSName nm, Values vals)
    {
	// Registers the node as a flow service with subtype "unknown" before any values are applied.
	super(pkg, nm, NSServiceType.create("flow", "unknown"));
	
	// A null vals marks the service stateless and also skips reading the persisted parent WSD,
	// which then keeps whatever the base class left in it.
	super.setNodeValues(vals);
	if (vals == null) {
		setStateless(true);
	}
	
	if (vals != null) {
	    // read the parent wsd persisted with the flow
	    gParentWSD = vals.getString("parentWsd");
	}

    }
    
    /**
     * Building from a Values map restores root and the parent WSD through setValues but leaves
     * valid false. The first getValues, getAsData or baseInvoke will therefore still reload
     * flow.xml and replace that root.
     */
    public FlowSvcImpl(Values v)
    {
	super(v);
	setValues(v);
    }

    /**
     * Loads flow.xml for this node, adjusts the node's system lock to match the file permissions,
     * builds the FlowRoot and sets up the ACL. Callers rely on it leaving valid true on success.
     */
    public void validate() throws ServiceSetupException 
    {
	File ns_dir = ((Package)getPackage()).getStore().getNodePath(getNSName());
	File f1 = new File(ns_dir, "flow.xml");
	// The existence check comes first, so a missing flow.xml fails with a setup exception before
	// any lock is taken or released.
	if (! f1.exists()) {
	    throw new ServiceSetupException(ServiceSetupExceptionBundle.class,
			    ServiceSetupExceptionBundle.MISSING_FLOW_XML, "");
	}
	File f2 = new File(ns_dir, "node.ndf");
	try {
	    // Both flow.xml and node.ndf must be writable for the system lock to be released. If
	    // either file is read-only, the node is locked under the system user and this server's
	    // name instead.
	    if (f1.canWrite() && f2.canWrite()) {
		NSLockManager.systemUnLock(getNSName().getFullName(), false);
	    }
	    else {
		NSLockManager.lock(getNSName().getFullName(), 
		    "WM_NS_SYSTEM_USER", ServerAPI.getServerName());
	    }

   	    // setFlowRoot both installs the new root and marks the service valid, so initAcl runs only
   	    // after the root is in place.
   	    Values newFlowDefinition = loadFlow(f1);
	    setFlowRoot(new FlowRoot(newFlowDefinition));
	    getFlowRoot().setNSName(getNSName().toString());

	    initAcl();
	}
	catch (Exception e) {
	    // Lock, parse and query failures all reach the caller as one ServiceSetupException
	    // wrapping the cause.
	    throw new ServiceSetupException(e);
	}

    }
    // ---------------------------------------------------------------------------
    // Namespaces for our schema
    // ---------------------------------------------------------------------------
    static final Values nsDecls = null;

    // list of valid flow elements, used to finding invoke, loop etc.
    static final Name FLOW_OP_INVOKE = Name.create("INVOKE");
    /**
     * loadFlowOperation and loadMapOperation compare these operation names with ==, so a step
     * matches only when getLocalNameWm returns the very Name instance that Name.create produced
     * here.
     */
    static final Name FLOW_OP_SEQUENCE = Name.create("SEQUENCE");
    static final Name FLOW_OP_MAP = Name.create("MAP");
    static final Name FLOW_OP_LOOP = Name.create("LOOP");
    /**
     * The RETRY element is what loadFlowOperation hands to loadRepeatOperation.
     */
    static final Name FLOW_OP_REPEAT = Name.create("RETRY");
    static final Name FLOW_OP_BRANCH = Name.create("BRANCH");
    static final Name FLOW_OP_EXIT = Name.create("EXIT");
    static final Name FLOW_OP_WHILE = Name.create("WHILE");
    static final Name FLOW_OP_BREAK = Name.create("BREAK");
    static final Name FLOW_OP_CONTINUE = Name.create("CONTINUE");
    static final Name FLOW_OP_SWITCH = Name.create("SWITCH");
    static final Name FLOW_OP_DO = Name.create("DO");
    static final Name FLOW_OP_UNTIL = Name.create("UNTIL");
    
    /**
     * Names of the operations that may appear inside a MAP element; loadMapOperation dispatches on
     * them.
     */
    static final Name FLOW_MAP_SET = Name.create("MAPSET");
    static final Name FLOW_MAP_COPY = Name.create("MAPCOPY");
    static final Name FLOW_MAP_DELETE = Name.create("MAPDELETE");
    static final Name FLOW_MAP_INVOKE = Name.create("MAPINVOKE");
    static final Name FLOW_MAP_FOREACH = Name.create("MAPFOREACH");
    

    /**
     * Child-step query used by loadFlow and every container loader; each matched node is passed to
     * loadFlowOperation, which picks a loader by local name.
     */
    static final String flowOpQuery = 
                   "~INVOKE|SEQUENCE|RETRY|BRANCH|MAP|EXIT|WHILE|BREAK|CONTINUE|SWITCH|CASE|DO|UNTIL|LOOP[]";
    // ---------------------------------------------------------------------------
    // Some queries used to get the data
    // ---------------------------------------------------------------------------
    
    static final String nameQuery = "NAME";
    /**
     * Each of these strings is a query run against one step node; runQuery stores its string
     * result under a key chosen by the caller, which is often a lowercase form of the element
     * name.
     */
    static final String versionQuery = "VERSION";
    static final String ttypeQuery = "ttype";
    static final String scopeQuery = "SCOPE";
    /**
     * Only the text of the first COMMENT element is read; any further COMMENT elements are
     * ignored.
     */
    static final String commentQuery = "COMMENT[0].text";
    static final String ui_hintQuery = "UIHINT";
    static final String timeoutQuery = "TIMEOUT";
    static final String switchQuery = "SWITCH";
    
    static final String fromQuery = "FROM";
    static final String toQuery = "TO";
    static final String signalQuery = "SIGNAL";
    static final String failuremsgQuery = "FAILURE-MESSAGE";
    static final String failureInstanceQuery = "FAILURE-INSTANCE";
    static final String failureNameQuery = "FAILURE-NAME";
    
    static final String inarrayQuery = "IN-ARRAY";
    static final String outarrayQuery = "OUT-ARRAY";
    
    static final String countQuery = "COUNT";
    static final String backoffQuery = "BACK-OFF";
    static final String looponQuery = "LOOP-ON";
    
    static final String fieldQuery = "FIELD";
    static final String overwriteQuery = "OVERWRITE";
    
    static final String variablesQuery = "VARIABLES";
    static final String globalVariablesQuery = "GLOBALVARIABLES";
    static final String cardinality = "CARDINALITY";
    static final String copyMode = "COPYMODE";
    /**
     * Reads the raw source of the first DATA element for a MAPSET; d_encQuery and i18nQuery read
     * companion values from the same DATA element.
     */
    static final String dataQuery = "~DATA[0].src['*>&</DATA>*']";
    static final String d_encQuery = "~DATA[0].ENCODING";
    static final String adornsQuery = "ADORNS";
    static final String modeQuery = "MODE";
    
    static final String mapOpQuery = "~MAPCOPY|MAPDELETE|MAPINVOKE|MAPSET|MAPFOREACH[]";
    static final String serviceQuery = "SERVICE";
    static final String asuserQuery = "AS-USER";
    static final String validateinQuery = "VALIDATE-IN";
    static final String validateoutQuery = "VALIDATE-OUT";

    static final String mapQuery = "~MAP[]";

    static final String exitonQuery = "EXIT-ON";
   
    static final String failuresQuery = "FAILURES";
    static final String formQuery = "FORM";
    static final String selectQuery = "SELECT";
    static final String implQuery = "IMPLEMENTS";
   
    static final String disabledQuery = "DISABLED";
    static final String conditionDisabledQuery = "CONDITION-DISABLED";

    static final String invisibleQuery = "INVISIBLE";
    static final String xPosQuery = "X-POS";
    static final String yPosQuery = "Y-POS";
    static final String xTailQuery = "X-TAIL";
    static final String yTailQuery = "Y-TAIL";

    static final String startXQuery = "START-X";
    static final String startYQuery = "START-Y";
    static final String endXQuery = "END-X";
    static final String endYQuery = "END-Y";
    static final String zoomQuery = "ZOOM";
    static final String nsnameQuery = "NSNAME";
		
    // flow document root to support persistable (our extension to the schema)
    static final String flowRootQuery = "doc.FLOW[0]";
    /**
     * flowRootQuery locates the FLOW element that loadFlow uses as the base for all of its
     * top-level queries, including PERSISTABLE.
     */
    static final String persistableQuery = "PERSISTABLE";
    static final String i18nQuery = "~DATA[0].I18N";
    
    // used for map targets and sources to get the xml data.
    static final String sourceQuery = "~MAPSOURCE[0].src['*>&</MAPSOURCE>*']";
    /**
     * sourceQuery and targetQuery return raw XML text rather than a single value; loadMapOperation
     * completes that text with a closing tag before storing it.
     */
    static final String targetQuery = "~MAPTARGET[0].src['*>&</MAPTARGET>*']";
    static final String conditionQuery = "CONDITION";
    static final String labelexpressionsQuery = "LABELEXPRESSIONS";
    static final String classNameQuery = "OBJECTCLASSNAME";
    static final String fieldPositionQuery = "FIELDPOSITION";
    /**
     * Read by loadWhileOperation and loadDoOperation into the key "maxiterations".
     */
    static final String maxInterationsQuery = "MAXITERATIONS";
    static final String switchKeyQuery = "SWITCHKEY";
    static final String caseValueQuery = "CASEVALUE";

    
    /**
     * Generic method to execute a query and return the String representation of the results
     * @param	etc	the node to use as the root for the query
     * @param	query	the query string to use
     * @return	the String value of the first string found.
     */
    private String runStringQuery(Object etc, String query) throws WattException
    {
	// The expression is compiled again on every call with no namespace declarations. Callers treat
	// a null or empty result as an absent value.
	TreeExpression texp = TreeExpression.create ("WQL", query, nsDecls);
	String o = texp.getString(etc);
	
	return o;
    }
    
    private Object[] runArrayQuery(Object etc, String query) throws WattException
    {
	// The node array is cast to Object[]; every caller checks for null before iterating and then
	// casts or dispatches each element as a Node.
	TreeExpression texp = TreeExpression.create ("WQL", query, nsDecls);
	Object[] o = (Object[])texp.getNodeArray(etc);
	
	return o;
    }
    
    /**
     * Generic method to execute a query and return the String representation of the results
     * This query also performs the insertion of the query results into the IDataCursor
     * @param	etc	the node to use as the root for the query
     * @param	query	the query string to use
     * @param	name	the key to use when putting the result in the Values
     * @return	the String value of the first string found.
     */
    private String runQuery(Object etc, IDataCursor cursor, String query, String name) throws WattException
    {
	// Nothing is filtered here: a null or empty result is passed to insertAfter as it is, and the
	// same string is returned so the caller can run its own missing-value checks.
	String ret = runStringQuery(etc, query);
	cursor.insertAfter(name, ret);
	
	return ret;
    }
    
    /**
     * Only null or zero length counts as empty; a value made of spaces passes as present.
     */
    private boolean isEmpty(String errStr) {
	    return (errStr == null || (errStr.length() == 0));
    }
    
	/**
	 * These four helpers all log under category 26 and do nothing when that severity is not
	 * enabled. The overloads with nodeName add the step kind, such as "Flow Loop", ahead of the
	 * file path.
	 */
	private void logErrorIfEnabled(int severity, File flowFile) {
		if (JournalLogger.isLogEnabledError(severity, 26)) 
				JournalLogger.logError(severity, 26, flowFile.toString());
	}
	
	private void logErrorIfEnabled(int severity, File flowFile, String nodeName) {
		if (JournalLogger.isLogEnabledError(severity, 26)) 
				JournalLogger.logError(severity, 26, nodeName, flowFile.toString());
	}
	
	private void logWarningIfEnabled(int severity, File flowFile) {
		if (JournalLogger.isLogEnabledWarning(severity, 26)) 
			JournalLogger.logWarning(severity, 26, flowFile.toString());
	}
	
	private void logWarningIfEnabled(int severity, File flowFile, String nodeName) {
		if (JournalLogger.isLogEnabledWarning(severity, 26)) 
				JournalLogger.logWarning(severity, 26, nodeName, flowFile.toString());
	}
	
	/**
	 * errorIfEmpty and warnIfEmpty test the value first and log only when it is null or empty;
	 * they never throw, so loading continues after a missing attribute.
	 */
	private void errorIfEmpty(String errStr,int severity, File flowFile) {
		if (isEmpty(errStr))
			logErrorIfEnabled(severity, flowFile);
	}
	
	private void errorIfEmpty(String errStr,int severity, File flowFile, String nodeName) {
		if (isEmpty(errStr))
			logErrorIfEnabled(severity, flowFile, nodeName);
	}
	
	private void warnIfEmpty(String errStr,int severity, File flowFile) {
		if (isEmpty(errStr))
			logWarningIfEnabled(severity, flowFile);
	}
	
	private void warnIfEmpty(String errStr,int severity, File flowFile, String nodeName) {
		if (isEmpty(errStr))
			logWarningIfEnabled(severity, flowFile, nodeName);
	}
	/**
     * Load the flow file and return a Values that represents all of the
     * pieces of the flow service.
     */
    public Values loadFlow(File flow_file) throws Exception
    {
	// Builds the Values tree for the whole flow. It holds the FLOW element's top-level attributes,
	// its layout values, and a "nodes" array with one Values per child step, each built
	// recursively by loadFlowOperation. This local root shadows the field root; validate wraps the
	// result in a FlowRoot.
	Values root = new Values();

	try {
		FileInputStream file_in = new FileInputStream(flow_file);
		
		// The whole file is parsed into a document tree before any query runs; the file path is
		// passed along with the stream.
		Node InNode = new Document(file_in, flow_file.toString(), null, false);
		TreeExpression texp = TreeExpression.create ("WQL", flowRootQuery, nsDecls);

	    Node FlowNode = (Node)texp.getNode(InNode);
		IDataCursor idc = root.getCursor();
		// The cursor is moved to the end so each insertAfter in the queries adds its key after
		// those already written.
		idc.last();

		// The type value is kept so that a missing type can be warned about once the child steps
		// have been loaded.
		String ttypevalue = runQuery(FlowNode, idc, ttypeQuery, "type");
	    runQuery(FlowNode, idc, scopeQuery, "scope");
	    runQuery(FlowNode, idc, implQuery, "impl");
	    runQuery(FlowNode, idc, nsnameQuery, "name");
	    runQuery(FlowNode, idc, commentQuery, "comment");
	    runQuery(FlowNode, idc, ui_hintQuery, "ui_hint");
	    runQuery(FlowNode, idc, persistableQuery, "persistable");
	    runQuery(FlowNode, idc, versionQuery, "version");
		insertGFVParms(idc, FlowNode);
 		Object [] nodes = runArrayQuery(FlowNode, flowOpQuery);
	    // The null case casts to Values[] so the array overload of insertAfter is chosen and
	    // "nodes" is still present, holding null.
	    if (nodes != null) {
			Values[] values;
			values = new Values[nodes.length];
			
			for (int i = 0; i < nodes.length; ++i)   {   
		    	// A child whose element name has no loader comes back as null, so the array keeps
		    	// its length with a null entry in that slot.
		    	values[i] = loadFlowOperation(nodes[i], flow_file);
			}
		   	idc.insertAfter("nodes", values);	
		} else 
			idc.insertAfter("nodes", (Values[])null);
		// The warning for a missing top-level type is logged after all child steps, so any child
		// messages appear first.
		warnIfEmpty(ttypevalue, 6, flow_file);
			
	    file_in.close ();
		idc.destroy();
	}
	catch (Exception e) {
	    // Any failure, including parse errors and I/O errors, surfaces as a FlowException wrapping
	    // the original.
	    throw new FlowException(e);
	}

	return root;
    }

    /**
     * Load each node of the flow we are reading.
     */
    private Values loadFlowOperation(Object op, File flow_file) throws Exception
    {
		Values result = null;
		// Dispatch is by identity of the element's local Name against the constants above. Only
		// the twelve listed operation names produce a Values.
		Name ttypeName = ((Node)op).getLocalNameWm();

		if (ttypeName == FLOW_OP_INVOKE) {
		   result = loadInvokeOperation(op, flow_file);
		}
		else if (ttypeName == FLOW_OP_SEQUENCE) {
		   result = loadSequenceOperation(op,flow_file);
		}
		else if (ttypeName == FLOW_OP_MAP) {
	   	   result = loadMapOperation(op,flow_file);
		}
		else if (ttypeName == FLOW_OP_LOOP) {
	   	   result = loadLoopOperation(op,flow_file);
		}
		else if (ttypeName == FLOW_OP_REPEAT) {
	   	   result = loadRepeatOperation(op,flow_file);
		}
		else if (ttypeName == FLOW_OP_BRANCH) {
	   	   result = loadBranchOperation(op,flow_file);
		}
		else if (ttypeName == FLOW_OP_EXIT) {
	   	   result = loadExitOperation(op,flow_file);
		}
		else if (ttypeName == FLOW_OP_WHILE) {
	   	   result = loadWhileOperation(op,flow_file);
		}
		else if (ttypeName == FLOW_OP_BREAK) {
	   	   result = loadBreakOperation(op,flow_file);
		}
		else if (ttypeName == FLOW_OP_CONTINUE) {
	   	   result = loadContinueOperation(op,flow_file);
		}
		else if (ttypeName == FLOW_OP_SWITCH) {
	   	   result = loadSwitchOperation(op,flow_file);
		}
		else if (ttypeName == FLOW_OP_DO) {
	   	   result = loadDoOperation(op,flow_file);
		}
		else if (ttypeName == FLOW_OP_UNTIL) {
	   	   result = loadUntilOperation(op,flow_file);
		}
		
		else {
			// unknown flow element
			if (JournalLogger.isLogEnabledCritical(9, 26)) 
				JournalLogger.logCritical(9, 26, op.toString(), flow_file.toString());
	    }
	    return result;
	}
	
	/**
	 * Loads a BRANCH step: common attributes, the switch key, the label-evaluation flag, layout
	 * values and its child steps. It then checks that an enabled branch has a usable combination
	 * of switch and label settings.
	 */
	private Values loadBranchOperation(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		String ttypevalue = runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node, idc, scopeQuery, "scope");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    runQuery(node, idc, timeoutQuery, "timeout");
	    String disabledvalue = runQuery(node,idc,disabledQuery, "disabled");
	    String switchvalue = runQuery(node, idc, switchQuery, "switch");
	    String labelExpressionValue = runQuery(node, idc, labelexpressionsQuery, "evaluate-labels");
		insertGFVParms(idc, node);
		// Despite its name, isDisabled is true when DISABLED is anything other than "true", that
		// is, when the step is enabled; the checks below run only then.
		boolean isDisabled = ! "true".equalsIgnoreCase(disabledvalue);
	    Object [] nodes = runArrayQuery(node, flowOpQuery);
	    if (nodes != null) {
			Values[] values;
			values = new Values[nodes.length];
			for (int i = 0; i < nodes.length; ++i)   {   
		    	values[i] = loadFlowOperation(nodes[i],flowFile);
			}
			idc.insertAfter("nodes", values);
		} else {
			idc.insertAfter("nodes", (Values[])null);
			// An enabled branch with no child steps is reported with warning 10 tagged "Flow
			// Branch".
			if (isDisabled) {
				logWarningIfEnabled(10, flowFile, "Flow Branch");
			}
		}	
			if (isDisabled) {
				// Examples: an enabled branch with no SWITCH and LABELEXPRESSIONS absent or
				// "false" logs warning 12. One with SWITCH set and LABELEXPRESSIONS "true" logs
				// warning 13. The other two combinations log nothing.
				if ((switchvalue == null) || (switchvalue.length() == 0)) {
					if ((labelExpressionValue == null) || labelExpressionValue.equalsIgnoreCase("false")) {
						logWarningIfEnabled(12, flowFile);
					} 
				} else  {
					 if ("true".equalsIgnoreCase(labelExpressionValue)) {
					 	logWarningIfEnabled(13, flowFile);
					 } 
				}
				warnIfEmpty(ttypevalue, 7, flowFile, "Flow Branch");
			}
		idc.destroy();
		return value;
	}
	
	/**
	 * Loads an EXIT step with its target (from), signal and failure details. EXIT has no children,
	 * so no "nodes" key is written.
	 */
	private Values loadExitOperation(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		String ttypevalue = runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    runQuery(node, idc, fromQuery, "from");
	    runQuery(node, idc, signalQuery, "signal");
	    String disabledvalue = runQuery(node,idc,disabledQuery,"disabled");
	    runQuery(node, idc, failuremsgQuery, "failure-message");
		runQuery(node, idc, failureNameQuery, "failure-name");
		runQuery(node, idc, failureInstanceQuery, "failure-instance");
		insertGFVParms(idc, node);
		// Only an enabled EXIT is checked, and only for a missing type.
		if (!"true".equalsIgnoreCase(disabledvalue)) {
			warnIfEmpty(ttypevalue, 7, flowFile, "Flow Exit");
	    }
	    idc.destroy();
		return value;
	}

	
	/**
	 * Loads a LOOP step with its input and output array names and its child steps. An enabled loop
	 * without children logs warning 10, and one without a type logs warning 7.
	 */
	private Values loadLoopOperation(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		String ttypevalue = runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node, idc, scopeQuery, "scope");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    runQuery(node, idc, inarrayQuery, "in-array");
	    runQuery(node, idc, outarrayQuery, "out-array");
	    runQuery(node, idc, timeoutQuery, "timeout");
	    String disabledvalue = runQuery(node,idc,disabledQuery, "disabled");
	    // True when the step is enabled, that is, when DISABLED is not "true".
	    boolean isDisabled = ! "true".equalsIgnoreCase(disabledvalue);
		insertGFVParms(idc, node);
	    Object [] nodes = runArrayQuery(node, flowOpQuery);
	    if (nodes != null) {
			Values[] values;
			values = new Values[nodes.length];
			for (int i = 0; i < nodes.length; ++i)   {   
		    	values[i] = loadFlowOperation(nodes[i], flowFile);
			}
			idc.insertAfter("nodes", values);	
		} else {
			idc.insertAfter("nodes", (Values[])null);
			if (isDisabled) {
				logWarningIfEnabled(10, flowFile, "Flow Loop");
			}
		}
		if (isDisabled) {
			warnIfEmpty(ttypevalue, 7, flowFile, "Flow Loop");
		   }
			idc.destroy();
		return value;
	}

	/**
	 * Loads a RETRY step with its count, back-off and repeat-on condition. Here comment and
	 * ui_hint are added after the layout values, so their keys sit later in the map than in the
	 * other loaders.
	 */
	private Values loadRepeatOperation(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();
	    runQuery(node, idc, nameQuery, "label");
  		String ttypevalue = runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node, idc, scopeQuery, "scope");
	    runQuery(node, idc, countQuery, "count");
	    runQuery(node, idc, backoffQuery, "backoff");
	    runQuery(node, idc, looponQuery, "repeat-on");
	    runQuery(node, idc, timeoutQuery, "timeout");
	    String disabledvalue = runQuery(node,idc,disabledQuery,"disabled");
	    boolean isDisabled = ! "true".equalsIgnoreCase(disabledvalue);
		insertGFVParms(idc, node);
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    Object [] nodes = runArrayQuery(node, flowOpQuery);
	    if (nodes != null) {
			Values[] values;
			values = new Values[nodes.length];
			for (int i = 0; i < nodes.length; ++i)   {   
		    	values[i] = loadFlowOperation(nodes[i], flowFile);
			}
			// Unlike loadLoopOperation, a RETRY with no children gets no "nodes" key at all, not a
			// null one; an enabled one also logs warning 10.
			idc.insertAfter("nodes", values);			
		} else if (isDisabled) 
				logWarningIfEnabled(10, flowFile, "Flow Repeat");
		if (isDisabled) 
			warnIfEmpty(ttypevalue, 7, flowFile, "Flow Repeat");
		idc.destroy();
		return value;
	}

	/**
	 * Loads a MAPCOPY link with its from and to paths, optional condition and object class name.
	 */
	private Values loadMapCopy(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		String ttypevalue = runQuery(node, idc, ttypeQuery, "type");
	    String fromvalue = runQuery(node, idc, fromQuery, "from");
	    String tovalue = runQuery(node, idc, toQuery, "to");
	    String disabledvalue = runQuery(node,idc,disabledQuery, "disabled");
		runQuery(node, idc, conditionQuery, "condition");
		runQuery(node, idc,conditionDisabledQuery, "condition-disabled");
		runQuery(node, idc,classNameQuery, "className");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
		insertGFVParms(idc, node);
		// An enabled copy missing its to path logs error 14 and one missing its from path logs
		// error 15. A disabled copy is loaded without any checks.
		if (!"true".equalsIgnoreCase(disabledvalue)) {
			errorIfEmpty(tovalue, 14, flowFile, "Flow Map Copy");
			errorIfEmpty(fromvalue, 15, flowFile, "Flow Map Copy");
			warnIfEmpty(ttypevalue, 7, flowFile, "Flow Map Copy");
		}
		idc.destroy();
		return value;
	}
	/**
	 * Loads a MAPDELETE with the field to drop and its position; an enabled delete with no field
	 * logs error 16.
	 */
	private Values loadMapDelete(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		String ttypevalue = runQuery(node, idc, ttypeQuery, "type");
	    String fieldvalue = runQuery(node, idc, fieldQuery, "field");
		runQuery(node, idc,fieldPositionQuery, "fieldPosition");
	    String disabledvalue = runQuery(node,idc,disabledQuery,"disabled");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
		insertGFVParms(idc, node);
		if (!"true".equalsIgnoreCase(disabledvalue)) {
			errorIfEmpty(fieldvalue, 16, flowFile, "Flow Map Delete");
			warnIfEmpty(ttypevalue, 7, flowFile, "Flow Map Delete");
		}
		idc.destroy();
		return value;
	}
	
	/**
	 * Loads a MAPSET: the target field, overwrite and variable-substitution flags, and the raw
	 * DATA source with its encoding and i18n value. No attribute is validated and the type is not
	 * kept for a warning.
	 */
	private Values loadMapSet(Object node,File flowFile)  throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();
	    
	    runQuery(node, idc, nameQuery, "label");
		runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node, idc, fieldQuery, "field");
	    runQuery(node, idc, overwriteQuery, "overwrite");
	    runQuery(node, idc, variablesQuery, "variables");
	    runQuery(node, idc, globalVariablesQuery, "globalVariables");
	    runQuery(node, idc,classNameQuery, "className");
		runQuery(node, idc, fieldPositionQuery, "fieldPosition");
	    runQuery(node, idc, dataQuery, "data");
	    runQuery(node, idc, d_encQuery, "d_enc");
	    runQuery(node, idc, i18nQuery, "mapseti18n");
	    runQuery(node,idc,disabledQuery, "disabled");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
  		insertGFVParms(idc, node);
	    idc.destroy();
		return value;
	}
	
	
	/**
	 * Loads a MAPFOREACH: array names, cardinality, copy mode and condition, then the nested MAP
	 * children found by mapQuery.
	 */
	private Values loadMapForEach(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		String ttypevalue = runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node, idc, scopeQuery, "scope");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    runQuery(node, idc, inarrayQuery, "in-array");
	    runQuery(node, idc, outarrayQuery, "out-array");
	    runQuery(node, idc, timeoutQuery, "timeout");
	    runQuery(node, idc, cardinality, "cardinality");
	    runQuery(node, idc, copyMode, "copyMode");
		runQuery(node, idc, conditionQuery, "condition");
	    String disabledvalue = runQuery(node,idc,disabledQuery, "disabled");
	    boolean isDisabled = ! "true".equalsIgnoreCase(disabledvalue);
		insertGFVParms(idc, node);
	    Object [] nodes = runArrayQuery(node, mapQuery);
		Values[] values = null;
	    if (nodes != null) {
			values = new Values[nodes.length];
			for (int i = 0; i < nodes.length; ++i)   {
			Node SubNode = (Node)nodes[i];
			//  parse the maps down here ......
			Name ttypeName = ((Node)SubNode).getLocalNameWm();
			// Only MAP children are loaded; any other element is logged as critical and leaves a
			// null in its slot.
			if (ttypeName == FLOW_OP_MAP) {
			       values[i] = loadMapOperation(SubNode, flowFile);
			   }	
			else {
				if (JournalLogger.isLogEnabledCritical(9, 26)) 
				JournalLogger.logCritical(9, 26, SubNode, flowFile.toString());
			}
		}
	    }
		if (isDisabled)
			warnIfEmpty(ttypevalue, 7, flowFile, "Map For Each");
		// "nodes" is always written. It holds null when the query found nothing, and an empty
		// array when the query returned a zero-length result.
		idc.insertAfter("nodes", values);
		idc.destroy();
		return value;
	}
	/**
	 * Loads a MAPINVOKE, a service called from inside a map, with its run-as user, validation
	 * flags and its input and output MAP children. Unlike loadInvokeOperation it reads no layout
	 * values.
	 */
	private Values loadMapInvoke(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		String ttypevalue = runQuery(node, idc, ttypeQuery, "type");
		String servicevalue = runQuery(node, idc, serviceQuery, "service");
		runQuery(node, idc, asuserQuery, "as-user");
		runQuery(node, idc, validateinQuery, "validate-in");
		runQuery(node, idc, validateoutQuery, "validate-out");
		runQuery(node, idc, timeoutQuery, "timeout");
	    runQuery(node,idc,commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    String disabledvalue = runQuery(node,idc,disabledQuery,"disabled");
	    Object [] nodes = runArrayQuery(node, mapQuery);
	    Values[] values = null;
	    if (nodes != null) {
		// A zero-length result is stored as null rather than an empty array, matching
		// loadInvokeOperation.
		if (nodes.length > 0) {
		    values = new Values[nodes.length];
		    for (int i = 0; i < nodes.length; ++i)   {   
			values[i] = loadMapOperation((Node)nodes[i],flowFile);
		    }
		}		
	    } 
		idc.insertAfter("nodes", values);
		// An enabled MAPINVOKE with no service logs error 11, the same code the top-level INVOKE
		// uses.
		if (!"true".equalsIgnoreCase(disabledvalue)) {
			errorIfEmpty(servicevalue, 11, flowFile, "Flow Map Invoke");
			warnIfEmpty(ttypevalue, 7, flowFile, "Flow Map Invoke");
		}
		idc.destroy();

		return value;
	}
	
	/**
	 * loads the flow operations that reside under a MAP element
	 */
	private Values loadMapOperation(Object node, File flowFile) throws Exception {
	    // Loads a MAP element: its attributes, the raw source and target XML, layout values, and
	    // each map operation beneath it, dispatched by element name.
	    Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node,idc,nameQuery, "label");
	    runQuery(node, idc,  ttypeQuery, "type");
	    runQuery(node,idc, scopeQuery, "scope");
	    runQuery(node,idc, disabledQuery, "disabled");
	    runQuery(node,idc, adornsQuery, "adorns");
	    runQuery(node,idc, modeQuery, "mode");
	    runQuery(node, idc, timeoutQuery, "timeout");
	    // target and source are kept as raw xml to support complex types
	    String targetvalue = runStringQuery(node,targetQuery);
	    // A non-null target gets the closing MAPTARGET tag appended before storing; a null target
	    // is stored as null. The source below follows the same rule.
	    if (targetvalue != null) {
		targetvalue = targetvalue + "</MAPTARGET>";
	    }
	    // The target and source go through runStringQuery and an explicit insert rather than
	    // runQuery, so the tag can be appended before the value reaches the map.
	    idc.insertAfter("target", targetvalue);

	    String sourcevalue = runStringQuery(node,sourceQuery);
	    if (sourcevalue != null) {
		sourcevalue = sourcevalue + "</MAPSOURCE>";
	    }
	    idc.insertAfter("source", sourcevalue);

	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    insertGFVParms(idc, node);
	    Object [] nodes = runArrayQuery(node, mapOpQuery);
	    Values[] values = null;
	    if (nodes != null) {
			values = new Values[nodes.length];
			for (int i = 0; i < nodes.length; ++i)   {
			Node SubNode = (Node)nodes[i];
			//  parse the maps down here ......
			Name ttypeName = ((Node)SubNode).getLocalNameWm();
			// Each operation type has its own loader. An unrecognised element is logged as
			// critical and its slot stays null.
			if (ttypeName == FLOW_MAP_SET) {
			     values[i] = loadMapSet(SubNode, flowFile);
			} 
			else if (ttypeName == FLOW_MAP_COPY)  {
		   	    values[i]  = loadMapCopy(SubNode, flowFile);
			} 
			else if (ttypeName == FLOW_MAP_DELETE)  {
		   	    values[i]  = loadMapDelete(SubNode, flowFile);
			} 
			else if (ttypeName == FLOW_MAP_INVOKE)  {
		   	    values[i]  = loadMapInvoke(SubNode, flowFile);
			} 
			else if (ttypeName == FLOW_MAP_FOREACH)  {
		   	    values[i]  = loadMapForEach(SubNode, flowFile);
			} 
			else {
				if (JournalLogger.isLogEnabledCritical(9, 26)) 
					JournalLogger.logCritical(9, 26, SubNode, flowFile.toString());
			}
		}
	    }
		idc.insertAfter("nodes", values);
		idc.destroy();
	    return value;
	}
	
	/**
	 * Loads an INVOKE step with the called service, run-as user, validation flags and timeout,
	 * followed by its input and output MAP children.
	 */
	private Values loadInvokeOperation(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		String ttypevalue = runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node,idc,scopeQuery, "scope");
	    String servicevalue = runQuery(node, idc, serviceQuery, "service");
	    runQuery(node, idc, asuserQuery, "as-user");
	    runQuery(node, idc, validateinQuery, "validate-in");
	    runQuery(node, idc, validateoutQuery, "validate-out");
	    runQuery(node, idc, timeoutQuery, "timeout");
	    String disabledvalue = runQuery(node,idc,disabledQuery, "disabled");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    insertGFVParms(idc, node);
	    Object [] nodes = runArrayQuery(node,mapQuery);
	    Values[] values = null;
	    if (nodes != null)  {
		// A zero-length result is stored as null, so the "nodes" entry is either null or a
		// non-empty array.
		if (nodes.length > 0) {
		    values = new Values[nodes.length];
		    for (int i = 0; i < nodes.length; ++i)   {   
			values[i] = loadMapOperation(nodes[i], flowFile);
		    }
		}
	    }
		idc.insertAfter("nodes", values);
		
		// An enabled INVOKE without a service logs error 11, and one without a type logs warning
		// 7.
		if (!"true".equalsIgnoreCase(disabledvalue)) {
			errorIfEmpty(servicevalue, 11, flowFile, "Flow Invoke");
			warnIfEmpty(ttypevalue, 7, flowFile, "Flow Invoke");
		}
		idc.destroy();
		return value;
	}
	
	/**
	 * Loads a SEQUENCE step with its exit-on, form, failures, select, condition and case value,
	 * plus its child steps; when enabled, a missing type logs warning 7.
	 */
	private Values loadSequenceOperation(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		String ttypevalue = runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node,idc,scopeQuery, "scope");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    runQuery(node, idc, exitonQuery, "exit-on");
	    runQuery(node, idc, formQuery, "form");
	    runQuery(node, idc, failuresQuery, "failures");
	    runQuery(node, idc, selectQuery, "select");
	    runQuery(node, idc, timeoutQuery, "timeout");
	    runQuery(node, idc, conditionQuery, "condition");
	    runQuery(node, idc, caseValueQuery, "casevalue");
	    String disabledvalue = runQuery(node,idc,disabledQuery, "disabled");
		insertGFVParms(idc, node);
	    Object [] nodes = runArrayQuery(node, flowOpQuery);
	    Values[] values = null;
	    // "nodes" ends up null when the child query returns null; unlike the loop loader, no
	    // warning is logged for that case.
	    if (nodes != null) {
			values = new Values[nodes.length];
			for (int i = 0; i < nodes.length; ++i)   {   
		    	values[i] = loadFlowOperation(nodes[i], flowFile);
			}
		}	
		idc.insertAfter("nodes", values);
		if (!"true".equalsIgnoreCase(disabledvalue)) {
			warnIfEmpty(ttypevalue, 7, flowFile, "Flow Invoke");
		}
		idc.destroy();
	    return value;
	}
		
	/**
	 * Loads a WHILE step with its condition and maximum iteration count, plus its child steps.
	 */
	private Values loadWhileOperation(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node,idc,scopeQuery, "scope");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    runQuery(node, idc, exitonQuery, "exit-on");
	    runQuery(node, idc, failuresQuery, "failures");
	    runQuery(node, idc, selectQuery, "select");
	    runQuery(node, idc, timeoutQuery, "timeout");
	    String condition = runQuery(node, idc, conditionQuery, "condition");
	    runQuery(node, idc, maxInterationsQuery, "maxiterations");
	    String disabledvalue = runQuery(node,idc,disabledQuery, "disabled");
		boolean isDisabled = ! "true".equalsIgnoreCase(disabledvalue);
		insertGFVParms(idc, node);
	    Object [] nodes = runArrayQuery(node, flowOpQuery);
	    Values[] values = null;
	    if (nodes != null) {
			values = new Values[nodes.length];
			for (int i = 0; i < nodes.length; ++i)   {   
		    	values[i] = loadFlowOperation(nodes[i], flowFile);
			}
		} else if (isDisabled) {
			logWarningIfEnabled(10, flowFile, "Flow While");
		}
		idc.insertAfter("nodes", values);
		// When the step is enabled and its condition is null or empty, warning 10 is logged as
		// well.
		if (isDisabled) {
			if ((condition == null) || (condition.length() == 0)) {
				logWarningIfEnabled(10, flowFile, "Flow While");
			}
		}
		idc.destroy();
	    return value;
	}
	/**
	 * Loads a DO step; it reads the maximum iteration count but no condition, plus its child
	 * steps.
	 */
	private Values loadDoOperation(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node,idc,scopeQuery, "scope");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    runQuery(node, idc, exitonQuery, "exit-on");
	    runQuery(node, idc, failuresQuery, "failures");
	    runQuery(node, idc, selectQuery, "select");
	    runQuery(node, idc, timeoutQuery, "timeout");
	    runQuery(node, idc, maxInterationsQuery, "maxiterations");
	    String disabledvalue = runQuery(node,idc,disabledQuery, "disabled");
		boolean isDisabled = ! "true".equalsIgnoreCase(disabledvalue);
		insertGFVParms(idc, node);
	    Object [] nodes = runArrayQuery(node, flowOpQuery);
		Values[] values = null;
	    if (nodes != null) {
			values = new Values[nodes.length];
			for (int i = 0; i < nodes.length; ++i)   {   
		    	values[i] = loadFlowOperation(nodes[i], flowFile);
			}
		} else if (isDisabled)
				logWarningIfEnabled(10, flowFile, "Flow Do");
		idc.insertAfter("nodes", values);
		if (isDisabled)
			logWarningIfEnabled(10, flowFile, "Flow Do");
		idc.destroy();
	    return value;
	}
	
	/**
	 * Loads an UNTIL step with its condition and child steps. When enabled, it logs warning 10 for
	 * no children and again for an empty condition.
	 */
	private Values loadUntilOperation(Object node, File flowFile) throws Exception {	
		Values value = new Values();
	   	IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node,idc,scopeQuery, "scope");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    runQuery(node, idc, exitonQuery, "exit-on");
	    runQuery(node, idc, failuresQuery, "failures");
	    runQuery(node, idc, selectQuery, "select");
	    runQuery(node, idc, timeoutQuery, "timeout");
	    String condition = runQuery(node, idc, conditionQuery, "condition");
	    String disabledvalue = runQuery(node,idc,disabledQuery, "disabled");
		boolean isDisabled = ! "true".equalsIgnoreCase(disabledvalue);
		insertGFVParms(idc, node);
	    Object [] nodes = runArrayQuery(node, flowOpQuery);
		Values[] values = null;
	    if (nodes != null) {
			values = new Values[nodes.length];
			for (int i = 0; i < nodes.length; ++i)   {   
		    	values[i] = loadFlowOperation(nodes[i], flowFile);
			}
		} else if (isDisabled) {
			logWarningIfEnabled(10, flowFile, "Flow Until");
		}
		idc.insertAfter("nodes", values);
		if (isDisabled) {
			if ((condition == null) || (condition.length() == 0)) {
				logWarningIfEnabled(10, flowFile, "Flow Until");
			}
		}
		idc.destroy();
	    return value;
	}

	/**
	 * Loads a BREAK step with the same attribute set as SEQUENCE minus form, condition and case
	 * value; child steps are loaded too if any are present.
	 */
	private Values loadBreakOperation(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		String ttypevalue = runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node,idc,scopeQuery, "scope");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    runQuery(node, idc, exitonQuery, "exit-on");
	    runQuery(node, idc, failuresQuery, "failures");
	    runQuery(node, idc, selectQuery, "select");
	    runQuery(node, idc, timeoutQuery, "timeout");
	    String disabledvalue = runQuery(node,idc,disabledQuery, "disabled");
		insertGFVParms(idc, node);
	    Object [] nodes = runArrayQuery(node, flowOpQuery);
	    Values[] values = null;
	    if (nodes != null) {
			values = new Values[nodes.length];
			for (int i = 0; i < nodes.length; ++i)   {   
		    	values[i] = loadFlowOperation(nodes[i], flowFile);
			}
	    }
	    idc.insertAfter("nodes", values);
	    // Only an enabled BREAK is checked, and only for a missing type.
	    if (!"true".equalsIgnoreCase(disabledvalue)) {
	    		warnIfEmpty(ttypevalue, 7, flowFile, "Flow Break");
	    }
		idc.destroy();
	    return value;
	}
	/**
	 * Loads a CONTINUE step with the same attributes and checks as BREAK, tagged "Flow Continue".
	 */
	private Values loadContinueOperation(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		String ttypevalue = runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node,idc,scopeQuery, "scope");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    runQuery(node, idc, exitonQuery, "exit-on");
	    runQuery(node, idc, failuresQuery, "failures");
	    runQuery(node, idc, selectQuery, "select");
	    runQuery(node, idc, timeoutQuery, "timeout");
	    String disabledvalue = runQuery(node,idc,disabledQuery, "disabled");
		insertGFVParms(idc, node);
	    Object [] nodes = runArrayQuery(node, flowOpQuery);
	   Values[] values = null;
	    if (nodes != null) {
			values = new Values[nodes.length];
			for (int i = 0; i < nodes.length; ++i)   {   
		    	values[i] = loadFlowOperation(nodes[i], flowFile);
			}
	    }
	    idc.insertAfter("nodes", values);
	    if (!"true".equalsIgnoreCase(disabledvalue)) {
	    		warnIfEmpty(ttypevalue, 7, flowFile, "Flow Continue");
	    }	
		idc.destroy();
	     return value;
	}
	
	/**
	 * Loads a SWITCH step with its switch key plus the common control attributes and its child
	 * steps.
	 */
	private Values loadSwitchOperation(Object node, File flowFile) throws Exception {
		Values value = new Values();
	    IDataCursor idc = value.getCursor();
		idc.last();

	    runQuery(node, idc, nameQuery, "label");
		String ttypevalue = runQuery(node, idc, ttypeQuery, "type");
	    runQuery(node,idc,scopeQuery, "scope");
	    runQuery(node, idc, commentQuery, "comment");
        runQuery(node, idc, ui_hintQuery, "ui_hint");
	    runQuery(node, idc, exitonQuery, "exit-on");
	    runQuery(node, idc, failuresQuery, "failures");
	    runQuery(node, idc, selectQuery, "select");
	    runQuery(node, idc, timeoutQuery, "timeout");
	    runQuery(node, idc, switchKeyQuery, "switchkey");
	    String disabledvalue = runQuery(node,idc,disabledQuery, "disabled");
	    	insertGFVParms(idc, node);
	    Object [] nodes = runArrayQuery(node, flowOpQuery);
	    Values[] values = null;
	    if (nodes != null) {
			values = new Values[nodes.length];
			for (int i = 0; i < nodes.length; ++i)   {   
		    	values[i] = loadFlowOperation(nodes[i], flowFile);
			}
	    }
	   	 idc.insertAfter("nodes", values);
	   	 // When enabled, a missing type logs warning 7 with the same tag text the INVOKE loader
	   	 // uses.
	   	 if (!"true".equalsIgnoreCase(disabledvalue)) {
	     	 warnIfEmpty(ttypevalue, 7, flowFile, "Flow Invoke");
		 }
		idc.destroy();
	    return value;
	}
	
	/**
	 * Load the GFV items out of the XML 
	 * 
	 */
	private void insertGFVParms(IDataCursor idc, Object node) throws WattException
	{
	    // Adds the ten layout values (visibility, position, tail, start and end points, zoom) to
	    // the step's map. The top-level flow and every step loader except loadMapInvoke call it.
	    runQuery(node, idc, invisibleQuery, "invisible");
	    runQuery(node, idc, xPosQuery, "x-pos");
	    runQuery(node, idc, yPosQuery, "y-pos");
	    runQuery(node, idc, xTailQuery, "x-tail");
	    runQuery(node, idc, yTailQuery, "y-tail");

	    runQuery(node, idc, startXQuery, "start-x");
	    runQuery(node, idc, startYQuery, "start-y");
	    runQuery(node, idc, endXQuery, "end-x");
	    runQuery(node, idc, endYQuery, "end-y");
	    runQuery(node, idc, zoomQuery, "zoom");
	}

	private void checkValidation()
	{
		// Delegates to initializeService, so getValues and getAsData load flow.xml on first use.
		initializeService();
	}

    /**
     * Checks internal validity of the flow service.
     */
    public boolean isInitialized() {
	return valid;
    }
    
    public void initializeService()
    {
	    
	try {
	    // validate runs only while valid is false. Failures are logged as critical and never
	    // thrown, so valid stays false and the next call tries again.
	    if (! valid) {
		validate();
	    }
	}
	catch (Exception e) {
	    if (JournalLogger.isLogEnabledCritical(8, 26)) 
			JournalLogger.logCritical(8, 26, e.toString());
	}
    }
    
    public Values getValues()
    {
	// The flow is validated before root is read, so the stored "flow" entry is the freshly loaded
	// tree when flow.xml could be read. If validation fails, whatever root held before is stored.
	Values v = super.getValues();
	checkValidation();
	v.put("flow", root);
	v.put("parentWsd", gParentWSD);	// persist parent wsd in vals

	return v;
    }

    public void setValues(Values vals)
    {
	super.setValues(vals);

	// The "flow" entry may already be a FlowRoot and is then used directly. Otherwise it is read
	// as Values and turned into a new FlowRoot. valid is left unchanged.
	Object x = vals.get("flow");
	
	if (x instanceof FlowRoot) {
	    root = (FlowRoot)x;
	}
	else {
	    root = FlowRoot.createRoot(vals.getValues("flow"));
	}
	gParentWSD = vals.getString("parentWsd");

    }
    
    public IData getAsData()
    {
	// Validation comes first so the exported "flow" entry reflects flow.xml. "parentRad" is
	// written only when it is set, while "parentWsd" is always written, even as null.
	checkValidation();

	IData v = super.getAsData();
	IDataCursor ic = v.getCursor();
	IDataUtil.put(ic, "flow", root);
	IDataUtil.put(ic, "parentWsd", gParentWSD);	// persist parent wsd in vals
	if (gParentRAD != null) 
		IDataUtil.put(ic, "parentRad", gParentRAD);
	ic.destroy();

	return v;
    }
		

    public void setFromData(IData vals) 
    {
	super.setFromData(vals);
	IDataCursor ic = vals.getCursor();
	// Unlike setValues, the "flow" entry is always rebuilt from IData into a new FlowRoot. Both
	// parent names are overwritten, with null when absent.
	root = FlowRoot.createRoot(IDataUtil.getIData(ic, "flow"));

	gParentWSD = IDataUtil.getString(ic, "parentWsd");
	gParentRAD = IDataUtil.getString(ic, "parentRad");
	ic.destroy();
    }

    public void setFlowRoot(FlowRoot fr)
    {
    	// The default form also registers this node with the dependency manager.
    	setFlowRoot(fr, true);
    }
    
    /** 
     * @param fr
     * @param useDM flag to indicate if NS dependency needs to be tracked
     */
    public void setFlowRoot(FlowRoot fr, boolean useDM)
    {
    	// A null root is ignored and leaves both root and valid as they were.
    	if (fr != null) {
    		root = fr;
    		valid = true;
    		// The node is looked up in the namespace by this service's name; it is registered with
    		// the dependency manager only when useDM is true.
    		NSNode thisNode = getNamespace().getNode(getNSName());
    		
    		if(useDM)
    			NSDependencyManager.current().register(thisNode);
    		
    		getFlowRoot().setNSName(getNSName().toString());
    		// After the name is set, the schema is compressed against the current namespace and
    		// the parent WSD is copied into the new root.
    		root.compressSchema(getNamespace());
    		root.setParentWSD(gParentWSD);
    	}
    }
    
    public FlowRoot getFlowRoot()
    {
	return root;
    }

    /**
     * Handle setting the parent WSD name
     */
    public void setParentWSD(String parent) {
	// A null parent is ignored. Otherwise the name is stored here, on the namespace node when that
	// node is a FlowService, and on root when one is loaded, and the node is registered with the
	// dependency manager.
	if (parent != null) {
	    gParentWSD=parent;
		NSNode thisNode = getNamespace().getNode(getNSName());
		if (thisNode instanceof FlowService) 
			((FlowService)thisNode).setParentWSD(parent);
		NSDependencyManager.current().register(thisNode);
		if (root!=null) 
	    	root.setParentWSD(parent);
	}
    }
    
    /**
     * Method to get the parent WSD name
     */
    public String getParentWSD() {
	return gParentWSD;
    }

    public Values baseInvoke(Values vals) throws Exception {


	    // Treats the Values as IData to reach the overload below, then wraps the resulting
	    // pipeline back into a Values.
	    IData idata = this.baseInvoke((IData)vals);  // calls the local method...
	    Values v = Values.use(idata);
	    return v;
    }
    /**
     * This is the basic service invoke method.  This method does not
     * implement any of the 'wrapper' functionality and is usally not
     * called by clients.  It is called by invoke() which is in class
     * Service.
     *
     * @return	Values	The pipeline that results from the service
     *			invocation.
     */
    public IData baseInvoke(IData pipe) throws Exception 
    {

	try {	
	    // Unlike initializeService, a setup failure here propagates to the caller, so an invoke
	    // never runs on an unloaded flow.
	    if (! valid) {
			validate();
	    }
	    
	    // Create flow state object to store invoke state
	    FlowState fstate = new FlowState(root, Namespace.current(), pipe);
	    // Each invoke gets its own FlowState built on the current root, namespace and the caller's
	    // pipeline, with a fresh exception handler.
	    fstate.setFlowExceptionHandler(new FlowExceptionHandlerImpl());
	    
	    //
	    // Use the IContext of the current invoke state unless the service
	    // defines its own.
	    //
	    iContext invokeState_ic = InvokeState.getCurrentIContext();
	    iContext policy_ic = this.getIContext();

	    // The service's own IContext is used unless it is the user default; in that case the
	    // invoking thread's current IContext is used.
	    if (policy_ic.isUserDefault())
	    	fstate.setIContext(invokeState_ic);
	   	else
	   		fstate.setIContext(policy_ic);
	    InvokeState currentState = InvokeState.getCurrentState();
	    
	    // When an invoke state exists, it is told about this flow state and its context, and the
	    // flow state inherits its workspace id; without one, neither step happens.
	    if (currentState != null)
	    {
	    	currentState.setFlowState(fstate);
	 		currentState.setIContext(fstate.getIContext());
	    }
	    if (currentState != null)
	    	fstate.setWorkspaceId(currentState.getWorkspaceIdOrRoot());
	    fstate.invoke();
	    
	    // Errors raised while the flow runs are kept in the state rather than thrown, so they are
	    // rethrown here after invoke returns.
	    if (fstate.getError() != null) {
	    	throw fstate.getError();
	    }
	    
	    return fstate.getPipeline();
	}
	catch (Exception e) {
	    throw e;
	}
    }
    
    
    
    /**
     * Returns an empty pipeline.
     */
    public Values getPipeline()
    {
	// A new empty Values is returned on every call; nothing from the last invoke is kept.
	return new Values();
    }
    
    /*
    *   getExceptionPath always returns an empty string.
    */
    public String getExceptionPath() {
	return "";
    }
    
    /**
     * Searches the node name, the signature and the flow definition
     * depending on the search string type.
     */
    public SearchResult search( SearchCondition searchCondition) {
    
        // The search string type decides which parts are searched. NODE checks step names, FIELD
        // checks the signature and the flow definition, and BOTH does all three; any other type
        // returns the empty result.
        SearchResult result = buildSearchResult();
        
         String searchString = searchCondition.getSearchString();
         SearchCondition.SearchStringType searchStringType = searchCondition.getSearchStringType();
        JournalLogger.logDebugPlus(7, 160, getNSName().getFullName());
        /*
         * Specialized searches:
         * 1. The search on FlowStep node.
        *  2. Look for the strings in FlowRoot of the Flow service.
         */
        try {
            switch (searchStringType) {
            case NODE:  //  search for the string in the flow steps
                result.addResult(searchNodeName(searchString));
                break;
            case FIELD:
                //  search for the string in signature of the service
                result.addResult(searchFieldInSignature(searchString, false, null, null));
                //  search for the strings in flow definition
                result.addResult(searchField(searchString, searchCondition.isSubstitutionEnabled()));
                break;
            case BOTH: 
                result.addResult(searchNodeName(searchString));
                result.addResult(searchFieldInSignature(searchString, false, null, null));
                result.addResult(searchField(searchString, searchCondition.isSubstitutionEnabled()));
               break;
            default:
                break;
            }
            
    } catch (Exception e) {
            // A failure in any search is logged with the service name and message, and the results
            // gathered before it are still returned.
            JournalLogger.logError(10, 160, getNSName().getFullName(), e.getMessage());
    }
    
        return result;
    }
    /**
     * Overwritten method to search in the signature and the flow definition for the given wmPath.
     */
    @Override
    public SearchResult searchForPath(SearchCondition searchCondition, com.wm.lang.ns.Namespace ns) {
        // Searches the signature and the flow tree for a path. A hit on this service's own input
        // or output record name triggers a second search with that leading item removed. Returns
        // null rather than an empty result when nothing matches.
        SearchResult result = buildSearchResult();
     
        String wmPath = searchCondition.getSearchString();
        
        // The path is split into items, and the first item's namespace name, when non-empty,
        // becomes the parent reference for the signature search.
        WmPathItem searchPathItems[] = WmPathInfo.parsePath(wmPath);
        String parentRef = null;
        if (searchPathItems[0].getNSName() != null && !searchPathItems[0].getNSName().isEmpty()) {
            parentRef = searchPathItems[0].getNSName();
        }

        //
        //  The flow schema tree does not track the input or output record names, so
        //  when the path starts with the NSName of the input or output record, the
        //  search is repeated with that name stripped off.

        int inputNSName=0;
        int outputNSName=0;
        WmPathItem pi = searchPathItems[0];
        // A flag becomes 1 when the signature's input or output is a record reference whose
        // target's full name equals the first path item's name. The flag value is then used as the
        // index where the shortened path starts.
        if (sig != null && (sig.getInput() instanceof NSRecordRef)) {
        		NSName inTargetName = ((NSRecordRef)sig.getInput()).getTargetName();
            
        		if (inTargetName != null && inTargetName.getFullName().equals(pi.getNSName())) {
                	inputNSName=1;
        		}
        	}
        if (sig != null && (sig.getOutput() instanceof NSRecordRef)) {
        	NSName targetName = ((NSRecordRef)sig.getOutput()).getTargetName();
	        	
        	if (targetName != null && targetName.getFullName().equals(pi.getNSName())) {
	        		outputNSName=1;
        	}
        }

        // When input and output refer to the same record, the output pass is cleared so the same
        // shortened path is not searched twice.
        if ((inputNSName == 1) && (outputNSName == 1)) {
        		NSName targetNmIn = ((NSRecordRef)sig.getOutput()).getTargetName();
        		NSName targetNmOut = ((NSRecordRef)sig.getInput()).getTargetName();
        		if (targetNmIn.equals(targetNmOut))
        			outputNSName = 0;
        }
        
        // The signature is searched only when this service is the node the search started from.
        if (this.equals(searchCondition.getSourceNode())) {
            result.addResult(searchFieldInSignature(wmPath, true, parentRef, getRefactorLocationInSignature(searchCondition.getOriginalPath())));
           
        }
        
        // A LinkedHashSet drops items that the repeated exact searches find more than once while
        // keeping the order they were found.
        Collection<Item> items = new LinkedHashSet<>();
        SearchData searchData = new SearchData(wmPath, items, sig, getNamespace());
        searchData.setSourceNode(searchCondition.getSourceNode());
        searchData.setSignatureType(searchCondition.getSignatureType());
        root.exactSearch(searchData);

        if (inputNSName > 0) {
        		// Example: for path items A, B, C with the input flag set to 1, the new path is
        		// the concatenated strings of B and C, and the same searchData is reused for that
        		// search.
        		StringBuilder newWmPath = new StringBuilder();
        		
        		for (int i=inputNSName; i<searchPathItems.length; i++) 
        			newWmPath.append(searchPathItems[i].toString());
        		
        		searchData.setSearchPath(newWmPath.toString()); 
        		root.exactSearch(searchData);
        }
        if (outputNSName > 0) {
        		StringBuilder newWmPath = new StringBuilder();
        		
        		for (int i=outputNSName; i<searchPathItems.length; i++) 
        			newWmPath.append(searchPathItems[i].toString());
        		
        		searchData.setSearchPath(newWmPath.toString()); 
        		root.exactSearch(searchData);
        }
        result.addResult(items);
        if (result.getItems().isEmpty()) {
            return null;
        }
        return result;
    }

    /**
     * Runs a regex search over the whole flow definition, optionally with substitution enabled,
     * and returns the hits in the order found.
     */
    private Collection<Item> searchField(String searchString, boolean substitutionEnabled) {
        Collection<Item> items = new LinkedList<>();
        root.regexSearch(searchString, items, substitutionEnabled);
        return items;
    }

    /**
     * Method to accept complete path and to return subpath.
     * For example if the path is
     * wmpath./wk1/ns1.modDate
     * "/modDate" will be sent back.
     */
    @Override
    public String createSubPath(String wmPathString) {
        // The path is parsed as a service path first and falls back to a flow path. Any failure,
        // including an empty item array indexed at length minus one, moves on to the next parser,
        // and null is returned if both fail.
        try {
            ServicePathInfo.ServicePathItem servicePathItems[] = ServicePathInfo.current().parsePath(wmPathString);
            ServicePathInfo.ServicePathItem servicePathItem = servicePathItems[servicePathItems.length - 1];
            return servicePathItem.getSubPath();
        } catch (Exception e) {
            try {
                ServicePathInfo.ServicePathItem flowPathItems[] = FlowPathInfo.current().parsePath(wmPathString);
                ServicePathInfo.ServicePathItem flowPathItem = flowPathItems[flowPathItems.length - 1];
                return flowPathItem.getSubPath();
            } catch (Exception e1) {
                return null;
            }
        }
    }

    public String getParentRAD() {
        return gParentRAD;
    }
    
    public void setParentRAD(String parentRAD) {
        // A non-null value registers this node with the dependency manager. A null value only
        // clears the field without registering.
        if (parentRAD != null) {
            gParentRAD = parentRAD;
    		NSNode thisNode = getNamespace().getNode(getNSName());
    		NSDependencyManager.current().register(thisNode);
        }
        gParentRAD = parentRAD;
    }

    /*
     * This is the publically visible method to reconcile the parameters with 
     * the schematised data for the constants and variables
     */
    public void reconcile () {
    	// Uses the service's current signature, taken as correct, to refresh the schema info held
    	// on the loaded flow's maps and invokes.
    	NSSignature theSig = getSignature();
        reconcileSchemaInfo(theSig, this.getFlowRoot());
    	return;
    }

    /*
     * Reconciles the parameters defined on the maps and invokes of the flow
     * versus the schemas retrieved from the mapping sources and targets.
     * The service's signature is presumed correct.
     */
    private void reconcileSchemaInfo(NSSignature sig, FlowRoot fmp) {

    	// One signature state is built for the whole flow and shared by every step update, which
    	// asks it for the pipeline signature at that step.
    	SignatureState sigState = new SignatureState(fmp, getNamespace(), sig);

		if (sigState == null || getNamespace() ==null) 
			return;
		
		// A flow with no top-level steps leaves everything unchanged; otherwise each top-level
		// step is updated in order.
		int itemCount = fmp.getNodeCount();
		
		if (itemCount <= 0) 
			return;
		
		FlowElement flowElements[] = fmp.getNodes();
		
		for (FlowElement flowElement : flowElements) {
			updateSchemaInfo(flowElement, sigState);
		}
    	return;
    }

    /*
     * Updates the schema info of a map or invoke step, or recurses into
     * the children of a container step.
     */
    private void updateSchemaInfo(FlowElement flowElement, SignatureState sigState) {
		
		// A MAP or INVOKE step gets its schema info updated and is not descended into; any other
		// step is treated as a container and its children are visited recursively.
		if (isMapNode(flowElement) || isInvokeNode(flowElement)) {
			if (isMapNode(flowElement))
				updateMapNodeSchemaInfo((FlowMap) flowElement,sigState);
			else if (isInvokeNode(flowElement))
				updateInvokeNodeSchemaInfo((FlowInvoke) flowElement, sigState);
			
			return;
		}
		
		if (!evaluateContainer(flowElement)) return;
		
		int nodeCount = flowElement.getNodeCount();
		
		if (nodeCount <= 0) 
			return;
		
		FlowElement flowNodes[]  = flowElement.getNodes();

		for (FlowElement flowNode : flowNodes) {
			updateSchemaInfo(flowNode, sigState);
		}
	}

	/**
	 * Decides by the flow type string: null, MAP, EXIT and INVOKE are not recursed into, and every
	 * other type is.
	 */
	private boolean evaluateContainer(FlowElement containerNode) {
		if (containerNode == null) 
			return false;
		
		String elemName = containerNode.getFlowType();
		
		if (elemName.equals("MAP") || elemName.equals("EXIT") || elemName.equals("INVOKE")) 
			return false;
		
		return true;
	}

	private boolean isMapNode(FlowElement flowElement) {
		if (flowElement instanceof FlowMap)
			return true;
		
		return false;
	}
	
	private boolean isInvokeNode(FlowElement flowElement) {
		if (flowElement instanceof FlowInvoke)
			return true;
		
		return false;
	}

	private void updateMapNodeSchemaInfo(FlowMap flowMap, SignatureState sigState) {
		
		// A map with no mappings gets empty input and output records. Otherwise it takes the
		// pipeline signature at this step, clears its transformers, updates nested for-each maps,
		// and stores the input and output records.
		int nodeMappingCount =  getNodeMappingsCount(flowMap);
		
		if (nodeMappingCount <= 0) {
			flowMap.setSchemaInfo(new NSRecord(getNamespace()), new NSRecord(getNamespace()));
			return;
		}
		
		NSSignature theSig = sigState.getPipelineSignature(flowMap);
		NSRecord mapInputRecord = theSig.getInput();
		NSRecord mapOutputRecord = theSig.getOutput();
		
		handleTransformersSchemaInfoUpdate(flowMap, mapInputRecord, mapOutputRecord);
		handleMapForEachSchemaInfoUpdate(flowMap, theSig);
		flowMap.setSchemaInfo(mapInputRecord, mapOutputRecord);
	}

	private void handleMapForEachSchemaInfoUpdate(FlowMap flowMap,
			NSSignature theSig) {
		
		// Updates each for-each map under this map against the signature just computed for it.
		FlowMapForEach flowMapForEach[] = flowMap.getForEachMaps();
		
		if (flowMapForEach == null) 
			return;
		
		for (int i = 0; i < flowMapForEach.length; i++) {
			FlowMapForEach flowMapFE = flowMapForEach[i];
			updateMapForEachSchemaInfo(flowMapFE, theSig);
		}
	}

	private void handleTransformersSchemaInfoUpdate(FlowMap flowMap,
			NSRecord mapInputRecord, NSRecord mapOutputRecord) {
		
		// Clears the schema info on the input and output maps of every transformer in this map.
		FlowMapInvoke itransformers[] = flowMap.getInvokeMaps();
		
		if (itransformers == null) 
			return;
		
		for (int foo = 0; foo < itransformers.length; foo++) {
		
			FlowMap imap = itransformers[foo].getInputMap();
			imap.setSchemaInfo(null, null);

			FlowMap omap = itransformers[foo].getOutputMap();
			omap.setSchemaInfo(null, null);
		}	
	}
	
	private void updateMapForEachSchemaInfo(FlowMapForEach flowMapForEach, NSSignature theSig) {
		
		// Handles a for-each map the same way as updateMapNodeSchemaInfo. Its signature is derived
		// from the enclosing map's signature, and the handleMapForEachSchemaInfoUpdate call
		// recurses through nested for-each maps.
		FlowMap flowMap = flowMapForEach.getFlowMap();
		
		if (flowMap == null)
			return;
		
		int nodeMappingCount =  getNodeMappingsCount(flowMap);

		if (nodeMappingCount <= 0) {
			flowMap.setSchemaInfo(new NSRecord(getNamespace()), new NSRecord(getNamespace()));
			return;
		}
		
		ForEachSignature sig = new ForEachSignature(flowMapForEach, getNamespace());
		
		NSSignature mapSig = sig.getSignature(theSig);
		NSRecord mapSigRecordIn = mapSig.getInput();
		NSRecord mapSigRecordOut = mapSig.getOutput();
    	
		handleTransformersSchemaInfoUpdate(flowMap, mapSigRecordIn, mapSigRecordOut);
		handleMapForEachSchemaInfoUpdate(flowMap, mapSig);
		flowMap.setSchemaInfo(mapSigRecordIn, mapSigRecordOut);
	}

	private int getNodeMappingsCount(FlowMap flowMap) {
		
		// A missing map yields -1, so callers testing "<= 0" treat a null map and an empty map
		// alike.
		if (flowMap == null) 
			return -1;
		
		return flowMap.getNodeCount();
	}

	private void updateInvokeNodeSchemaInfo(FlowInvoke flowInvoke, SignatureState sigState) {
		
		// Each side is handled independently. Example: an input map with 2 mappings and an output
		// map with 0 mappings gets empty records on the output map. The input map is then set to
		// the pipeline input paired with the called service's input, provided both records exist.
		FlowMap flowInputMap = flowInvoke.getInputMap();
		FlowMap flowOutputMap = flowInvoke.getOutputMap();

		int inputMappingsCount = getNodeMappingsCount(flowInputMap);
		int outputMappingsCount = getNodeMappingsCount(flowOutputMap);

		if (inputMappingsCount <= 0 && flowInputMap !=null) {
			flowInputMap.setSchemaInfo(new NSRecord(getNamespace()), new NSRecord(getNamespace()));
		}
		if (outputMappingsCount <= 0 && flowOutputMap !=null) {
			flowOutputMap.setSchemaInfo(new NSRecord(getNamespace()), new NSRecord(getNamespace()));
		}

		// Only when neither side has mappings is the pipeline signature skipped entirely.
		if (inputMappingsCount <=0 && outputMappingsCount <=0) {
			return;
		}
		

		NSSignature theSig = sigState.getPipelineSignature(flowInvoke);
		NSRecord mapInputRecord = theSig.getInput();
		NSRecord mapOutputRecord = theSig.getOutput();
		
		NSRecord serviceInputRecord = null;
		NSRecord serviceOutputRecord = null;

		NSSignature svcSig = getFlowInvokeSignature(flowInvoke);

		serviceInputRecord =  (svcSig != null) ? svcSig.getInput() : null;
		serviceOutputRecord =  (svcSig != null) ? svcSig.getOutput() : null;

		if (flowInputMap !=null && inputMappingsCount > 0 && serviceInputRecord !=null && mapInputRecord !=null) {
			flowInputMap.setSchemaInfo(mapInputRecord, serviceInputRecord);
		}

		// The output map is set in the reverse direction, from the called service's output to the
		// pipeline's output record.
		if (flowOutputMap !=null && outputMappingsCount > 0 && serviceOutputRecord !=null && mapOutputRecord !=null) {
			flowOutputMap.setSchemaInfo(serviceOutputRecord, mapOutputRecord);
		}
   	}
	
   	private NSSignature getFlowInvokeSignature(FlowInvoke flowInvoke)  {
   		// Looks up the signature of the service this step calls in the current namespace; a null
   		// result leaves the mapped sides unchanged.
   		NSSignature sig =	InvokeSignature.getSignature(flowInvoke, getNamespace());
   		return sig;
   	}
}
