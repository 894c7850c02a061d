/*
 * Stand-in for the ksoap2-android library (not served by any registry); not ksoap2 itself.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One HTTP exchange as HttpTransportSE drives it.
 */
public interface ServiceConnection {
    void setRequestProperty(String key, String value) throws IOException;

    void setRequestMethod(String method) throws IOException;

    OutputStream openOutputStream() throws IOException;

    int getResponseCode() throws IOException;

    String getResponseProperty(String key);

    /** The body of the answer, whatever its status. */
    InputStream openInputStream() throws IOException;

    void disconnect();
}
