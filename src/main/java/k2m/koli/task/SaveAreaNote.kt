/*
 * Sends a note for the current area to a SOAP web service and reports the outcome through a
 * callback. AsyncTask first runs onPreExecute on the UI thread to notify the callback.
 * doInBackground then builds the request from the note and session values read from CompanyData,
 * posts it, and reduces the reply to an Int code. onPostExecute turns that code into a callback on
 * the UI thread: zero means success, and any other value goes unchanged to the error callback.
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
 * The note text is fixed at construction, and an AsyncTask instance can be executed only once, so
 * each save needs a new instance.
 */
class SaveAreaNote(private val callback: SaveAreaNoteCallback, private val message: String) :
    AsyncTask<Void?, Void, Int>() {

    private val URL: String = Config.wsdl
    /**
     * Returned for every exception caught in doInBackground, so onPostExecute routes it to the
     * error callback like any non-zero server code.
     */
    private val RESPONSE_SERVER_ERROR = 1
    private var RESPONSE_SUCCESS = 0

    /**
     * The init block runs during construction, so the name is given to the thread that creates the
     * task.
     */
    init {
        val t = Thread.currentThread()
        t.name = "SaveAreaNote"
    }

    override fun onPreExecute() {
        callback.onSaveAreaNotePreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER")
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("note", message)
            request.addProperty("areaId", CompanyData.getAreaId())

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // With dotNet set, ksoap2 writes parameters in the namespace-qualified form that
            // ASP.NET SOAP services expect.
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val ht = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            // Debug mode keeps the raw exchange, which is what makes responseDump available for
            // the log line below.
            ht.debug = true
            ht.call(SOAP_ACTION, envelope)

            Log.v(TAG(this), "response:" + ht.responseDump)

            // A reply without a complex AddData, or a missing property, throws a RuntimeException
            // such as ClassCastException, which is caught below and reported as
            // RESPONSE_SERVER_ERROR.
            val response = envelope.response as SoapObject
            val status = response.getPropertyAsString("Status")
            val addData = response.getProperty("AddData") as SoapObject

            // In the OK branch, only a code that ModelError maps to SUCCESS becomes 0. Otherwise
            // the raw code is returned: Status "FAIL" with StatusCode "12" yields 12, which
            // becomes onSaveAreaNoteServerError(12), and a non-numeric code becomes -1.
            return if (status == "OK") {
                if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    RESPONSE_SUCCESS
                } else {
                    addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
                }
            } else {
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
     * Runs on the UI thread with the value returned by doInBackground.
     */
    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            callback.onSaveAreaNoteSuccess()
        } else {
            callback.onSaveAreaNoteServerError(result)
        }
        super.onPostExecute(result)
    }

    interface SaveAreaNoteCallback {
        fun onSaveAreaNotePreExecute()
        fun onSaveAreaNoteSuccess()
        fun onSaveAreaNoteServerError(errorCode: Int)
    }

    companion object {
        private const val SOAP_ACTION = "http://tempuri.org/SaveAreaNote"
        private const val METHOD_NAME = "SaveAreaNote"
    }
}
