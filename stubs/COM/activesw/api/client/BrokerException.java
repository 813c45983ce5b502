// Stand-in for the Broker client API (COM.activesw.api.client): an in-memory Broker in this JVM, a Broker error.
package COM.activesw.api.client;

public class BrokerException extends Exception {

    private static final long serialVersionUID = 1L;

    public BrokerException(String message) {
        super(message);
    }
}
