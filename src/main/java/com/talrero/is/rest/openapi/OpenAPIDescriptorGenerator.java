/*
 * Produces the OpenAPI text served for a REST descriptor node. For a provider descriptor with a
 * swagger URL, it makes sure the descriptor's OpenAPI source is loaded from the package store,
 * then parses it with the swagger parser. It then replaces the document's servers with the
 * descriptor's own servers, strips API key security schemes and the requirements that name them,
 * and serializes the result in the requested format. For a consumer descriptor it returns the
 * stored source text unchanged. Once loaded, the source stays on the descriptor, so later calls
 * reuse it instead of reading the file again.
 */
package com.talrero.is.rest.openapi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.openapi.APIDescriptor;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.Server;
import com.wm.lang.ns.openapi.models.ServerVariable;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.ServerVariables;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This calls generate the server version of the RESTDescriptor. It also makes
 * sure the descriptor loads the OpenAPI source document if not loaded already.
 * It generates this OpenAPI document based on the specified serialization format,
 * the default one is YAML.
 */
public class OpenAPIDescriptorGenerator {

    /**
     * The descriptor node whose document is produced; it is set once by the constructor and read
     * on every call.
     */
    private APIDescriptor nsRESTDescriptor;

    public OpenAPIDescriptorGenerator(APIDescriptor nsNode) {
        this.nsRESTDescriptor = nsNode;
    }

    /**
     * With no format given, the output is YAML.
     */
    public String getRESTDescriptor() throws ServiceException {
        return getRESTDescriptor(OpenAPIFormat.YAML);
    }

    public String getRESTDescriptor(OpenAPIFormat format) throws ServiceException {
        // A non-empty swagger URL is required to take the provider path. Any descriptor that
        // matches neither branch gets the empty string at the end.
        if ((nsRESTDescriptor instanceof NSProviderDescriptor) && !Strings.isEmpty(nsRESTDescriptor.getSwaggerUrl())) {
            NSProviderDescriptor providerDescriptor = (NSProviderDescriptor) nsRESTDescriptor;
            // load OpenAPI document from file only if OpenAPI source is null
            if (providerDescriptor.getOpenAPISource() == null || providerDescriptor.getOpenAPISource().getSource() == null) {
                // The package named by the descriptor is looked up in the current namespace so its
                // store can resolve the on-disk path of this node. The source file is read from
                // that path.
                com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current().getPackage(providerDescriptor.getPackage().getName());
                String filePath = pkg.getStore().getNodePath(providerDescriptor.getNSName()).getPath();
                try {
                    // Loading stores the source on the descriptor, which is why the null check
                    // above skips this on later calls.
                    providerDescriptor.loadOpenAPISource(filePath);
                } catch (IOException e) {
                    // An IOException while reading is reported as a missing file, with the
                    // descriptor appended to the message.
                    throw new ServiceException("OpenAPI File did not exist" + providerDescriptor);
                }
            }

            // read OpenAPI document from content
            OpenAPIV3Parser parser = new OpenAPIV3Parser();
            // The source is parsed again on every call, so the server and security edits below act
            // on a fresh object and never change the stored source text.
            SwaggerParseResult result = parser.readContents(providerDescriptor.getOpenAPISource().getSource());

            // Update the OpenAPI document object with latest information (server hosts)
            io.swagger.v3.oas.models.OpenAPI openAPI = result.getOpenAPI();
            // Servers come from the descriptor rather than the source file, so the published hosts
            // follow the descriptor's settings.
            updateServers(openAPI, providerDescriptor.getServers());
            updateSecuritySchema(openAPI, providerDescriptor);

            // The writer chosen for the format decides whether the result is JSON or YAML text.
            ObjectWriter writer = OpenAPIWriterFactory.createInstance().createWriter(format);

            try {
                return writer.writeValueAsString(openAPI);
            } catch (JsonProcessingException e) {
                // Jackson serialization failures are wrapped so callers only need to handle
                // ServiceException.
                throw new ServiceException(e);
            }

        } else if (nsRESTDescriptor instanceof NSConsumerDescriptor) {
            NSConsumerDescriptor consumerDescriptor = (NSConsumerDescriptor) nsRESTDescriptor;
            // load OpenAPI document from file only if OpenAPI source is null
            if (consumerDescriptor.getOpenAPISource() == null || consumerDescriptor.getOpenAPISource().getSource() == null) {
                com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current()
                        .getPackage(consumerDescriptor.getPackage().getName());
                String filePath = pkg.getStore().getNodePath(consumerDescriptor.getNSName()).getPath();
                try {
                    consumerDescriptor.loadOpenAPISource(filePath);
                } catch (IOException e) {
                    throw new ServiceException("OpenAPI File did not exist" + consumerDescriptor);
                }
            }
            // Consumer documents skip the server and security rewriting, and the format argument
            // has no effect on them.
            return consumerDescriptor.getOpenAPISource().getSource();
        }
        return "";
    }

    /**
     * This function will remove the API Key authentication scheme from the actual
     * openapi document.
     */

    private void updateSecuritySchema(io.swagger.v3.oas.models.OpenAPI openAPI, NSProviderDescriptor providerDescriptor) {
        // Without components or security schemes there is no API key scheme to strip, so the
        // document is left as it is.
        if (openAPI.getComponents() == null || openAPI.getComponents().getSecuritySchemes() == null) {
            return;
        }
        Map<String, SecurityScheme> securitySchemeMap = openAPI.getComponents().getSecuritySchemes();
        // This collects the names of all API key schemes first. The schemes are removed from the
        // map only at the end, so these names are still known while the requirements are cleaned.
        List<String> securityNameList = securitySchemeMap.entrySet().stream()
                .filter(entry -> SecurityScheme.Type.APIKEY.equals(entry.getValue().getType())).map(entry -> entry.getKey())
                .collect(Collectors.toList());
        List<SecurityRequirement> securityRequirements = openAPI.getSecurity();
        if (securityRequirements != null) {
            for (String key : securityNameList) {
                // At the top level, a whole requirement is dropped if it names an API key scheme.
                // For example, a requirement listing both an API key scheme and an OAuth scheme
                // disappears entirely.
                securityRequirements.removeIf(securityRequirement -> securityRequirement.containsKey(key));
            }
        }
        Paths path = openAPI.getPaths();
        // A set is used so that an Operation object shared by several path items is cleaned once.
        // Missing methods add null, which is skipped below.
        Set<Operation> oprList = new HashSet<>();
        for (Map.Entry<String, PathItem> pathItemEntry : path.entrySet()) {
            oprList.add(pathItemEntry.getValue().getGet());
            oprList.add(pathItemEntry.getValue().getPost());
            oprList.add(pathItemEntry.getValue().getPut());
            oprList.add(pathItemEntry.getValue().getPatch());
            oprList.add(pathItemEntry.getValue().getDelete());
            oprList.add(pathItemEntry.getValue().getHead());
            oprList.add(pathItemEntry.getValue().getOptions());
            oprList.add(pathItemEntry.getValue().getTrace());
        }
        for (Operation opr : oprList) {
            if (opr != null) {
                List<SecurityRequirement> securityList = opr.getSecurity();
                if (securityList != null) {
                    for (String key : securityNameList) {
                        // At operation level only the API key entry is removed from each
                        // requirement. So a requirement listing an API key scheme and an OAuth
                        // scheme keeps the OAuth entry.
                        securityList.forEach(securityRequirementList -> securityRequirementList.entrySet()
                                .removeIf(securityRequirement -> securityRequirement.getKey().equals(key)));

                        // Requirements left with no schemes are dropped, so an operation whose
                        // only requirement was an API key ends up with an empty security list.
                        securityList.removeIf(securityRequirementList -> securityRequirementList.isEmpty());
                    }
                }
            }
        }

        // The API key scheme definitions are removed last, after every reference to them has been
        // cleaned.
        securitySchemeMap.entrySet()
                .removeIf(entry -> SecurityScheme.Type.APIKEY.equals(entry.getValue().getType()));
    }

    /**
     * Replaces the document's server list with copies of the descriptor's servers, converted into
     * swagger model objects. An empty input list leaves the document with an empty server list.
     */
    private void updateServers(OpenAPI openAPI, List<Server> servers) {
        List<io.swagger.v3.oas.models.servers.Server> serverList = new ArrayList<>();
        for (Server server : servers) {
            io.swagger.v3.oas.models.servers.Server openAPIServer = new io.swagger.v3.oas.models.servers.Server();
            openAPIServer.setUrl(server.getUrl());
            openAPIServer.setDescription(server.getDescription());
            Map<String, ServerVariable> variableMap = server.getVariables();
            // Variables are set only when there is at least one, so servers without variables do
            // not get an empty variables object.
            if (variableMap != null && !variableMap.isEmpty()) {
                ServerVariables serverVariables = new ServerVariables();

                for (Map.Entry<String, ServerVariable> variableEntry : variableMap.entrySet()) {
                    ServerVariable serverVariable = variableEntry.getValue();
                    io.swagger.v3.oas.models.servers.ServerVariable openapiServerVariable = new io.swagger.v3.oas.models.servers.ServerVariable();
                    openapiServerVariable.setEnum(serverVariable.getEnum());
                    openapiServerVariable.setDefault(serverVariable.getDefault());
                    openapiServerVariable.setDescription(serverVariable.getDescription());
                    openapiServerVariable.setExtensions(serverVariable.getExtentions());
                    serverVariables.addServerVariable(variableEntry.getKey(), openapiServerVariable);
                }
                openAPIServer.setVariables(serverVariables);
            }
            openAPIServer.setExtensions(server.getExtentions());
            serverList.add(openAPIServer);
        }
        openAPI.setServers(serverList);
    }

}
