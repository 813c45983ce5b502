/*
 * Holds one descriptor operation as immutable fields, built either directly or by create from its
 * node record.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * An operation of a provider web service descriptor: its name, the service it runs, and whether
 * its request and response carry XOP (MTOM) content.
 */
public class WSOperation {

    private final String operationName;
    private final NSName serviceName;
    private final boolean xopInRequest;
    private final boolean xopInResponse;

    public WSOperation(String operationName, NSName serviceName, boolean xopInRequest, boolean xopInResponse) {
        this.operationName = operationName;
        this.serviceName = serviceName;
        this.xopInRequest = xopInRequest;
        this.xopInResponse = xopInResponse;
    }

    /** Reads an operation from its node data (a record of the descriptor's "operations" array). */
    public static WSOperation create(IData data) {
        Values v = Values.use(data);
        // A missing service name stays null rather than being passed to NSName.create.
        String svc = v.getString("serviceName");
        // parseBoolean gives true only for "true" in any case. null, "yes" or "1" give false, so a
        // missing flag means no XOP.
        return new WSOperation(v.getString("operationName"), svc == null ? null : NSName.create(svc),
                Boolean.parseBoolean(v.getString("xopInRequest")), Boolean.parseBoolean(v.getString("xopInResponse")));
    }


    public String getOperationName() {
        return operationName;
    }

    public NSName getServiceName() {
        return serviceName;
    }

    /** Whether the request (input true) or the response (input false) carries XOP content. */
    public boolean isXOPObjectPresent(boolean input) {
        // For example, input true returns xopInRequest, and false returns xopInResponse.
        return input ? xopInRequest : xopInResponse;
    }
}
