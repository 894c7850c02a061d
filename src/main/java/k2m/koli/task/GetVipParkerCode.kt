/*
 * Fetches a VIP parker code for a phone number and unit number from the SOAP service on a
 * background thread and reports it to a listener. doInBackground sends CompanyData values plus the
 * two constructor arguments, then stores any returned code in a field. onPostExecute reads that
 * field on the main thread to choose the success or error callback. The listener can be replaced
 * through updateCallback while the task runs.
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

class GetVipParkerCode(
    private val phoneNumber: String,
    private val unitNumber: String,
    private var callback: GetVipParkerCodeCallback?
) :
    AsyncTask<Void, Void, ModelError>() {

    companion object {
        private val METHOD_NAME = "GetVipParkerCode"
        private val SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"
    }

    /**
     * Written only by doInBackground and read by onPostExecute, which AsyncTask runs after the
     * background work finishes; stays null when the reply lacks VipParkerCode.
     */
    private var vipParkerCode: String? = null


    /**
     * Replaces the listener for the callbacks still to come; if called after execute, only
     * onPostExecute reaches the new one.
     */
    fun updateCallback(callback: GetVipParkerCodeCallback) {
        this.callback = callback
    }


    override fun onPreExecute() {
        callback?.onGetVipParkerCodePreExecute()

        super.onPreExecute()
    }


    override fun doInBackground(vararg params: Void?): ModelError {
        try {
            val request = SoapObject(
                "http://tempuri.org/",
                METHOD_NAME
            )

            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "PASSWD_PLACEHOLDER")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("phoneNo", phoneNumber)
            request.addProperty("unitNumber", unitNumber)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.implicitTypes = true
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)
            val httpTransport = ForcedOfflineHttpTLSTransportSE(
                Config.getWsdl(),
                CompanyData.getNetworkTimeout()
            )
            httpTransport.debug = true
            httpTransport.call(SOAP_ACTION, envelope)
            // The raw reply text is available here only because debug was switched on above.
            Log.v(TAG(this), "response:" + httpTransport.responseDump)

            // A reply whose response or AddData is not a SoapObject throws ClassCastException, a
            // RuntimeException, so the task ends with CONNECTION_ERROR.
            val response = envelope.response as SoapObject
            val status = response.getPropertyAsString("Status")
            val addData = response.getProperty("AddData") as SoapObject
            if (status == "OK") {
                // A missing or non-numeric StatusCode such as "abc" becomes -1 before lookup, so
                // parsing never throws here.
                val errorCode: Int = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                if (ModelError.getErrorByCode(errorCode) == ModelError.SUCCESS) {
                    if (addData.hasProperty("VipParkerCode"))
                        vipParkerCode = addData.getPropertyAsString("VipParkerCode")

                    // SUCCESS is returned even without a VipParkerCode; onPostExecute turns that
                    // case into OTHER_ERROR.
                    return ModelError.SUCCESS
                } else
                    return ModelError.getErrorByCode(
                        addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                    )
            } else
                return ModelError.getErrorByCode(
                    addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                )

        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (re: RuntimeException) {
            re.printStackTrace()
        } catch (oome: OutOfMemoryError) {
            oome.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only after one of the catches above, so network, parse, cast and memory failures
        // all report as CONNECTION_ERROR.
        return ModelError.CONNECTION_ERROR
    }

    override fun onPostExecute(result: ModelError) {
        if (result == ModelError.SUCCESS) {
            // A code that is null, empty or whitespace, e.g. "  ", counts as failure even though
            // the server reported success.
            if (!vipParkerCode.isNullOrBlank()) {
                callback?.onGetVipParkerCodeSuccess(vipParkerCode ?: "")
            } else {
                callback?.onGetVipParkerCodeError(ModelError.OTHER_ERROR)
            }
        } else {
            callback?.onGetVipParkerCodeError(result)
        }

        super.onPostExecute(result)
    }


    interface GetVipParkerCodeCallback {
        fun onGetVipParkerCodePreExecute()
        fun onGetVipParkerCodeSuccess(vipParkerCode: String)
        fun onGetVipParkerCodeError(error: ModelError)
    }
}
