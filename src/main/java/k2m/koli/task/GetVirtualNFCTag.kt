/*
 * Asks the SOAP service for a virtual NFC tag number for this device and hands it to a listener.
 * The request carries only CompanyData values. doInBackground parses the reply into a Long field,
 * and onPostExecute, on the main thread, checks that number before choosing the success or error
 * callback. Reply handling follows GetVipParkerCode: Status is checked first, then StatusCode is
 * mapped through ModelError, and any thrown error becomes CONNECTION_ERROR.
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

/**
 * The callback is fixed at construction; unlike the other tasks here there is no method to replace
 * it.
 */
class GetVirtualNFCTag(private val callback: GetVirtualNFCTagCallback?) :
    AsyncTask<Void, Void, ModelError>() {

    companion object {
        private val METHOD_NAME = "GetVirtualNFCTag"
        private val SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"
    }

    /**
     * Stays 0 unless the reply holds a digits-only VirtualNFCTag; 0 then fails the threshold check
     * in onPostExecute.
     */
    private var virtualNFCTag: Long = 0

    override fun onPreExecute() {
        callback?.onGetVirtualNFCTagPreExecute()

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

            Log.v(TAG(this), "response:" + httpTransport.responseDump)

            val response = envelope.response as SoapObject
            val status = response.getPropertyAsString("Status")
            val addData = response.getProperty("AddData") as SoapObject
            if (status == "OK") {
                // A missing or non-numeric StatusCode becomes -1 before the ModelError lookup.
                val errorCode: Int = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                if (ModelError.getErrorByCode(errorCode) == ModelError.SUCCESS) {
                    if (addData.hasProperty("VirtualNFCTag")) {
                        val virtualNFCTagStr = addData.getPropertyAsString("VirtualNFCTag")
                        // Only digit strings are parsed, so "12A4" leaves the field at 0; a digit
                        // string too long for a Long makes toLong throw NumberFormatException,
                        // caught below as CONNECTION_ERROR.
                        if(TextUtils.isDigitsOnly(virtualNFCTagStr)) {
                            virtualNFCTag = virtualNFCTagStr.toLong()
                        }
                    }

                    // Returned even if no tag was parsed; onPostExecute then reports OTHER_ERROR
                    // instead of success.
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

        // Every exception path ends here, including a failed cast of the reply or of AddData.
        return ModelError.CONNECTION_ERROR
    }

    override fun onPostExecute(result: ModelError) {
        if (result == ModelError.SUCCESS) {
            // The tag must exceed 100000000: 123456789 is passed on, while 0 or 99999999 yields
            // OTHER_ERROR.
            if (virtualNFCTag > 100000000) {
                callback?.onGetVirtualNFCTagSuccess(virtualNFCTag)
            } else {
                callback?.onGetVirtualNFCTagError(ModelError.OTHER_ERROR)
            }
        } else {
            callback?.onGetVirtualNFCTagError(result)
        }

        super.onPostExecute(result)
    }


    interface GetVirtualNFCTagCallback {
        fun onGetVirtualNFCTagPreExecute()
        fun onGetVirtualNFCTagSuccess(virtualNfcTag: Long)
        fun onGetVirtualNFCTagError(error: ModelError)
    }
}
