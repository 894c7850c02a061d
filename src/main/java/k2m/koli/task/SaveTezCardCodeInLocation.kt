/*
 * Sends a list of tez card codes for the current location and area to the
 * SaveTezCardCodeInLocation SOAP method on a background thread. It reports success or a ModelError
 * through SaveTezCardCodeInLocationCallback on the main thread. The response is read the same way
 * as in the other save tasks: StatusCode is mapped to a ModelError, and any thrown error becomes
 * CONNECTION_ERROR. The callback is fixed at construction and cannot be swapped.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class SaveTezCardCodeInLocation(tezCardsToAdd: List<String>,
                                      private val callback: SaveTezCardCodeInLocationCallback?) : AsyncTask<Void, Void, ModelError>() {
    companion object {
        private val TAG = SaveTezCardCodeInLocation::class.java.simpleName
        private const val SOAP_ACTION = "http://tempuri.org/SaveTezCardCodeInLocation"
        private const val METHOD_NAME = "SaveTezCardCodeInLocation"
    }

    /**
     * The constructor copies the codes into a new ArrayList, so later changes to the caller's list
     * do not change what is sent.
     */
    private var tezCardsToAdd: ArrayList<String> = ArrayList(tezCardsToAdd)

    override fun onPreExecute() {
        callback?.onSaveTezCardCodeInLocationPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg p0: Void?): ModelError {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME).apply {
                addProperty("locationGuid", CompanyData.getlocGUID())
                addProperty("passwd", "PASSWD_PLACEHOLDER")
                addProperty("deviceId", CompanyData.getDeviceId())
                addProperty("pin", CompanyData.getPin())
                addProperty("areaId", CompanyData.getAreaId())

                // Each code becomes an element named string inside tezCardCodeList, which is the
                // form a .NET service reads as a string array. An empty list sends an empty
                // tezCardCodeList.
                SoapObject("http://tempuri.org/", "tezCardCodeList").let { tezCardCodes ->
                    tezCardsToAdd.forEach {
                        tezCardCodes.addProperty("string", it)
                    }

                    // addSoapObject nests the list as a child element named by the SoapObject
                    // itself, not through a separate PropertyInfo.
                    addSoapObject(tezCardCodes)
                }
            }

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
                implicitTypes = true
                dotNet = true
                setOutputSoapObject(request)
            }

            val httpTransportSE = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout()).apply {
                debug = true
            }

            httpTransportSE.call(SOAP_ACTION, envelope)

            Log.v(TAG, "response:" + httpTransportSE.responseDump)

            // The response must contain Status and AddData.StatusCode. A code that is not a number
            // maps to -1, and any exception from a missing field or a wrong type is caught below.
            val response = envelope.response as SoapObject
            val status = response.getPropertyAsString("Status")
            val addData = response.getProperty("AddData") as SoapObject

            return if (status == "OK") {
                if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    ModelError.SUCCESS
                } else {
                    ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
                }
            } else {
                ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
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
     * This runs on the main thread. When the callback is non-null, exactly one of success or error
     * is called after the pre-execute notice.
     */
    override fun onPostExecute(result: ModelError) {
        if (result == ModelError.SUCCESS) {
            callback?.onSaveTezCardCodeInLocationSuccess()
        } else {
            callback?.onSaveTezCardCodeInLocationError(result)
        }
        super.onPostExecute(result)
    }

    /**
     * onSaveTezCardCodeInLocationPreExecute is called on the main thread before the request is
     * built. The error method receives the mapped ModelError, including CONNECTION_ERROR for
     * thrown failures.
     */
    interface SaveTezCardCodeInLocationCallback {
        fun onSaveTezCardCodeInLocationPreExecute()
        fun onSaveTezCardCodeInLocationSuccess()
        fun onSaveTezCardCodeInLocationError(error: ModelError)
    }
}
