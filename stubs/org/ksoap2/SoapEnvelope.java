/*
 * Stand-in for the ksoap2-android library (not served by any registry): a small SOAP 1.1 client
 * with only the members this app calls. It is not ksoap2; it was written from the app's calls.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A SOAP 1.1 envelope: bodyOut is what is sent, bodyIn what came back. The transport asks the
 * envelope for the request document and hands it the response body.
 */
public abstract class SoapEnvelope {
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** The whole request document (XML text) for bodyOut. */
    public abstract String writeRequest();

    /** Reads a response document into bodyIn; a SOAP Fault is thrown as an IOException. */
    public abstract void readResponse(InputStream in) throws IOException, XmlPullParserException;
}
