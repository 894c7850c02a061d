/*
 * Lets a list of strings travel as a ksoap2 array. Each element is described as a "string" in the
 * tempuri.org namespace, read by position, and counted by the vector size.
 */
package k2m.koli.utils

import java.util.Hashtable
import java.util.Vector

import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo

class StringArraySerializer : Vector<String>(), KvmSerializable{

    override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>, info: PropertyInfo) {
        info.name = "string"
        info.type = PropertyInfo.STRING_CLASS
        info.namespace = "http://tempuri.org/"
    }

    override fun getProperty(position: Int): Any {
        return get(position)
    }

    override fun getPropertyCount(): Int {
        return size
    }

    /**
     * The index is ignored and each value is appended as text, so values keep the order in which
     * they arrive.
     */
    override fun setProperty(index: Int, value: Any) {
        add(value.toString())
    }
}
