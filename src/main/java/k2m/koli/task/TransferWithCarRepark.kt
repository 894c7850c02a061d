/*
 * Runs a SOAP call in the background that asks the web service to transfer a car between areas,
 * then reports the outcome on the UI thread. onPreExecute notifies the callback first.
 * doInBackground builds the request from the constructor values and CompanyData settings, sends
 * it, and maps the reply's status code to a ModelError. onPostExecute routes SUCCESS to the
 * success callback and any other value to the error callback. The callback is optional; when it is
 * null the call still runs but nobody is told the result.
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

class TransferWithCarRepark(private val carId: String,
                            private val employeeId: Long,
                            private val fromArea: Long,
                            private val transferingLocationId: Long,
                            private val callback: TransferWithCarReparkCallback?) : AsyncTask<Void, Void, ModelError>() {

    companion object {
        private const val METHOD_NAME = "TransferWithCarRepark"
        private const val SOAP_ACTION = "http://tempuri.org/TransferWithCarRepark"
    }

    override fun onPreExecute() {
        callback?.onTransferWithCarReparkPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): ModelError {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_PASSWD_HERE")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("transferingAreaId", transferingLocationId)
            // A fromArea of zero or less falls back to the area configured in CompanyData, e.g.
            // fromArea 0 sends getAreaId(), while fromArea 7 sends 7.
            request.addProperty("areaId", if (fromArea > 0) fromArea else CompanyData.getAreaId())
            request.addProperty("carId", carId)
            // An employeeId of zero or less is sent as null instead of a number.
            request.addProperty("employeeId", if (employeeId <= 0) null else employeeId)

            val soapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // This is a SOAP 1.1 envelope with ksoap2's .NET compatibility, and implicitTypes
            // writes the properties without explicit type attributes.
            soapEnvelope.implicitTypes = true
            soapEnvelope.dotNet = true
            soapEnvelope.setOutputSoapObject(request)
            val transportSE = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())
            // ksoap2 only keeps responseDump when debug is on, so the log line below depends on
            // this flag.
            transportSE.debug = true
            transportSE.call(SOAP_ACTION, soapEnvelope)
            Log.v(TAG(), "response:" + transportSE.responseDump)
            // If the reply is not a SoapObject or lacks Status or AddData, a RuntimeException is
            // thrown here and the task ends as CONNECTION_ERROR.
            val result = soapEnvelope.response as SoapObject
            val status = result.getPropertyAsString("Status")
            val status_message = result.getProperty("AddData") as SoapObject
            // Whether Status is OK or not, the result is the ModelError for AddData's StatusCode,
            // and a code that is not a number is looked up as -1.
            if (status == "OK") {
                if (ModelError.getErrorByCode(status_message.getPropertyAsString("StatusCode").toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    return ModelError.SUCCESS
                } else {
                    return ModelError.getErrorByCode(status_message.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
                }
            } else {
                return ModelError.getErrorByCode(status_message.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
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
        // Every caught failure ends here as the same CONNECTION_ERROR: network, XML parsing, a
        // malformed reply or running out of memory.
        return ModelError.CONNECTION_ERROR
    }

    override fun onPostExecute(result: ModelError) {
        if (result == ModelError.SUCCESS) {
            callback?.onTransferWithCarReparkSuccess()
        } else {
            callback?.onTransferWithCarReparkError(result)
        }
        super.onPostExecute(result)
    }

    /**
     * AsyncTask invokes these on the UI thread, with pre-execute before the request and exactly
     * one of success or error afterwards.
     */
    interface TransferWithCarReparkCallback {
        fun onTransferWithCarReparkError(error: ModelError)
        fun onTransferWithCarReparkSuccess()
        fun onTransferWithCarReparkPreExecute()
    }

}
