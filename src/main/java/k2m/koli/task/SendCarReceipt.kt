/*
 * Calls the SendCarReceipt SOAP method on a background thread, with the location, device, car id
 * and e-mail taken from CarData, and reports an integer result through a callback. A result of 0
 * means success and 2 means the call or parsing threw. Any other value is the server's StatusCode,
 * or -1 when that code is not a number.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException

import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.TAG
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

internal class SendCarReceipt(
    internal var callback: SendCarReceiptCallback?,
    private val carData: CarData
) : AsyncTask<Void, Void, Int>() {

    /**
     * This is read once, when the task is constructed, so a later change to the configured WSDL
     * does not reach this instance.
     */
    private val URL = Config.getWsdl()

    interface SendCarReceiptCallback {
        fun onSendCarReceiptSuccess()
        fun onSendCarReceiptError(error: Int)
        fun onSendCarReceiptPreExecute()
    }

    override fun onPreExecute() {
        if (callback != null) {
            callback!!.onSendCarReceiptPreExecute()
        }
        super.onPreExecute()
    }

    /**
     * Makes one blocking call and reduces the reply or any failure to a plain Int that
     * onPostExecute compares with RESPONSE_SUCCESS.
     */
    override fun doInBackground(vararg params: Void): Int? {
        try {
            // Request
            val request = SoapObject(NAMESPACE, METHOD_NAME)

            // Properties
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("carId", carData.getId())
            request.addProperty("email", carData.getEmail())

            // Envelope
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet =
                true // <-- because we are using a web service from a .NET server
            envelope.setOutputSoapObject(request)

            //  Transport
            val transport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            transport.debug = true
            transport.call(SOAP_ACTION, envelope)

            // Debug response
            Log.v(TAG(this@SendCarReceipt), "response: " + transport.responseDump)

            val bodyIn = envelope.response as SoapObject
            val addData = bodyIn.getProperty("AddData") as SoapObject

            // Only a StatusCode that ModelError maps to SUCCESS becomes 0. Any other numeric code
            // is returned as its own number, and a non-numeric one such as "abc" returns -1,
            // whether or not Status is OK.
            if (bodyIn.getPropertyAsString("Status") == "OK") {
                // We can move forward
                return if (ModelError.getErrorByCode(
                        addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1) === ModelError.SUCCESS) {
                    RESPONSE_SUCCESS
                } else {
                    return addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1

                }
            } else {
                return addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
            }
        } catch (e: IOException) {
            // Every exception becomes RESPONSE_SERVER_ERROR (2), so the error handler cannot tell
            // network, parsing and other failures apart.
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }
    }

    /**
     * Only 0 calls the success handler. Every other value, including -1 and 2, is passed to the
     * error handler as it is.
     */
    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            if (callback != null) {
                callback!!.onSendCarReceiptSuccess()
            }
        } else {
            if (callback != null) {
                callback!!.onSendCarReceiptError(result)
            }
        }
        super.onPostExecute(result)
    }

    companion object {

        private val NAMESPACE = "http://tempuri.org/"
        private val METHOD_NAME = "SendCarReceipt"
        private val SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME

        /**
         * These values share one integer range with the raw StatusCode numbers that doInBackground
         * passes through.
         */
        private val RESPONSE_SUCCESS = 0
        private val RESPONSE_SERVER_ERROR = 2
    }
}
