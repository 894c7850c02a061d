/*
 * Sends a repark request for one car through the SOAP CarRepark3 call, optionally naming an
 * employee, and on success updates the cached car in CompanyData. doInBackground collapses the
 * reply into one Int: success, ticket-not-found or server-error codes, or the server's StatusCode
 * otherwise. onPostExecute dispatches that value to one of three listener methods. Every listener
 * call is null-checked, so a task without a callback still runs and updates the cached car.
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

class CarRepark(carId: Long, callback: CarReparkCallback?) : AsyncTask<Void, Void, Int>() {

    /**
     * Read from Config each time a task is constructed.
     */
    private val URL = Config.getWsdl()

    private var carId: Long = 0
    /**
     * Stays 0 unless the secondary constructor is used; 0 means no employee is sent.
     */
    private var employeeId: Long = 0
    private var callback: CarReparkCallback? = null

    /**
     * Runs for both constructors; the secondary one sets employeeId after this block.
     */
    init {
        Thread.currentThread().name = "CarRepark3"

        this.carId = carId
        this.callback = callback
    }

    /**
     * Delegates to the primary constructor first, so carId and callback are set before employeeId.
     */
    constructor(carId: Long, callback: CarReparkCallback?, employeeId: Long) : this(carId, callback) {
        this.employeeId = employeeId
    }

    /**
     * A null argument is ignored and the current listener is kept.
     */
    fun updateCallback(callback: CarReparkCallback?) {
        if (callback != null) this.callback = callback
    }

    override fun onPreExecute() {
        if (callback != null) callback!!.onCarReparkPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("carId", carId)
            request.addProperty("areaId", CompanyData.getAreaId())
            // Only a positive id is sent; 0 or a negative value sends null.
            request.addProperty("employeeId", if (employeeId > 0) employeeId else null)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val transport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            transport.debug = true
            transport.call(SOAP_ACTION, envelope)

            val result = envelope.response as SoapObject

            val resultString = result.getPropertyAsString("Status")
            Log.v(TAG(), "result: $result")
            // Read before Status is checked, so a reply whose AddData is missing or not an object
            // throws and ends as RESPONSE_SERVER_ERROR.
            val addData = result.getProperty("AddData") as SoapObject

            return if (resultString == "OK") {
                // Example: Status "OK" with a StatusCode mapped to SUCCESS gives RESPONSE_SUCCESS;
                // one mapped to TICKET_NOT_FOUND gives RESPONSE_TICKET_NOT_FOUND; any other code,
                // such as "7", returns 7, and a missing or non-numeric code returns -1.
                if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    Log.v(TAG(), "Ticket Success")
                    RESPONSE_SUCCESS
                } else if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1) == ModelError.TICKET_NOT_FOUND) {
                    Log.v(TAG(), "TicketNotFound")
                    RESPONSE_TICKET_NOT_FOUND
                } else {
                    Log.v(TAG(), "else error " + addData.getPropertyAsString("Status") + " errorcode: " + addData.getPropertyAsString("StatusCode"))
                    addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                }
            } else {
                Log.v(TAG(), "else error" + addData.getPropertyAsString("Status"))
                // A non-"OK" Status skips the ticket checks and returns the raw code.
                addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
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
            Log.v(TAG(), "Exception RESPONSE_SERVER_ERROR")
            return RESPONSE_SERVER_ERROR
        }
    }

    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            try {
                // Updates the locally cached car; any exception here, such as the car not being
                // cached, is swallowed so the success callback below still fires.
                val car = CompanyData.getCarById(carId.toString())
                car.setvALDictCarStatusId("2")
                car.ticketState = 5

                Log.v(TAG(), "car repark " + car.id)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (callback != null) callback!!.onCarReparkSuccess(carId)
        } else if (result == RESPONSE_TICKET_NOT_FOUND) {
            if (callback != null) callback!!.onTicketNotFound(carId)
        } else {
            // errorCode is the server's StatusCode, -1 or RESPONSE_SERVER_ERROR.
            if (callback != null) callback!!.onCarReparkServerError(carId, result)
        }
        super.onPostExecute(result)
    }

    interface CarReparkCallback {
        fun onCarReparkPreExecute()

        fun onCarReparkSuccess(carId: Long)

        fun onCarReparkServerError(carId: Long, errorCode: Int)

        fun onTicketNotFound(carId: Long)
    }

    companion object {

        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
        private const val RESPONSE_TICKET_NOT_FOUND = 2

        /**
         * Also used as the service method name in the request.
         */
        private const val METHOD_NAME = "CarRepark3"
        private const val SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME
    }
}
