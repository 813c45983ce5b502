/*
 * Resolves the part of a reference after paths. The first token names a path item, and an optional
 * second token names an HTTP method whose operation goes to OperationObject with the same
 * tokenizer. With no more tokens the path item itself is returned; an unknown path gives null.
 */
package com.talrero.is.rest.openapi.reference;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;

import java.util.StringTokenizer;

public class PathObject extends ReferenceObject {
    Paths paths;

    public PathObject(Paths paths, StringTokenizer st) {
        super(st);
        this.paths = paths;
    }

    @Override
    public Object get() {
        String token = this.st.nextToken();
        // Undoes JSON Pointer escaping in the order RFC 6901 requires, ~1 before ~0, so
        // ~1users~1{id} matches the key /users/{id}. Reversing the order would turn ~01 into /
        // instead of ~1.
        token = token.replace("~1", "/");
        token = token.replace("~0", "~");
        if(this.paths.containsKey(token)) {
            PathItem pathItem = this.paths.get(token);
            // The path item is returned only when nothing follows it.
            if(st.hasMoreTokens()) {
                Operation opr = null;
                String nextToken = this.st.nextToken();
                if("get".equals(nextToken)) {
                    opr = pathItem.getGet();
                }else if("post".equals(nextToken)) {
                    opr = pathItem.getPost();
                } else if("put".equals(nextToken)) {
                    opr = pathItem.getPut();
                } else if("patch".equals(nextToken)) {
                    opr = pathItem.getPatch();
                } else if("delete".equals(nextToken)) {
                    opr = pathItem.getDelete();
                } else if("head".equals(nextToken)) {
                    opr = pathItem.getHead();
                } else if("options".equals(nextToken)) {
                    opr = pathItem.getOptions();
                } else if("trace".equals(nextToken)) {
                    opr = pathItem.getTrace();
                }
                OperationObject operationObject = new OperationObject(opr, this.st);
                return operationObject.get();
            } else {
                return pathItem;
            }
        }
        return null;
    }
}
