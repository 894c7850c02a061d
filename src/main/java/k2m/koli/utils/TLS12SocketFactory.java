/*
 * Wraps the platform's default HTTPS socket factory so that each socket it makes passes through
 * enableTLS12 before it is returned. Cipher suite queries go straight to the delegate. Every
 * createSocket overload passes its arguments on unchanged, so only the list of enabled protocols
 * can differ from the default.
 */
package k2m.koli.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The default SSL socket factory with TLSv1.2 enabled on every socket it makes (older Android
 * versions support it but leave it off).
 */
public class TLS12SocketFactory extends SSLSocketFactory {

    private static final String TLS_V12 = "TLSv1.2";

    private final SSLSocketFactory delegate;

    public TLS12SocketFactory() {
        // Read once here, so a default factory set on HttpsURLConnection later is not picked up by
        // this instance.
        delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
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
        // The layered form wraps the given socket s, and autoClose still decides whether closing
        // the result also closes s.
        return enableTLS12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS12(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds TLSv1.2 to the protocols the socket has enabled, where the socket supports it.
     */
    private static Socket enableTLS12(Socket socket) {
        // Sockets that are not SSL sockets come back untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // The list is copied into an ArrayList because the list from Arrays.asList has a fixed
            // size and add would throw.
            List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            // Adding only a supported, not yet enabled name keeps setEnabledProtocols from
            // rejecting it and avoids a duplicate. For example, enabled {TLSv1} with supported
            // {TLSv1, TLSv1.2} becomes {TLSv1, TLSv1.2}.
            if (!enabled.contains(TLS_V12) && Arrays.asList(sslSocket.getSupportedProtocols()).contains(TLS_V12)) {
                enabled.add(TLS_V12);
                sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
            }
        }
        return socket;
    }
}
