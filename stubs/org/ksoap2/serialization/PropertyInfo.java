/*
 * Stand-in for the ksoap2-android library (not served by any registry); not ksoap2 itself.
 */
package org.ksoap2.serialization;

import java.util.Vector;

/**
 * One named value of a SoapObject or KvmSerializable: written as an element called name (in
 * namespace, when set) holding value.
 */
public class PropertyInfo {
    public static final Class STRING_CLASS = String.class;
    public static final Class VECTOR_CLASS = Vector.class;

    public String name;
    public String namespace;
    public Object type;
    public Object value;

    public PropertyInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
