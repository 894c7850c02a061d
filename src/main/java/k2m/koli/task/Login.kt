/*
 * Logs an employee in against the SOAP service with a PIN and role on a background thread, then
 * records the session on the main thread. doInBackground sends the request, copies the employee
 * id, token and feature flags from the reply into fields, and reduces the outcome to an Int that
 * is either a RESPONSE_ constant or a server StatusCode. onPostExecute reads those fields. If
 * CompanyData holds no PIN yet, it stores them there and on the matching ModelEmployee. Otherwise
 * it only marks that employee as logged in.
 */
package k2m.koli.task

import android.os.AsyncTask

import k2m.koli.CompanyData
import k2m.koli.model.ModelEmployee
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.HttpTLSTransportSE

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope

/**
 * roleId is sent as given; a null pin is sent as an empty string but stored as null on success.
 */
class Login(
    private val pin: String?,
    private val roleId: Int,
    private var callback: LoginCallback?
) : AsyncTask<Void, Void, Int>() {

    companion object {
        private val METHOD_NAME = "EmployeeLogIn"
        private val SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"

        /**
         * Codes returned from doInBackground; any other Int reaching onPostExecute is treated as a
         * server StatusCode and goes to onLoginServerError.
         */
        private val RESPONSE_SUCCESS = 0
        private val RESPONSE_SERVER_ERROR = 1
        private val RESPONSE_INVALID_PIN = 2
    }

    /**
     * The WSDL address is read once, when the task is created, not when it runs.
     */
    private val URL = Config.getWsdl()
    /**
     * These defaults stay in place when the reply omits the matching property; they are set in
     * doInBackground and read in onPostExecute.
     */
    private var employeeId = ""
    private var token = ""
    private var isCashier: Boolean = false
    private var showMarkAsPaid: Boolean = false
    private var honk: Boolean = false
    private var rehonk: Boolean = false
    private var vibration: Boolean = false
    private var reHonkInterval: Long = 0


    /**
     * Runs on the thread that creates the task, so it renames that thread rather than the
     * AsyncTask worker.
     */
    init {
        Thread.currentThread().name = METHOD_NAME
    }

    /**
     * A null argument leaves the current listener in place.
     */
    fun updateCallback(callback: LoginCallback?) {
        if (callback != null) {
            this.callback = callback
        }
    }

    override fun onPreExecute() {
        callback?.onLoginPreExecute()

        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {

        try {
            val request = SoapObject(
                "http://tempuri.org/",
                METHOD_NAME
            )

            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "PASSWD_PLACEHOLDER")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", pin ?: "")
            request.addProperty("areaId", CompanyData.getAreaId())
            request.addProperty("roleId", roleId)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)
            val httpTransport = HttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            httpTransport.call(SOAP_ACTION, envelope)

            val result = envelope.response as SoapObject

            val status = result.getPropertyAsString("Status")
            val addData: SoapObject = result.getProperty("AddData") as SoapObject

            if (status == "OK") {
                // Missing or non-numeric StatusCode becomes -1 here.
                val errorCode: Int = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                // With status OK but a non-success code, the raw StatusCode is returned; if it is
                // not an integer, toInt throws and the result becomes RESPONSE_SERVER_ERROR.
                if (ModelError.getErrorByCode(errorCode) == ModelError.SUCCESS) {
                    // Id and Token are read without a hasProperty check; onPostExecute later
                    // converts Id with toLong.
                    employeeId = addData.getPropertyAsString("Id")
                    token = addData.getPropertyAsString("Token")
                    if (addData.hasProperty("IsCashier")) {
                        // Each flag becomes true only for the exact text "true"; "True" or "1"
                        // leave it false.
                        isCashier = addData.getPropertyAsString("IsCashier") == "true"
                    }
                    if (addData.hasProperty("ShowMarkAsPaid")) {
                        showMarkAsPaid = addData.getPropertyAsString("ShowMarkAsPaid") == "true"
                    }
                    if (addData.hasProperty("EnableHonk")) {
                        honk = addData.getPropertyAsString("EnableHonk") == "true"
                    }
                    if (addData.hasProperty("EnableReHonk")) {
                        rehonk = addData.getPropertyAsString("EnableReHonk") == "true"
                    }
                    if (addData.hasProperty("EnableVibration")) {
                        vibration = addData.getPropertyAsString("EnableVibration") == "true"
                    }
                    // The null check skips an interval that is present but empty; a non-numeric
                    // value makes toLong throw, which the catch below turns into
                    // RESPONSE_SERVER_ERROR.
                    if (addData.hasProperty("ReHonkInterval") && addData.getProperty("ReHonkInterval") != null) {
                        reHonkInterval = addData.getPropertyAsString("ReHonkInterval").toLong()
                    }

                    return RESPONSE_SUCCESS
                } else
                    return addData.getPropertyAsString("StatusCode").toInt()

            } else {
                val errorCode: Int = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                // On a non-OK status, INCORRECT_PASSWORD and EMPLOYEE_NOT_FOUND both collapse to
                // RESPONSE_INVALID_PIN; any other code is returned as parsed, or as -1 when it is
                // missing or non-numeric.
                return if (ModelError.getErrorByCode(errorCode) == ModelError.INCORRECT_PASSWORD) {
                    RESPONSE_INVALID_PIN
                } else {
                    val errorCode2: Int =
                        addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                    if (ModelError.getErrorByCode(errorCode2) == ModelError.EMPLOYEE_NOT_FOUND) RESPONSE_INVALID_PIN else addData.getPropertyAsString(
                        "StatusCode"
                    )?.toIntOrNull() ?: -1
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Any exception, including a failed cast of the reply or AddData, lands here.
        return RESPONSE_SERVER_ERROR
    }


    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            // When CompanyData holds an empty PIN, this login's PIN, id, token and settings become
            // the stored values; otherwise CompanyData is left unchanged.
            if (CompanyData.getPin() == "") {
                CompanyData.setPin(pin)
                CompanyData.setEmployeeId(employeeId)
                CompanyData.setEmployeeToken(token)
                CompanyData.setCashierAvailable(isCashier)
                CompanyData.setShowMarkAsPaid(showMarkAsPaid)
                CompanyData.setHonk(honk)
                CompanyData.setRehonk(rehonk)
                CompanyData.setVibration(vibration)
                CompanyData.setReHonkInterval(reHonkInterval)

                // The matching employee, if found, gets the same token and settings; if none is
                // found, this step is skipped.
                ModelEmployee.getEmpById(employeeId.toLong())?.let {
                    it.token = token
                    it.isCashier = isCashier
                    it.showMarkAsPaid = showMarkAsPaid
                    it.honk = honk
                    it.rehonk = rehonk
                    it.vibration = vibration
                    it.reHonkInterval = reHonkInterval
                }
            } else {
                val employee = ModelEmployee.getEmpById(employeeId.toLong())

                // The employee is marked only when the employee list exists and the id is found in
                // it.
                if (CompanyData.getEmployees() != null && employee != null) {
                    employee.isLoggedIn = "1"
                }
            }

            callback?.onLoginSuccess()
        } else if (result == RESPONSE_INVALID_PIN) {
            callback?.onLoginInvalidPin()
        } else {
            // Receives a server StatusCode, -1, or RESPONSE_SERVER_ERROR.
            callback?.onLoginServerError(result)
        }

        super.onPostExecute(result)
    }


    interface LoginCallback {
        fun onLoginPreExecute()
        fun onLoginSuccess()
        fun onLoginInvalidPin()
        fun onLoginServerError(errorCode: Int)
    }
}
