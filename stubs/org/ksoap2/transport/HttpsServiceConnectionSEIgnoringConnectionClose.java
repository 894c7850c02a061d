/*
 * Stand-in for the ksoap2-android library (not served by any registry); not ksoap2 itself.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTPS connection to https://host[:port]file that leaves out any "Connection: close" request
 * header it is given. A port of -1 means the default port.
 */
public class HttpsServiceConnectionSEIgnoringConnectionClose extends ServiceConnectionSE {

    public HttpsServiceConnectionSEIgnoringConnectionClose(String host, int port, String file,
                                                           int timeout) throws IOException {
        super(new URL("https", host, port, file), timeout);
    }

    @Override
    public void setRequestProperty(String key, String value) throws IOException {
        if (!("Connection".equalsIgnoreCase(key) && "close".equalsIgnoreCase(value))) {
            super.setRequestProperty(key, value);
        }
    }

    public void setSSLSocketFactory(SSLSocketFactory factory) {
        ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
    }
}
