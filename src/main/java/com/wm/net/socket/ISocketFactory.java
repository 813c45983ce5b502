/*
 * Abstracts how listener and outbound sockets are created.
 */
package com.wm.net.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Makes the sockets of a listener (server side) and of outbound connections (client side).
 */
public interface ISocketFactory {

	ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException;

	Socket createSocket(String host, int port) throws IOException;
}
