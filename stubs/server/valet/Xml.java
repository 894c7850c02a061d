/*
 * Stand-in for the app's backend (a plain local server for runs and tests), not the real backend:
 * a small XML element tree for its SOAP answers, and readers for the SOAP requests it gets.
 */
package server.valet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element: attributes, then either text or children. Written without white space, so an
 * element with no children and no text reads back as an empty object ("anyType{}").
 */
final class Xml {
    final String name;
    final Map<String, String> attributes = new LinkedHashMap<>();
    final List<Xml> children = new ArrayList<>();
    String text;
    boolean nil;

    Xml(String name) {
        this.name = name;
    }

    /** Adds a child: null is written i:nil, an Xml is added under this name, else its text. */
    Xml add(String childName, Object value) {
        Xml child;
        if (value instanceof Xml) {
            Xml x = (Xml) value;
            child = new Xml(childName);
            child.attributes.putAll(x.attributes);
            child.children.addAll(x.children);
            child.text = x.text;
            child.nil = x.nil;
        } else {
            child = new Xml(childName);
            if (value == null) {
                child.nil = true;
            } else {
                child.text = value.toString();
            }
        }
        children.add(child);
        return this;
    }

    Xml add(Xml child) {
        children.add(child);
        return this;
    }

    Xml attr(String key, Object value) {
        attributes.put(key, String.valueOf(value));
        return this;
    }

    /** A list element holding one item element per entry. */
    static Xml list(String name, List<Xml> items) {
        Xml x = new Xml(name);
        x.children.addAll(items);
        return x;
    }

    /**
     * The element for a JSON value of the data file: an object's "@x" keys become attributes and
     * its other keys children; an array becomes repeated items (objects named "Item", values by
     * their type); null becomes i:nil.
     */
    static Xml fromJson(String name, JsonElement json) {
        Xml x = new Xml(name);
        if (json == null || json.isJsonNull()) {
            x.nil = true;
        } else if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet()) {
                if (e.getKey().startsWith("@")) {
                    x.attributes.put(e.getKey().substring(1), e.getValue().getAsString());
                } else {
                    x.children.add(fromJson(e.getKey(), e.getValue()));
                }
            }
        } else if (json.isJsonArray()) {
            for (JsonElement item : json.getAsJsonArray()) {
                String itemName = item.isJsonObject() ? "Item"
                        : item.isJsonPrimitive() && item.getAsJsonPrimitive().isNumber() ? "long" : "string";
                x.children.add(fromJson(itemName, item));
            }
        } else {
            x.text = json.getAsString();
        }
        return x;
    }

    void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        if (nil) {
            sb.append(" xsi:nil=\"true\"/>");
            return;
        }
        if (children.isEmpty() && (text == null || text.isEmpty())) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (text != null) {
            sb.append(escape(text));
        }
        for (Xml child : children) {
            child.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The first element of a SOAP request's Body (the method element), or null. */
    static Element method(InputStream body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(body).getDocumentElement();
        Element soapBody = child(root, "Body");
        return soapBody == null ? null : firstElement(soapBody);
    }

    static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The first child element with this local name (namespaces ignored), or null. */
    static Element child(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(localName(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The child elements of a list element. */
    static List<Element> items(Element list) {
        List<Element> items = new ArrayList<>();
        if (list != null) {
            for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    items.add((Element) n);
                }
            }
        }
        return items;
    }

    /** The text of a child element; null when it is missing or nil. */
    static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        if (e == null || "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
            return null;
        }
        return e.getTextContent().trim();
    }

    static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }
}
