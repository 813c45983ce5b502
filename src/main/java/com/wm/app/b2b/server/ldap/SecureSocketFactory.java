/*
 * A SocketFactory that JNDI's LDAP provider can load by class name to open TLS sockets for ldaps
 * connections. Every createSocket overload forwards to the JVM's default SSLSocketFactory, which
 * uses the default trust store.
 */
package com.wm.app.b2b.server.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory JNDI uses for ldaps URLs (named by PooledContext): TLS sockets trusting the
 * certificates of the JVM's trust store.
 */
public class SecureSocketFactory extends SocketFactory {

    /**
     * Taken once per instance from SSLSocketFactory.getDefault.
     */
    private final SocketFactory delegate = SSLSocketFactory.getDefault();

    /** JNDI looks the factory up through this method. */
    public static SocketFactory getDefault() {
        // The LDAP provider calls this static method by reflection to get a factory, and each call
        // makes a new instance.
        return new SecureSocketFactory();
    }

    public Socket createSocket() throws IOException {
        // The no-argument form returns an unconnected socket for the caller to connect.
        return delegate.createSocket();
    }

    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
