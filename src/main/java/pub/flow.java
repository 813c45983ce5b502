/*
 * Each service reads its inputs from the pipeline and delegates to HTTPServerUtil, always passing
 * false as the last argument. setResponseCode and setResponse hand over the whole pipeline, while
 * the header services first turn documents into fieldName/fieldValue string pairs.
 */
package pub;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.data.IData;

/**
 * The pub.flow services that shape the HTTP response of the current request: its status, header
 * fields and body.
 */
public class flow {

    private flow() {
    }

    /** "responseCode" and "reasonPhrase". */
    public static void setResponseCode(IData pipeline) {
        HTTPServerUtil.setResponseCode(pipeline, false);
    }

    /** One header field, "fieldName" and "fieldValue". */
    public static void setResponseHeader(IData pipeline) {
        IDataMap p = new IDataMap(pipeline);
        HTTPServerUtil.setResponseHeaders(new String[][] { { p.getAsString("fieldName"), p.getAsString("fieldValue") } }, false);
    }

    /** "headers", a list of documents with "fieldName" and "fieldValue". */
    public static void setResponseHeaders(IData pipeline) {
        // A missing headers list becomes an empty array, so an empty field array is passed on.
        IData[] headers = new IDataMap(pipeline).getAsIDataArray("headers", new IData[0]);
        String[][] fields = new String[headers.length][];
        for (int i = 0; i < headers.length; i++) {
            IDataMap h = new IDataMap(headers[i]);
            // Input order is kept, and each pair holds the name first, then the value.
            fields[i] = new String[] { h.getAsString("fieldName"), h.getAsString("fieldValue") };
        }
        HTTPServerUtil.setResponseHeaders(fields, false);
    }

    /** The body: "responseString" (in "encoding") or "responseBytes", with "contentType". */
    public static void setResponse(IData pipeline) {
        HTTPServerUtil.setResponse2(pipeline, false);
    }
}
