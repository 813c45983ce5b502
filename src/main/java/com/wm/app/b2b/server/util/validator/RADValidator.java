/*
 * Checks a REST descriptor when it is loaded and reports the first problem as a ServiceException
 * carrying a RESTV2Bundle message key. The base path must start with "/", contain none of the
 * unsupported characters, and compile as a regex once its placeholders are replaced. Each named
 * resource node must then exist and have operations, and no two operations may share a URL pattern
 * with different templates or repeat an HTTP method. Last, when there is no source URI, POST
 * parameters of one path may not mix FORMDATA and BODY sources.
 */
package com.wm.app.b2b.server.util.validator;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.lang.ns.rest.resources.RESTV2Bundle;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.OAuth2Definition;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.lang.ns.rsd.Scopes;
import com.wm.net.HTTPMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;

/**
 * Validations to be performed when RestV2NS is loaded.
 *
 */
public class RADValidator {
	/**
	 * The regex character class covers space, '#', '?', '%', the single and double quote, '<', '['
	 * and ']'; one occurrence anywhere fails the path.
	 */
	public static final String URL_TEMPLATE_UNSUPPORTED_CHARSET = "[ #?%'\"<\\[\\]]";
	private List<String> operationDefList = null;
	List<String> scopeDefList = null;

	public RADValidator() {
	}

	public void validate(NSRESTV2Descriptor rad) throws ServiceException {

		// A null or empty base path skips this check, while "api/v1" fails with key "18" and
		// "/api/v1" passes.
		if (StringUtils.isNotEmpty(rad.getGeneralInfo().getBasePath())
				&& !rad.getGeneralInfo().getBasePath().startsWith("/")) {
			throw new ServiceException(RESTV2Bundle.class,"18",null);				
		}

		
		if (StringUtils.isNotEmpty(rad.getGeneralInfo().getBasePath())
				&& !isValidURICharacters(rad.getGeneralInfo().getBasePath())) {
			throw new ServiceException(RESTV2Bundle.class, "11", null,
					new Object[] { rad.getGeneralInfo().getBasePath() });
		}

		// validateCompiledPattern throws the unchecked PatternSyntaxException, and it is wrapped
		// here as key "11" with the exception as the second argument.
		try {
			validateCompiledPattern(rad.getGeneralInfo().getBasePath());
		} catch (PatternSyntaxException ex) {
			throw new ServiceException(RESTV2Bundle.class, "11", null,
					new Object[] { rad.getGeneralInfo().getBasePath(), ex });
		}

		Set<String> resourceNodeNSNames = rad.getResourceNodeNSNames();
		if (resourceNodeNSNames != null) {
			// This must run before validateAmbiguousPaths, which uses each node and its operations
			// without null checks and relies on this step having thrown for a missing node or an
			// empty operation list.
			validateRestV2ResourcePathsNotEmpty(resourceNodeNSNames);
			validateAmbiguousPaths(resourceNodeNSNames);
		}
		// Resource parameters are only validated for RADs without a source URI
		if(rad.getSourceUri() == null) 
			validateRestResourceParameters(rad);
		
	}
	
	/**
	 * The flags gather over every operation whose key equals "POST" ignoring case within one path
	 * and are reset only after that path, so the clash is detected per path.
	 */
	private void validateRestResourceParameters(NSRESTV2Descriptor rad) throws ServiceException {
		boolean containsFormData = false;
		boolean containsBody = false;
		Map<String, RestPath> path = rad.getRestPaths();
		for(Map.Entry<String, RestPath> entry:path.entrySet()) {
			RESTResource res = entry.getValue().getRestResource();
			Map<String, RESTOperation> restoperation = res.getOperations();
			for (Map.Entry<String, RESTOperation> operation : restoperation.entrySet()) {
				if(operation.getKey().equalsIgnoreCase("POST")) {
					RESTOperation op = operation.getValue();
					for(Map.Entry<String, RESTParam> restParam: op.getParameters().entrySet()) {
						RESTParam param = restParam.getValue();
						if(param.getSource().getValue().equalsIgnoreCase("FORMDATA")) {
							containsFormData = true;
						}
							
						if(param.getSource().getValue().equalsIgnoreCase("BODY")) {
							containsBody = true;
						}
							
					}
					// A POST with both a FORMDATA and a BODY parameter fails with key "65", naming
					// the operation key.
					if (containsBody && containsFormData) {
						throw new ServiceException(RESTV2Bundle.class, "65", null,
								new Object[] { operation.getKey()});
					}
				}
			}
			containsBody = false;
			containsFormData = false;
		}
	}



	
	
	
	private Map<String, List<String>> getSecurityDefMap(Map<String, AbstractSecuritySchemeDefinition> securityDefinitions) {

		Map<String, List<String>> securityDefMap = new LinkedHashMap<>();
		List<String> oauthScopeList = new ArrayList<>();

		if (securityDefinitions != null) {
			securityDefinitions.entrySet().forEach(securityentry -> {
				AbstractSecuritySchemeDefinition value = securityentry.getValue();
				if ((value instanceof OAuth2Definition oauth)) {
					List<Scopes> scopes = oauth.getScopes();
					for (Scopes scope : scopes) {
						oauthScopeList.add(scope.getName());
					}
					securityDefMap.put(securityentry.getKey(), oauthScopeList);
				} else {
					List<String> scopes = new ArrayList<>();
					securityDefMap.put(securityentry.getKey(), scopes);
				}

			});
		}
		return securityDefMap;
	}
	
	/**
	 * Resolves each name in the current namespace: a missing node fails with key "47", and a node
	 * with a null or empty operation list fails with key "20".
	 */
	private void validateRestV2ResourcePathsNotEmpty(Set<String> resourceNodeNSNames) throws ServiceException {
		NSRESTResource restV2Node = null;
		Map<String, NSRESTResource> paths = new HashMap<>();
		for (String resourceNodeNSName : resourceNodeNSNames) {
			restV2Node = (NSRESTResource) Namespace.current().getNode(resourceNodeNSName);
			if (restV2Node == null) {
				throw new ServiceException(RESTV2Bundle.class, "47", null,
						new Object[] { resourceNodeNSName });
			}
			
			List<ResourceOperation> resourceOperations = restV2Node.getResource().getOperations();
			if (resourceOperations == null || resourceOperations.isEmpty()) {
				// resource without operation is not allowed
				throw new ServiceException(RESTV2Bundle.class, "20", null,
						new Object[] { resourceNodeNSName });
			}
		}

	}

	
	
	
    /**
     * validate characters in URI
     * @param urlTemplate URI
     * @return true if the URI contains no unsupported characters
     */
    private boolean isValidURICharacters(String urlTemplate) {
        // The pattern is compiled on every call and find() searches the whole string, so
        // "/orders?x" fails on the '?'.
        Pattern regex = 
                Pattern.compile(URL_TEMPLATE_UNSUPPORTED_CHARSET);
        Matcher matcher = regex.matcher(urlTemplate);
        if (matcher.find()) {
            return false;
        }
        return true;
    }

    // Compiles the base path as a pattern so that syntax errors surface here
    private void validateCompiledPattern(String basePath) {
        if (StringUtils.isNotEmpty(basePath)) {
            // Each "{name}" segment becomes the group "([^/]+)", so "/orders/{id}" turns into
            // "/orders/([^/]+)".
            String newTemplate = basePath.replaceAll("([{][^/^{^}]+[}])", "([^/]+)");
            // The compiled pattern is not kept; a PatternSyntaxException from a base path such as
            // "/a(b" is the only outcome the caller acts on.
            Pattern p = Pattern.compile(newTemplate, Pattern.CASE_INSENSITIVE);
        }
    }

    /**
     * Across all operations of all named nodes, the first map tracks the HTTP method names seen
     * per pattern string and the second keeps a URL template per pattern.
     */
    private void validateAmbiguousPaths(Set<String> resourceNodeNSNames)
            throws ServiceException {

		Map<String, Set<String>> urlToHttpMethods = new HashMap<>();
		Map<String, String> urlPatterns = new HashMap<>();
		
		for (String resourceNodeNSName : resourceNodeNSNames) {
            NSRESTResource restV2Node = (NSRESTResource) Namespace
                    .current().getNode(resourceNodeNSName);

			List<ResourceOperation> resourceOperations = restV2Node.getResource().getOperations();

			for (ResourceOperation resourceOperation : resourceOperations) {
				// Retrieve the url pattern for the resource operation.
				String pattern = resourceOperation.getPattern().toString();
				String url = resourceOperation.getUrlTemplate();
				String uri = null;

				// Check if the URL pattern exists
				if (urlToHttpMethods.containsKey(pattern)) {
					// Two operations whose patterns print the same but whose templates differ,
					// ignoring case, fail with key "17".
					uri = urlPatterns.get(pattern);
				if(!uri.equalsIgnoreCase(url))
					throw new ServiceException(RESTV2Bundle.class, "17", null,new Object[]{});
				}
				
				// Get the existing set of HTTP methods for this URL pattern
				Set<String> httpMethods = urlToHttpMethods.get(pattern);

				// If the URL pattern does not exist in the map, create a new set
				if (httpMethods == null) {
					httpMethods = new HashSet<>();
				}

				// Add all HTTP methods for this operation to the set
				for (HTTPMethod httpMethod : resourceOperation.getHttpMethods()) {
					// Set.add returns false for a method name already recorded under this pattern,
					// so two GET operations on one pattern fail with key "17", while GET and POST
					// pass.
					boolean success = httpMethods.add(httpMethod.getName());

					// Check for duplicates
					if (!success) {
						throw new ServiceException(RESTV2Bundle.class, "17", null,new Object[]{} );
					}
				}

				// Update the map with the new set of HTTP methods and URL
				urlToHttpMethods.put(pattern, httpMethods);
				urlPatterns.put(pattern, url);
			}
		}

    }

}
