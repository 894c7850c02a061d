/*
 * Stand-in for the ksoap2-android library (not served by any registry); not ksoap2 itself.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An element with named children (properties, in order) and XML attributes. Request objects are
 * built by the app; response objects come from SoapSerializationEnvelope, where a child holding
 * text is a SoapPrimitive, a child with children a SoapObject, an empty child an empty SoapObject
 * (toString "anyType{}") and an i:nil child null.
 */
public class SoapObject {
    private final String namespace;
    private final String name;
    private final Vector<PropertyInfo> properties = new Vector<PropertyInfo>();
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public SoapObject() {
        this("", "");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.value = value;
        info.type = value == null ? Object.class : value.getClass();
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    /** Adds soapObject as a child element named after soapObject itself. */
    public SoapObject addSoapObject(SoapObject soapObject) {
        PropertyInfo info = new PropertyInfo();
        info.name = soapObject.name;
        info.namespace = soapObject.namespace;
        info.value = soapObject;
        info.type = SoapObject.class;
        return addProperty(info);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    /** Throws RuntimeException when there is no property of that name. */
    public Object getProperty(String name) {
        PropertyInfo info = find(name);
        if (info == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return info.value;
    }

    /** null for a nil value. */
    public String getPropertyAsString(int index) {
        return asString(getProperty(index));
    }

    /** Throws RuntimeException when absent; null for a nil value. */
    public String getPropertyAsString(String name) {
        return asString(getProperty(name));
    }

    /** null when absent. */
    public Object getPropertySafely(String name) {
        PropertyInfo info = find(name);
        return info == null ? null : info.value;
    }

    /** "" when absent or nil. */
    public String getPropertySafelyAsString(String name) {
        Object value = getPropertySafely(name);
        return value == null ? "" : value.toString();
    }

    /** The text of a SoapPrimitive property; "" when absent, nil or not text. */
    public String getPrimitivePropertyAsString(String name) {
        Object value = getPropertySafely(name);
        return value instanceof SoapPrimitive ? value.toString() : "";
    }

    public boolean hasProperty(String name) {
        return find(name) != null;
    }

    public void getPropertyInfo(int index, PropertyInfo info) {
        PropertyInfo p = properties.get(index);
        info.name = p.name;
        info.namespace = p.namespace;
        info.type = p.type;
        info.value = p.value;
    }

    void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    /** Throws RuntimeException when there is no attribute of that name. */
    public Object getAttribute(String name) {
        if (!attributes.containsKey(name)) {
            throw new RuntimeException("illegal attribute: " + name);
        }
        return attributes.get(name);
    }

    public String getAttributeAsString(String name) {
        return (String) getAttribute(name);
    }

    /** "" when absent. */
    public String getAttributeSafelyAsString(String name) {
        String value = attributes.get(name);
        return value == null ? "" : value;
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo info : properties) {
            if (name.equals(info.name)) {
                return info;
            }
        }
        return null;
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    /** name{child=value; ...}, e.g. "anyType{}" for an empty response element. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (PropertyInfo info : properties) {
            sb.append(info.name).append('=').append(info.value).append("; ");
        }
        return sb.append('}').toString();
    }
}
