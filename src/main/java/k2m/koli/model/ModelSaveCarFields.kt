/*
 * Stores a pending set of car field key/value changes in the savecarfields table and builds the
 * SaveCarFields SOAP request for it. The map is saved as a serialized blob. When the request is
 * built, each entry becomes one CarFieldParam child under carFields. Along with the fields it
 * sends how many seconds have passed since the record was created, so the server can tell how late
 * the offline action arrives.
 */
package k2m.koli.model

import android.content.Context

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.util.HashMap

import k2m.koli.CompanyData
import k2m.koli.utils.DateUtils
import k2m.koli.utils.SharedPreferencesUtils

import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject

@DatabaseTable(tableName = "savecarfields")
class ModelSaveCarFields() : ModelOfflineInteface {
    @DatabaseField(generatedId = true)
    var dbId: Int = 0

    /**
     * Stored whole as a Java-serialized column, which is why it is declared as HashMap rather than
     * Map.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private var fields: HashMap<String, String>? = null

    /**
     * Set from server time when the object is created; getSoapObject uses it to work out the
     * action's delay.
     */
    @DatabaseField
    private val addedTime = DateUtils.getCurrentServerTimeMillis()

    @DatabaseField
    var carId: String? = null

    constructor(carId: String) : this() {
        this.carId = carId
    }

    constructor(carId: String, fields: HashMap<String, String>) : this(carId) {
        this.fields = fields
    }

    fun getFields(): Map<String, String>? {
        return fields
    }

    fun setFields(fields: HashMap<String, String>) {
        this.fields = fields
    }

    /**
     * Creates the map on first use; a repeated key replaces the earlier value.
     */
    fun addField(key: String, value: String) {
        if (fields == null) {
            fields = hashMapOf<String, String>()
        }

        fields!!.put(key, value)
    }

    override fun getSoapObject(offlineRequest: ModelOfflineRequest, context: Context): SoapObject {
        val request = SoapObject("http://tempuri.org/", METHOD_NAME)

        // ========================================================================================
        // Properties
        request.addProperty("locationGuid", offlineRequest.locationGUID)
        request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
        request.addProperty("deviceId", SharedPreferencesUtils.readDeviceId(context))
        request.addProperty("areaId", offlineRequest.areaId)
        request.addProperty("pin", CompanyData.getPin())
        request.addProperty("carId", carId)
        // ========================================================================================

        // ========================================================================================
        // carFields
        val objParent = SoapObject("http://tempuri.org/", "carFields")

        // Throws if no fields were ever set or added.
        for (field in getFields()!!.entries) {
            // Each entry is wrapped in a PropertyInfo named CarFieldParam so that the entries
            // serialize as repeated elements under carFields.
            val objMain = PropertyInfo()
            objMain.setName("CarFieldParam")
            val objChild = SoapObject("http://tempuri.org/", "CarFieldParam")
            objChild.addProperty("Key", field.key)
            objChild.addProperty("Value", field.value)
            objMain.setValue(objChild)

            objParent.addProperty(objMain)
        }

        request.addProperty("carFields", objParent)
        // ========================================================================================

        // ========================================================================================
        // diffSecondsFromAction
        val diff = (DateUtils.getCurrentServerTimeMillis() - addedTime) / 1000
        // A delay under one second gives 0, and the property is then left out.
        if (diff > 0) {
            request.addProperty("diffSecondsFromAction", diff)
        }
        // ========================================================================================

        return request
    }

    companion object {
        const val METHOD_NAME = "SaveCarFields"
        const val SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME
    }
}
