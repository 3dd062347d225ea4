/*
 * Every createSocket overload gets its socket from the wrapped factory and passes it through one
 * filter before returning it. Each socket this factory makes therefore has its protocols
 * restricted, while cipher suites stay the delegate's, unchanged.
 */
package com.ralsadex.mibc.library.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory so that its sockets speak TLS only (no SSLv3 or older). Compatible mode
 * keeps every TLS version the socket supports; otherwise only TLSv1.2 and newer.
 */
public class TlsOnlySocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;
    private final boolean compatible;

    public TlsOnlySocketFactory(SSLSocketFactory delegate, boolean compatible) {
        this.delegate = delegate;
        this.compatible = compatible;
    }

    private Socket tlsOnly(Socket socket) {
        // Sockets that are not SSLSocket instances are returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            for (String protocol : sslSocket.getSupportedProtocols()) {
                // The version test is a string comparison: TLSv1.2 and TLSv1.3 compare equal or
                // higher and are kept, while TLSv1 and TLSv1.1 sort lower and are dropped. SSLv3
                // fails the prefix test in both modes.
                if (protocol.startsWith("TLS") && (compatible || protocol.compareTo("TLSv1.2") >= 0)) {
                    protocols.add(protocol);
                }
            }
            // When the socket supports no matching protocol the list is empty and no protocol is
            // enabled.
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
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
    public Socket createSocket() throws IOException {
        return tlsOnly(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return tlsOnly(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return tlsOnly(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return tlsOnly(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return tlsOnly(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return tlsOnly(delegate.createSocket(address, port, localAddress, localPort));
    }
}
