/*
 * Sends a repark warning for one car to the SOAP web service on a background thread and reduces
 * the reply to one Int for the caller. The callback is told when the task starts in onPreExecute.
 * doInBackground then builds the request from CompanyData credentials and the car id and
 * interprets the Status and AddData fields of the reply. onPostExecute sends 0 to the success
 * callback and any other value to the error callback, including transport or parsing failures,
 * which are mapped to 1.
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

class CarReparkWarning : AsyncTask<Void, Void, Int> {

    companion object {
        private const val SOAP_ACTION = "http://tempuri.org/SendReparkWarningMsg"
        private const val METHOD_NAME = "SendReparkWarningMsg"
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
        private const val RESPONSE_TICKET_NOT_FOUND = 2
    }

    /**
     * Read once when the task is constructed, so a later change in Config does not affect an
     * already created task.
     */
    private val URL = Config.getWsdl()
    private val carId: String?
    private val callback: CarReparkWarningCallback?

    constructor(carId: String?, callback: CarReparkWarningCallback?) {
        this.carId = carId
        this.callback = callback
        // The constructor runs on whichever thread creates the task, so this renames that thread,
        // not the AsyncTask worker that later runs doInBackground.
        Thread.currentThread().name = METHOD_NAME
    }

    override fun onPreExecute() {
        callback?.onCarReparkWarningPreExecute()
        super.onPreExecute()
    }

    /**
     * Runs on the worker thread. It returns 0 or 2 when the reply is OK and ModelError maps the
     * StatusCode to SUCCESS or TICKET_NOT_FOUND. Any other reply returns the raw StatusCode, and
     * any exception returns 1.
     */
    override fun doInBackground(vararg params: Void): Int {

        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)

            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "WS_PASSWORD_PLACEHOLDER")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("valCarId", carId)

            val envelope = SoapSerializationEnvelope(
                SoapEnvelope.VER11
            )
            // Marks the envelope as .NET-style for the service, so ksoap2 serializes the request
            // parameters in the form such a service expects.
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            androidHttpTransport.debug = true

            androidHttpTransport.call(SOAP_ACTION, envelope)

            // If the reply body is not a SoapObject, the cast throws and the generic catch below
            // turns that into RESPONSE_SERVER_ERROR.
            val response = envelope.getResponse() as SoapObject
            val Status = response.getPropertyAsString("Status")

            Log.v(TAG(), "request: valCarId=" + carId)
            // Both branches below need AddData, so a reply without it ends up in a catch block and
            // returns 1.
            val addDataInfo = response.getProperty("AddData") as SoapObject

            if (Status == "OK") {

                // StatusCode is parsed leniently: a missing or non-numeric value such as "x1"
                // becomes -1 before it is looked up in ModelError.
                if (ModelError.getErrorByCode(addDataInfo.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    Log.v(TAG(), "Ticket Success")
                    return RESPONSE_SUCCESS
                } else if (ModelError.getErrorByCode(addDataInfo.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1) == ModelError.TICKET_NOT_FOUND) {
                    Log.v(TAG(), "TicketNotFound")
                    return RESPONSE_TICKET_NOT_FOUND
                } else {

                    Log.v(
                        TAG(),
                        "else error " + addDataInfo.getPropertyAsString("Status") + " errorcode: " + addDataInfo.getPropertyAsString("StatusCode")
                    )
                    val errorCode = addDataInfo.getPropertyAsString("StatusCode")
                    // The server code passes through unchanged, so StatusCode "17" yields 17 in
                    // onPostExecute and in onCarReparkWarningServerError.
                    return errorCode?.toIntOrNull() ?: -1
                }
            } else {
                Log.v(
                    TAG(),
                    "else error" + addDataInfo.getPropertyAsString("Status")
                )

                // A non-OK top-level Status still takes its result from AddData's StatusCode, not
                // from Status itself.
                val errorCode = addDataInfo.getPropertyAsString("StatusCode")
                return errorCode?.toIntOrNull() ?: -1
            }


        } catch (e: IOException) {
            e.printStackTrace()
            Log.v(TAG(), "IOException RESPONSE_SERVER_ERROR")
            return RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            Log.v(TAG(), "XmlPullParserException RESPONSE_SERVER_ERROR")
            return RESPONSE_SERVER_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }

    }

    /**
     * Runs on the UI thread with the value from doInBackground.
     */
    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            callback?.onCarReparkWarningSuccess()
        } else {
            callback?.onCarReparkWarningServerError(result)
        }
        super.onPostExecute(result)
    }

    /**
     * Implemented by the caller. All three methods are invoked from AsyncTask's main-thread hooks.
     */
    interface CarReparkWarningCallback {
        fun onCarReparkWarningPreExecute()
        fun onCarReparkWarningSuccess()
        fun onCarReparkWarningServerError(errorCode: Int)
    }


}
