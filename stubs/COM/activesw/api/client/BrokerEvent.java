// Stand-in for the Broker client API (COM.activesw.api.client): an in-memory Broker in this JVM, an event: named fields, of which a struct sequence holds events.
package COM.activesw.api.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrokerEvent {

    private final String typeName;
    private final Map<String, Object> fields = new HashMap<String, Object>();

    public BrokerEvent(BrokerClient client, String typeName) {
        this.typeName = typeName;
    }

    public void setUCStringField(String name, String value) {
        fields.put(name, value);
    }

    public String getUCStringField(String name) throws BrokerException {
        Object v = fields.get(name);
        if (!(v instanceof String)) {
            throw new BrokerException("no string field " + name);
        }
        return (String) v;
    }

    /** Sets n events (all from srcOffset when n is -1) of value into the field from destOffset (-1: replace). */
    public void setStructSeqFieldFromEvents(String name, int srcOffset, int destOffset, int n, BrokerEvent[] value) {
        List<BrokerEvent> seq = destOffset < 0 || !(fields.get(name) instanceof List) ? new ArrayList<BrokerEvent>()
                : events(name);
        int count = n < 0 ? value.length - srcOffset : n;
        int at = Math.max(0, destOffset);
        for (int i = 0; i < count; i++) {
            if (at + i < seq.size()) {
                seq.set(at + i, value[srcOffset + i]);
            } else {
                seq.add(value[srcOffset + i]);
            }
        }
        fields.put(name, seq);
    }

    /** max events (all when -1) of the field from offset. */
    public BrokerEvent[] getStructSeqFieldAsEvents(String name, int offset, int max) throws BrokerException {
        if (!(fields.get(name) instanceof List)) {
            throw new BrokerException("no struct sequence field " + name);
        }
        List<BrokerEvent> seq = events(name);
        int end = max < 0 ? seq.size() : Math.min(seq.size(), offset + max);
        return seq.subList(Math.min(offset, end), end).toArray(new BrokerEvent[0]);
    }

    @SuppressWarnings("unchecked")
    private List<BrokerEvent> events(String name) {
        return (List<BrokerEvent>) fields.get(name);
    }

    @Override
    public String toString() {
        return typeName + Arrays.toString(fields.keySet().toArray());
    }
}
