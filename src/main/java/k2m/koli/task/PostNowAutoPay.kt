/*
 * Runs one PostNowAutoPay SOAP call for a single employee on a background thread and reports the
 * outcome through an optional callback. onPreExecute notifies the callback on the UI thread first.
 * doInBackground then builds the request from CompanyData values plus the employee id, sends it,
 * and maps the reply's StatusCode to a ModelError. onPostExecute routes SUCCESS to the success
 * hook and every other value to the error hook. Any exception, or an OutOfMemoryError, during the
 * exchange becomes CONNECTION_ERROR.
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
 * The callback may be null; every hook call is null-safe, so without one the task only produces
 * its effect on the server.
 */
class PostNowAutoPay(private val employeeId: Long, private val callback: PostNowAutoPayCallback?) : AsyncTask<Void, Void, ModelError>() {
    interface PostNowAutoPayCallback {
        fun onPostNowAutoPayPreExecute()
        fun onPostNowAutoPaySuccess()
        fun onPostNowAutoPayError(error: ModelError)
    }

    companion object {
        private const val METHOD_NAME = "PostNowAutoPay"
        private const val SOAP_ACTION = "http://tempuri.org/PostNowAutoPay"
        private val TAG = PostNowAutoPay::class.java.simpleName
    }

    override fun onPreExecute() {
        callback?.onPostNowAutoPayPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): ModelError {
        try {
            val Request = SoapObject("http://tempuri.org/", METHOD_NAME)

            Request.addProperty("locationGuid", CompanyData.getlocGUID())
            Request.addProperty("passwd", "PASSWORD_PLACEHOLDER")
            Request.addProperty("deviceId", CompanyData.getDeviceId())
            Request.addProperty("employeeId", employeeId)
            Request.addProperty("areaId", CompanyData.getAreaId())
            val soapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // With dotNet set, ksoap2 serializes parameters in the namespace form that .NET web
            // services expect.
            soapEnvelope.dotNet = true
            soapEnvelope.setOutputSoapObject(Request)

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())
            // Debug mode keeps requestDump and responseDump filled, so the two log lines after
            // call have content.
            androidHttpTransport.debug = true
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope)
            Log.v(TAG(this), "request:" + androidHttpTransport.requestDump)
            Log.v(TAG(this), "response:" + androidHttpTransport.responseDump)
            val result = soapEnvelope.response as SoapObject
            val status = result.getPropertyAsString("Status")
            val res = result.getProperty("AddData") as SoapObject
            // The value returned depends only on AddData's StatusCode, whatever Status says; a
            // non-numeric StatusCode becomes -1 before the lookup.
            return if (status == "OK") {
                if (ModelError.getErrorByCode(res.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
                    == ModelError.SUCCESS) {
                    ModelError.SUCCESS
                } else {
                    ModelError.getErrorByCode(res.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
                }
            } else {
                ModelError.getErrorByCode(res.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
            }
        } catch (e: IOException) {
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
        return ModelError.CONNECTION_ERROR
    }

    override fun onPostExecute(result: ModelError) {
        when (result) {
            ModelError.SUCCESS -> callback?.onPostNowAutoPaySuccess()
            else -> callback?.onPostNowAutoPayError(result)
        }
        super.onPostExecute(result)
    }
}
