/*
 * Every service works through the single global variables manager, which manager() fetches on each
 * call and which fails fast when it does not exist. Adding and editing share save(), which differs
 * only in the manager method it calls and reports failures as a status. Removal lets its errors
 * propagate instead.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.data.IData;

/**
 * The wm.server.globalvariables services: the global variables of the server and of its packages
 * (key, value, isSecure, packageName). Adding and editing answer status "Success" or "Error" with
 * a message.
 */
public class globalvariables
{
    private globalvariables()
    {
    }

    /**
     * The manager is asked for on every call rather than kept in a field. A service run before the
     * manager exists therefore gets this ServiceException instead of a NullPointerException.
     */
    private static GlobalVariablesManager manager() throws ServiceException
    {
        GlobalVariablesManager gv = GlobalVariablesManager.getInstance();
        if (gv == null)
            throw new ServiceException("The global variables are not initialized.");
        return gv;
    }

    /** globalVariables: those of the server and, with packageName, only those of the package. */
    public static void listGlobalVariables(IData pipeline) throws ServiceException
    {
        IDataMap p = new IDataMap(pipeline);
        String pkg = p.getAsString("packageName");
        // An empty packageName is treated like a missing one, so it lists the server-wide
        // variables.
        p.put("globalVariables", pkg == null || pkg.length() == 0 ? manager().listGlobalVariables() : manager().listGlobalVariables(pkg));
    }

    public static void addGlobalVariable(IData pipeline) throws ServiceException
    {
        save(pipeline, false);
    }

    public static void editGlobalVariable(IData pipeline) throws ServiceException
    {
        save(pipeline, true);
    }

    private static void save(IData pipeline, boolean edit) throws ServiceException
    {
        IDataMap p = new IDataMap(pipeline);
        String key = p.getAsString("key");
        // When isSecure is absent, the variable is stored as not secure.
        boolean secure = p.getAsBoolean("isSecure", Boolean.FALSE);
        try
        {
            if (edit)
                manager().editGlobalVariable(p.getAsString("packageName"), key, p.getAsString("value"), secure);
            else
                manager().addGlobalVariable(p.getAsString("packageName"), key, p.getAsString("value"), secure);
            p.put("status", "Success");
            p.put("message", "Global variable " + key + (edit ? " updated." : " added."));
        }
        catch (Exception e)
        {
            // Every failure, including the ServiceException from manager(), becomes status "Error"
            // with the exception's message instead of being thrown. Callers must therefore check
            // status.
            p.put("status", "Error");
            p.put("message", e.getLocalizedMessage());
        }
    }

    public static void removeGlobalVariable(IData pipeline) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        String key = p.getAsString("key");
        // Unlike save(), removal sets no status: failures propagate as exceptions.
        manager().removeGlobalVariable(p.getAsString("packageName"), key);
        p.put("message", "Global variable " + key + " removed.");
    }
}
