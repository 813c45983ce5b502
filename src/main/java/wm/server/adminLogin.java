/*
 * Wraps the caller's pipeline in a map view and passes it to the login handler, so whatever the
 * handler reads or writes lands directly in that pipeline; neither service adds any logic of its
 * own.
 */
package wm.server;

import com.talrero.is.auth.ISAdminLoginHandler;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * The wm.server:login and wm.server:logout services (Anonymous ACL) of the administration
 * console, handed on to ISAdminLoginHandler.
 */
public class adminLogin {

    private adminLogin() {
    }

    public static void login(IData pipeline) throws ServiceException {
        ISAdminLoginHandler.login(new IDataMap(pipeline));
    }

    public static void logout(IData pipeline) throws ServiceException {
        ISAdminLoginHandler.logout(new IDataMap(pipeline));
    }
}
