/*
 * Shared machinery of the descriptor builders: the chained build and rollback order, and helpers
 * that make, copy, back up and delete namespace nodes by invoking the wm.server.ns services.
 * Subclasses implement buildSelf and may override rollbackSelf and the refresh hooks. restData is
 * the state they share; it gives the namespace and package, and records the names of the nodes
 * each builder made so rollback can find them. Any failure of an invoked service becomes a
 * SwaggerBuilderException.
 */
package com.talrero.is.rest.swagger;

import com.talrero.is.rest.RestData;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Base of the builders that make a REST descriptor's nodes from a Swagger or OpenAPI document.
 * Builders are chained: build() first builds the nested builder (document types before services,
 * services before the descriptor), then this one; when this one fails, it and the nested ones are
 * rolled back. The nodes live in the asset folder, <folder>.<descriptor name>_, beside the
 * descriptor <folder>:<descriptor name>.
 */
public abstract class GenericBuilder {

	public static final String SERVICES = "services";
	public static final String DOCTYPES = "docTypes";

	protected static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	protected RestData restData;
	protected GenericBuilder nestedBuilder;
	protected String assetFolder;
	protected String backupFolder;

	public GenericBuilder(RestData restData, GenericBuilder nestedBuilder) {
		this.restData = restData;
		this.nestedBuilder = nestedBuilder;
		// For example, folder a.b and descriptor Pets give the asset folder a.b.Pets_ and the
		// backup folder a.b.Pets_.$backup.
		this.assetFolder = restData.getFolder() + "." + restData.getRADName() + "_";
		this.backupFolder = assetFolder + ".$backup";
	}

	public void build() throws SwaggerBuilderException {
		if (nestedBuilder != null) {
			// The nested build runs outside the try: if it fails, it has already rolled itself
			// back, and this builder has made nothing yet, so the exception passes straight up.
			nestedBuilder.build();
		}
		try {
			buildSelf();
		} catch (SwaggerBuilderException | RuntimeException e) {
			// Builder errors and runtime exceptions roll back this builder and all nested ones
			// before being rethrown; Errors are not caught and skip rollback.
			rollback();
			throw e;
		}
	}

	/** Removes what this builder and the nested ones made; a failure is only logged. */
	protected void rollback() {
		try {
			// This builder's nodes are removed before the nested builder's, the reverse of build
			// order, and a failure here does not stop the nested rollback.
			rollbackSelf();
		} catch (SwaggerBuilderException e) {
			JournalLogger.logError(0, 166, e.getMessage());
		}
		if (nestedBuilder != null) {
			nestedBuilder.rollback();
		}
	}

	protected abstract void buildSelf() throws SwaggerBuilderException;

	protected void rollbackSelf() throws SwaggerBuilderException {
	}

	protected void refreshSelf() throws SwaggerBuilderException {
	}

	protected void rollbackRefreshSelf() throws SwaggerBuilderException {
	}

	protected void updateSelectedOprSelf() throws SwaggerBuilderException {
		// By default, updating the selected operations is just a refresh.
		refreshSelf();
	}

	void deleteBackup() {
	}

	/** The resource a path belongs to: its first segment, with the leading slash. */
	protected String computeResourceName(String path) {
		// For example, /pets/{id}/owner and pets/{id} both give /pets, while / and an empty path
		// give /.
		String p = path.startsWith("/") ? path.substring(1) : path;
		int slash = p.indexOf('/');
		return "/" + (slash < 0 ? p : p.substring(0, slash));
	}

	/** The folder name of a path's resource: the resource name made a valid node name. */
	protected String getInterface(String path) {
		String name = computeResourceName(path).substring(1);
		// The root resource / yields an empty name, which becomes the folder name root.
		return name.isEmpty() ? "root" : replaceIllegalNodeChar(name, "_");
	}

	/** The tag that groups an operation into a resource: its first tag, or "default". */
	protected String getTagName(List<String> tags) {
		return tags == null || tags.isEmpty() ? "default" : tags.get(0);
	}

	protected boolean isValidName(String name) {
		return NSName.validateName(name) == null;
	}

	protected String replaceIllegalNodeChar(String name, String replacement) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Letters, digits, _, - and $ are kept, and every other character becomes the
			// replacement, so pet store becomes pet_store.
			sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '$' ? String.valueOf(c) : replacement);
		}
		// A result that is empty or starts with a digit gets the replacement in front, so 2fa
		// becomes _2fa and an empty name becomes _.
		if (sb.length() == 0 || Character.isDigit(sb.charAt(0))) {
			sb.insert(0, replacement);
		}
		return sb.toString();
	}

	/** Sets a field's type from a schema type and format: numbers and booleans become objects of their wrapper type. */
	protected void setType(String type, String format, NSField field) {
		// The as-long and as-double options exist only on SwaggerData, so no other RestData ever
		// widens the wrapper type.
		boolean asLong = restData instanceof SwaggerData && ((SwaggerData) restData).isGenerateAsLong();
		boolean asDouble = restData instanceof SwaggerData && ((SwaggerData) restData).isGenerateAsDouble();
		// The format is consulted only for integer and number; for every other type it is ignored.
		if ("integer".equals(type)) {
			field.setType(NSField.FIELD_OBJECT);
			field.setJavaWrapperType("int64".equals(format) || asLong ? 7 : 6);
		} else if ("number".equals(type)) {
			field.setType(NSField.FIELD_OBJECT);
			field.setJavaWrapperType("double".equals(format) || asDouble ? 4 : 5);
		} else if ("boolean".equals(type)) {
			field.setType(NSField.FIELD_OBJECT);
			field.setJavaWrapperType(1);
		} else if ("object".equals(type) || "file".equals(type)) {
			field.setType(NSField.FIELD_OBJECT);
		} else {
			// Any other type, including a null type, becomes a string field.
			field.setType(NSField.FIELD_STRING);
		}
	}

	/** A string of format password is shown masked. */
	protected void setPasswordFieldType(String format, NSField field) {
		if ("password".equals(format)) {
			// Existing hints are kept, and only field_password is added to them.
			Values hints = field.getHints();
			if (hints == null) {
				hints = new Values();
			}
			hints.put("field_password", "true");
			field.setHints(hints);
		}
	}

	/** Makes a folder, with its parents, in the package when it does not exist yet. */
	protected void createFolder(String folder) throws SwaggerBuilderException {
		NSName name = NSName.create(folder);
		// An existing folder ends the recursion, so only the missing tail of the path is made,
		// outermost first: with a.b present, a.b.Pets_.services makes a.b.Pets_ and then the
		// services folder.
		if (restData.getNamespace().nodeExists(name)) {
			return;
		}
		int dot = folder.lastIndexOf('.');
		// A name without a dot has no parent to make.
		if (dot > 0) {
			createFolder(folder.substring(0, dot));
		}
		invoke("wm.server.ns:makeNode", IDataFactory.create(new Object[][] {
			{ NSNode.KEY_NODE_NSNAME, folder }, { NSNode.KEY_NODE_PKG, restData.getPkg().getName() },
			{ NSNode.KEY_NODE_TYPE, "interface" } }));
	}

	/** Copies a node to another name ("folder:node") in the same package. */
	protected void copyNode(String from, String to) throws SwaggerBuilderException {
		NSNode node = restData.getNamespace().getNode(NSName.create(from));
		// A missing source is skipped silently, so backing up a node that no longer exists is not
		// an error.
		if (node == null) {
			return;
		}
		NSName toName = NSName.create(to);
		// The target folder is made first, so the copy has a folder in the package to land in.
		createFolder(toName.getInterfaceName().toString());
		IData data = node.getAsData();
		IDataCursor c = data.getCursor();
		// The node's own data is reused with only its name and package changed, so the copy keeps
		// every other property.
		IDataUtil.put(c, NSNode.KEY_NODE_NSNAME, to);
		IDataUtil.put(c, NSNode.KEY_NODE_PKG, restData.getPkg().getName());
		c.destroy();
		invoke("wm.server.ns:putNode", data);
	}

	/** Copies the previous nodes into the backup folder of the given kind. */
	protected void backup(Map<String, NSName> previous, String kind) throws SwaggerBuilderException {
		if (previous == null) {
			return;
		}
		for (NSName name : previous.values()) {
			// For example, a.b.Pets_.docTypes:Pet is copied to a.b.Pets_.$backup.docTypes:Pet;
			// only the node name of the source is kept.
			copyNode(name.getFullName(), backupFolder + "." + kind + ":" + name.getNodeName());
		}
	}

	/** Puts the previous nodes back from the backup folder of the given kind. */
	protected void copyBackFromBackup(Map<String, NSName> previous, String kind) throws SwaggerBuilderException {
		if (previous == null) {
			return;
		}
		for (NSName name : previous.values()) {
			copyNode(backupFolder + "." + kind + ":" + name.getNodeName(), name.getFullName());
		}
		// The backup folder of this kind is deleted once everything has been copied back.
		removeBackup(kind);
	}

	protected void removeBackup(String kind) throws SwaggerBuilderException {
		NSName name = NSName.create(backupFolder + "." + kind);
		if (restData.getNamespace().nodeExists(name)) {
			deleteNode(restData.getPkg().getName(), name);
		}
	}

	/** Deletes the nodes made by this build, and their folder. */
	protected void removeAssets(Map<String, NSName> made, String folder) throws SwaggerBuilderException {
		// Only nodes that still exist are deleted, and the map is then cleared, so a second call
		// can only remove the folder.
		for (NSName name : made.values()) {
			if (restData.getNamespace().nodeExists(name)) {
				deleteNode(restData.getPkg().getName(), name);
			}
		}
		made.clear();
		if (restData.getNamespace().nodeExists(NSName.create(folder))) {
			deleteNode(restData.getPkg().getName(), NSName.create(folder));
		}
	}

	/** Deletes a node (a folder with all it holds) from a package. */
	public static void deleteNode(String pkgName, NSName name) throws SwaggerBuilderException {
		// A null name makes the call a no-op.
		if (name == null) {
			return;
		}
		invoke("wm.server.ns:deleteNode", IDataFactory.create(new Object[][] {
			{ NSNode.KEY_NODE_NSNAME, name.getFullName() }, { NSNode.KEY_NODE_PKG, pkgName } }));
	}

	protected static void invoke(String service, IData data) throws SwaggerBuilderException {
		try {
			Service.doInvoke(NSName.create(service), data);
		} catch (Exception e) {
			// The failure's message is kept when there is one; otherwise the exception itself is
			// wrapped.
			if (e.getMessage() != null) {
				throw new SwaggerBuilderException(e.getMessage());
			}
			throw new SwaggerBuilderException(e);
		}
	}

	/**
	 * Makes a generated flow service a consumer service of this builder's descriptor: of subtype
	 * restConsumer (which the REST connector lists), with the descriptor as its parent, and with one
	 * step, wm.server.openapi:invokeConsumer, which calls the operation the service stands for.
	 */
	protected void setConsumerImpl(NSService svc) {
		FlowSvcImpl flow = (FlowSvcImpl) svc;
		flow.setServiceType(NSServiceType.create("flow", "restConsumer"));
		// The parent is the descriptor's full name, folder:descriptor.
		flow.setParentRAD(NSName.create(restData.getFolder(), restData.getRADName()).getFullName());
		Values invoke = new Values();
		invoke.put("type", "INVOKE");
		invoke.put("service", "wm.server.openapi:invokeConsumer");
		FlowRoot root = new FlowRoot();
		root.addNode(new FlowInvoke(invoke));
		// Replaces any flow the service had with this single invoke step.
		flow.setFlowRoot(root, false);
	}

	/**
	 * Marks the records of a consumer service's params (path, query, header, cookie) optional when
	 * all their parameters are, and params optional when all its records are.
	 */
	protected static void setParamsOptional(NSRecord params) {
		boolean optional = true;
		// Every field of params is cast to a record. A record with no fields counts as optional.
		// For example, query with an optional limit and a required offset stays required, which
		// keeps params required, while a header record holding only optional fields becomes
		// optional.
		for (NSField in : params.getFields()) {
			boolean all = true;
			for (NSField param : ((NSRecord) in).getFields()) {
				all &= param.isOptional();
			}
			in.setOptional(all);
			optional &= all;
		}
		params.setOptional(optional);
	}
}
