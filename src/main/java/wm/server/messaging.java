/*
 * Reports the connection aliases known to the messaging runtime, optionally filtered by type, as
 * records put back in the pipeline under aliasDataList.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

/**
 * The wm.server.messaging services of the messaging connection aliases (config/messaging.cnf).
 */
public class messaging {

    private messaging() {
    }

    /**
     * aliasDataList: the connection aliases of the type given (UM or BROKER; all without one), each
     * with its aliasName, type, enabled and connected; none while the messaging subsystem is not started.
     */
    public static void getConnectionAliasReport(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // Compared with equals on String.valueOf(alias.getType()), so the filter is
        // case-sensitive: "UM" matches an alias whose type prints as UM, while "um" matches none.
        String type = p.getAsString("type");
        List<IData> list = new ArrayList<IData>();
        RuntimeConfiguration rc = DispatchFacade.getRuntimeConfiguration();
        try {
            // A null runtime configuration gives an empty loop, so aliasDataList is an empty array
            // rather than absent.
            for (String name : rc == null ? new String[0] : rc.getConnectionAliasNames()) {
                ConnectionAlias alias = rc.getConnectionAlias(name);
                String aliasType = String.valueOf(alias.getType());
                if (type == null || type.equals(aliasType)) {
                    list.add(IDataMap.of("aliasName", name, "type", aliasType, "enabled", String.valueOf(alias.isEnabled()),
                            "connected", String.valueOf(alias.isConnected())).getIData());
                }
            }
        } catch (Exception e) {
            // Any failure while reading aliases aborts the whole report, and aliasDataList is then
            // not put.
            throw new ServiceException(e);
        }
        p.put("aliasDataList", list.toArray(new IData[0]));
    }
}
