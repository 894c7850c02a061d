/*
 * Sends one SOAP request that assigns an employee id to a car's baggage handling, then records
 * that assignment in the locally cached car data. The AsyncTask lifecycle sets the order of work.
 * onPreExecute notifies the callback on the UI thread. doInBackground builds the request from the
 * constructor arguments and CompanyData values, calls the service and reduces the reply to one
 * integer status. onPostExecute maps that integer through ModelError to choose the success or
 * error callback, and it only writes to the cached car when the code maps to ModelError.SUCCESS.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import k2m.koli.CarData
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
 * carId may be null. Both callbacks then receive an empty string in its place, and the cache
 * lookup gets the null as is.
 */
class AssignBaggageEmployee(private val carId: String?, private val employeeId: Long, private val callback: AssignBaggageEmployeeCallback): AsyncTask<Void, Void, Int>() {

    companion object {
        private val METHOD_NAME = "AssignBaggageEmployee"
        private val SOAP_ACTION = "http://tempuri.org/AssignBaggageEmployee"
        private val URL = Config.wsdl
    }

    interface AssignBaggageEmployeeCallback {
        fun onAssignBaggageEmployeeSuccess(carId: String)
        fun onAssignBaggageEmployeePreExecute()
        fun onAssignBaggageEmployeeError(carId: String, error: ModelError)
    }


    /**
     * The callback runs before any network work starts, so the caller can show progress first.
     */
    override fun onPreExecute() {
        callback.onAssignBaggageEmployeePreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg voids: Void): Int {
        // Stays -1 only if the code never assigns a status. In practice every path below
        // overwrites it.
        var responseStatus: Int = -1

        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)

            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("carId", carId)
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("employeeId", employeeId)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // The dotNet flag makes ksoap2 write the envelope in the form .NET web services
            // expect.
            envelope.dotNet = true
            envelope.outputSoapObject = request

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())

            androidHttpTransport.call(SOAP_ACTION, envelope)
            // If the response is not a SoapObject, this cast throws. The generic Exception branch
            // below catches it and reports it as a connection error.
            val result = envelope.response as SoapObject

            Log.v(TAG(), "result: $result")

            // The outer Status and the AddData object are both read, but the status code always
            // comes from AddData.StatusCode. A missing or non-numeric code turns into -1 through
            // toIntOrNull.
            val addResult = result.getProperty("AddData") as SoapObject
            val statusAdd = result.getPropertyAsString("Status")

            if (statusAdd == "OK") {
                Log.v(TAG(), "Status " + addResult.getPropertyAsString("Status") + " StatusCode: "+addResult.getPropertyAsString("StatusCode"))
                responseStatus = addResult.getPropertyAsString("StatusCode")?.toIntOrNull()?:-1
            } else {
                Log.v(TAG(), "Status " + addResult.getPropertyAsString("Status") + " StatusCode: "+addResult.getPropertyAsString("StatusCode"))
                responseStatus = addResult.getPropertyAsString("StatusCode")?.toIntOrNull()?:-1
            }

        } catch (e: IOException) {
            // Network, parse and any other failure all become the same ModelError.CONNECTION_ERROR
            // code, so the caller cannot tell them apart.
            responseStatus = ModelError.CONNECTION_ERROR.code
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            responseStatus = ModelError.CONNECTION_ERROR.code
            e.printStackTrace()
        } catch (e: Exception) {
            responseStatus = ModelError.CONNECTION_ERROR.code
            e.printStackTrace()
        }

        return responseStatus
    }

    override fun onPostExecute(responseStatus: Int) {
        if (ModelError.getErrorByCode(responseStatus) == ModelError.SUCCESS) {

            try {
                // If getCarById returns null, nothing is updated but the success callback still
                // fires. Any exception from the cache is logged and swallowed for the same reason.
                val carEmployee: CarData? =  CompanyData.getCarById(carId)
                carEmployee?.assignedBaggageEmployeeId = employeeId

                Log.v(TAG(), "carEm: ${carEmployee?.assignedVALEmployeeId} locEm: ${CompanyData.getEmployeeId()}")
            } catch (e: Exception) {
                Log.e(TAG(), e.message, e)
            }

            callback.onAssignBaggageEmployeeSuccess(carId?: "")
        }
        else {
            // The raw integer is mapped back to a ModelError, so the callback receives the enum
            // and not the number.
            callback.onAssignBaggageEmployeeError(carId?: "", ModelError.getErrorByCode(responseStatus))
        }
        super.onPostExecute(responseStatus)
    }

}
