/*
 * Asks the server, in the background, to clock out every logged-in employee for the device's area,
 * and reports the outcome through a callback. onPreExecute notifies the callback; doInBackground
 * sends the SOAP request and reduces the reply to an integer StatusCode, or -1 on any problem.
 * onPostExecute counts only a code of 2000 as success and otherwise passes on the last caught
 * exception, which is null when the server answered with a failure code.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException

import k2m.koli.CompanyData
import k2m.koli.utils.Config
import k2m.koli.utils.TAG
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class ClockOutAllLoggedEmployee(private var callback: ClockOutAllLoggedEmployeeCallback?): AsyncTask<Void, Void, Int>() {
    private val URL = Config.getWsdl()
    /**
     * Set only when doInBackground catches an exception; onPostExecute reads it afterward.
     */
    private var e: Exception? = null

    companion object {
        private const val METHOD_NAME = "ClockOutAllLoggedEmployee"
        private const val SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"
    }

    init {
        // Renames the thread that creates the task, not the background worker thread.
        Thread.currentThread().name = METHOD_NAME
    }

    /**
     * Null is ignored, so the current callback stays in place.
     */
    fun updateCallback(callback: ClockOutAllLoggedEmployeeCallback?) {
        if (callback != null) {
            Log.v(TAG(), "update callback")
            this.callback = callback
        }
    }

    override fun onPreExecute() {
        callback?.onClockOutAllLoggedEmployeePreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void): Int {
        return try {
            //Create request
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_WS_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId())
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)
            val aht = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            // Debug mode keeps the raw reply so that responseDump can be logged below.
            aht.debug = true
            aht.call(SOAP_ACTION,envelope)
            val response = envelope.response as SoapObject
            Log.v(TAG(),"response: " + aht.responseDump.toString())
            // A Status other than "OK" gives -1 without reading AddData.
            return if(response.getPropertyAsString("Status") == "OK"){
                val addData = response.getProperty("AddData") as SoapObject
                val status = addData.getPropertyAsString("StatusCode")
                // A StatusCode that is not an integer also gives -1.
                status?.toIntOrNull() ?: -1
            }else{
                -1
            }
        } catch (e1: IOException) {
            e1.printStackTrace()
            e = e1
            -1
        } catch (e1: XmlPullParserException) {
            e1.printStackTrace()
            e = e1
            -1
        } catch (e1: Exception) {
            e1.printStackTrace()
            e = e1
            -1
        }
    }

    override fun onPostExecute(result: Int) {
        // Only exactly 2000 counts as success; -1 and every other server code take the failure
        // path.
        if (result == 2000) {
            callback?.onClockOutAllLoggedEmployeeSuccess()
        } else {
            // The exception is null when the server answered but did not return 2000.
            callback?.onClockOutAllLoggedEmployeeFailure(e)
        }
        super.onPostExecute(result)
    }

    interface ClockOutAllLoggedEmployeeCallback {
        fun onClockOutAllLoggedEmployeePreExecute()

        fun onClockOutAllLoggedEmployeeSuccess()

        fun onClockOutAllLoggedEmployeeFailure(result: Exception?)

        fun onClockOutAllLoggedEmployeeCancelled()
    }
}
