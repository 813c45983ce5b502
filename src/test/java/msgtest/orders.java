package msgtest;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Java service of the test package MsgTest that its JMS trigger runs.
 */
public final class orders {

    /** Each message body taken, with "+redelivered" when the provider delivered it again. */
    public static final List<String> taken = new CopyOnWriteArrayList<String>();

    private orders() {
    }

    /**
     * Takes a JMSMessage; a message whose body is "fail-once" fails the first time it comes, one
     * whose body is "transient-once" fails transiently the first time.
     */
    public static void take(IData pipeline) throws ServiceException {
        IDataMap message = new IDataMap(pipeline).getAsIDataMap("JMSMessage");
        String body = message.getAsIDataMap("body").getAsString("string");
        boolean again = "true".equals(message.getAsIDataMap("header").getAsString("JMSRedelivered"));
        taken.add(body + (again ? "+redelivered" : ""));
        if ("fail-once".equals(body) && !again) {
            throw new ServiceException("first delivery fails");
        }
        if ("transient-once".equals(body) && !again) {
            throw new ISRuntimeException("resource not there");
        }
    }

    /** The ids of the msgtest.docs:Order documents a messaging-realm trigger handed over. */
    public static final List<String> docs = new CopyOnWriteArrayList<String>();

    /** Takes an Order; one marked retry fails, transiently, the first time it comes. */
    public static void onDoc(IData pipeline) {
        String id = new IDataMap(pipeline).getAsIDataMap("msgtest.docs:Order").getAsString("id");
        boolean first = !docs.contains(id);
        docs.add(id);
        if (first && "true".equals(new IDataMap(pipeline).getAsIDataMap("msgtest.docs:Order").getAsString("retry"))) {
            throw new ISRuntimeException("try again later");
        }
    }

    /** Whether the resource a JMS trigger monitors is back. */
    public static volatile boolean resourceBack;

    /** A JMS trigger's resource monitoring service: whether the resource is available. */
    public static void available(IData pipeline) {
        new IDataMap(pipeline).put("isAvailable", String.valueOf(resourceBack));
    }
}
