// Stand-in for the Broker client API (COM.activesw.api.client): an in-memory Broker in this JVM, a client of a Broker that events belong to.
package COM.activesw.api.client;

public class BrokerClient {
}
