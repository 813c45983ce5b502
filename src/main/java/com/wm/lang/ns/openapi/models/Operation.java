/*
 * Describes one method on one API path: its OpenAPI operation id, the namespace name of the
 * service that runs it, its parameters, request body, responses and security requirements.
 * APIDescriptor.getMatchingOperation returns an object of this class for a given request path and
 * method, and the caller then reads the service name and request details from it. All fields are
 * plain references stored exactly as the setters receive them.
 */
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.rsd.SecurityRequirement;
import java.util.List;

/**
 * An operation of an API path: the service it runs, its parameters, request body, responses and security.
 */
public class Operation {

    private String operationId;
    /**
     * The service that handles the operation, kept separate from operationId, which is only the
     * API's label.
     */
    private NSName serviceNSName;
    /**
     * Stored in the order given, without copying or checks for duplicate names.
     */
    private List<Parameter> parameters;
    private RequestBody requestBody;
    private Responses responses;
    /**
     * The requirements stored as given; nothing here checks them against the API's components.
     */
    private List<SecurityRequirement> securityRequirements;

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public NSName getServiceNSName() {
        return serviceNSName;
    }

    public void setServiceNSName(NSName serviceNSName) {
        this.serviceNSName = serviceNSName;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public Responses getResponses() {
        return responses;
    }

    public void setResponses(Responses responses) {
        this.responses = responses;
    }

    public List<SecurityRequirement> getSecurityRequirements() {
        return securityRequirements;
    }

    public void setSecurityRequirements(List<SecurityRequirement> securityRequirements) {
        this.securityRequirements = securityRequirements;
    }
}
