/*
 * Marks a car as ready through the SOAP CarReady call and, when the network fails, stores the
 * request locally for later sending. doInBackground collapses the reply into one Int: a private
 * negative code for success, server error or timeout, or else the server's own StatusCode.
 * onPostExecute dispatches on that value. On timeout it saves a ModelCarReady record and then a
 * ModelOfflineRequest that points to it, both through DatabaseHelper with the callback's context,
 * before notifying the listener. A null carId reaches every callback as an empty string.
 */
package k2m.koli.task

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import java.io.IOException

import k2m.koli.CompanyData
import k2m.koli.model.ModelCarReady
import k2m.koli.model.ModelError
import k2m.koli.model.ModelOfflineRequest
import k2m.koli.utils.Config
import k2m.koli.utils.DatabaseHelper
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class CarReady(private val carId: String?, callback: CarReadyCallback?) : AsyncTask<Void, Void, Int>() {

    private var callback: CarReadyCallback? = callback

    init {
        Thread.currentThread().name = METHOD_NAME
    }

    /**
     * A null argument is ignored and the current listener is kept.
     */
    fun updateCallback(callback: CarReadyCallback?) {
        if (callback != null) {
            this.callback = callback
        }
    }

    override fun onPreExecute() {
        callback?.onCarReadyPreExecute(carId ?: "")
        super.onPreExecute()
    }

    /**
     * Example results: Status "OK" with a StatusCode that getErrorByCode maps to SUCCESS gives
     * RESPONSE_SUCCESS; a StatusCode "7" that maps elsewhere returns 7; a missing or non-numeric
     * StatusCode returns -1.
     */
    override fun doInBackground(vararg params: Void?): Int {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME).apply {
                addProperty("locationGuid", CompanyData.getlocGUID())
                addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER")
                addProperty("deviceId", CompanyData.getDeviceId())
                addProperty("pin", CompanyData.getPin())
                addProperty("carId", carId)
            }
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
                dotNet = true
                setOutputSoapObject(request)
            }
            val transport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            transport.call(SOAP_ACTION, envelope)
            val response = envelope.response as SoapObject
            val result = response.getPropertyAsString("Status")

            Log.v(TAG(), "response: $response")
            // Read before Status is checked, so a reply whose AddData is missing or not an object
            // throws, lands in the generic catch and yields RESPONSE_SERVER_ERROR.
            val addData = response.getProperty("AddData") as SoapObject

            return if (result == "OK") {
                val statusCode = addData.getPropertyAsString("StatusCode")
                // A missing or non-numeric StatusCode is looked up as -1.
                if (ModelError.getErrorByCode(statusCode?.toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    Log.v(TAG(), "Status " + addData.getPropertyAsString("Status") + " StatusCode: " + addData.getPropertyAsString("StatusCode"))
                    RESPONSE_SUCCESS
                } else {
                    Log.v(TAG(), "Status " + addData.getPropertyAsString("Status") + " StatusCode: " + addData.getPropertyAsString("StatusCode"))
                    // The server's code is passed through unchanged so the listener receives it as
                    // errorCode.
                    addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                }
            } else {
                // A non-"OK" Status still takes its code from AddData rather than a fixed value.
                Log.v(TAG(), "Status " + addData.getPropertyAsString("Status") + " StatusCode: " + addData.getPropertyAsString("StatusCode"))
                addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
            }

        } catch (io: IOException) {
            io.printStackTrace()
            // Network failure is treated as a timeout so the request is queued offline
            return RESPONSE_SERVER_TIMEOUT
        } catch (xml: XmlPullParserException) {
            // Parse errors and any other exception fall through to RESPONSE_SERVER_ERROR and are
            // not queued offline.
            xml.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return RESPONSE_SERVER_ERROR
    }

    override fun onPostExecute(result: Int) {
        when (result) {
            RESPONSE_SUCCESS -> {
                Log.v(TAG(), "CarReady onCarReadySuccess")
                callback?.onCarReadySuccess(carId ?: "")
            }
            RESPONSE_SERVER_TIMEOUT -> {
                // Save request to local database
                val model = ModelCarReady().apply {
                    // A null or non-numeric carId is stored as -1.
                    carId = this@CarReady.carId?.toLongOrNull() ?: -1
                    empPin = CompanyData.getPin()
                }
                val offline = ModelOfflineRequest().apply {
                    carId = this@CarReady.carId?.toLongOrNull() ?: -1
                    // carGuid is set only when CompanyData knows the car; otherwise it keeps its
                    // default.
                    CompanyData.getCarById(this@CarReady.carId)?.let { carGuid = it.guid }
                    requestType = ModelOfflineRequest.RequestType.CAR_READY
                    requestId = DatabaseHelper.getInstance(callback?.context).saveCarReady(model)
                }
                DatabaseHelper.getInstance(callback?.context).saveOfflineRequest(offline)
                callback?.onCarReadyTimeout(carId ?: "")
            }
            else -> {
                Log.v(TAG(), "CarReady onCarReadyServerError")
                // result here is a server StatusCode, -1 or RESPONSE_SERVER_ERROR.
                callback?.onCarReadyServerError(carId ?: "", result)
            }
        }
        super.onPostExecute(result)
    }

    interface CarReadyCallback {
        /**
         * Supplies the context used to reach DatabaseHelper when a request is queued offline.
         */
        val context: Context?

        fun onCarReadyPreExecute(carId: String)

        fun onCarReadySuccess(carId: String)

        fun onCarReadyServerError(carId: String, errorCode: Int)

        fun onCarReadyTimeout(carId: String)
    }

    companion object {

        const val SOAP_ACTION = "http://tempuri.org/CarReady"
        /**
         * Evaluated once, when the companion is initialised, and shared by every task.
         */
        private val URL = Config.getWsdl()
        private const val METHOD_NAME = "CarReady"

        // Below -1 (a missing StatusCode), so a code the server sends, such as 0, 1 or 2, is never
        // taken for one of these outcomes.
        private const val RESPONSE_SUCCESS = -2
        private const val RESPONSE_SERVER_ERROR = -3
        private const val RESPONSE_SERVER_TIMEOUT = -4
    }

}
