/*
 * Sends one HTTP request per http call through an HttpContext. Pipeline settings become the
 * connection context and request headers, getBody builds the payload, and the response status,
 * header lines and raw bytes are written back as header and body. ContentCompressor runs on the
 * pipeline before the body is read and again after the response is stored. The context is
 * disconnected in finally on every path.
 */
package pub;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ContentCompressor;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.net.NetException;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * The pub.client services: requests the server sends to other servers.
 */
public class client {

    private client() {
    }

    /**
     * Sends an HTTP request: url, method (get, post, put, delete, ...), headers, data (string
     * in encoding, bytes, or args sent form-encoded) and auth (type BASIC, DIGEST or NTLM with user
     * and pass, or BEARER with token), trustStore (the trust store alias an HTTPS server is checked by),
     * keyStoreAlias and keyAlias (the client's key) and timeout (milliseconds). Answers header (status, statusMessage and the response's header
     * lines, each field of it, a repeated one as often as it came) and body (bytes).
     */
    public static void http(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // sent through the server's HTTP client, which hands each call to the outbound interceptor
        HttpContext ctx = new HttpContext();
        try {
            // A single timeout value sets both the read and the connect timeouts.
            String timeout = p.getAsString("timeout");
            Values settings = new Values(new Object[][] { { "trustStore", p.getAsString("trustStore") },
                    { "keyStore", p.getAsString("keyStoreAlias") }, { "alias", p.getAsString("keyAlias") },
                    { "timeout", timeout }, { "connectTimeout", timeout } });
            ctx.setConnectionContext(settings);
            IData headers = p.getAsIData("headers");
            if (headers != null) {
                IDataCursor c = headers.getCursor();
                while (c.next()) {
                    // Values are sent as their String.valueOf text, so a null value goes out as
                    // "null".
                    ctx.setRequestHeader(c.getKey(), String.valueOf(c.getValue()));
                }
                c.destroy();
            }
            Object auth = p.get("auth");
            if (auth instanceof IData) {
                IDataMap a = new IDataMap((IData) auth);
                if ("BEARER".equalsIgnoreCase(a.getAsString("type"))) {
                    ctx.setRequestHeader("Authorization", "Bearer " + a.getAsString("token"));
                } else if (a.getAsString("user") != null) {
                    // types DIGEST and NTLM answer the server's challenge in their scheme, any other goes as Basic
                    if ("DIGEST".equalsIgnoreCase(a.getAsString("type"))) {
                        settings.put("isDigestAuthentication", "true");
                        settings.put("digestUser", a.getAsString("user"));
                        // A missing pass becomes an empty string, both here and in setAuth.
                        settings.put("digestPassword", a.getAsString("pass", ""));
                    } else if ("NTLM".equalsIgnoreCase(a.getAsString("type"))) {
                        settings.put("NTLM", "NTLM");
                    }
                    ctx.setAuth(a.getAsString("user"), a.getAsString("pass", ""));
                }
            }
            // a body sent with a Content-Encoding header is compressed by that scheme
            new ContentCompressor(pipeline).compressRequestPayload();
            // encoding defaults to UTF-8 and applies both to a string body and to form-encoded
            // args.
            byte[] body = getBody(p.getAsIData("data"), p.getAsString("encoding", "UTF-8"));
            String url = p.getAsNonEmptyString("url");
            // The method is matched uppercased against HttpHeader.reqStrType, e.g. "post" to
            // "POST", and is passed on as its index in that array.
            int method = Arrays.asList(HttpHeader.reqStrType).indexOf(p.getAsString("method", "get").toUpperCase());
            OutputStream out = ctx.getOutputStream(method, url, null);
            // The interceptor gets an empty array when there is no body. The id it returns is what
            // getFinalInputStream needs later.
            String id = ctx.executeOutboundInterceptorPreProcess(body == null ? new byte[0] : body, url,
                    HttpHeader.reqStrType[method]);
            if (body != null) {
                out.write(body);
            }
            InputStream in;
            try {
                in = ctx.getFinalInputStream(id);
            } catch (NetException e) {
                // a 401 or 5xx status comes back as the answer, with its body
                in = e.getResponseInputStream();
                // Only an error with no response body fails the call; otherwise the error status
                // is returned like a success.
                if (in == null) {
                    throw e;
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // try-with-resources closes the response stream once every byte has been copied.
            try (InputStream is = in) {
                is.transferTo(bytes);
            }
            HttpHeader header = ctx.getResponseHeader();
            // status is the numeric code as text, e.g. "404". lines holds the header fields as the
            // response header gave them.
            p.put("header", IDataFactory.create(new Object[][] { { "lines", IDataFactory.create((String[][]) header.getValues().get("lines")) },
                    { "status", Integer.toString(header.getResponseCode()) }, { "statusMessage", header.getResponseMessage() } }));
            // body.bytes is always set, and is empty when the response had no content.
            p.put("body", IDataFactory.create(new Object[][] { { "bytes", bytes.toByteArray() } }));
            // and a response body sent with one is decompressed
            new ContentCompressor(pipeline).deCompressResponsePayload();
        } catch (IOException e) {
            throw new ServiceException(e);
        } finally {
            // a failed call closes its connection too
            ctx.disconnect();
        }
    }

    /**
     * Takes the first source present, in the order bytes, string, args. For example, args {a:"x
     * y", b:"1"} gives "a=x+y&b=1" in cursor order, and none of the three means no body.
     */
    private static byte[] getBody(IData data, String encoding) throws IOException {
        if (data == null) {
            return null;
        }
        IDataMap d = new IDataMap(data);
        if (d.get("bytes") instanceof byte[]) {
            return (byte[]) d.get("bytes");
        }
        if (d.getAsString("string") != null) {
            return d.getAsString("string").getBytes(encoding);
        }
        IData args = d.getAsIData("args");
        if (args == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        IDataCursor c = args.getCursor();
        while (c.next()) {
            // The '&' goes before every pair except the first.
            sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(c.getKey(), encoding)).append('=')
                    .append(URLEncoder.encode(String.valueOf(c.getValue()), encoding));
        }
        c.destroy();
        return sb.toString().getBytes(encoding);
    }
}
