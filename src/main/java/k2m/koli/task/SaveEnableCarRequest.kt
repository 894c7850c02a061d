/*
 * Sends an on/off flag for car requests to the SOAP service and, on success, stores the two
 * request counts returned by the server into CompanyData. The flow mirrors the note task. The
 * callback is notified on the UI thread first, then the request is built from CompanyData session
 * values plus the flag, and the reply is reduced to an Int where 0 means success. onPostExecute
 * reports success with the flag turned into a Boolean, or passes the code to the error callback.
 * The CompanyData writes happen on the background thread, before onPostExecute runs.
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
 * enableCarRequest is sent as isEnabled. onPostExecute treats only the value 1 as enabled, so 0 or
 * 2 both report false.
 */
class SaveEnableCarRequest(private val callback: SaveEnableCarRequestCallback, private val enableCarRequest: Int) :
    AsyncTask<Void?, Void, Int>() {

    private val URL = Config.wsdl
    /**
     * Returned for every exception caught in doInBackground, including a failed count parse.
     */
    private val RESPONSE_SERVER_ERROR = 1
    private var RESPONSE_SUCCESS = 0

    init {
        val t = Thread.currentThread()
        t.name = "SaveEnableCarRequest"
    }

    override fun onPreExecute() {
        callback.onSaveEnableCarRequestPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER")
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            // The flag is sent as a plain Int, not a Boolean.
            request.addProperty("isEnabled", enableCarRequest)
            request.addProperty("areaId", CompanyData.getAreaId())

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val ht = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            ht.debug = true
            ht.call(SOAP_ACTION, envelope)

            Log.v(TAG(this), "response:" + ht.responseDump)

            val response = envelope.response as SoapObject
            val status = response.getPropertyAsString("Status")
            val addData = response.getProperty("AddData") as SoapObject

            return if (status == "OK") {
                if (ModelError.getErrorByCode(
                        addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
                    ) == ModelError.SUCCESS
                ) {
                    // Each count has three cases. A missing property gives 0. A present but null
                    // property gives the fixed fallback (7 here, 3 for the on count). Any other
                    // value is parsed, so "5" gives 5. A non-numeric value throws
                    // NumberFormatException, which is caught below as RESPONSE_SERVER_ERROR; in
                    // that case neither count is stored, because the setters run later.
                    val offCarRequestCount: Int =
                        if (addData.hasProperty("OffCarRequestCount")) {
                            val offCarRequest: Any? = addData.getProperty("OffCarRequestCount")
                            if (offCarRequest == null) 7 else Integer.parseInt(addData.getPropertySafelyAsString("OffCarRequestCount"))
                        } else 0

                    val onCarRequestCount: Int =
                        if (addData.hasProperty("OnCarRequestCount")) {
                            val onCarRequest: Any? = addData.getProperty("OnCarRequestCount")
                            if (onCarRequest == null) 3 else Integer.parseInt(addData.getPropertySafelyAsString("OnCarRequestCount"))
                        } else 0

                    // Both counts are written only in the success branch, before RESPONSE_SUCCESS
                    // is returned, so a failed save leaves the previous counts in place.
                    CompanyData.setOffCarRequestCount(offCarRequestCount)
                    CompanyData.setOnCarRequestCount(onCarRequestCount)

                    RESPONSE_SUCCESS
                } else {
                    // The status is OK but the code is not SUCCESS: the raw code goes to the error
                    // callback, with -1 for non-numeric codes.
                    addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
                }
            } else {
                // For a non-OK status, the raw StatusCode is returned rather than a fixed error
                // value.
                addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }
    }

    /**
     * The Boolean passed on success comes from the constructor argument, not from the server
     * reply.
     */
    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            callback.onSaveEnableCarRequestSuccess(enableCarRequest == 1)
        } else {
            callback.onSaveEnableCarRequestServerError(result)
        }
        super.onPostExecute(result)
    }


    interface SaveEnableCarRequestCallback {
        fun onSaveEnableCarRequestPreExecute()
        fun onSaveEnableCarRequestSuccess(enabled: Boolean)
        fun onSaveEnableCarRequestServerError(errorCode: Int)
    }

    companion object {
        private const val SOAP_ACTION = "http://tempuri.org/SaveEnableCarRequest"
        private const val METHOD_NAME = "SaveEnableCarRequest"
    }
}
