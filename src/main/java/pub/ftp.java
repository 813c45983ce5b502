/*
 * Keeps logged-in FTP clients in a static concurrent map under random UUID keys. login connects,
 * authenticates, sets TLS protection, transfer type and file type, and stores the client only when
 * every step succeeded. logout removes the client by key, logs out and disconnects. A client whose
 * login fails is disconnected at once.
 */
package pub;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * The pub.client.ftp services: FTP sessions to other servers, kept by session key.
 */
public class ftp {

    private static final Map<String, FTPClient> sessions = new ConcurrentHashMap<String, FTPClient>();

    private ftp() {
    }

    /**
     * Logs in to the FTP server of an account's settings: host, port (21), user, password, timeout
     * (seconds), transfertype (active or passive), transfermode (ascii or binary) and secure (auth
     * TLS, securedata). Answers returncode and returnmsg of the server's last reply, and the
     * sessionkey of the open session when the login succeeded.
     */
    public static void login(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        IData secure = p.getAsIData("secure");
        // Any secure document selects an explicit FTPSClient (false means not implicit), with auth
        // defaulting to TLS.
        FTPClient client = secure == null ? new FTPClient() : new FTPSClient(new IDataMap(secure).getAsString("auth", "TLS"), false);
        try {
            Integer timeout = p.getAsInteger("timeout");
            if (timeout != null && timeout > 0) {
                // The timeout is given in seconds and converted to milliseconds, e.g. 30 to 30000.
                // Zero, negative or absent leaves the client's defaults.
                client.setDefaultTimeout(timeout * 1000);
                client.setConnectTimeout(timeout * 1000);
            }
            client.connect(p.getAsString("host"), p.getAsInteger("port", 21));
            boolean ok = client.login(p.getAsString("user"), p.getAsString("password"));
            // PBSZ 0 is sent before PROT. securedata true gives PROT P (private data channel);
            // anything else gives C (clear).
            if (ok && client instanceof FTPSClient) {
                ((FTPSClient) client).execPBSZ(0);
                ((FTPSClient) client).execPROT(Boolean.parseBoolean(new IDataMap(secure).getAsString("securedata")) ? "P" : "C");
            }
            if (ok) {
                if ("passive".equalsIgnoreCase(p.getAsString("transfertype"))) {
                    client.enterLocalPassiveMode();
                }
                // Any transfermode other than binary means ASCII. A failed setFileType also counts
                // as a failed login.
                ok = client.setFileType("binary".equalsIgnoreCase(p.getAsString("transfermode")) ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
            }
            // The reply is read after the last command sent, so on a successful login it describes
            // TYPE, not the login itself.
            p.put("returncode", String.valueOf(client.getReplyCode()));
            p.put("returnmsg", client.getReplyString().trim());
            if (ok) {
                String key = UUID.randomUUID().toString();
                sessions.put(key, client);
                p.put("sessionkey", key);
            } else {
                client.disconnect();
            }
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /** Ends the session of the sessionkey; answers returncode and returnmsg. */
    public static void logout(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // The session is removed before logout, so the key is gone even when logout fails.
        FTPClient client = sessions.remove(p.getAsString("sessionkey"));
        if (client == null) {
            throw new ServiceException("No FTP session " + p.getAsString("sessionkey"));
        }
        try {
            client.logout();
            p.put("returncode", String.valueOf(client.getReplyCode()));
            p.put("returnmsg", client.getReplyString().trim());
        } catch (IOException e) {
            throw new ServiceException(e);
        } finally {
            // The disconnect closes the socket whatever logout did, and its own failure is
            // ignored.
            try {
                client.disconnect();
            } catch (IOException e) {
                // the session is gone either way
            }
        }
    }
}
