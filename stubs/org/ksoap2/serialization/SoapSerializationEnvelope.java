/*
 * Stand-in for the ksoap2-android library (not served by any registry); not ksoap2 itself.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes the SoapObject tree in bodyOut as a SOAP 1.1 request and reads the response body into
 * SoapObject / SoapPrimitive trees (bodyIn).
 *
 * Request: with dotNet the method element declares its namespace as the default one and the
 * children inherit it (a child whose PropertyInfo names another namespace declares that one);
 * without dotNet the method element is prefixed and the children are unqualified. A null value is
 * written as i:nil="true". Without implicitTypes simple values carry i:type="d:string|int|long|
 * boolean|double|float" and a KvmSerializable of a class given to addMapping carries its mapped
 * type. KvmSerializable values are written as one child per property.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    public boolean implicitTypes;

    private final Map<Class, String[]> mappings = new HashMap<Class, String[]>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public Object getOutputSoapObject() {
        return bodyOut;
    }

    public void addMapping(String namespace, String name, Class clazz) {
        mappings.put(clazz, new String[]{namespace, name});
    }

    /** The single child of the response element (the method's Result), or null. */
    public Object getResponse() {
        // Unlike ksoap2, which throws a SoapFault held in bodyIn and returns a Vector of all
        // children when the response element has several, this stub returns only the first child.
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    @Override
    public String writeRequest() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV)
                .append("\"><v:Header /><v:Body>");
        if (bodyOut instanceof SoapObject) {
            SoapObject method = (SoapObject) bodyOut;
            if (dotNet) {
                writeElement(sb, method.getName(), method.getNamespace(), "", method);
            } else {
                sb.append("<n0:").append(method.getName()).append(" xmlns:n0=\"")
                        .append(escape(method.getNamespace())).append("\">");
                writeChildren(sb, method, "");
                sb.append("</n0:").append(method.getName()).append('>');
            }
        }
        return sb.append("</v:Body></v:Envelope>").toString();
    }

    private void writeElement(StringBuilder sb, String name, String namespace, String inherited,
                              Object value) {
        sb.append('<').append(name);
        String ns = inherited;
        if (dotNet && namespace != null && !namespace.equals(inherited)) {
            ns = namespace;
            sb.append(" xmlns=\"").append(escape(ns)).append('"');
        }
        if (value == null) {
            sb.append(" i:nil=\"true\" />");
            return;
        }
        if (!implicitTypes) {
            String[] mapped = mappings.get(value.getClass());
            if (mapped != null) {
                sb.append(" xmlns:n1=\"").append(escape(mapped[0])).append("\" i:type=\"n1:")
                        .append(mapped[1]).append('"');
            } else if (simpleType(value) != null) {
                sb.append(" i:type=\"d:").append(simpleType(value)).append('"');
            }
        }
        sb.append('>');
        if (value instanceof SoapObject) {
            writeChildren(sb, (SoapObject) value, ns);
        } else if (value instanceof KvmSerializable) {
            KvmSerializable kvm = (KvmSerializable) value;
            for (int i = 0; i < kvm.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                kvm.getPropertyInfo(i, new Hashtable(), info);
                writeElement(sb, info.name, info.namespace, ns, kvm.getProperty(i));
            }
        } else {
            sb.append(escape(value.toString()));
        }
        sb.append("</").append(name).append('>');
    }

    private void writeChildren(StringBuilder sb, SoapObject parent, String ns) {
        for (int i = 0; i < parent.getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            parent.getPropertyInfo(i, info);
            writeElement(sb, info.name, info.namespace, ns, info.value);
        }
    }

    private static String simpleType(Object value) {
        if (value instanceof String) return "string";
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Double) return "double";
        if (value instanceof Float) return "float";
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    @Override
    public void readResponse(InputStream in) throws IOException, XmlPullParserException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(in);
        } catch (SAXException | ParserConfigurationException e) {
            throw new XmlPullParserException(e.getMessage());
        }
        Element body = firstChild(document.getDocumentElement(), "Body");
        Element first = body == null ? null : firstChild(body, null);
        if (first == null) {
            throw new XmlPullParserException("no SOAP Body element in the response");
        }
        // ksoap2 keeps a Fault as a SoapFault in bodyIn and throws it from getResponse; this stub
        // throws a plain IOException carrying only the faultstring text, so no fault code or
        // detail is kept.
        if ("Fault".equals(first.getLocalName())) {
            Element text = firstChild(first, "faultstring");
            throw new IOException(text == null ? "SOAP Fault" : text.getTextContent());
        }
        bodyIn = read(first);
    }

    /** A child with text: SoapPrimitive; with children or empty: SoapObject; i:nil: null. */
    private static Object read(Element element) {
        if ("true".equals(element.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        SoapObject object = new SoapObject(XSD, "anyType");
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                hasChildren = true;
                PropertyInfo info = new PropertyInfo();
                info.name = n.getLocalName();
                info.namespace = n.getNamespaceURI();
                info.value = read((Element) n);
                object.addProperty(info);
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        if (!hasChildren && text.length() > 0) {
            return new SoapPrimitive(text.toString());
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            String ns = a.getNamespaceURI();
            if (!"http://www.w3.org/2000/xmlns/".equals(ns) && !XSI.equals(ns)) {
                object.addAttribute(a.getLocalName(), a.getNodeValue());
            }
        }
        return object;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE
                    && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }
}
