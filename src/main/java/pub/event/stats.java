/*
 * The event pipeline is wrapped by Values.use and handed to Statistics.oldStatLogger, which does
 * the logging.
 */
package pub.event;

import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.util.Values;

/**
 * The pub.event.stats services: the default handler of Stat events.
 */
public class stats {

    private stats() {
    }

    /** Appends the statistics of the event (its pipeline) to the statistics log. */
    public static void logToFile(IData pipeline) {
        Statistics.oldStatLogger(Values.use(pipeline));
    }
}
