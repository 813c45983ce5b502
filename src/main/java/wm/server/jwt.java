/*
 * Exposes the JWT configuration to services: each method passes the service pipeline to the single
 * JWTConfigManager, which reads its inputs from it and writes its outputs back. Changes and the
 * single-issuer lookup go through change, which adds status and, on failure, message to the same
 * pipeline. The list and global-settings reads call the manager directly and add no status.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.jwt.JWTConfigManager;
import com.wm.app.b2b.server.jwt.JWTConstants;
import com.wm.data.IData;
import com.wm.util.LocalizedException;

/**
 * The wm.server.jwt services: the trusted issuers of JSON Web Tokens, their certificate and skew
 * mappings and the global settings, kept in config/jwt/jwt.cnf. A change answers with status
 * Success or Error and its message.
 */
public class jwt {

    private jwt() {
    }

    /**
     * One manager operation. The unbound method references below, such as
     * JWTConfigManager::addIssuer, fit it: the manager takes the place of the receiver and the
     * pipeline is the argument.
     */
    private interface Change {
        void apply(JWTConfigManager manager, IData pipeline) throws Exception;
    }

    /**
     * Status is Success only when apply returns without throwing. Any exception becomes Error with
     * its message, so nothing is thrown to the caller of the service.
     */
    private static void change(IData pipeline, Change change) {
        IDataMap p = new IDataMap(pipeline);
        try {
            change.apply(JWTConfigManager.getInstance(), pipeline);
            p.put(JWTConstants.STATUS, JWTConstants.SUCCESS);
        } catch (LocalizedException e) {
            p.put(JWTConstants.STATUS, JWTConstants.ERROR);
            p.put(JWTConstants.MESSAGE, e.getLocalizedMessage(InvokeState.getCurrentLocale()));
        } catch (Exception e) {
            p.put(JWTConstants.STATUS, JWTConstants.ERROR);
            p.put(JWTConstants.MESSAGE, e.getLocalizedMessage());
        }
    }

    public static void addIssuer(IData pipeline) {
        change(pipeline, JWTConfigManager::addIssuer);
    }

    public static void updateIssuer(IData pipeline) {
        change(pipeline, JWTConfigManager::updateIssuer);
    }

    public static void removeIssuer(IData pipeline) {
        change(pipeline, JWTConfigManager::removeIssuer);
    }

    public static void getIssuer(IData pipeline) {
        // Unlike the list reads, getIssuer goes through change, so a failed lookup comes back as
        // status Error instead of propagating.
        change(pipeline, JWTConfigManager::getIssuer);
    }

    public static void listIssuers(IData pipeline) {
        // Called directly, so the result and any failure handling are the manager's own, and no
        // status is set here.
        JWTConfigManager.getInstance().listIssuers(pipeline);
    }

    public static void addIssuerCertMapping(IData pipeline) {
        change(pipeline, JWTConfigManager::addIssuerCertMapping);
    }

    public static void removeCertMapping(IData pipeline) {
        change(pipeline, JWTConfigManager::removeCertMapping);
    }

    public static void listCertMapping(IData pipeline) {
        JWTConfigManager.getInstance().listCertMapping(pipeline);
    }

    public static void addIssuerSkewMapping(IData pipeline) {
        change(pipeline, JWTConfigManager::addIssuerSkewMapping);
    }

    public static void removeIssuerSkewMapping(IData pipeline) {
        change(pipeline, JWTConfigManager::removeIssuerSkewMapping);
    }

    public static void listIssuerSkewMappings(IData pipeline) {
        JWTConfigManager.getInstance().listIssuerSkewMappings(pipeline);
    }

    public static void updateGlobalSettings(IData pipeline) {
        change(pipeline, JWTConfigManager::updateGlobalSettings);
    }

    public static void getGlobalSettings(IData pipeline) {
        JWTConfigManager.getInstance().getGlobalSettings(pipeline);
    }
}
