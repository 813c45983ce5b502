/*
 * Keeps an OpenAPI 3 API's path templates, each mapped from HTTP method name to Operation, along
 * with its components, servers and a raw-input flag, and resolves a request path and method to an
 * operation. Lookups go through matchingPath, which turns each template into a regular expression
 * with TemplateTree. toData and fromData carry the model fields to and from Values. The OpenAPI
 * source is held apart from them and is filled only by loadOpenAPISource.
 */
package com.wm.lang.ns.openapi;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.wm.app.b2b.client.InvalidRequestException;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.RESTDescriptor;
import com.wm.lang.ns.openapi.models.Components;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.Server;
import com.wm.net.HTTPMethod;
import com.wm.util.Values;

/**
 * An OpenAPI 3 descriptor: its paths (templates) with the operation of each HTTP method, its
 * components and servers, and the OpenAPI document it was made from.
 */
public abstract class APIDescriptor extends RESTDescriptor {

    /**
     * Keyed by path template, then by method name as HTTPMethod.name() spells it, because
     * getMatchingOperation looks operations up with that name.
     */
    private Map<String, Map<String, Operation>> paths;
    private Components components;
    private List<Server> servers;
    private Boolean passRawInput;
    /**
     * Transient and left out of toData, so after fromData it stays null until loadOpenAPISource
     * runs.
     */
    private transient Source openAPISource;

    protected APIDescriptor(Namespace ns, String subtype) {
        super(ns, subtype);
    }

    public Map<String, Map<String, Operation>> getPaths() {
        return paths;
    }

    public void setPaths(Map<String, Map<String, Operation>> paths) {
        this.paths = paths;
    }

    public Components getComponents() {
        return components;
    }

    public void setComponents(Components components) {
        this.components = components;
    }

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }

    /** Whether the request body is handed to the service as it came; not unless set. */
    public Boolean getPassRawInput() {
        // The field itself stays null when unset, so toData is handed null rather than false.
        return passRawInput == null ? Boolean.FALSE : passRawInput;
    }

    public void setPassRawInput(Boolean pass) {
        this.passRawInput = pass;
    }

    public Source getOpenAPISource() {
        return openAPISource;
    }

    /** Loads the OpenAPI document from the node's folder. */
    public void loadOpenAPISource(String nodeDir) throws IOException {
        openAPISource = loadSource(nodeDir);
    }

    /** The operations of the path template that matches the request path. */
    private Map<String, Operation> matchingPath(String requestPath) throws InvalidRequestException {
        if (paths != null && requestPath != null) {
            for (Map.Entry<String, Map<String, Operation>> e : paths.entrySet()) {
                // The whole request path must match. Templates are tried in the map's iteration
                // order, so with both "/pets/{id}" and "/pets/mine" present, "/pets/mine" goes to
                // whichever entry comes first.
                if (Pattern.matches(TemplateTree.getRegularizedTemplate(e.getKey()), requestPath)) {
                    return e.getValue();
                }
            }
        }
        // Also thrown when paths or the request path is null.
        throw new InvalidRequestException("No path matches " + requestPath);
    }

    /**
     * The operation of the method on the path that matches the request path.
     *
     * @throws InvalidRequestException when no path matches
     * @throws UnsupportedOperationException when the path has no operation of the method
     */
    public Operation getMatchingOperation(String requestPath, HTTPMethod method) throws InvalidRequestException {
        // A method missing from a matched path gives UnsupportedOperationException rather than
        // InvalidRequestException, which lets callers tell an unknown path from an unsupported
        // method.
        Operation op = matchingPath(requestPath).get(method.name());
        if (op == null) {
            throw new UnsupportedOperationException(method.name() + " " + requestPath);
        }
        return op;
    }

    /** The methods of the path that matches the request path, for an Allow header ("GET, POST"). */
    public String getAllowedMethodsForRequest(String requestPath, HTTPMethod method) throws InvalidRequestException {
        // Method names come in the map's key order, joined with a comma and a space.
        return String.join(", ", matchingPath(requestPath).keySet());
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        putModel(v, "paths", paths);
        putModel(v, "components", components);
        putModel(v, "servers", servers);
        putOpt(v, "passRawInput", passRawInput);
        return v;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void fromData(Values v) {
        super.fromData(v);
        paths = (Map<String, Map<String, Operation>>) field("paths", v);
        components = (Components) field("components", v);
        servers = (List<Server>) field("servers", v);
        Object raw = v.get("passRawInput");
        // Accepts either a stored Boolean or its text. Any value other than "true", in any letter
        // case, reads as false, and a missing entry stays null.
        passRawInput = raw == null ? null : Boolean.valueOf(raw.toString());
    }
}
