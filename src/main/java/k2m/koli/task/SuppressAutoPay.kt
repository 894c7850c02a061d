/*
 * Sends one SuppressAutoPay SOAP request for an employee and reports the outcome to an optional
 * callback. onPreExecute notifies the callback on the UI thread. doInBackground builds the request
 * from CompanyData and the constructor values, calls the service and maps the reply to a
 * ModelError, which onPostExecute routes to success or error. Caught exceptions, OutOfMemoryError
 * and a non-OK Status all become CONNECTION_ERROR.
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

import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

/**
 * activateSuppress defaults to false, which is sent as active = 0; with a null callback the task
 * runs without notifying anyone.
 */
class SuppressAutoPay(private val employeeId: Long, private val activateSuppress: Boolean = false, private val callback: SuppressAutoPayCallback?) : AsyncTask<Void, Void, ModelError>() {

    override fun onPreExecute() {
        callback?.onSuppressAutoPayPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): ModelError {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("areaId", CompanyData.getAreaId())
            request.addProperty("employeeId", employeeId)
            request.addProperty("active", if(activateSuppress) 1 else 0)

            val envelope = SoapSerializationEnvelope(SoapSerializationEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())
            // debug keeps the raw exchange, so the responseDump logged below has content.
            androidHttpTransport.debug = true

            androidHttpTransport.call(SOAP_ACTION, envelope)

            Log.v(TAG(this), "response:" + androidHttpTransport.responseDump)

            val response = envelope.response as SoapObject

            val status = response.getPropertyAsString("Status")
            // AddData is cast before Status is checked, so a reply whose AddData is not a
            // SoapObject ends as CONNECTION_ERROR through the RuntimeException catch.
            val result = response.getProperty("AddData") as SoapObject

            return if (status == "OK") {
                // A non-numeric StatusCode is looked up as -1, and "12" looks up code 12; either
                // branch returns that lookup, SUCCESS or another error.
                if (ModelError.getErrorByCode(result.getPropertyAsString("StatusCode").toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    ModelError.SUCCESS
                } else {
                    ModelError.getErrorByCode(result.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
                }

            } else {
                ModelError.CONNECTION_ERROR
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
    }

    override fun onPostExecute(result: ModelError) {
        if (result == ModelError.SUCCESS) {
            callback?.onSuppressAutoPaySuccess()
        } else {
            callback?.onSuppressAutoPayError(result)
        }
        super.onPostExecute(result)
    }

    interface SuppressAutoPayCallback {
        fun onSuppressAutoPayPreExecute()
        fun onSuppressAutoPaySuccess()
        fun onSuppressAutoPayError(error: ModelError)
    }

    companion object {
        private const val METHOD_NAME = "SuppressAutoPay"
        private const val SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME
    }
}
