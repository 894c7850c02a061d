/*
 * Sends an EmployeeLogOut SOAP request on a background thread and turns the reply into an int code
 * that picks one LogoutCallback method on the UI thread. onPreExecute tells the listener the call
 * is starting. doInBackground sends company identity plus either the given pin or the stored one.
 * On success, onPostExecute marks the employee with the given pin as logged out ("0").
 * updateCallback only accepts a non-null listener, so the result reaches whichever listener was
 * set last.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException

import k2m.koli.CompanyData
import k2m.koli.model.ModelEmployee
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class Logout(private var pin: String?, private var callback: LogoutCallback?) : AsyncTask<Void, Void, Int>() {
    companion object {
        private const val SOAP_ACTION = "http://tempuri.org/EmployeeLogOut"
        private const val METHOD_NAME = "EmployeeLogOut"
        /**
         * Codes 0 to 2 are local results, but doInBackground can also return the server's raw
         * StatusCode, or -1 when it does not parse as an integer.
         */
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
        private const val RESPONSE_INVALID_PIN = 2	//Valid response with invalid password
    }

    /**
     * Read once when the task is constructed, not at execute time.
     */
    private val URL = Config.getWsdl()

    init {
        val thread = Thread.currentThread()
        thread.name = "EmployeeLogOut"
    }

    /**
     * A null argument is ignored, so the previous listener stays in place; this cannot clear the
     * callback.
     */
    fun updateCallback(callback: LogoutCallback?) {
        if (callback != null)
            this.callback = callback
    }

    override fun onPreExecute() {
        if (callback != null)
            callback!!.onLogoutPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("areaId", CompanyData.getAreaId())
            // A null or empty pin falls back to the pin stored in CompanyData.
            if (pin.isNullOrEmpty())
                request.addProperty("pin", CompanyData.getPin())
            else request.addProperty("pin", pin)
            Log.v("Logout", "pin: ****")
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)
            val httpTransportSE = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            Log.v(TAG(), "request: ${request.name}")
            httpTransportSE.call(SOAP_ACTION, envelope)
            // A failed cast here lands in the generic Exception handler and yields
            // RESPONSE_SERVER_ERROR.
            val result = envelope.response as SoapObject
            Log.v(TAG(), "result: $result")
            val status = result.getPropertyAsString("Status")
            val addData = result.getProperty("AddData") as SoapObject

            // With Status "OK", a StatusCode mapping to SUCCESS gives 0, and one mapping to
            // INCORRECT_PASSWORD or EMPLOYEE_NOT_FOUND gives 2; any other code is passed through.
            // A non-OK status always passes the code through, e.g. StatusCode "abc" gives -1.
            return if (status == "OK") {
                if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    RESPONSE_SUCCESS
                } else if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1) == ModelError.INCORRECT_PASSWORD ||
                        ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1) == ModelError.EMPLOYEE_NOT_FOUND) {
                    RESPONSE_INVALID_PIN
                } else {
                    addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
                }
            } else {
                addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only after one of the handlers above has printed the exception.
        return RESPONSE_SERVER_ERROR
    }

    override fun onPostExecute(result: Int) {

        if (result == RESPONSE_SUCCESS) {
            Log.v("Logout", "success")
            // Only an explicitly passed pin updates a local employee; when the stored pin was sent
            // instead, no ModelEmployee is changed.
            if (pin != null) {
                val employee: ModelEmployee? = ModelEmployee.findEmpByPin(pin)
                employee?.isLoggedIn = "0"
            }

            callback?.onLogoutSuccess()
        } else {
            // Every result other than success or an invalid pin, including RESPONSE_SERVER_ERROR,
            // goes to onLogoutFailure with the raw code.
            if (result == RESPONSE_INVALID_PIN && callback != null) {
                callback?.onLogoutInvalidPin()
            } else {
                callback?.onLogoutFailure(result)
                Log.v(TAG(), "failure result:$result")
            }
        }
        super.onPostExecute(result)
    }

    interface LogoutCallback {
        fun onLogoutPreExecute()
        fun onLogoutSuccess()
        fun onLogoutFailure(errorCode: Int)
        fun onLogoutInvalidPin()
    }
}
