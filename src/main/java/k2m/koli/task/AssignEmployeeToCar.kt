/*
 * Sends one SOAP request assigning an employee to a car, optionally forced. On success it marks
 * the cached car as assigned and may advance its ticket state. The two constructors differ only in
 * where the employee id comes from: the caller passes it in, or CompanyData supplies it at
 * construction time. doInBackground reduces either the reply or any failure to one integer.
 * onPostExecute maps that integer through ModelError and picks the success or failure callback,
 * passing the raw integer to the failure callback.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import java.io.IOException
import java.net.SocketTimeoutException
import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.enums.EmployeeRole
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class AssignEmployeeToCar : AsyncTask<Void, Void, Int> {

    private var carId: String? = null
    private var deviceId: String? = null
    private var employeeId: String? = null
    /**
     * A null isForce from either constructor is stored as false, so the request always carries a
     * boolean.
     */
    private var isForce: Boolean = false
    private var callback: AssignEmployeeToCarCallback? = null

    interface AssignEmployeeToCarCallback {
        fun onAssignEmployeeToCarSuccess(carId: String?, employeeId: String?)
        fun onAssignEmployeeToCarPreExecute()
        fun onAssignEmployeeToCarFailure(carId: String?, errorCode: Int?)
        fun onAssignEmployeeToCarAlreadyAssigned(carId: String?, empId: String?, requestType: Int)
        fun onAssignEmployeeToCarAlreadyAssigned(carId: String?)
    }
    companion object {
        private val METHOD_NAME = "AssignEmployee"
        private val SOAP_ACTION = "http://tempuri.org/AssignEmployee"
        /**
         * Used for parse errors, unexpected exceptions and IO errors that carry no numeric HTTP
         * status. The failure callback receives it unchanged.
         */
        private val RESPONSE_SERVER_ERROR = 2
        private val URL = Config.wsdl
    }


    init {
        // The init block runs during construction, so it renames whichever thread creates the
        // task. doInBackground runs on a separate worker thread.
        Thread.currentThread().name = METHOD_NAME
    }

    constructor(carId: String?, employeeId: String?, isForce: Boolean?, callback: AssignEmployeeToCarCallback, deviceId: String) {
        this.carId = carId
        this.deviceId = deviceId
        this.employeeId = employeeId
        this.isForce = isForce?:false
        this.callback = callback
    }

    constructor(carId: String?, isForce: Boolean?, callback: AssignEmployeeToCarCallback, deviceId: String) {
        this.carId = carId
        this.deviceId = deviceId
        // The id is read once here. Later changes to CompanyData's employee id do not reach this
        // request.
        this.employeeId = CompanyData.getEmployeeId()
        this.isForce = isForce?:false
        this.callback = callback
    }

    override fun onPreExecute() {
        if (callback != null) callback?.onAssignEmployeeToCarPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg voids: Void): Int {
        var responseStatus: Int = -1

        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)

            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER")
            request.addProperty("deviceId", this.deviceId)
            request.addProperty("carId", carId)
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("employeeId", employeeId)
            request.addProperty("isForce", isForce)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.outputSoapObject = request
            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())

            androidHttpTransport.call(SOAP_ACTION, envelope)
            val result = envelope.response as SoapObject

            Log.v(TAG(), "result: $result")

            val addResult = result.getProperty("AddData") as SoapObject
            val statusAdd = result.getPropertyAsString("Status")

            if (statusAdd == "OK") {
                Log.v(TAG(), "Status " + addResult.getPropertyAsString("Status") + " StatusCode: "+addResult.getPropertyAsString("StatusCode"))
                responseStatus = addResult.getPropertyAsString("StatusCode")?.toIntOrNull()?:-1
            } else {
                Log.v(TAG(), "Status " + addResult.getPropertyAsString("Status") + " StatusCode: "+addResult.getPropertyAsString("StatusCode"))
                responseStatus = addResult.getPropertyAsString("StatusCode")?.toIntOrNull()?:-1
            }

        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught before the
            // IOException branch. Otherwise it would be handled as an HTTP or server error.
            responseStatus = ModelError.TIMEOUT_ERROR.code
            e.printStackTrace()
        }catch (e: IOException) {
            // Use the HTTP status from the transport error message when it is numeric
            responseStatus = if (e.message?.contains("HTTP request failed, HTTP status:") == true) {
                // For example, the message "HTTP request failed, HTTP status: 500" leaves "500",
                // which is digits only, so the status becomes 500. A message with any other text,
                // or without the prefix, gives RESPONSE_SERVER_ERROR (2).
                val errOccur = e.message?.replace("HTTP request failed, HTTP status: ", "")
                if (TextUtils.isDigitsOnly(errOccur)) errOccur?.toIntOrNull()?:-1 else RESPONSE_SERVER_ERROR } else RESPONSE_SERVER_ERROR
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            responseStatus = RESPONSE_SERVER_ERROR
            e.printStackTrace()
        } catch (e: Exception) {
            responseStatus = RESPONSE_SERVER_ERROR
            e.printStackTrace()
        }

        return responseStatus
    }

    override fun onPostExecute(responseStatus: Int) {
        // Only a code that maps to SUCCESS updates the cache. Every other value goes to the
        // failure callback.
        if (ModelError.getErrorByCode(responseStatus) == ModelError.SUCCESS) {

            try {
                val carEmployee: CarData? =  CompanyData.getCarById(carId)
                // The cached car takes the employee id sent with the request, which the ticket-state
                // check below then reads.
                carEmployee?.assignedVALEmployeeId = employeeId ?: CompanyData.getEmployeeId()
                // Set on every successful assignment, whoever the employee is.
                carEmployee?.assigned = true

                // Users with the BELLMAN role never change the ticket state here.
                if (CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.id) {
                    // Since assignedVALEmployeeId was just set, it equals "-1" only when the
                    // employee id sent was "-1", and then the state is left alone. Otherwise a
                    // paid car (isPaid not 0) becomes 4 and an unpaid car (isPaid 0) becomes 3.
                    // When carEmployee is null the first condition is true, but the safe call
                    // assigns nothing.
                    if (carEmployee?.isPaid != 0 &&  carEmployee?.assignedVALEmployeeId != "-1") {
                        carEmployee?.ticketState = 4
                    } else if (carEmployee?.isPaid == 0 && carEmployee?.assignedVALEmployeeId != "-1") {
                        carEmployee?.ticketState = 3
                    }
                }

                Log.v(TAG(), "carEm: ${carEmployee?.assignedVALEmployeeId} locEm: ${CompanyData.getEmployeeId()}")
            } catch (e: Exception) {
                Log.e(TAG(), e.message, e)
            }

            // A null employee id is reported as "-1", the same value the ticket-state check treats
            // as no employee.
            if (callback != null) callback?.onAssignEmployeeToCarSuccess(carId, employeeId?:"-1")
        }
        else {
            // responseStatus may be a server StatusCode, an HTTP status, the timeout code or
            // RESPONSE_SERVER_ERROR. These share one integer range.
            if (callback != null) callback?.onAssignEmployeeToCarFailure(carId, responseStatus)
        }
        super.onPostExecute(responseStatus)
    }


}
