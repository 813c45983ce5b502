/*
 * Small services for server tests, each reading and writing pipeline keys through IDataMap or
 * leaving traces in static fields for the test to read. The volatile flags and the atomic counter
 * let a test thread see changes made on server threads.
 */
package svctest;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.data.IData;
import com.wm.lang.xml.Document;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Java services of the test package SvcTest (folder svctest.util).
 */
public final class util {

    public static volatile boolean started;
    public static volatile boolean stopped;
    public static final AtomicInteger runs = new AtomicInteger();

    private util() {
    }

    /** greeting: "Hello, " and name; fails without a name. */
    public static void hello(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String name = p.getAsString("name");
        // Only a missing name fails; an empty one gives "Hello, ".
        if (name == null)
            throw new ServiceException("no name");
        p.put("greeting", "Hello, " + name);
    }

    /** text: the text of the document (node) that an XML request body was parsed into, in its place. */
    public static void parsed(IData pipeline) throws Exception {
        IDataMap p = new IDataMap(pipeline);
        // Removes node and puts its text under text, so the pipeline no longer holds the document.
        p.put("text", ((Document) p.remove("node")).getText());
    }

    /** request: the body of the request that runs the service, as Service.getRequest() gives it, when there is one. */
    public static void request(IData pipeline) {
        byte[] request = Service.getRequest();
        // Without a request body the pipeline gets no request key at all.
        if (request != null)
            new IDataMap(pipeline).put("request", new String(request, StandardCharsets.UTF_8));
    }

    /** The SOAP envelope processor's service: replies with the request's envelope. */
    public static void echo(IData pipeline) {
        // The response receives the request's envelope object as returned by getEnvelope; nothing
        // here copies it.
        IDataMap p = new IDataMap(pipeline);
        ((SOAPMessage) p.get("soapResponseData")).setEnvelope(((SOAPMessage) p.get("soapRequestData")).getEnvelope());
    }

    /** count: the runs of this body so far; the node caches its results. */
    public static void counted(IData pipeline) {
        // Puts the boxed count after incrementing, so the first run gives 1. runs counts
        // executions of this body, not calls of the node.
        new IDataMap(pipeline).put("count", runs.incrementAndGet());
    }

    /** The alerts this service was run with: its user, the rule and the client. */
    public static final BlockingQueue<String> alerts = new LinkedBlockingQueue<>();

    public static void alerted(IData pipeline) {
        IDataMap p = new IDataMap(pipeline);
        // Queued as "user: ruleName requestIP"; a missing key shows as null.
        alerts.add(InvokeState.getCurrentUser().getName() + ": " + p.getAsString("ruleName") + " " + p.getAsString("requestIP"));
    }

    public static void onStart(IData pipeline) {
        started = true;
    }

    public static void onStop(IData pipeline) {
        stopped = true;
    }

    /** The class of the service svctest.util:unloaded, whose initialization fails. */
    public static final class Unloadable {
        /**
         * Integer.parseInt throws NumberFormatException here, so initializing the class ends in
         * ExceptionInInitializerError and unloaded never runs.
         */
        static final int FAILS = Integer.parseInt("not a number");

        public static void unloaded(IData pipeline) {
        }
    }
}
