/*
 * Describes an offline request to reverse a car payment. getSoapObject turns it into a
 * ReverseCarPaymentTransaction SOAP call, taking location, car and pin from the
 * ModelOfflineRequest.
 */
package k2m.koli.model

import android.content.Context

import com.j256.ormlite.field.DatabaseField

import k2m.koli.utils.SharedPreferencesUtils

import org.ksoap2.serialization.SoapObject

class ModelReverseTransaction : ModelOfflineInteface {
    @DatabaseField(generatedId = true)
    var dbId: Int = 0

    /**
     * The payment being reversed; it is sent as carPaymentId.
     */
    @DatabaseField
    var id: Long = 0

    /**
     * Not a database column, and getSoapObject does not use it; the request takes carId from
     * offlineRequest.
     */
    var carId: Long = 0

    @DatabaseField
    var message: String? = null

    override fun getSoapObject(offlineRequest: ModelOfflineRequest, context: Context): SoapObject {
        val request = SoapObject("http://tempuri.org/", "ReverseCarPaymentTransaction")
        request.addProperty("locationGuid", offlineRequest.locationGUID)
        request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
        // The device id is read from shared preferences each time the request is built.
        request.addProperty("deviceId", SharedPreferencesUtils.readDeviceId(context))
        request.addProperty("carId", offlineRequest.carId)
        request.addProperty("carPaymentId", id)
        request.addProperty("reverseAdditionalNote", message)
        request.addProperty("pin", offlineRequest.pin)

        return request
    }
}
