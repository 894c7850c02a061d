/*
 * Stand-in for the ksoap2-android library (not served by any registry); not ksoap2 itself.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends a SoapEnvelope by HTTP POST (Content-Type text/xml, SOAPAction header) and reads the
 * answer into it. An answer other than 200 throws IOException
 * "HTTP request failed, HTTP status: N". host, port (-1 when the URL names none) and path (the
 * URL's path without its query) are there for subclasses that build their own connection.
 */
public class HttpTransportSE {
    public boolean debug;
    public String requestDump;
    public String responseDump;

    protected String url;
    protected String host;
    protected int port = -1;
    protected String path;
    protected int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
        try {
            URL u = new URL(url);
            host = u.getHost();
            port = u.getPort();
            path = u.getPath();
        } catch (MalformedURLException e) {
            // call() reports the bad URL as an IOException
        }
    }

    public ServiceConnection getServiceConnection() throws IOException {
        return new ServiceConnectionSE(new URL(url), timeout);
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = envelope.writeRequest().getBytes(StandardCharsets.UTF_8);
        requestDump = debug ? new String(request, StandardCharsets.UTF_8) : null;
        responseDump = null;

        ServiceConnection connection = getServiceConnection();
        byte[] answer;
        int status;
        try {
            connection.setRequestProperty("User-Agent", "ksoap2-android/stand-in");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestMethod("POST");
            OutputStream os = connection.openOutputStream();
            os.write(request);
            os.close();

            status = connection.getResponseCode();
            InputStream is = connection.openInputStream();
            if ("gzip".equalsIgnoreCase(connection.getResponseProperty("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            answer = bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
        if (debug) {
            responseDump = new String(answer, StandardCharsets.UTF_8);
        }
        if (status != 200) {
            throw new IOException("HTTP request failed, HTTP status: " + status);
        }
        envelope.readResponse(new ByteArrayInputStream(answer));
    }
}
