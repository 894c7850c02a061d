/*
 * Sends one direct SMS request covering a list of cars to the SOAP web service in the background,
 * reporting through SendSMS.SendSMSCallback. The request carries the same credential, PIN and area
 * fields as the single-car task. It nests the car ids in a carIds element and sends no methodType.
 * onPreExecute notifies the callback, doInBackground reduces the reply to an Int, and
 * onPostExecute maps 0 to success and any other value to an error callback.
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

class SendSMSForCars : AsyncTask<Void, Void, Int> {

    private val URL = Config.getWsdl()
    /**
     * Typed with SendSMS's callback interface, so one listener can serve both SMS tasks.
     */
    private var callback: SendSMS.SendSMSCallback? = null
    private var carIdList: MutableList<String> = ArrayList()
    private var pin: String? = null
    private var message: String? = null

    constructor(callback: SendSMS.SendSMSCallback?, carIds: List<String>, message: String?) {
        this.callback = callback
        // Copies the ids into a fresh list so later changes to the caller's list do not alter what
        // gets sent.
        this.carIdList = ArrayList()
        this.carIdList.addAll(carIds)
        this.message = message
        // Renames the thread constructing the task, not the background worker.
        Thread.currentThread().name = METHOD_NAME
    }

    /**
     * Adds an explicit PIN; a null or empty one falls back to the stored PIN in doInBackground.
     */
    constructor(
        callback: SendSMS.SendSMSCallback?,
        carIds: List<String>,
        message: String,
        pin: String?
    ) : this(callback, carIds, message) {
        this.pin = pin
    }

    override fun onPreExecute() {
        callback?.let { callback?.onSendSMSPreExecute() }
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        try {
            val passwd = "YOUR_SERVICE_PASSWORD"
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("passwd", passwd)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("deviceId", CompanyData.getDeviceId())
            // fall back to the stored PIN when none or an empty one was given
            request.addProperty("pin", if (pin != null && pin?.length != 0) pin else CompanyData.getPin())
            request.addProperty("message", message)
            request.addProperty("areaId", CompanyData.getAreaId())
            // Same emptiness test as the pin field, so employeeId is looked up from whichever PIN
            // was sent.
            request.addProperty("employeeId", CompanyData.getEmployeeIdByPin(if (TextUtils.isEmpty(pin)) CompanyData.getPin() else pin))

            // Each id becomes a child named long inside carIds, in list order. For ["5", "9"] the
            // request holds two long children, and an empty list sends an empty carIds element.
            val carIdsObject = SoapObject("http://tempuri.org/", "carIds")
            for (carId in carIdList) {
                carIdsObject.addProperty("long", carId)
            }

            // Appended after the scalar properties, so carIds ends up as the last child of the
            // request.
            request.addSoapObject(carIdsObject)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            // Needed so responseDump holds the raw reply logged below.
            androidHttpTransport.debug = true

            androidHttpTransport.call(SOAP_ACTION, envelope)

            Log.v(TAG(), "response:" + androidHttpTransport.responseDump)

            // A null or non-SoapObject body makes the casts throw, which ends in
            // RESPONSE_SERVER_ERROR.
            val response = envelope.response as SoapObject

            val status = response.getPropertyAsString("Status")
            val addData = response.getProperty("AddData") as SoapObject

            // Status OK with a code ModelError maps to SUCCESS returns 0. Any other reply returns
            // its StatusCode, so "4" gives 4 and an unparseable code gives -1.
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

        // Only caught exceptions reach here, and the 1 is indistinguishable from a server code of
        // 1.
        return RESPONSE_SERVER_ERROR
    }

    override fun onPostExecute(result: Int) {
        // Any value except 0, including -1, is passed to onSendSMSServerError.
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

        private const val METHOD_NAME = "SendDirectSmsForCars"
        private const val SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
    }
}
