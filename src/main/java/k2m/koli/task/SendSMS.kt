/*
 * Sends one direct SMS request for a single car to a SOAP web service on a background thread and
 * reports the outcome through SendSMSCallback. onPreExecute notifies the callback first.
 * doInBackground builds and sends the request and reduces the reply to an Int. onPostExecute then
 * turns that Int into a success or error callback on the UI thread. As an AsyncTask, each instance
 * can be executed only once.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.text.TextUtils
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

class SendSMS : AsyncTask<Void, Void, Int> {

    private val URL = Config.getWsdl()
    /**
     * Nullable, so every callback call goes through a safe call and a null callback silently drops
     * the result.
     */
    private var callback: SendSMSCallback?
    private var carId: Long? = null
    private var pin: String? = null
    private var message: String = ""
    private var methodType: String = ""

    constructor(callback: SendSMSCallback, carId: Long?, message: String, methodType: String) {
        this.callback = callback
        this.carId = carId
        this.message = message
        this.methodType = methodType
        // The constructor runs on the caller's thread, so this renames that thread, not the worker
        // that later runs doInBackground.
        Thread.currentThread().name = METHOD_NAME
    }

    /**
     * Adds an explicit PIN on top of the first constructor; doInBackground decides between it and
     * the stored PIN.
     */
    constructor(
        callback: SendSMSCallback,
        carId: Long?,
        message: String,
        methodType: String,
        pin: String?
    ) : this(callback, carId, message, methodType) {
        this.pin = pin
    }

    override fun onPreExecute() {
        callback?.onSendSMSPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("carId", carId)
            // fall back to the stored PIN when none or an empty one was given
            request.addProperty("pin", if (pin != null && pin?.length != 0) pin else CompanyData.getPin())
            request.addProperty("methodType", methodType)
            request.addProperty("message", message)
            request.addProperty("areaId", CompanyData.getAreaId())
            // TextUtils.isEmpty is true for null or empty, the same test as the pin field above,
            // so pin and employeeId are always derived from one PIN.
            request.addProperty("employeeId", CompanyData.getEmployeeIdByPin(if (TextUtils.isEmpty(pin)) CompanyData.getPin() else pin))

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            // debug must be on for responseDump to hold the raw reply that is logged below.
            androidHttpTransport.debug = true

            androidHttpTransport.call(SOAP_ACTION, envelope)

            Log.v(TAG(), "response:" + androidHttpTransport.responseDump)

            // A null body, or one that is not a SoapObject, makes these casts throw; the
            // RuntimeException catch then turns that into RESPONSE_SERVER_ERROR.
            val response = envelope.response as SoapObject
            val status = response.getPropertyAsString("Status")
            val addData = response.getProperty("AddData") as SoapObject

            // Status OK plus a StatusCode that ModelError maps to SUCCESS gives RESPONSE_SUCCESS
            // (0). Otherwise the raw code is returned, so "12" gives 12 and a non-numeric "x"
            // gives -1.
            return if (status == "OK")
                if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull()
                        ?: -1) == ModelError.SUCCESS
                )
                    RESPONSE_SUCCESS
                else
                    addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
            else
                addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1

        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only after a caught exception; this value 1 looks the same to onPostExecute as a
        // server StatusCode of 1.
        return RESPONSE_SERVER_ERROR
    }

    override fun onPostExecute(result: Int) {
        // Only 0 counts as success, so -1, 1 and every server code go to onSendSMSServerError.
        if (result == RESPONSE_SUCCESS) {
            callback?.onSendSMSSuccess()
        } else {
            callback?.onSendSMSServerError(result)
        }

        super.onPostExecute(result)
    }

    inner class SendSMSResponse {
        var requested: String? = null
        var parked: String? = null
        var checkIn: String? = null
        var checkOut: String? = null
        var lateReturn: String? = null
    }

    interface SendSMSCallback {

        fun onSendSMSPreExecute()

        fun onSendSMSServerError(errorCode: Int)

        fun onSendSMSSuccess()
    }

    companion object {

        private const val METHOD_NAME = "SendDirectSms"
        private const val SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
    }
}
