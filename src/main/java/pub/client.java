package pub;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ContentCompressor;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The pub.client services: requests the server sends to other servers.
 */
public class client {

    private client() {
    }

    /**
     * Sends an HTTP request: url, method (get, post, put, delete, ...), headers, data (string
     * in encoding, bytes, or args sent form-encoded) and auth (type BASIC with user and pass, or
     * BEARER with token). Answers header (status, statusMessage and the response's header
     * lines) and body (bytes).
     */
    public static void http(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(p.getAsNonEmptyString("url")).openConnection();
            conn.setRequestMethod(p.getAsString("method", "get").toUpperCase());
            IData headers = p.getAsIData("headers");
            if (headers != null) {
                IDataCursor c = headers.getCursor();
                while (c.next()) {
                    conn.setRequestProperty(c.getKey(), String.valueOf(c.getValue()));
                }
                c.destroy();
            }
            Object auth = p.get("auth");
            if (auth instanceof IData) {
                IDataMap a = new IDataMap((IData) auth);
                if ("BEARER".equalsIgnoreCase(a.getAsString("type"))) {
                    conn.setRequestProperty("Authorization", "Bearer " + a.getAsString("token"));
                } else if (a.getAsString("user") != null) {
                    String pass = a.getAsString("pass", "");
                    conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                            .encodeToString((a.getAsString("user") + ":" + pass).getBytes(StandardCharsets.UTF_8)));
                }
            }
            // a body sent with a Content-Encoding header is compressed by that scheme
            new ContentCompressor(pipeline).compressRequestPayload();
            byte[] body = getBody(p.getAsIData("data"), p.getAsString("encoding", "UTF-8"));
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = conn.getResponseCode();
            IDataMap lines = new IDataMap();
            for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                if (field.getKey() != null && !field.getValue().isEmpty()) {
                    lines.put(field.getKey(), field.getValue().get(field.getValue().size() - 1));
                }
            }
            InputStream in = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    is.transferTo(bytes);
                }
            }
            conn.disconnect();
            p.put("header", IDataFactory.create(new Object[][] { { "lines", lines.getIData() },
                    { "status", Integer.toString(status) }, { "statusMessage", conn.getResponseMessage() } }));
            p.put("body", IDataFactory.create(new Object[][] { { "bytes", bytes.toByteArray() } }));
            // and a response body sent with one is decompressed
            new ContentCompressor(pipeline).deCompressResponsePayload();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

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
            sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(c.getKey(), encoding)).append('=')
                    .append(URLEncoder.encode(String.valueOf(c.getValue()), encoding));
        }
        c.destroy();
        return sb.toString().getBytes(encoding);
    }
}
