/*
 * Runs the CheckNFCProgramerStatus SOAP call on a background thread and reports an integer
 * programmer-printer status to an optional callback. The order is fixed by AsyncTask: onPreExecute
 * notifies the callback on the UI thread, and doInBackground performs the call and stores the
 * parsed value in printerStatus. onPostExecute then reads that field and chooses the success or
 * error callback. printerStatus stays -1 when the response lacks DictNFCProgrammerStatus or the
 * value is not digits. Every caught exception or error becomes ModelError.CONNECTION_ERROR.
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

class GetNFCProgrammerPrinterStatus(private val callback: GetNFCProgrammerPrinterStatusCallback?) :
    AsyncTask<Void, Void, ModelError>() {
    /**
     * Shared between doInBackground, which writes it, and onPostExecute, which reads it after the
     * background work has finished.
     */
    private var printerStatus = -1

    override fun onPreExecute() {
        callback?.onNFCProgrammerPrinterStatusPreexecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): ModelError? {
        try {
            val request = SoapObject("http://tempuri.org/",
                METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "PASSWORD_PLACEHOLDER")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // implicitTypes leaves out the xsi:type attributes on the request properties.
            envelope.implicitTypes = true
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(),
                CompanyData.getNetworkTimeout())
            androidHttpTransport.debug = true
            androidHttpTransport.call(SOAP_ACTION, envelope)
            // responseDump holds the raw response only because debug is set to true above.
            Log.v(TAG(), "response:" + androidHttpTransport.responseDump)

            val soapResult = envelope.response as SoapObject

            val statusResult = soapResult.getPropertyAsString("Status")

            val addData = soapResult.getProperty("AddData") as SoapObject

            if ((statusResult == "OK")) {
                val statusCode = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                if (ModelError.getErrorByCode(statusCode) == ModelError.SUCCESS) {

                    if (addData.hasProperty("DictNFCProgrammerStatus")
                        && addData.getProperty("DictNFCProgrammerStatus") != null
                    ) {
                        val printerStatusString = addData.getPropertyAsString("DictNFCProgrammerStatus")
                        // "3" sets printerStatus to 3, while "-2" or "abc" fail isDigitsOnly and
                        // leave it at -1. A digit string beyond Int range throws
                        // NumberFormatException, which is caught as CONNECTION_ERROR.
                        if (TextUtils.isDigitsOnly(printerStatusString)) {
                            printerStatus = Integer.parseInt(printerStatusString)
                        }
                    }
                    // SUCCESS is returned even without DictNFCProgrammerStatus, so the success
                    // callback may receive -1.
                    return ModelError.SUCCESS
                } else{
                    val errorCode = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                    return ModelError.getErrorByCode(errorCode)
                }
            }else{
                val errorCode = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                return ModelError.getErrorByCode(errorCode)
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

    /**
     * Runs on the UI thread, so the callbacks can update views. With a null callback, the result
     * is dropped.
     */
    override fun onPostExecute(result: ModelError) {
        if (result === ModelError.SUCCESS) {
            callback?.onNFCProgrammerPrinterStatusSuccess(printerStatus)
        } else {
            callback?.onNFCProgrammerPrinterStatusError(result)
        }
        super.onPostExecute(result)
    }

    companion object {
        private const val METHOD_NAME = "CheckNFCProgramerStatus"
        private const val SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"
    }

    /**
     * onNFCProgrammerPrinterStatusPreexecute fires once before the call, followed by exactly one
     * of the success or error methods.
     */
    interface GetNFCProgrammerPrinterStatusCallback {
        fun onNFCProgrammerPrinterStatusPreexecute()
        fun onNFCProgrammerPrinterStatusSuccess(printerStatus: Int)
        fun onNFCProgrammerPrinterStatusError(errorCode: ModelError)
    }
}
