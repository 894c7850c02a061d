/*
 * Stores a car's guest details (room, names, checkout time) in the savenonfunctionalfields table
 * and sends a batch of such records through SaveCarNonFunctionalFieldsV2. One instance acts as the
 * carrier: setFieldsToSend must give it the batch before getSoapObject is called. Each record with
 * a positive numeric carId becomes a CarsFieldsParameter element, and any null detail is left out
 * of that element.
 */
package k2m.koli.model

import android.content.Context

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.util.ArrayList

import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.utils.SharedPreferencesUtils

import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject

@DatabaseTable(tableName = "savenonfunctionalfields")
class ModelSaveNonFunctionalCarFields() : ModelOfflineInteface {
    @DatabaseField(generatedId = true)
    var dbId: Int = 0
        private set

    /**
     * Has no database column, so it lives only in memory and must be set again after loading from
     * the database.
     */
    private var fieldsToSend: ArrayList<ModelSaveNonFunctionalCarFields>? = null

    @DatabaseField
    var carId: String? = null

    @DatabaseField(canBeNull = true)
    var roomNumber: String? = null

    @DatabaseField(canBeNull = true)
    var lastName: String? = null

    @DatabaseField(canBeNull = true)
    var firstName: String? = null

    @DatabaseField(canBeNull = true)
    var checkoutDateUTC: String? = null

    /**
     * Copies the car's current details; the customer name becomes lastName.
     */
    constructor(car: CarData) : this() {
        this.carId = car.id
        this.roomNumber = car.roomNumber
        this.lastName = car.customerName
        this.firstName = car.customerFirstName
        this.checkoutDateUTC = car.autoCheckoutSendValue
    }

    fun setFieldsToSend(fieldsToSend: ArrayList<ModelSaveNonFunctionalCarFields>) {
        this.fieldsToSend = fieldsToSend
    }

    override fun getSoapObject(offlineRequest: ModelOfflineRequest, context: Context): SoapObject {
        val fields = fieldsToSend
        val request = SoapObject("http://tempuri.org/", METHOD_NAME)
        request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
        // Location and pin come from CompanyData, not from offlineRequest.
        request.addProperty("locationGuid", CompanyData.getlocGUID())
        request.addProperty("deviceId", SharedPreferencesUtils.readDeviceId(context))
        request.addProperty("pin", CompanyData.getPin())

        val objParent = SoapObject("http://tempuri.org/", "carsFields")
        // Throws if setFieldsToSend was not called first.
        for (model in fields!!) {
            // A non-numeric carId throws here. Example: "0" is skipped, while "42" is sent.
            if (model.carId != null && model.carId!!.toLong() > 0) {
                val objMain = PropertyInfo()
                objMain.setName("CarsFieldsParameter")

                val objChild = SoapObject("http://tempuri.org/", "CarsFieldsParameter")
                objChild.addProperty("VALCarId", model.carId)
                // Each optional detail is added only when it is non-null, so the server gets no
                // element for it at all.
                if (model.firstName != null) {
                    objChild.addProperty("FirstName", model.firstName)
                }
                if (model.lastName != null) {
                    objChild.addProperty("LastName", model.lastName)
                }
                if (model.roomNumber != null) {
                    objChild.addProperty("RoomNumber", model.roomNumber)
                }

                if (model.checkoutDateUTC != null) {
                    objChild.addProperty("CheckoutTimeUTC", model.checkoutDateUTC)
                }

                objMain.setValue(objChild)
                objParent.addProperty(objMain)
            }
        }

        request.addProperty("carsFields", objParent)

        return request
    }

    companion object {
        const val METHOD_NAME = "SaveCarNonFunctionalFieldsV2"
        const val SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME
    }
}
