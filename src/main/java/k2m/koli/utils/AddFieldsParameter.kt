/*
 * Carries one "Values" vector through ksoap2 serialization. The SoapObject constructor fills it
 * from a response, and the KvmSerializable methods expose it as property 0, of vector type, when a
 * request is built.
 */
package k2m.koli.utils

import java.util.Hashtable

import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject

class AddFieldsParameter : KvmSerializable {


    var values: VectorString? = null

    constructor()

    /**
     * A null SoapObject, or one without a "Values" property, leaves values null.
     */
    constructor(soap: SoapObject?) {
        if (soap == null)
            return
        if (soap.hasProperty("Values")) {
            // The cast throws ClassCastException if "Values" holds something other than a
            // SoapObject.
            val valuesObject = soap.getProperty("Values") as SoapObject
            values = VectorString(valuesObject)
        }
    }

    override fun getProperty(index: Int): Any? {
        when (index) {
            0 -> return values
        }
        return null
    }

    override fun getPropertyCount(): Int {
        return 1
    }

    override fun setProperty(index: Int, value: Any) {
    }

    override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>, info: PropertyInfo) {
        when (index) {
            0 -> {
                info.type = PropertyInfo.VECTOR_CLASS
                info.name = "Values"
            }
        }
    }
}
