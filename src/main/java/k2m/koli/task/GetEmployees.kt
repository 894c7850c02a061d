/*
 * Fetches the employee list for the configured location and area from a SOAP web service in the
 * background, then turns it into ModelEmployee objects on the main thread. doInBackground sends
 * the request, reduces the reply to an integer code and keeps the raw EmployeeList in
 * soapFieldsList. onPostExecute reads that field only when the code is RESPONSE_SUCCESS, saves the
 * parsed employees through CompanyData and reports the outcome through the optional
 * GetEmployeesCallback. Callers may pass a null callback, in which case results are only stored.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import k2m.koli.CompanyData
import k2m.koli.model.ModelEmployee
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope

/**
 * AsyncTask for downloading employees from KOLI Server.
 *
 * The task must be created with the following parameters:
 * - GetEmployeesCallback for callbacks
 * - pin - employee's pin sent with the request
 *
 */
class GetEmployees(private val callback: GetEmployeesCallback?, private val pin: String?) : AsyncTask<Void, Void, Int>() {
    companion object {
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
        private const val RESPONSE_INVALID_GUID = 2
        private const val SOAP_ACTION = "http://tempuri.org/GetEmployee"
        private const val METHOD_NAME = "GetEmployee"
    }

    /**
     * Written on the background thread and read in onPostExecute; AsyncTask ensures the write is
     * visible there.
     */
    private var soapFieldsList: SoapObject? = null
    private val URL: String

    /**
     * Runs on the thread that constructs the task, so it is that thread, not the worker, that gets
     * renamed.
     */
    init {
        URL = Config.getWsdl()
        Thread.currentThread().name = METHOD_NAME
    }

    /**
     * Returns RESPONSE_SUCCESS, RESPONSE_INVALID_GUID, the server's own StatusCode, -1 for a
     * missing or non-numeric code, or RESPONSE_SERVER_ERROR after any exception.
     */
    protected override fun doInBackground(vararg params: Void): Int? {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", pin)
            request.addProperty("areaId", CompanyData.getAreaId())

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // Makes ksoap2 encode the request in the .NET style the service expects.
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)
            val httpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            // With debug on, ksoap2 keeps the raw exchange in responseDump.
            httpTransport.debug = true

            httpTransport.call(SOAP_ACTION, envelope)

            // A reply that is not a SoapObject throws ClassCastException, which is caught below.
            val result = envelope.response as SoapObject

            // get "AddData" property
            val addDataList = result.getProperty("AddData") as SoapObject

            Log.v(TAG(this), "response status: " + result.getPropertyAsString("Status"))
            if (result.getPropertyAsString("Status") == "OK") {

                val addData = result.getProperty("AddData") as SoapObject

                // A missing or non-numeric StatusCode becomes -1 before lookup, e.g. "abc" gives
                // null from toIntOrNull and then -1.
                if (ModelError.getErrorByCode((addData.getPropertyAsString("StatusCode")?:"-1").toIntOrNull()?:-1 ) ==
                    ModelError.SUCCESS) {
                    val employeesList = addDataList.getProperty("EmployeeList") as SoapObject
                    this.soapFieldsList = employeesList
                    Log.v(TAG(this), "Status " + addData.getPropertyAsString("Status")  + " StatusCode: " + addData.getPropertyAsString("StatusCode"))
                    return RESPONSE_SUCCESS
                }
                Log.v(TAG(this), "Status " + addData.getPropertyAsString("Status")  + " StatusCode: " + addData.getPropertyAsString("StatusCode"))
                // The code is passed back unchanged, so onPostExecute handles it by value. For
                // example, -1 takes the server-error path.
                return addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1

            }

            // Reached when Status is anything other than "OK".
            val addData = result.getProperty("AddData") as SoapObject
            if (ModelError.getErrorByCode((addData.getPropertyAsString("StatusCode")?:"-1").toIntOrNull()?:-1) ==
                ModelError.LOCATION_NOT_FOUND) {
                Log.v(TAG(this), "Status " + addData.getPropertyAsString("Status")  + " StatusCode: " + addData.getPropertyAsString("StatusCode"))
                return RESPONSE_INVALID_GUID
            }
            Log.v(TAG(this), "Status " + addData.getPropertyAsString("Status")  + " StatusCode: " + addData.getPropertyAsString("StatusCode"))
            return addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only when an exception was caught.
        return RESPONSE_SERVER_ERROR
    }

    override fun onPreExecute() {
        if (callback != null) {
            callback.onGetEmployeesPreExecute()
        }
        super.onPreExecute()
    }

    /**
     * 0 means success and 2 means invalid GUID. Every other value, including server codes passed
     * through, calls onGetEmployeesServerError.
     */
    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            try {
                val employees = ArrayList<ModelEmployee>()
                // convert response to a list of Employees

                Log.v(TAG(this), "soap " + soapFieldsList)
                // A null list yields zero iterations, so an empty list is saved.
                val usersNum = soapFieldsList?.propertyCount ?: 0
                //this is the number of company users
                for (i in 0 until usersNum) {
                    // Each child property of EmployeeList is one employee element.
                    val employeeObj = soapFieldsList?.getProperty(i) as SoapObject
                    val employee = ModelEmployee()
                    // A missing or non-numeric Id throws. The catch below then reports a server
                    // error, and nothing is saved, because saving happens after the loop.
                    employee.id = employeeObj.getAttributeAsString("Id").toLong()
                    employee.name = employeeObj.getAttributeAsString("Name")

                    // The -1 fallback goes through toString and toIntOrNull, so both absent and
                    // unparsable values give -1, e.g. "7" gives 7 and "x" gives -1.
                    employee.role_id = (employeeObj.getPropertyAsString("OriginalRoleId")?:-1).toString().toIntOrNull()?:-1
                    employee.role_name = employeeObj.getPropertyAsString("OriginalRoleName")
                    employee.pin = employeeObj.getAttributeAsString("Pin")
                    employee.isLoggedIn = employeeObj.getAttributeAsString("IsLoggedIn")
                    if (employeeObj.hasProperty("LoggedAreaId")) {
                        // An empty element reads as "anyType{}" in ksoap2, so it is treated like
                        // blank text and stored as -1. When the property is absent, the field
                        // keeps its default.
                        if (employeeObj.getPropertySafelyAsString("LoggedAreaId").length > 0 && employeeObj.getPropertySafelyAsString("LoggedAreaId") != "anyType{}") {
                            employee.loggedAreaId = employeeObj.getPropertySafelyAsString("LoggedAreaId").toLong()
                        } else {
                            employee.loggedAreaId = -1.toLong()
                        }
                    }
                    if (employeeObj.hasProperty("LoggedLocationId")) {
                        if (employeeObj.getPropertySafelyAsString("LoggedLocationId").length > 0 && employeeObj.getPropertySafelyAsString("LoggedLocationId") != "anyType{}") {
                            employee.loggedLocationId = employeeObj.getPropertySafelyAsString("LoggedLocationId").toLong()
                        } else {
                            employee.loggedLocationId = -1.toLong()
                        }
                    }
                    // Email is set only when it holds real text. Otherwise the field keeps its
                    // default.
                    if (employeeObj.hasProperty("Email") && employeeObj.getPropertySafelyAsString("Email").length > 0 && employeeObj.getPropertySafelyAsString("Email") != "anyType{}") {
                        employee.email = (employeeObj.getPropertySafelyAsString("Email"))
                    }

                    employees.add(employee)

                    Log.v(TAG(this), "employee: " + employee.name + " id:" + employee.id + " logged:"  + employee.isLoggedIn + " lloggedAreaId " + employee.loggedAreaId)
                }

                // save received employees list
                CompanyData.updateEmployeesWORoles(employees)
                // Runs after the new list is stored, so it sees the fresh employees.
                CompanyData.setIsKeyControllerLoggedInKCArea()

                // invoke success callback
                Log.v(TAG(this), "employees list size: " + employees.size)
                if (callback != null) {
                    Log.v(TAG(this), "GetEmployees onGetEmployeesSuccess")
                    callback.onGetEmployeesSuccess()
                }

            } catch (e: RuntimeException) {
                Log.v(TAG(this), "error: $e")
                e.printStackTrace()
                if (callback != null) {
                    Log.v(TAG(this), "GetEmployees onGetEmployeesServerError")
                    callback.onGetEmployeesServerError()
                }
            }

        } else if (result == RESPONSE_INVALID_GUID) {
            if (callback != null) {
                callback.onGetEmployeesInvalidGUID()
            }
        } else {
            if (callback != null) {
                callback.onGetEmployeesServerError()
            }
        }
        super.onPostExecute(result)
    }


    /**
     * AsyncTask invokes these on the main thread: onGetEmployeesPreExecute before the request
     * starts, and exactly one of the other three when it ends.
     */
    interface GetEmployeesCallback {
        fun onGetEmployeesPreExecute()

        fun onGetEmployeesSuccess()

        fun onGetEmployeesServerError()

        fun onGetEmployeesInvalidGUID()
    }
}
