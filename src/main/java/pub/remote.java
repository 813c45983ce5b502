/*
 * Runs a service on another server over HTTP, using the connection details of a named alias in the
 * server's remote.cnf. invoke copies the pipeline without its $ keys and encodes it in the binary
 * IData format. It posts the data to the remote invoke URL with the alias's credentials and merges
 * the decoded reply into the caller's pipeline. A reply other than 200 becomes a ServiceException,
 * which uses the remote $error when the body is binary IData.
 */
package pub;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpContext;
import com.wm.util.ValuesRegistry;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.security.WmSecureString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * The pub.remote services: services run on another server, named by a remote server alias of
 * config/remote.cnf (host, port, ssl, user and the handle of its password).
 */
public class remote {

    private remote() {
    }

    /**
     * Runs $service on the server of $alias over its /invoke, with the alias's credentials, on
     * the pipeline without its $ keys, and puts the service's output in the pipeline. Each call
     * has its own connection, closed when it ends ($scope and $close keep no session).
     */
    public static void invoke(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String aliasName = p.getAsNonEmptyString("$alias");
        String service = p.getAsNonEmptyString("$service");
        if (aliasName == null || service == null) {
            throw new ServiceException("Missing input: $alias and $service are required");
        }
        NSName svc = NSName.create(service);
        // remote.cnf is read again on every call, so alias edits apply at once. A missing alias,
        // or an entry that is not a document, fails.
        Object alias = new ValuesRegistry(new File(Server.getConfDir(), "remote.cnf")).get(aliasName);
        if (!(alias instanceof IData)) {
            throw new ServiceException("Unknown remote server alias " + aliasName);
        }
        IDataMap a = new IDataMap((IData) alias);
        IData input = IDataFactory.create();
        IDataCursor in = input.getCursor();
        IDataCursor c = pipeline.getCursor();
        // Only keys not starting with $ are sent, so $alias, $service, $scope and $close stay
        // local. insertAfter keeps the pipeline's order.
        while (c.next()) {
            if (!c.getKey().startsWith("$")) {
                in.insertAfter(c.getKey(), c.getValue());
            }
        }
        c.destroy();
        in.destroy();
        String host = a.getAsString("host");
        String url = ("yes".equalsIgnoreCase(a.getAsString("ssl")) ? "https" : "http") + "://"
                + (host != null && host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host) + ":"
                + a.getAsString("port") + "/invoke/" + svc.getInterfaceName() + "/" + svc.getNodeName();
        HttpContext ctx = new HttpContext();
        ctx.setRequestHeader("Accept", "application/x-wmidatabin");
        try {
            // The password comes from the outbound password store by its handle. A user with no
            // handle, or no stored password, gets an empty password.
            WmSecureString password = a.getAsString("handle") == null ? null
                    : OutboundPasswordManager.retrievePassword(a.getAsString("handle"));
            if (a.getAsString("user") != null) {
                ctx.setAuth(a.getAsString("user"), password == null ? "" : password.toString());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            new IDataBinCoder().encode(body, input);
            IData output;
            // try-with-resources closes the response stream before the merge, and finally
            // disconnects the context on every path.
            try (InputStream response = ctx.post(url, new ByteArrayInputStream(body.toByteArray()), "application/x-wmidatabin")) {
                if (ctx.getResponseHeader().getResponseCode() != 200) {
                    String type = ctx.getResponseHeader().getFieldValue("Content-Type");
                    // $error is read only from a binary IData body. Otherwise, or when there is no
                    // $error, the message is built from the status line.
                    String error = type != null && type.startsWith("application/x-wmidatabin")
                            ? IDataUtil.getString(new IDataBinCoder().decode(response).getCursor(), "$error") : null;
                    throw new ServiceException(error != null ? error : "Remote server alias " + aliasName + " answered "
                            + ctx.getResponseHeader().getResponseCode() + " " + ctx.getResponseHeader().getResponseMessage() + " for " + svc);
                }
                output = new IDataBinCoder().decode(response);
            }
            // The decoded output is merged into the caller's pipeline, which still holds its $
            // keys because only a copy was sent.
            IDataUtil.merge(output, pipeline);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            ctx.disconnect();
        }
    }
}
