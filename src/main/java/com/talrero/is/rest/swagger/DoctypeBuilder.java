/*
 * Turns the Swagger document's definitions into document type nodes. It keeps the definitions that
 * qualify, gives each a unique node name, converts each model to a record and creates the node
 * through wm.server.ns:makeNode, recording the name in restData. Rollback removes the recorded
 * document types and the docTypes folder. The backup, update and delete helpers let a later build
 * keep, restore or drop earlier document types.
 */
package com.talrero.is.rest.swagger;

import com.talrero.is.rest.RestData;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;

import io.swagger.models.Model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the document types of a REST descriptor, one per object definition of the Swagger
 * document, in the docTypes folder of the asset folder. It is the innermost builder of a chain.
 */
public class DoctypeBuilder extends SwaggerGenericBuilder {

	protected String doctypesFolder;

	public DoctypeBuilder(RestData restData) {
		super(restData, null);
		doctypesFolder = assetFolder + "." + DOCTYPES;
	}

	@Override
	protected void buildSelf() throws SwaggerBuilderException {
		Map<String, Model> definitions = ((SwaggerData) restData).getSwagger().getDefinitions();
		if (definitions == null || definitions.isEmpty()) {
			return;
		}
		Collection<String> names = new java.util.ArrayList<String>();
		for (Map.Entry<String, Model> def : definitions.entrySet()) {
			// Definitions that are not document types, or whose root is only a $ref, get no node
			// of their own.
			if (isDoctype(def.getValue()) && !isRefAtRoot(def.getValue())) {
				names.add(def.getKey());
			}
		}
		// All names are assigned before any model is converted, so the complete map of final names
		// is passed to each conversion.
		Map<String, NSName> tempDoctypes = createDoctypesNSNames(names);
		if (tempDoctypes.isEmpty()) {
			return;
		}
		// Folders are made only when at least one document type will be created.
		createFolder(assetFolder);
		createFolder(doctypesFolder);
		for (Map.Entry<String, NSName> entry : tempDoctypes.entrySet()) {
			NSField field = getFieldFromModel(entry.getKey(), definitions.get(entry.getKey()), tempDoctypes);
			NSRecord doctype;
			// A model that does not convert to a record still gets an empty record under the
			// document type's name.
			if (field instanceof NSRecord) {
				doctype = (NSRecord) field;
			} else {
				doctype = new NSRecord(restData.getNamespace(), entry.getValue().getNodeName().toString(), 0);
			}
			// Name, namespace name and package are set after conversion, overriding whatever the
			// converted record carried.
			doctype.setName(entry.getValue().getNodeName().toString());
			doctype.setNSName(entry.getValue());
			doctype.setPackage(restData.getPkg());
			doctype.setComment(definitions.get(entry.getKey()).getDescription());
			createDoctypeNode(doctype);
			// Recorded by definition name so later builders and rollback can find the node.
			restData.setDoctype(entry.getKey(), doctype.getNSName());
			JournalLogger.logDebug(4, 166, doctype.getNSName());
		}
	}

	/** Gives each definition the name of its document type in the docTypes folder. */
	protected Map<String, NSName> createDoctypesNSNames(Collection<String> defNames) throws SwaggerBuilderException {
		Map<String, NSName> names = new LinkedHashMap<String, NSName>();
		for (String def : defNames) {
			// A name that fails validation has its illegal characters replaced; for example, Pet
			// Owner becomes Pet_Owner.
			String nodeName = isValidName(def) ? def : replaceIllegalNodeChar(def, "_");
			NSName name = NSName.create(doctypesFolder, nodeName);
			int i = 1;
			// Clashes after replacement get a counter suffix: if Pet_Owner is already taken, the
			// next definition that maps to it becomes Pet_Owner_1, then Pet_Owner_2.
			while (names.containsValue(name)) {
				name = NSName.create(doctypesFolder, nodeName + "_" + i++);
			}
			names.put(def, name);
		}
		return names;
	}

	protected void createDoctypeNode(NSRecord doctype) throws SwaggerBuilderException {
		invoke("wm.server.ns:makeNode", nodeData(doctype));
	}

	protected void updateDoctypeNode(NSRecord doctype) throws SwaggerBuilderException {
		invoke("wm.server.ns:putNode", nodeData(doctype));
	}

	private IData nodeData(NSRecord doctype) {
		// The record's own data is extended with the node name, the record node type and the
		// package that the ns services read.
		IData data = doctype.getAsData();
		IDataUtil.put(data.getCursor(), NSNode.KEY_NODE_NSNAME, doctype.getNSName().getFullName());
		IDataUtil.put(data.getCursor(), NSNode.KEY_NODE_TYPE, NSRecord.TYPE.getType());
		IDataUtil.put(data.getCursor(), NSNode.KEY_NODE_PKG, restData.getPkg().getName());
		return data;
	}

	protected void backupDoctypes() throws SwaggerBuilderException {
		createFolder(backupFolder + "." + DOCTYPES);
		backup(restData.getPrevDoctypes(), DOCTYPES);
	}

	/** Deletes the previous document types whose definitions are gone. */
	protected void deleteMissingDoctypes(Map<String, NSName> current) throws SwaggerBuilderException {
		Map<String, NSName> previous = restData.getPrevDoctypes();
		if (previous == null) {
			return;
		}
		for (Map.Entry<String, NSName> entry : previous.entrySet()) {
			// The previous map and the current map are both keyed by definition name; an entry is
			// deleted only if it is absent from the current map and its node still exists.
			if (!current.containsKey(entry.getKey()) && restData.getNamespace().nodeExists(entry.getValue())) {
				deleteNode(restData.getPkg().getName(), entry.getValue());
			}
		}
	}

	@Override
	protected void rollbackSelf() throws SwaggerBuilderException {
		JournalLogger.logInfo(8, 166, DOCTYPES);
		// Deletes every document type recorded by this build, clears that record and removes the
		// docTypes folder, between a start log entry and an end log entry.
		removeAssets(restData.getDoctypes(), doctypesFolder);
		JournalLogger.logInfo(9, 166, DOCTYPES);
	}
}
