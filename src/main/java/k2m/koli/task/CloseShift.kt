/*
 * Sends a CloseShift SOAP request on a background thread and reports the outcome to a callback on
 * the main thread. onPreExecute notifies the callback first. doInBackground builds the request,
 * calls the service and turns the reply into an integer code. onPostExecute then picks the success
 * or failure callback from that code. An exception caught in the background is kept in field e so
 * the failure callback receives it with the code, and updateCallback lets a new listener replace
 * the old one while the task runs.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import java.io.IOException
import k2m.koli.CompanyData
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class CloseShift(
        private val pin: String?,
        private var callback: CloseShiftCallback?,
        private val shiftId: Long,
        private var createNewShift: Boolean,
        private val notes: String?,
        private val depositNumber: String?,
        private val email: String?,
        private val newShiftOpenDate: String?
) : AsyncTask<Void, Void, Int>() {


    companion object {
        private const val METHOD_NAME = "CloseShift"
        private const val SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"
    }

    /**
     * Set only by the catch blocks. It stays null when the server answered with a non-OK Status or
     * a non-2000 code, so onCloseShiftFailure can receive a null exception.
     */
    private var e: Exception? = null
    /**
     * Read once when the task object is constructed, not on each call.
     */
    private val URL = Config.getWsdl()

    interface CloseShiftCallback {
        fun onCloseShiftPreExecute()
        fun onCloseShiftCancelled()
        fun onCloseShiftFailure(e: Exception?, errorCode: Int)
        fun onCloseShiftSuccess(shiftId: Long)
    }

    /**
     * A null argument is ignored, so this method cannot clear the current listener.
     */
    fun updateCallback(callback: CloseShiftCallback?) {
        if (callback != null) {
            Log.v(TAG(this), "update callback")
            this.callback = callback
        }
    }


    override fun onPreExecute() {
        callback?.onCloseShiftPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int? {

        try {

            // Create request
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)


            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            // An empty or null constructor pin falls back to the pin stored in CompanyData.
            request.addProperty("pin", if (TextUtils.isEmpty(pin)) CompanyData.getPin() else pin)
            request.addProperty("areaId", CompanyData.getAreaId())
            request.addProperty("notes", notes)
            // The flag is sent as the integer 1 or 0, not as a boolean.
            request.addProperty("createNewShift", if (createNewShift) 1 else 0)
            request.addProperty("depositNumber", depositNumber)
            // Both optional fields are left out of the request when absent. The date is skipped
            // when it is null or empty, but email only when it is null.
            if (!TextUtils.isEmpty(newShiftOpenDate)) {
                request.addProperty("createNewShiftDate", newShiftOpenDate)
            }
            if (email != null) {
                request.addProperty("email", email)
            }

            val envelope = SoapSerializationEnvelope(SoapSerializationEnvelope.VER11)
            // dotNet = true makes ksoap2 serialize the request in the form a .NET service expects.
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            // Create HTTP call object
            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout() + 60000)
            // Debug mode keeps the raw exchange so that responseDump can be logged below.
            androidHttpTransport.debug = true

            // Invoke web service
            androidHttpTransport.call(SOAP_ACTION, envelope)

            // Get the response
            val response = envelope.response as SoapObject
            Log.v(TAG(this), "response: " + androidHttpTransport.responseDump.toString())
            if (response.getPropertyAsString("Status") == "OK") {
                val soapObject = response.getProperty("AddData") as SoapObject
                // A missing or non-numeric StatusCode becomes -1. For example "2000" gives 2000,
                // which onPostExecute treats as success, while "abc" gives -1.
                return (soapObject.getPropertyAsString("StatusCode")?.toIntOrNull()) ?: -1
            }
        } catch (e: IOException) {
            e.printStackTrace()
            this.e = e
            return -1
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            this.e = e
            return -1
        } catch (e: Exception) {
            e.printStackTrace()
            this.e = e
            return -1
        }

        // Reached when Status is not "OK". It returns -1 while e stays null.
        return -1
    }


    override fun onPostExecute(result: Int) {
        // Only 2000 counts as success. Every other value, including -1, goes to the failure
        // callback together with the stored exception.
        if (result == 2000) {
            callback?.onCloseShiftSuccess(shiftId)
        } else {
            callback?.onCloseShiftFailure(e, result)
        }
        super.onPostExecute(result)
    }
}
