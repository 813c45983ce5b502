/*
 * Produces a Swagger document from a REST descriptor, and builds a REST consumer from a Swagger
 * document. getSwaggerDoc looks up the descriptor, picks YAML or JSON from the request's URL
 * query, and writes the text straight into the HTTP response. generateSwaggerConsumer parses and
 * validates the document and gathers its settings into one ConsumerData. It then runs the
 * descriptor, service and document type builders, nested so each gets the next, and stores the
 * document text beside the new descriptor.
 */
package wm.server;

import com.talrero.is.rest.SwaggerRESTDescriptorGenerator;
import com.talrero.is.rest.swagger.ConsumerData;
import com.talrero.is.rest.swagger.ConsumerDoctypeBuilder;
import com.talrero.is.rest.swagger.ConsumerRADBuilder;
import com.talrero.is.rest.swagger.ConsumerServiceBuilder;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.talrero.is.rest.swagger.SwaggerFormat;
import com.talrero.is.rest.swagger.SwaggerValidator;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.net.HTTPMethod;
import com.wm.util.Config;

import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;

/**
 * The wm.server.swagger services: the Swagger 2.0 document of a REST descriptor, and a REST
 * consumer generated from one.
 */
public class swagger {

	private swagger() {
	}

	/**
	 * The document of the descriptor "radName" as the response: YAML when the request asks for
	 * swagger.yaml, else JSON.
	 */
	public static void getSwaggerDoc(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String radName = p.getAsNonEmptyString("radName");
		// A blank name and a node of another kind both end in the same does-not-exist error.
		NSNode rad = radName == null ? null : Namespace.current().getNode(radName);
		if (!(rad instanceof NSRESTDescriptor)) {
			throw new ServiceException("REST descriptor " + radName + " does not exist");
		}
		SwaggerFormat format = SwaggerFormat.JSON;
		InvokeState is = InvokeState.getCurrentState();
		// YAML is chosen only when an HTTP request is in progress and its whole URL query equals
		// the YAML format's value; everything else, including calls without a protocol state, gets
		// JSON.
		if (is != null && is.getProtocolInfoIf() instanceof ProtocolState
				&& SwaggerFormat.YAML.getValue().equals(((ProtocolState) is.getProtocolInfoIf()).getUrlQuery())) {
			format = SwaggerFormat.YAML;
		}
		String doc = new SwaggerRESTDescriptorGenerator((NSRESTDescriptor) rad).getRESTDescriptor(format);
		// The document is set as the HTTP response directly instead of being left in the pipeline.
		HTTPServerUtil.setResponse2(IDataFactory.create(new Object[][] { { "responseString", doc },
				{ "contentType", format == SwaggerFormat.YAML ? "application/yaml" : "application/json" } }), false);
	}

	/**
	 * Generates a REST consumer from "swaggerContent" in package "packageName": the document types
	 * of its definitions, a consumer service for each operation of "selectedOperation" (path to
	 * methods; all when absent) and the consumer descriptor "folderName":"radName" that keeps the
	 * document ("swaggerUrl", "sourceUri").
	 */
	@SuppressWarnings("unchecked")
	public static void generateSwaggerConsumer(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String content = p.getAsNonEmptyString("swaggerContent");
		// An unknown package name gives null and fails with the same message as missing content.
		Package pkg = PackageManager.getPackage(p.getAsString("packageName"));
		if (content == null || pkg == null) {
			throw new ServiceException("A Swagger document and an existing package are required");
		}
		Swagger model = new SwaggerParser().parse(content);
		try {
			// Validation runs before any builder is created.
			new SwaggerValidator(content, model, true).validate();
			// Both number settings default to false when the server property is not set, and the
			// descriptor version is always 1.0 here.
			ConsumerData data = (ConsumerData) new ConsumerData.ConsumerDataBuilder(Namespace.current())
					.setSwagger(model)
					.setGenerateAsLong(Config.getBooleanProperty(false, "watt.server.rest.generateLong"))
					.setGenerateAsDouble(Config.getBooleanProperty(false, "watt.server.rest.generateDouble"))
					.setSwaggerUrl(p.getAsString("swaggerUrl"))
					.setPackage(pkg)
					.setFolder(p.getAsNonEmptyString("folderName"))
					.setRADName(p.getAsNonEmptyString("radName"))
					.setSourceUri(p.getAsString("sourceUri"))
					.setRadVersion("1.0")
					.build();
			// Unchecked cast: the input, when present, must map each path to the HTTP methods to
			// generate.
			data.setSelectedOperations((Map<String, Collection<HTTPMethod>>) p.get("selectedOperation"));
			data.setSwaggerContent(content);
			// The descriptor builder gets the service builder, which gets the document type
			// builder, and all three share the one ConsumerData.
			new ConsumerRADBuilder(data, new ConsumerServiceBuilder(data, new ConsumerDoctypeBuilder(data))).build();
			// the document stays in the descriptor's folder, where its services read it from
			File dir = pkg.getStore().getNodePath(NSName.create(data.getFolder(), data.getRADName()));
			// Written as UTF-8, replacing any earlier source.json in that folder.
			Files.write(new File(dir, "source.json").toPath(), content.getBytes(StandardCharsets.UTF_8));
		} catch (SwaggerBuilderException | IOException | RuntimeException e) {
			// Builder, file and runtime failures all reach the caller as a ServiceException.
			throw new ServiceException(e);
		}
	}
}
