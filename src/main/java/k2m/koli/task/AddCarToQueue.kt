/*
 * Sends one AddCarToQueue SOAP 1.1 call on a background thread and turns the reply into an integer
 * code. The request carries location, device, area and pin from CompanyData, plus a fixed password
 * and tag. The reply's Status and AddData.StatusCode choose the code. On success the returned
 * CarQueueId is kept in id. Any exception maps to RESPONSE_SERVER_TIMEOUT. onPostExecute does
 * nothing with the result.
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

/**
 * AddCarToQueue method use given params to register a car in queue
 */

class AddCarToQueue
    : AsyncTask<Void, Void, Int>() {

    // 0, 1 and 3 are returned locally. Every other server StatusCode passes through unchanged as
    // the result.
    private var RESPONSE_SUCCESS = 0
    private val RESPONSE_TICKET_EXIST = 1
    private val RESPONSE_SERVER_TIMEOUT = 3
    private val RESPONSE_OFFLINE_TICKET = 4

    private var id: String? = null

    override fun doInBackground(vararg voids: Void): Int? {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("passwd", "YOUR_WEBSERVICES_PASSWORD")
            request.addProperty("areaId", CompanyData.getAreaId().toLong())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("tag", "50")

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // dotNet makes ksoap2 write the body the way .NET services expect, and implicitTypes
            // leaves out xsi:type attributes on the properties.
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)
            envelope.implicitTypes = true

            val transportSE = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())
            transportSE.debug = true
            transportSE.call(SOAP_ACTION, envelope)

            // If the reply is not a SoapObject, the cast throws and the generic catch returns 3.
            val response = envelope.response as SoapObject
            Log.v(TAG, "response: " + transportSE.responseDump.toString())

            val status = response.getPropertyAsString("Status")
            Log.v("VDB", "carreg: $status")

            // AddData is read before Status is checked, so a reply where it is absent or of
            // another type ends in the catch with 3.
            val addDataResponse = response.getProperty("AddData") as SoapObject
            if (status == "OK") {
                // Example: a StatusCode that maps to SUCCESS returns 0 and stores CarQueueId, one
                // that maps to TICKET_EXISTS returns 1, "17" returns 17, and a non-numeric code
                // throws NumberFormatException, which yields 3.
                if (ModelError.getErrorByCode(Integer.parseInt(addDataResponse.getPropertyAsString("StatusCode"))) === ModelError.SUCCESS) {
                    id = addDataResponse.getPropertyAsString("CarQueueId")
                    return RESPONSE_SUCCESS
                } else if (ModelError.getErrorByCode(Integer.parseInt(addDataResponse.getPropertyAsString("StatusCode"))) === ModelError.TICKET_EXISTS) {
                    return RESPONSE_TICKET_EXIST
                } else {
                    return Integer.parseInt(addDataResponse.getPropertyAsString("StatusCode"))
                }
            } else {
                return Integer.parseInt(addDataResponse.getPropertyAsString("StatusCode"))
            }
        } catch (ioException: IOException) {
            ioException.printStackTrace()
            return RESPONSE_SERVER_TIMEOUT
        } catch (xmlPullParser: XmlPullParserException) {
            xmlPullParser.printStackTrace()
            return RESPONSE_SERVER_TIMEOUT
        } catch (exception: Exception) {
            exception.printStackTrace()
            return RESPONSE_SERVER_TIMEOUT
        }

    }

    override fun onPostExecute(result: Int?) {
    }

    companion object {

        private val TAG = AddCarToQueue::class.java.simpleName

        const val METHOD_NAME = "AddCarToQueue"
        const val SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME
    }
}
