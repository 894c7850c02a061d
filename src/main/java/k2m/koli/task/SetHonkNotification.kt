/*
 * Asks the SOAP web service to set a honk notification for a given notification type and the
 * honkSpotStartsWith string, on a background thread. doInBackground sends the stored PIN, device
 * and area data with those two values and reduces the reply to an Int. onPostExecute then calls
 * SetHonkNotificationCallback, passing the original type and string back on success. Unlike the
 * SMS tasks it has no onPreExecute hook, and its callback cannot be null.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class SetHonkNotification : AsyncTask<Void, Void, Int> {

    private val URL = Config.getWsdl()
    /**
     * Non-null and set once in the constructor, so onPostExecute calls it without a null check.
     */
    private val callback: SetHonkNotificationCallback
    private val honkNotificationType: CompanyData.HONK_NOTIFICATION_TYPE
    private val honkSpotStartsWith: String

    constructor(
        honkNotificationType: CompanyData.HONK_NOTIFICATION_TYPE,
        honkSpotStartsWith: String,
        callback: SetHonkNotificationCallback
    ) {
        this.callback = callback
        this.honkNotificationType = honkNotificationType
        this.honkSpotStartsWith = honkSpotStartsWith
    }

    override fun doInBackground(vararg params: Void?): Int {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            // This task has no PIN override and always sends the stored PIN.
            request.addProperty("pin", CompanyData.getPin())
            // Sends the enum's value property, not its name.
            request.addProperty("dictHonkNotificationType", honkNotificationType.value)
            request.addProperty("honkStartWith", honkSpotStartsWith)
            request.addProperty("areaId", CompanyData.getAreaId())
            request.addProperty("isKeyControllerArea", CompanyData.isAreaKeyControlled())

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            // Needed for responseDump to contain the reply logged below.
            androidHttpTransport.debug = true

            androidHttpTransport.call(SOAP_ACTION, envelope)

            Log.v(TAG(), "response: " + androidHttpTransport.responseDump)

            val response = envelope.response as SoapObject
            // AddData is read before Status; if it is missing or not a SoapObject the cast throws
            // and the task returns RESPONSE_SERVER_ERROR.
            val addData = response.getProperty("AddData") as SoapObject
            val status = response.getPropertyAsString("Status")

            // A Status other than OK skips the ModelError check and returns the raw code, so "7"
            // gives 7 and "x" gives -1.
            return if (status == "OK") {
                //if error code == 0 == SUCCESS so return 0 because of onPostExecute
                if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull()
                        ?: -1) == ModelError.SUCCESS
                ) 0 else addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
            } else
                addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1

        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        // Only reached after an exception, and it matches a server code of 1.
        return RESPONSE_SERVER_ERROR
    }

    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            // Hands back the constructor's type and string, not values read from the reply.
            callback.onSetHonkNotificationSuccess(honkNotificationType, honkSpotStartsWith)
        } else {
            callback.onSetHonkNotificationError(result)
        }

        super.onPostExecute(result)
    }

    interface SetHonkNotificationCallback {

        fun onSetHonkNotificationSuccess(
            type: CompanyData.HONK_NOTIFICATION_TYPE,
            spotStartsWith: String
        )

        fun onSetHonkNotificationError(error: Int)
    }

    companion object {

        private const val METHOD_NAME = "SetHonkNotification"
        /**
         * Must stay equal to the 0 that doInBackground returns on success, or successes would be
         * reported as errors.
         */
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
        private const val SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"
    }
}
