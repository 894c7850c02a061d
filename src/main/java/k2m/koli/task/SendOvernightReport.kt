/*
 * Asks the SOAP service to send the overnight report to one email address on a background thread
 * and reports back through SendOvernightReportCallback. onPreExecute notifies the callback first,
 * doInBackground builds the request, calls the service and turns Status and AddData.StatusCode
 * into a ModelError, and onPostExecute calls the success or error method on the main thread. No
 * reply data besides the status code is kept.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.TAG
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class SendOvernightReport(private val email: String, private val callback: SendOvernightReportCallback?) : AsyncTask<Void, Void, ModelError>() {

    companion object {
        private var METHOD_NAME = "SendOvernightReport"
        private var SOAP_ACTION = "http://tempuri.org/SendOvernightReport"

        /**
         * Runs after the initializers above and rebuilds SOAP_ACTION from METHOD_NAME, so the
         * action stays the namespace followed by the method name.
         */
        init {
            METHOD_NAME = "SendOvernightReport"
            SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"
        }
    }

    /**
     * Runs on the main thread before doInBackground, so the caller hears of the request before any
     * network work starts.
     */
    override fun onPreExecute() {
        callback?.onSendOvernightReportPreExecute()
        super.onPreExecute()
    }

    /**
     * SUCCESS only for Status OK with a StatusCode that maps to SUCCESS, the mapped error for
     * other codes, and CONNECTION_ERROR when an exception is thrown.
     */
    override fun doInBackground(vararg params: Void?): ModelError {

        try {
            val soapObject = SoapObject("http://tempuri.org/", METHOD_NAME)

            soapObject.addProperty("locationGuid", CompanyData.getlocGUID())
            soapObject.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            soapObject.addProperty("deviceId", CompanyData.getDeviceId())
            soapObject.addProperty("areaId", CompanyData.getAreaId())

            // The address goes inside an emails element as a single string child, the shape a .NET
            // service reads as a one-entry string array.
            val emails = SoapObject("http://tempuri.org/", "emails")
            emails.addProperty("string", email)
            soapObject.addSoapObject(emails)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(soapObject)
            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())
            androidHttpTransport.debug = true

            try {
                androidHttpTransport.call(SOAP_ACTION, envelope)
                Log.v(TAG(this), "response:" + androidHttpTransport.responseDump)
                // A reply body that is not a SoapObject throws ClassCastException here, which the
                // inner catch logs.
                val soapResponse = envelope.response as SoapObject
                val status = soapResponse.getPropertyAsString("Status")
                val addData = soapResponse.getProperty("AddData") as SoapObject
                return if (status == "OK") {
                    val result = addData.getPropertyAsString("StatusCode")
                    // A non-numeric StatusCode is passed to getErrorByCode as -1.
                    if (ModelError.getErrorByCode(result.toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                        ModelError.SUCCESS
                    } else {
                        ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
                    }
                } else {
                    ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
                }
            } catch (e: IOException) {
                // Only logged; execution continues to the final CONNECTION_ERROR return.
                e.printStackTrace()
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: IOException) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        }

        // Reached only when an inner handler caught an exception.
        return ModelError.CONNECTION_ERROR
    }

    /**
     * Runs on the main thread; with no callback the result is dropped.
     */
    override fun onPostExecute(result: ModelError) {
        if (result == ModelError.SUCCESS) {
            callback?.onSendOvernightReportSuccess()
        } else {
            callback?.onSendOvernightReportError(result)
        }
        super.onPostExecute(result)
    }

    /**
     * The error method receives the mapped ModelError, which includes CONNECTION_ERROR for
     * exceptions.
     */
    interface SendOvernightReportCallback {
        fun onSendOvernightReportPreExecute()

        fun onSendOvernightReportSuccess()

        fun onSendOvernightReportError(error: ModelError?)
    }

}
