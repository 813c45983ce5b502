package wm.server;

import com.talrero.is.rest.openapi.APIValidator;
import com.talrero.is.rest.openapi.OpenAPIConnectorBuilder;
import com.talrero.is.rest.openapi.OpenAPIConsumerDoctypeBuilder;
import com.talrero.is.rest.openapi.OpenAPIConsumerRADBuilder;
import com.talrero.is.rest.openapi.OpenAPIData;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

/**
 * The wm.server.openapi services: generate from an OpenAPI 3 document.
 */
public class openapi {

	private openapi() {
	}

	/**
	 * Generates a REST API consumer from "openapiContent" in package "packageName": the document
	 * types of its schemas, a consumer service for each operation and the consumer descriptor
	 * "folderName":"radName" that keeps the document ("openapiUrl", "sourceUri").
	 */
	public static void generateConsumer(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String content = p.getAsNonEmptyString("openapiContent");
		Package pkg = PackageManager.getPackage(p.getAsString("packageName"));
		if (content == null || pkg == null) {
			throw new ServiceException("An OpenAPI document and an existing package are required");
		}
		SwaggerParseResult result = new OpenAPIV3Parser().readContents(content);
		OpenAPI openAPI = result.getOpenAPI();
		try {
			new APIValidator(openAPI, result.getMessages(), content).validate();
			Namespace ns = Namespace.current();
			OpenAPIData data = (OpenAPIData) new OpenAPIData.OpenAPIDataBuilder(ns)
					.setOpenAPI(openAPI)
					.setUntitledKey("_untitled")
					.setOpenAPIContent(content)
					.setPackage(pkg)
					.setFolder(p.getAsNonEmptyString("folderName"))
					.setRADName(p.getAsNonEmptyString("radName"))
					.setSwaggerUrl(p.getAsString("openapiUrl"))
					.setSourceUri(p.getAsString("sourceUri"))
					.build();
			new OpenAPIConsumerRADBuilder(data, new OpenAPIConnectorBuilder(data, new OpenAPIConsumerDoctypeBuilder(data)))
					.build();
		} catch (SwaggerBuilderException | RuntimeException e) {
			throw new ServiceException(e);
		}
	}
}
