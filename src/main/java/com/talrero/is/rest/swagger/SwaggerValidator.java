/*
 * Checks a parsed Swagger 2.0 model, together with the raw text it came from, before anything is
 * generated. validate refuses a null model, any version other than exactly "2.0", and path keys
 * that do not start with a slash. It then scans the raw text for path keys written twice.
 * validateOperationExist looks each selected path and HTTP method up in the model and expects a
 * non-null model, which validate ensures. Failures in validate are unchecked
 * InvalidDocumentException; failures in the operation lookup are checked SwaggerBuilderException.
 */
package com.talrero.is.rest.swagger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.talrero.is.rest.openapi.exception.InvalidDocumentException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.net.HTTPMethod;

import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Swagger;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Checks a Swagger 2.0 document before anything is generated from it: the model was parsed, its
 * version is 2.0, its paths begin with a slash and appear once, and the selected operations exist.
 */
public class SwaggerValidator {

	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	private String content;
	private Swagger swagger;

	public SwaggerValidator(String content, Swagger swagger) {
		this.content = content;
		this.swagger = swagger;
	}

	public SwaggerValidator(String content, Swagger swagger, boolean consumer) {
		this(content, swagger);
	}

	public void validate() {
		// Checked first so that the calls on the model that follow never meet a null; the null
		// case and the version case share one message id.
		if (swagger == null) {
			throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.18"));
		}
		// The match is on the exact string, so "2", "2.0.0" and "3.0.0" are all refused.
		if (!"2.0".equals(swagger.getSwagger())) {
			throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.18"));
		}
		if (swagger.getPaths() != null) {
			for (String path : swagger.getPaths().keySet()) {
				// For example, a key "pets" fails and is reported in quotes as 'pets'.
				if (path == null || !path.startsWith("/")) {
					throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.44", "'" + path + "'"));
				}
			}
		}
		try {
			if (!validateSwaggerContainsNoDuplicatePaths()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.34"));
			}
		} catch (IOException e) {
			// A read error in the raw text also becomes an invalid-document error, under its own
			// message id.
			throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.104"));
		}
	}

	public void validateOperationExist(Map<String, Collection<HTTPMethod>> selectedOpr) throws SwaggerBuilderException {
		if (selectedOpr == null) {
			return;
		}
		for (Map.Entry<String, Collection<HTTPMethod>> oprEntry : selectedOpr.entrySet()) {
			// The key is trimmed only for the lookup, so " /pets " finds "/pets", but the message
			// shows the untrimmed key; a null key counts as missing.
			Path path = oprEntry.getKey() == null ? null : swagger.getPath(oprEntry.getKey().trim());
			if (path == null) {
				throw new SwaggerBuilderException("Select Operation Path: " + oprEntry.getKey() + " does not exist");
			}
			for (HTTPMethod httpMethod : oprEntry.getValue()) {
				// The HTTPMethod name must match an HttpMethod constant exactly, or valueOf throws
				// IllegalArgumentException.
				Operation op = path.getOperationMap().get(HttpMethod.valueOf(httpMethod.getName()));
				if (op == null) {
					throw new SwaggerBuilderException("Select Operation : " + oprEntry.getKey() + " does not exist");
				}
			}
		}
	}

	/**
	 * Reads the document's text (JSON or YAML) for a path written twice, which the parsed model
	 * can no longer show. Without the text there is nothing to check.
	 */
	protected boolean validateSwaggerContainsNoDuplicatePaths() throws IOException {
		if (content == null || content.trim().isEmpty()) {
			return true;
		}
		// Text that starts with "{" after trimming is read as JSON; anything else is read as YAML,
		// for example "swagger: '2.0'".
		JsonFactory factory = content.trim().startsWith("{") ? new JsonFactory() : new YAMLFactory();
		try (JsonParser parser = factory.createParser(content)) {
			// Depth counts the open objects and arrays. The root object is depth 1, and the keys
			// of the top-level "paths" object are field names at depth 2; a depth-1 field name
			// other than "paths" clears the flag.
			int depth = 0;
			boolean inPaths = false;
			Set<String> paths = new HashSet<String>();
			for (JsonToken token = parser.nextToken(); token != null; token = parser.nextToken()) {
				if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) {
					depth++;
				} else if (token == JsonToken.END_OBJECT || token == JsonToken.END_ARRAY) {
					depth--;
					if (depth < 2) {
						inPaths = false;
					}
				} else if (token == JsonToken.FIELD_NAME) {
					if (depth == 1) {
						inPaths = "paths".equals(parser.getCurrentName());
					} else if (depth == 2 && inPaths && !paths.add(parser.getCurrentName())) {
						// Trace for {"paths":{"/a":{},"/a":{}}}: the first "/a" is added, its
						// empty object goes to depth 3 and back to 2, and the add for the second
						// "/a" fails, so the result is false.
						return false;
					}
				}
			}
		}
		return true;
	}
}
