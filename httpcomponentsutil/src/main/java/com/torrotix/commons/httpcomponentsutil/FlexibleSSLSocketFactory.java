/*
 * Wraps another SSLSocketFactory and, on each createSocket call, sets the enabled protocols of the
 * new socket to a fixed list copied at construction. Cipher suite queries go straight to the
 * delegate. A socket that is not an SSLSocket is returned unchanged. Overloads not overridden
 * here, such as the no-argument createSocket, keep the inherited SocketFactory behaviour and do
 * not reach the delegate.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that enables the given protocols on every socket its delegate makes.
 */
class FlexibleSSLSocketFactory extends SSLSocketFactory {
    
    private final SSLSocketFactory delegate;
    private final String[] protocols;
    
    FlexibleSSLSocketFactory(SSLSocketFactory delegate, String[] supportedProtocols) {
        this.delegate = delegate;
        // The array is cloned so that later changes to the caller's array do not alter the
        // protocols set on sockets.
        this.protocols = supportedProtocols.clone();
    }
    
    private Socket enable(Socket socket) {
        // setEnabledProtocols throws IllegalArgumentException when a listed protocol is not
        // supported by the socket, so the list must fit what the delegate's sockets support.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }
        return socket;
    }
    
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }
    
    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
    
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The layered overload wraps an existing connected socket and also gets the protocol list.
        return enable(delegate.createSocket(s, host, port, autoClose));
    }
    
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }
    
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enable(delegate.createSocket(host, port, localHost, localPort));
    }
    
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }
    
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return enable(delegate.createSocket(address, port, localAddress, localPort));
    }
}
