/*
 * Publishes a REST descriptor, API descriptor or REST consumer descriptor node to API Portal and
 * keeps the portal identifier beside it. publish turns the node into a swagger or OpenAPI text and
 * reads the identifier stored under the connection's key in the node's apiportal.cnf. It hands
 * both to APIPortalRestClient and writes the identifier it gets back into the same file, so a
 * later publish for that connection updates rather than creates. Every failure, from lookup to
 * file write, ends as a false return.
 */
package com.talrero.is.metadata.apiportal.publish;

import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.beans.APIBean;
import com.talrero.is.metadata.api.exception.InvalidNamespaceException;
import com.talrero.is.metadata.api.exception.StreamCreationException;
import com.talrero.is.metadata.api.publish.APIPublisher;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;
import com.talrero.is.rest.SwaggerRESTDescriptorGenerator;
import com.talrero.is.rest.openapi.OpenAPIDescriptorGenerator;
import com.wm.app.b2b.server.PackageFS;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.openapi.APIDescriptor;
import com.wm.util.ValidationsUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Optional;

/**
 * This class provides the implementation of APIPublisher interface for
 * APIPortal publication.
 * This implementation can publish only REST descriptors to APIPortal.
 *
 */
public class RSDPublisherImpl implements APIPublisher {

	/**
	 * Passed on to the REST client, and its getKey value names the entry under which identifiers
	 * are stored in apiportal.cnf.
	 */
	private APIConnection connection;


	public RSDPublisherImpl(APIConnection connection) {
		this.connection = connection;
	}

	/**
	 * This implementation publish RSD descriptor
	 *
	 * This method returns true or false indicating success or failure of APIPortal publication.
	 */
	@Override
	public boolean publish(String rsdName, String type) {
		try {
			/* In this implementation the rsdName is passed as fully qualified name
			 * */
			String swagger = getSwaggerString(rsdName);
			// A null or empty document stops here with false, before the config file is read or
			// the portal is contacted.
			if(ValidationsUtil.isNullOREmpty(swagger))
				return false;
			String apiPortalIdentifier = readIdentifier(rsdName, connection);
			APIPortalRestClient client = new APIPortalRestClient(connection,
					new ByteArrayInputStream(swagger.getBytes()),
					apiPortalIdentifier,
					type,
					rsdName);
			String identifier = client.invoke();
			// Writes only when nothing was stored or the returned identifier differs. For example,
			// stored "a1" and returned "a1" skip the write, while stored null and returned "b2"
			// write "b2".
			if(apiPortalIdentifier != null && !apiPortalIdentifier.equals(identifier) ||
					apiPortalIdentifier == null) {
				writeIdentifier(rsdName, connection, identifier);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean publish(APIBean apiBean) {
		// API beans are not handled by this publisher, so this form always reports failure.
		return false;
	}

	/**
	 * Reads the APIPortal identifier stored for the descriptor in its apiportal.cnf.
	 */
	private String readIdentifier(String rsdName, APIConnection connection) throws Exception {
		try {
			IData data = readFile(getConfigFile(rsdName, connection));
			return IDataUtil.getString(data.getCursor(), connection.getKey());
		} catch (Exception e) {
			APLog.error(APMessageBundle.API_PORTAL_CNF_READ_ERROR,rsdName);
			throw e;
		}
	}

	/**
	 * Stores the APIPortal identifier for the descriptor in its apiportal.cnf.
	 */
	private void writeIdentifier(String rsdName, APIConnection connection, String identifier) throws Exception {
		File temp = getConfigFile(rsdName, connection);

		// Reading the existing file first keeps entries saved under other connection keys. Only
		// this connection's key is replaced before the whole map is written back as XML.
		try {
				IData data = readFile(temp);
				IDataUtil.put(data.getCursor(), connection.getKey(), identifier);
				IDataXMLCoder coder = new IDataXMLCoder();
				coder.writeToFile(temp, data);
		} catch (Exception e) {
			APLog.error(APMessageBundle.API_PORTAL_CNF_WRITE_ERROR,rsdName);
			throw e;
		}

	}

	private File getConfigFile(String rsdName, APIConnection connection) throws InvalidNamespaceException{
		File temp =null;
		File apiPortalCnf = null;
		NSName nsName = NSName.create(rsdName);
		NSNode node = getNSRESTDescriptor(nsName);
		if (node != null) {
			com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)node.getPackage();
			PackageFS pkgfs = (PackageFS)pkg.getStore();
			// The config file sits inside the node's own directory in its package store, named
			// apiportal.cnf.
			temp = pkgfs.getNodePath(node.getNSName());
		}

		if (null != temp) {
			apiPortalCnf = new File(temp.getAbsolutePath() + File.separator + "apiportal.cnf");
		}
		return apiPortalCnf;
	}

	private IData readFile(File file) throws IOException {
		if (null != file && file.exists()) {
			IDataXMLCoder coder = new IDataXMLCoder();
			return coder.readFromFile(file);
		}
		// A missing file yields an empty map, so a first publish reads a null identifier and the
		// client takes the create path.
		return IDataFactory.create();
	}

	private NSNode getNSRESTDescriptor(NSName nsName) throws InvalidNamespaceException{
		NSNode node = Namespace.current().getNode(nsName);
		return Optional.ofNullable(node)
				.map(v -> {
					// Mapping to null empties the Optional, so a node of any other kind gets the
					// same InvalidNamespaceException as a node that does not exist.
					if(!(v instanceof NSRESTDescriptor ||
							v instanceof APIDescriptor ||
							v instanceof NSRESTConsumerDescriptor)) {
						return null;
					}
					return v;
				}).orElseThrow(() -> new InvalidNamespaceException(connection, "API_PORTAL", nsName.getFullName()));
	}

	private String getSwaggerString(String rsdName) throws Exception{
		NSName nsName = NSName.create(rsdName);
		try {
			NSNode rsdNode = getNSRESTDescriptor(nsName);

			if (rsdNode == null) {
				return null;
			}
			if(rsdNode instanceof NSRESTDescriptor) {
				return new SwaggerRESTDescriptorGenerator((NSRESTDescriptor) rsdNode).getRESTDescriptor();
			} else if(rsdNode instanceof APIDescriptor) {
				return new OpenAPIDescriptorGenerator((APIDescriptor) rsdNode).getRESTDescriptor();
			} else if (rsdNode instanceof NSRESTConsumerDescriptor) {

				NSRESTConsumerDescriptor consumerRSD = (NSRESTConsumerDescriptor) rsdNode;
				// A consumer descriptor whose swagger source is not yet loaded reads it from the
				// node's path in its package store before returning it.
				if(consumerRSD.getSwaggerSource() == null || consumerRSD.getSwaggerSource().getSource() == null) {
					com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)Namespace.current().getPackage(consumerRSD.getPackage().getName());
					String filePath = pkg.getStore().getNodePath(consumerRSD.getNSName()).getPath();
					consumerRSD.loadSwaggerSource(filePath);
				}
				return consumerRSD.getSwaggerSource().getSource();
			}
		}catch(Exception e){
			// Every failure here, including an unknown or unsupported node, reaches publish as a
			// StreamCreationException.
			throw new StreamCreationException(e, "API_PORTAL", rsdName);
		}
		return null;
	}
}
