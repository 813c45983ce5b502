/*
 * Services under the account folder that always answer connected and record each status sent,
 * together with the user that sent it.
 */
package wm.client.integrationlive;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the cloud tenant's account services that an edge server calls (test package MsgTest).
 */
public final class account {

    /** Each status sent, as "status tenantAlias by user". */
    public static final List<String> statuses = new CopyOnWriteArrayList<String>();

    private account() {
    }

    public static void isEdgeServerConnected(IData pipeline) {
        // Answers the string "true" whatever the input.
        new IDataMap(pipeline).put("isConnected", "true");
    }

    public static void sendEdgeStatusToCloud(IData pipeline) {
        IDataMap in = new IDataMap(pipeline);
        // For example, status UP for alias t1 run by Developer is recorded as "UP t1 by
        // Developer"; missing inputs show as null.
        statuses.add(in.getAsString("status") + " " + in.getAsString("tenantAlias") + " by " + InvokeState.getCurrentUser().getName());
    }
}
