/*
 * Fetches pending VIP car requests from the SOAP service for the current location, device, PIN and
 * area, and reports them through GetVipCarRequestsCallback. onPreExecute notifies the callback
 * before any network work starts. doInBackground then parses each CarRequestList element into a
 * ModelCarAutoRequest and returns a ModelError. onPostExecute delivers listRequests on SUCCESS and
 * the error otherwise; any exception during the call or parsing is reported as CONNECTION_ERROR.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import k2m.koli.CompanyData
import k2m.koli.model.ModelCarAutoRequest
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class GetVipCarRequests(private val callback: GetVipCarRequestsCallback) : AsyncTask<Void, Void, ModelError>() {

    private val listRequests = ArrayList<ModelCarAutoRequest>()
    /**
     * The pattern uses a 12-hour hh field with the AM/PM marker a, so a time part such as 02:30:00
     * PM parses to 14:30.
     */
    private val dateFormat: SimpleDateFormat

    init {
        dateFormat = DateUtils.getSimpleDateFormat("MM/dd/yyyy hh:mm:ss a")
    }

    override fun onPreExecute() {
        // Runs on the main thread before doInBackground, so the caller hears of the request first.
        callback.onGetVipCarRequestsPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg voids: Void): ModelError {

        try {
            val request = SoapObject(NAMESPACE, METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", PASS)
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId())

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val httpTransport = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())
            httpTransport.debug = true

            httpTransport.call(SOAP_ACTION, envelope)
            Log.v(TAG(), "request:" + request.name)
            Log.v(TAG(), "response:" + httpTransport.responseDump)
            val response = envelope.response as SoapObject
            val status = response.getPropertyAsString("Status")
            val addData = response.getProperty("AddData") as SoapObject
            if (status == "OK") {
                // A missing or non-numeric StatusCode becomes -1 before getErrorByCode.
                val error = ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull()
                        ?: -1)
                if (error == ModelError.SUCCESS) {
                    val gateItems = addData.getPropertySafely("CarRequestList") as SoapObject
                    for (i in 0 until gateItems.propertyCount) {
                        val soapRequest = gateItems.getProperty(i) as SoapObject
                        val modelCarAutoRequest = ModelCarAutoRequest()
                        // A CarId that is not a whole number throws NumberFormatException, and a
                        // RequestDate not matching dateFormat throws ParseException. Either one
                        // ends the loop and returns CONNECTION_ERROR, so the partly filled
                        // listRequests is never delivered.
                        modelCarAutoRequest.carId = (soapRequest.getPropertySafelyAsString("CarId").toLong())
                        modelCarAutoRequest.ticketNo = (soapRequest.getPropertySafelyAsString("TicketNo"))
                        modelCarAutoRequest.requestDate = (dateFormat.parse(soapRequest.getPropertySafelyAsString("RequestDate")))
                        modelCarAutoRequest.description = (soapRequest.getPropertySafelyAsString("Description"))
                        val vTagNumber: String = soapRequest.getPropertySafelyAsString("VTagNumber")
                        modelCarAutoRequest.setvTicket(vTagNumber)
                        listRequests.add(modelCarAutoRequest)
                    }
                    return ModelError.SUCCESS
                } else {
                    val error1 = ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull()
                            ?: -1)
                    return error1
                }
            } else {
                // Even on a non-OK status, the StatusCode inside AddData decides which error is
                // returned.
                val error = ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull()
                        ?: -1)
                return error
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
        // === compares identity with the SUCCESS instance that doInBackground returns. A
        // NullPointerException thrown inside the success callback leads to
        // onGetVipCarRequestsError, which receives SUCCESS as its argument.
        if (result === ModelError.SUCCESS) {
            try {
                callback.onGetVipCarRequestsSuccess(listRequests)
            } catch (e: NullPointerException) {
                callback.onGetVipCarRequestsError(result)
            }
        } else {
            callback.onGetVipCarRequestsError(result)
        }
        super.onPostExecute(result)
    }


    /**
     * Implemented by the caller. Its methods run on the main thread: PreExecute first, then
     * Success or Error, or Error after a Success call that threw NullPointerException.
     */
    interface GetVipCarRequestsCallback {
        fun onGetVipCarRequestsPreExecute()

        fun onGetVipCarRequestsSuccess(listRequests: ArrayList<ModelCarAutoRequest>)

        fun onGetVipCarRequestsError(modelError: ModelError)
    }

    companion object {
        private const val METHOD_NAME = "GetVipCarRequests"
        private const val SOAP_ACTION = "http://tempuri.org/GetVipCarRequests"
        private const val NAMESPACE = "http://tempuri.org/"
        private const val PASS = "SERVICE_PASSWORD_PLACEHOLDER"
    }
}
