/*
 * Makes the consumer descriptor node for an OpenAPI document, recording on it the doctypes and
 * services listed in the rest data. It then writes the raw document text into the node's directory
 * as its source file. Rollback deletes the descriptor and then the asset folder, each only when it
 * exists. The class is one step of the GenericBuilder chain; the nested builder goes to
 * GenericBuilder unchanged.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.swagger.GenericBuilder;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Builds the OpenAPI consumer descriptor <folder>:<name> of the generated document types and
 * consumer services, and stores the OpenAPI document beside it as its source.
 */
public class OpenAPIConsumerRADBuilder extends GenericBuilder {

	private final OpenAPIData openAPIData;

	public OpenAPIConsumerRADBuilder(OpenAPIData openAPIData, GenericBuilder nestedBuilder) {
		super(openAPIData, nestedBuilder);
		this.openAPIData = openAPIData;
	}

	@Override
	protected void buildSelf() throws SwaggerBuilderException {
		NSName name = NSName.create(restData.getFolder(), restData.getRADName());
		NSConsumerDescriptor descriptor = new NSConsumerDescriptor(restData.getNamespace());
		descriptor.setNSName(name);
		descriptor.setPackage(restData.getPkg());
		descriptor.setSourceUri(restData.getSourceUri());
		descriptor.setSwaggerUrl(restData.getSwaggerUrl());
		String content = openAPIData.getOpenAPIContent();
		// The format is judged by the first non-blank character: "{" means JSON. Anything else,
		// including null content, is named source.yaml.
		String fileName = content != null && content.trim().startsWith("{") ? "source.json" : "source.yaml";
		descriptor.setSourceFileName(fileName);
		descriptor.setGeneratedDoctypes(restData.getDoctypes());
		descriptor.setGeneratedServices(restData.getServices());
		IData data = descriptor.getAsData();
		// The name and the package are put into the node data before it is handed to makeNode.
		IDataUtil.put(data.getCursor(), NSNode.KEY_NODE_NSNAME, name.getFullName());
		IDataUtil.put(data.getCursor(), NSNode.KEY_NODE_PKG, restData.getPkg().getName());
		invoke("wm.server.ns:makeNode", data);
		// The source file is written only after makeNode returns, into the directory the package
		// store gives for the node's name.
		if (content != null) {
			File dir = restData.getPkg().getStore().getNodePath(name);
			try {
				Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				// An I/O failure is rethrown as SwaggerBuilderException, the failure type of the
				// builder chain.
				throw new SwaggerBuilderException(e);
			}
		}
		JournalLogger.logInfo(7, 166, name);
	}

	@Override
	protected void rollbackSelf() throws SwaggerBuilderException {
		NSName name = NSName.create(restData.getFolder(), restData.getRADName());
		// The existence checks let rollback run after a build that failed before the descriptor
		// was made.
		if (restData.getNamespace().nodeExists(name)) {
			deleteNode(restData.getPkg().getName(), name);
		}
		// The asset folder node is deleted too, when it exists.
		if (restData.getNamespace().nodeExists(NSName.create(assetFolder))) {
			deleteNode(restData.getPkg().getName(), NSName.create(assetFolder));
		}
	}
}
