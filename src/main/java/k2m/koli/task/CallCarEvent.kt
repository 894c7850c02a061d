/*
 * Sends one car event of the given type, for example EVENT_TYPE_REPRINT (2), to the SOAP service
 * and reports one of three outcomes to a replaceable callback. doInBackground turns the server
 * reply into a local code. SUCCESS becomes 0, TICKET_NOT_FOUND becomes RESPONSE_TICKET_NOT_FOUND,
 * any other reply keeps its server StatusCode, and any exception becomes RESPONSE_SERVER_ERROR.
 * onPostExecute then compares that code with the local constants, not with ModelError, to choose
 * the success, not-found or error callback.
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

/**
 * A null pin falls back to CompanyData's pin when the request is built. eventType is sent
 * unchanged as carEventType.
 */
class CallCarEvent(private val carId: String?, private val pin: String?, private val eventType: Int, private var callback: CallCarEventCallback?) : AsyncTask<Void, Void, Int>() {

    companion object {
        /**
         * This is the only public constant; the caller uses it as the eventType argument.
         */
        const val EVENT_TYPE_REPRINT = 2
        private const val METHOD_NAME = "CallCarEvent"
        private const val SOAP_ACTION = "http://tempuri.org/CallCarEvent"
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_TICKET_NOT_FOUND = 2
        private const val RESPONSE_SERVER_ERROR = 1
        private val URL = Config.wsdl
    }

    interface CallCarEventCallback {
        fun onCallCarEventSuccess(carId: String)
        fun onCallCarEventPreExecute()
        fun onCallCarEventError(carId: String, errorCode: Int)
        fun onTicketNotFound(carId: String)
    }

    init {
        // The init block runs in the constructor, so this names the creating thread, not the
        // thread that later runs doInBackground.
        Thread.currentThread().name = METHOD_NAME
    }

    /**
     * Lets a caller replace the listener before onPostExecute runs. Passing null keeps the current
     * one instead of clearing it.
     */
    fun updateCallback(newCall: CallCarEventCallback?) {
        if (newCall != null) callback = newCall
    }

    override fun onPreExecute() {
        if (callback != null) callback?.onCallCarEventPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg voids: Void): Int {
        var responseStatus: Int? = -1
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", pin?:CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId())
            request.addProperty("carId", carId)
            request.addProperty("carEventType", eventType)


            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.outputSoapObject = request
            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            // With debug enabled, the ksoap2 transport keeps the raw request and response XML on
            // the transport object.
            androidHttpTransport.debug = true


            androidHttpTransport.call(SOAP_ACTION, envelope)
            val result = envelope.response as SoapObject
            // Read before AddData is fetched. A reply missing either property throws and ends in
            // RESPONSE_SERVER_ERROR.
            var statusAdd: String? = result.getPropertyAsString("Status")

            Log.v(TAG(), "result: $result")

            val addResult = result.getProperty("AddData") as SoapObject

            if (statusAdd == "OK") {
                // Both known outcomes are converted to local codes. For example, a server code
                // that maps to TICKET_NOT_FOUND becomes 2, whatever its own number is.
                val errorcode = addResult.getPropertyAsString("StatusCode")?.toIntOrNull()?:-1
                if (ModelError.getErrorByCode(errorcode) == ModelError.SUCCESS) {
                    responseStatus = 0
                    Log.v(TAG(), "Ticket Success")
                } else if (ModelError.getErrorByCode(errorcode) == ModelError.TICKET_NOT_FOUND) {
                    responseStatus = RESPONSE_TICKET_NOT_FOUND
                    Log.v(TAG(), "TicketNotFound")
                } else {
                    Log.v(TAG(), "else error " + addResult.getPropertyAsString("Status") + " errorcode: " + addResult.getPropertyAsString("StatusCode"))
                    responseStatus = addResult.getPropertyAsString("StatusCode")?.toIntOrNull()?:-1
                }
            } else {
                // When the outer Status is not "OK", the AddData StatusCode is passed through
                // unmapped, or -1 if it is missing or not numeric.
                responseStatus = addResult.getPropertyAsString("StatusCode")?.toIntOrNull()?:-1
                Log.v(TAG(), "else error" + addResult.getPropertyAsString("Status"))
            }

        } catch (e: IOException) {
            // All three failure branches give 1, which onPostExecute sends to the error callback.
            responseStatus = RESPONSE_SERVER_ERROR
            e.printStackTrace()
            Log.v(TAG(), "IOException RESPONSE_SERVER_ERROR")
        } catch (e: XmlPullParserException) {
            responseStatus = RESPONSE_SERVER_ERROR
            e.printStackTrace()
            Log.v(TAG(), "XmlPullParserException RESPONSE_SERVER_ERROR")
        } catch (e: Exception) {
            responseStatus = RESPONSE_SERVER_ERROR
            e.printStackTrace()
            Log.v(TAG(), "Exception RESPONSE_SERVER_ERROR")
        }
        // responseStatus is typed nullable but every branch assigns an Int, so this assertion does
        // not throw.
        return responseStatus!!
    }

    override fun onPostExecute(responseStatus: Int) {
        // Only exactly 0 counts as success and exactly 2 as not found. Every other integer,
        // including -1, goes to the error callback with that value.
        if (responseStatus == RESPONSE_SUCCESS) {
            if (callback != null) callback?.onCallCarEventSuccess(carId?:"")
        } else if (responseStatus == RESPONSE_TICKET_NOT_FOUND) {
            if (callback != null) callback?.onTicketNotFound(carId?:"")
        } else {
            if (callback != null) callback?.onCallCarEventError(carId?:"", responseStatus)
        }
        super.onPostExecute(responseStatus)

    }
}
