// Stand-in for the maker's fabric (broker) agent: loads its registry file and runs, with no broker behind it.
package com.talrero.fabric.agent;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class FabricAgent {

    private static final FabricAgent instance = new FabricAgent();

    private Document registry;
    private boolean started;

    public static FabricAgent getInstance() {
        return instance;
    }

    /** Reads the agent's registry file, if there is one. */
    public synchronized void load(Object context, String registryPath) {
        File f = new File(registryPath);
        if (!f.isFile()) {
            registry = null;
            return;
        }
        try {
            registry = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read fabric agent registry " + registryPath, e);
        }
    }

    public synchronized void start() {
        started = true;
    }
}
