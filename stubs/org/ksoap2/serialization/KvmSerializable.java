/*
 * Stand-in for the ksoap2-android library (not served by any registry); not ksoap2 itself.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * A value that writes itself as an element with one child per property: getPropertyInfo names
 * the child (info.name) and getProperty gives its value.
 */
public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
