/*
 * Sends an HTTP request whose URL starts with a prefix chosen by a subclass to a named service. It
 * parses the rest of the URL into a two-part service name, stores the service in the invoke state,
 * picks a content handler and a request encoding, then calls the subclass's _process. In
 * multi-workspace mode it sets the workspace id from the query string while _process runs and puts
 * the earlier id back afterwards.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.util.EncUtil;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public abstract class InvokeHandler implements HTTPHandler
{
    protected abstract String getDirective(ProtocolState ps);
    protected abstract boolean _process(ProtocolState ps, ContentHandler chandler, NSName svcName) throws IOException, AccessException;

    private static final boolean debug = false;

    public final boolean process(ProtocolState ps) throws IOException, AccessException
    {
        ContentHandler chandler = null;
        NSName svcName = null;
        String directive = getDirective(ps);

        if (!ps.getHttpRequestUrl().startsWith(directive))
            return false;

        // With directive "/x/" and URL "/x/a.b:c", svcid is "a.b:c", and splitting on both / and :
        // gives "a.b" and "c"; any tokens after the second are ignored.
        String svcid = ps.getHttpRequestUrl().substring(directive.length());
        StringTokenizer st = new StringTokenizer(svcid, "/:");
        // check the number of tokens first
        try {
            if (st.countTokens() < 2)
                return false;
            // Each part is URL-decoded after splitting, so encoded separators inside a part do not
            // create extra tokens.
            svcName = NSName.create(EncUtil.decodeURL(st.nextToken()), EncUtil.decodeURL(st.nextToken()));

            BaseService service = Namespace.getService(svcName);
            ps.getInvokeState().setService(service);
        } catch (Exception e) {
            return false;
        }

        chandler = null;
        // check anchor for parameters
        if (ps.getHttpRequestUrlAnchor() != null)
        {
            StringTokenizer s1;
            StringTokenizer s2;

            // The anchor holds comma-separated key=value pairs; "ct=text/xml,ce=gzip" picks a
            // content handler and records the request body encoding, pieces that do not split into
            // exactly two parts are skipped, and unknown keys are ignored.
            for (s1 = new StringTokenizer(ps.getHttpRequestUrlAnchor(), ","); s1.hasMoreTokens(); )
            {
                s2 = new StringTokenizer(s1.nextToken(), "=");
                if (s2.countTokens() == 2)
                {
                    String key = s2.nextToken(), val = s2.nextToken();
                    if (key.equals("ct"))
                        chandler = ServerAPI.getContentHandler(val);
                    else if (key.equals("ce")) // ContentEncoding for Request Body
                        ps.getInvokeState().setContentEncoding(val);
                }
            }
        }

        // The request Content-Type is used only when the anchor gave no ct or its lookup returned
        // null.
        if (chandler == null)
            chandler = ServerAPI.getContentHandler(ps.getContentType());

        /* Set workspaceId in invokestate: taken from the URL query
           if provided, otherwise "_ROOT".
        */
        String presentWorkspaceId=InvokeState.getCurrentState().getWorkspaceIdOrRoot();
        // The finally block puts the caller's workspace id back even if _process throws.
        try {
        if(Server.isMultiWorkspace)
        {
            // we must get the workspaceId of the present service.
            Values in = null;
            if(ps.getHttpRequestUrlQuery()!=null)
                in = new CGIBinCoder().decode(new ByteArrayInputStream(EncUtil.getNetBytes(ps.getHttpRequestUrlQuery())), EncUtil.getNetEncoding());

            String workspaceId = "_ROOT";
            if(in!=null && in.containsKey("workspaceId"))
            {
                workspaceId = in.getString("workspaceId");

            }
            InvokeState.getCurrentState().setWorkspaceId(workspaceId);
        }
           return _process(ps,chandler,svcName);
    } finally {
        if(Server.isMultiWorkspace)
       {
            // restoring present workspaceId
            InvokeState.getCurrentState().setWorkspaceId(presentWorkspaceId);
        }
    }
}

}
