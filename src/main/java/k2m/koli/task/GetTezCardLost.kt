/*
 * Fetches the codes of lost Tez cards from the SOAP service on a background thread and, on
 * success, hands them to CompanyData. doInBackground sends the location GUID, service password and
 * device ID, then collects each Code under AddData into lostCodes. It returns either a RESPONSE_
 * constant or the server's raw StatusCode. onPostExecute runs after doInBackground and publishes
 * lostCodes only when the result is RESPONSE_SUCCESS.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.util.ArrayList
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope

class GetTezCardLost : AsyncTask<Void, Void, Int>() {

    private val URL = Config.getWsdl()
    /**
     * Filled in doInBackground and read only in onPostExecute, which AsyncTask runs after it
     * finishes.
     */
    private val lostCodes = ArrayList<String>()

    override fun doInBackground(vararg voids: Void): Int {
        try {
            val request = SoapObject(NAMESPACE, METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", PASS)
            request.addProperty("deviceId", CompanyData.getDeviceId())

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // dotNet makes ksoap2 qualify the parameters with the namespace, as .NET services
            // expect.
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val httpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            httpTransport.debug = true

            httpTransport.call(SOAP_ACTION, envelope)
            val response = envelope.response as SoapObject
            val addData = response.getProperty("AddData") as SoapObject

            Log.v(TAG(), "response: " + httpTransport.responseDump.toString())
            val status = response.getPropertyAsString("Status")
            val addRespond = response.getProperty("AddData") as SoapObject
            if (status == "OK") {
                // A StatusCode that is missing or not a number, such as "abc", becomes -1 before
                // the lookup, so parsing never throws here.
                val errorCode = ModelError.getErrorByCode(addRespond.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1)
                if (errorCode == ModelError.SUCCESS) {
                    val cardList = addData.getProperty("TezCardCodeLostList") as SoapObject
                    Log.v(TAG(), "Status " + addRespond.getPropertyAsString("Status") + " StatusCode: " + addRespond.getPropertyAsString("StatusCode"))

                    // An empty list runs zero iterations and still returns RESPONSE_SUCCESS, so
                    // CompanyData then receives an empty list.
                    for (i in 0 until cardList.propertyCount) {
                        val card = cardList.getProperty(i) as SoapObject
                        lostCodes.add(card.getPropertySafelyAsString("Code"))
                    }
                    return RESPONSE_SUCCESS
                } else {
                    Log.v(TAG(), "Status " + addRespond.getPropertyAsString("Status") + " StatusCode: " + addRespond.getPropertyAsString("StatusCode"))
                    // Any other code is returned as is; a StatusCode of 7 returns 7.
                    return addRespond.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                }
            } else {
                val errorCode = ModelError.getErrorByCode(addRespond.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1)
                // On a non-OK status, only LOCATION_NOT_FOUND is mapped to RESPONSE_INVALID_GUID.
                if (errorCode == ModelError.LOCATION_NOT_FOUND) {
                    Log.v(TAG(), "Status " + addRespond.getPropertyAsString("Status") + " StatusCode: " + addRespond.getPropertyAsString("StatusCode"))
                    return RESPONSE_INVALID_GUID
                }
                Log.v(TAG(), "Status " + addRespond.getPropertyAsString("Status") + " StatusCode: " + addRespond.getPropertyAsString("StatusCode"))
                return addRespond.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
            }
        } catch (e: Exception) {
            // Any exception, including a failed cast when AddData or the list is absent, gives
            // RESPONSE_SERVER_ERROR, and lostCodes is not published.
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }
    }

    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            CompanyData.setLostTezCards(lostCodes)
        }
        super.onPostExecute(result)
    }

    companion object {
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
        private const val RESPONSE_INVALID_GUID = 2
        private const val METHOD_NAME = "GetTezCardLost"
        private const val SOAP_ACTION = "http://tempuri.org/GetTezCardLost"
        private const val NAMESPACE = "http://tempuri.org/"
        private const val PASS = "SERVICE_PASSWORD_PLACEHOLDER"
    }
}
