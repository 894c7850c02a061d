package k2m.koli.utils;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * A SOAP array of strings: every element is written as a "string" item. Built from a response
 * SoapObject, it keeps the primitive children and skips nulls and nested objects.
 */
public class VectorString extends Vector<String> implements KvmSerializable {

    public VectorString() {
    }

    public VectorString(SoapObject values) {
        if (values == null) return;
        for (int i = 0; i < values.getPropertyCount(); i++) {
            Object value = values.getProperty(i);
            if (value instanceof SoapPrimitive) {
                add(value.toString());
            }
        }
    }

    @Override
    public Object getProperty(int index) {
        return get(index);
    }

    @Override
    public int getPropertyCount() {
        return size();
    }

    @Override
    public void setProperty(int index, Object value) {
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        info.name = "string";
        info.type = PropertyInfo.STRING_CLASS;
    }
}
