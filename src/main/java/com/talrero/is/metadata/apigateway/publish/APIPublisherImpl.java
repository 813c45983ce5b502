/*
 * Publishes Integration Server descriptors to API Gateway for one connection. publish(APIBean)
 * resolves the namespace node to a descriptor wrapper, takes its document text, finds the existing
 * gateway identifier and hands both to APIGatewayRestClient, then stores the identifier the client
 * returns. For non-cloud APIs the identifier lives in an IData XML file next to the node, keyed by
 * the connection's key, so several connections can each keep their own identifier for the same
 * descriptor. Every failure in publish ends as a false return.
 */
package com.talrero.is.metadata.apigateway.publish;

import com.talrero.is.metadata.IDescriptor;
import com.talrero.is.metadata.OpenAPIConsumerDescriptor;
import com.talrero.is.metadata.OpenAPIProviderDescriptor;
import com.talrero.is.metadata.SwaggerConsumerDescriptor;
import com.talrero.is.metadata.SwaggerDescriptor;
import com.talrero.is.metadata.WSDescriptor;
import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.APIGatewayConstants;
import com.talrero.is.metadata.api.beans.APIBean;
import com.talrero.is.metadata.api.exception.InvalidNamespaceException;
import com.talrero.is.metadata.api.publish.APIPublisher;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;
import com.wm.app.b2b.server.PackageFS;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.util.ValidationsUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * This class provides the implementation of APIPublisher interface for
 * API Gateway publication: REST descriptors (Swagger and OpenAPI, provider and consumer) and
 * web service descriptors. The API Gateway identifier of each descriptor is kept per connection
 * in the apigateway.cnf of the descriptor's node directory.
 */
public class APIPublisherImpl implements APIPublisher {

	/**
	 * Supplies both the gateway to call and the key under which identifiers are stored.
	 */
	private APIConnection connection;

	public APIPublisherImpl(APIConnection connection) {
		this.connection = connection;
	}

	/**
	 * Publishes the descriptor of the bean; returns true on success. A bean without a type takes
	 * the type of its descriptor. Cloud APIs carry their API id in the bean, the others take it
	 * from apigateway.cnf.
	 */
	@Override
	public boolean publish(APIBean apiBean) {
		String descriptorName = apiBean.getDescriptorName();
		try {
			IDescriptor descriptor = getDescriptor(NSName.create(descriptorName));
			if (apiBean.getType() == null)
				apiBean.setType(descriptor.getDescriptorType());
			// An empty or missing document ends the publication with false before any gateway call
			// or file access.
			String document = descriptor.getDescriptorString();
			if (ValidationsUtil.isNullOREmpty(document))
				return false;
			// For non-cloud APIs a missing file or key yields no identifier, and in that case the
			// identifier the client returns is always written.
			String identifier = apiBean.isCloudApi() ? apiBean.getApiID() : readIdentifier(descriptorName);
			APIGatewayRestClient client = new APIGatewayRestClient(connection,
					new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)), identifier, apiBean);
			String newIdentifier = client.invoke();
			// The file is rewritten only when the identifier changed: if "a1" is stored and "a1"
			// comes back, the file is left alone; if "b2" comes back, it replaces "a1".
			if (!apiBean.isCloudApi() && (identifier == null || !identifier.equals(newIdentifier))) {
				writeIdentifier(descriptorName, newIdentifier);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Only beans are published to API Gateway.
	 */
	@Override
	public boolean publish(String descriptorName, String apiIdentifier) {
		return false;
	}

	/**
	 * The descriptor document of the node: WSDL for a web service descriptor, the Swagger or
	 * OpenAPI document for a REST descriptor.
	 */
	private IDescriptor getDescriptor(NSName name) throws InvalidNamespaceException {
		// Consumer REST descriptors are tested before NSRESTDescriptor, so a node that matches
		// both is published as a Swagger consumer. A node of no listed kind, or no node at all,
		// throws InvalidNamespaceException.
		NSNode node = Namespace.current().getNode(name);
		if (node instanceof NSWSDescriptor)
			return new WSDescriptor(name, connection);
		if (node instanceof NSRESTConsumerDescriptor)
			return new SwaggerConsumerDescriptor(name, connection);
		if (node instanceof NSRESTDescriptor)
			return new SwaggerDescriptor(name, connection);
		if (node instanceof NSProviderDescriptor)
			return new OpenAPIProviderDescriptor(name, connection);
		if (node instanceof NSConsumerDescriptor)
			return new OpenAPIConsumerDescriptor(name, connection);
		throw new InvalidNamespaceException(connection, APIGatewayConstants.TYPE_API_GATEWAY, name.getFullName());
	}

	private String readIdentifier(String descriptorName) throws Exception {
		try {
			// readFile gives an empty IData when the file does not exist, so a first publication
			// finds no entry instead of failing.
			IData data = readFile(getConfigFile(descriptorName));
			return IDataUtil.getString(data.getCursor(), connection.getKey());
		} catch (Exception e) {
			// The failure is logged with the descriptor name and rethrown, so publish still
			// returns false.
			APLog.error(APMessageBundle.API_GATEWAY_CNF_READ_ERROR, descriptorName);
			throw e;
		}
	}

	private void writeIdentifier(String descriptorName, String identifier) throws Exception {
		File file = getConfigFile(descriptorName);
		try {
			// The existing file is read first, so identifiers stored for other connection keys are
			// kept when this key is replaced.
			IData data = readFile(file);
			IDataUtil.put(data.getCursor(), connection.getKey(), identifier);
			// The whole document is written back over the file.
			new IDataXMLCoder().writeToFile(file, data);
		} catch (Exception e) {
			APLog.error(APMessageBundle.API_GATEWAY_CNF_WRITE_ERROR, descriptorName);
			throw e;
		}
	}

	private File getConfigFile(String descriptorName) throws InvalidNamespaceException {
		NSName nsName = NSName.create(descriptorName);
		NSNode node = Namespace.current().getNode(nsName);
		// A name with no node throws before any file path is built.
		if (node == null)
			throw new InvalidNamespaceException(connection, APIGatewayConstants.TYPE_API_GATEWAY, descriptorName);
		// The file sits in the node's own directory inside its package store.
		com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) node.getPackage();
		PackageFS pkgfs = (PackageFS) pkg.getStore();
		File dir = pkgfs.getNodePath(node.getNSName());
		return new File(dir, APIGatewayConstants.API_GATEWAY_CONFIG);
	}

	private IData readFile(File file) throws IOException {
		if (file.exists())
			return new IDataXMLCoder().readFromFile(file);
		return IDataFactory.create();
	}
}
