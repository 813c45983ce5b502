/*
 * Holds, per path, the operations a remote API offers and the HTTP methods picked from them, plus
 * the Swagger document text. create and fromData read these from IData, and toData writes the two
 * maps back on top of the base descriptor's keys. The document text lives only in memory: it
 * arrives either in the node data under swaggerContent or through loadSwaggerSource, and toData
 * never writes it.
 */
package com.wm.lang.ns;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import com.wm.data.IData;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.net.HTTPMethod;
import com.wm.util.Values;

/**
 * A Swagger 2.0 consumer descriptor (subtype consumerDescriptor): the operations of a remote API
 * chosen for calling, and the Swagger document it was made from.
 */
public class NSRESTConsumerDescriptor extends NSRESTDescriptor {

    public static final String SUBTYPE = "consumerDescriptor";

    /** The document's text as handed in with the node data when the descriptor is made. */
    static final String KEY_SWAGGER_CONTENT = "swaggerContent";

    private Map<String, Collection<RESTOperation>> pathOperations;
    private Map<String, Collection<HTTPMethod>> selectedOperations;
    /**
     * Marked transient, so Java serialization skips it, and toData does not write it either.
     */
    private transient Source swaggerSource;

    public NSRESTConsumerDescriptor(Namespace ns) {
        super(ns, SUBTYPE);
    }

    public static NSRESTConsumerDescriptor create(Namespace ns, IData data) {
        NSRESTConsumerDescriptor d = new NSRESTConsumerDescriptor(ns);
        d.setFromData(data);
        return d;
    }

    public Map<String, Collection<RESTOperation>> getPathOperations() {
        return pathOperations;
    }

    public void setPathOperations(Map<String, Collection<RESTOperation>> ops) {
        this.pathOperations = ops;
    }

    public Map<String, Collection<HTTPMethod>> getSelectedOperations() {
        return selectedOperations;
    }

    public void setSelectedOperations(Map<String, Collection<HTTPMethod>> ops) {
        this.selectedOperations = ops;
    }

    /** The Swagger document, once handed in or loaded; null before. */
    public Source getSwaggerSource() {
        return swaggerSource;
    }

    /** Loads the Swagger document from the node's folder. */
    public void loadSwaggerSource(String nodeDir) throws IOException {
        swaggerSource = loadSource(nodeDir);
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        putModel(v, "pathOperations", pathOperations);
        putModel(v, "selectedOperations", selectedOperations);
        return v;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void fromData(Values v) {
        // When the data carries the document text, it is wrapped as the source and then removed
        // from a clone of the data. The base class and the field reads therefore never see it, and
        // the caller's Values keeps its key.
        String content = v.getString(KEY_SWAGGER_CONTENT);
        // Without the key, a source set earlier, for example by loadSwaggerSource, is kept rather
        // than cleared.
        if (content != null) {
            swaggerSource = new Source(content);
            v = (Values) v.clone();
            v.remove(KEY_SWAGGER_CONTENT);
        }
        super.fromData(v);
        // These casts are unchecked, so a wrong element type only shows up later, when the map's
        // contents are used.
        pathOperations = (Map<String, Collection<RESTOperation>>) field("pathOperations", v);
        selectedOperations = (Map<String, Collection<HTTPMethod>>) field("selectedOperations", v);
    }
}
