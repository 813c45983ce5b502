// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, the named objects of a channel.
package com.pcbsys.nirvana.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class nDurableManager {

    private final nChannel channel;
    private final Map<String, nDurable> durables = new ConcurrentHashMap<String, nDurable>();

    nDurableManager(nChannel channel) {
        this.channel = channel;
    }

    /** The named object of the name, made (serial or shared) if the channel has none. */
    public nDurable add(String name, boolean serial) {
        return durables.computeIfAbsent(name, n -> new nDurable(n, serial));
    }

    public nDurable get(String name) throws nNameDoesNotExistException {
        nDurable durable = durables.get(name);
        if (durable == null) {
            throw new nNameDoesNotExistException("no named object " + name + " on " + channel.getName());
        }
        return durable;
    }

    /** Deletes the named object and the events it still held. */
    public void delete(nDurable durable) {
        if (durables.remove(durable.getName(), durable)) {
            durable.close();
        }
    }

    List<nDurable> all() {
        return new ArrayList<nDurable>(durables.values());
    }

    void clear() {
        for (nDurable durable : all()) {
            delete(durable);
        }
    }
}
