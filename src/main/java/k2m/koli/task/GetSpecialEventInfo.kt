/*
 * Fetches special-event settings for the current location and area from a SOAP service on an
 * AsyncTask worker thread. It parses the reply into a ModelSpecialEventInfo and stores it through
 * CompanyData. doInBackground builds the request from CompanyData values and returns an Int code.
 * onPostExecute, on the main thread, turns 0 into a success callback and any other code into an
 * error callback that carries that code. The listener can be swapped with updateCallback while the
 * task runs, and AddFieldsParameter is a KvmSerializable holder for a single vector property named
 * Values.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.util.ArrayList
import java.util.Hashtable

import k2m.koli.CompanyData
import k2m.koli.model.DateStartEnd
import k2m.koli.model.ModelError
import k2m.koli.model.ModelScheduledEmployee
import k2m.koli.model.ModelSpecialEventInfo
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import k2m.koli.utils.VectorString

import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

/**
 * Result codes: 0 means success, and 1 means a transport, parse or other exception. Any other
 * value is the StatusCode the server sent, or -1 when that code is missing or not an integer.
 */
class GetSpecialEventInfo(private var callback: GetSpecialEventInfoCallback?) : AsyncTask<Void, Void, Int>() {

    companion object {
        private const val METHOD_NAME = "GetSpecialEventInfo"
        private const val SOAP_ACTION = "http://tempuri.org/GetSpecialEventInfo"
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
    }

    /**
     * Evaluated once, when the task is constructed, so the task keeps the endpoint it was created
     * with.
     */
    private val URL = Config.getWsdl()

    /**
     * A null argument leaves the current listener in place, so this method can replace the
     * callback but never clear it.
     */
    fun updateCallback(callback: GetSpecialEventInfoCallback?) {
        if (callback != null) {
            this.callback = callback
        }
    }

    /**
     * Runs on the main thread before doInBackground starts.
     */
    override fun onPreExecute() {
        callback?.onGetSpecialEventInfoPreExecute()
        super.onPreExecute()
    }

    /**
     * Runs on the worker thread. Every path ends in a return of an Int code, and the only side
     * effect on success is the CompanyData store.
     */
    override fun doInBackground(vararg params: Void?): Int? {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId())

            val envelope = SoapSerializationEnvelope(SoapSerializationEnvelope.VER11)
            // With dotNet set, ksoap2 writes the parameters in the form a .NET ASMX service reads.
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            // Blocks this worker thread until the reply arrives or the CompanyData timeout
            // elapses. Network failures surface as IOException and malformed XML as
            // XmlPullParserException, and both are caught below.
            ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
                    .call(SOAP_ACTION, envelope)
            // A reply that is not a SoapObject makes this cast throw. The generic Exception
            // handler then catches it, so the task returns RESPONSE_SERVER_ERROR.
            val soapResponse = envelope.response as SoapObject

            val globalStatus = soapResponse.getPropertyAsString("Status")
            // Only the method name is logged; the request carries the password and PIN
            Log.v(TAG(this), "request: " + request.name)
            Log.v(TAG(this), "response: $soapResponse")

            // AddData is read before Status is checked because every branch below, including the
            // failure ones, logs and returns its StatusCode.
            val addData = soapResponse.getProperty("AddData") as SoapObject

            if (globalStatus == "OK") {
                // A StatusCode that is missing or not an integer is looked up as -1. It counts as
                // success only if ModelError maps -1 to SUCCESS.
                if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    // A success reply without EventInfo still returns RESPONSE_SUCCESS but never
                    // calls setSpecialEventInfo, so whatever CompanyData held before stays.
                    if (addData.hasProperty("EventInfo")) {
                        val eventInfo = addData.getProperty("EventInfo") as SoapObject
                        Log.v(TAG(this), eventInfo.toString())
                        val modelSpecialEventInfo = ModelSpecialEventInfo()

                        // Each field is copied only when the element is present. Absent fields
                        // keep the defaults of a fresh ModelSpecialEventInfo.
                        if (eventInfo.hasProperty("EventContactPerson")) {
                            modelSpecialEventInfo.eventContactPerson = eventInfo.getPropertySafelyAsString("EventContactPerson")
                        }
                        if (eventInfo.hasProperty("EventContactPhone")) {
                            modelSpecialEventInfo.eventContactPhone = eventInfo.getPropertySafelyAsString("EventContactPhone")
                        }
                        if (eventInfo.hasProperty("EventContactEmail")) {
                            modelSpecialEventInfo.eventContactEmail = eventInfo.getPropertySafelyAsString("EventContactEmail")
                        }

                        if (eventInfo.hasProperty("EventStartDate")) {
                            // Dates are handed over as the raw strings from the service, and any
                            // conversion happens in the model setter.
                            modelSpecialEventInfo.setEventStartDate(eventInfo.getPropertySafelyAsString("EventStartDate"))
                        }
                        if (eventInfo.hasProperty("EventEndDate")) {
                            modelSpecialEventInfo.setEventEndDate(eventInfo.getPropertySafelyAsString("EventEndDate"))
                        }

                        if (eventInfo.hasProperty("EventAddress")) {
                            modelSpecialEventInfo.eventAddress = eventInfo.getPropertySafelyAsString("EventAddress")
                        }
                        if (eventInfo.hasProperty("EventNote")) {
                            modelSpecialEventInfo.note = eventInfo.getPropertySafelyAsString("EventNote")
                        }

                        if (eventInfo.hasProperty("SpecialEventMsg")) {
                            // SpecialEventMsg is expected as a nested object. A value of another
                            // type fails this cast and aborts the whole parse.
                            val specialEventMsg = eventInfo.getProperty("SpecialEventMsg") as SoapObject
                            Log.v(TAG(this), specialEventMsg.toString())
                            if (specialEventMsg.hasProperty("WelcomeMsg")) {
                                modelSpecialEventInfo.welcomeMsg = specialEventMsg.getPropertySafelyAsString("WelcomeMsg")
                            }
                            if (specialEventMsg.hasProperty("CarResponseFreeMsg")) {
                                modelSpecialEventInfo.carResponseFreeMsg = specialEventMsg.getPropertySafelyAsString("CarResponseFreeMsg")
                            }
                            if (specialEventMsg.hasProperty("CarResponseAmountMsg")) {
                                modelSpecialEventInfo.carResponseAmountMsg = specialEventMsg.getPropertySafelyAsString("CarResponseAmountMsg")
                            }
                            if (specialEventMsg.hasProperty("ReparkWarningMsg")) {
                                modelSpecialEventInfo.reparkWarningMsg = specialEventMsg.getPropertySafelyAsString("ReparkWarningMsg")
                            }
                            if (specialEventMsg.hasProperty("ReparkMessage")) {
                                modelSpecialEventInfo.ReparkMessage = specialEventMsg.getPropertySafelyAsString("ReparkMessage")
                            }
                            if (specialEventMsg.hasProperty("UnrecognizedCommand")) {
                                modelSpecialEventInfo.unrecognizedCommand = specialEventMsg.getPropertySafelyAsString("UnrecognizedCommand")
                            }
                            if (specialEventMsg.hasProperty("AdvertisementMsg")) {
                                modelSpecialEventInfo.advertisementMsg = specialEventMsg.getPropertySafelyAsString("AdvertisementMsg")
                            }
                            if (specialEventMsg.hasProperty("SurveyMsg")) {
                                modelSpecialEventInfo.surveyMsg = specialEventMsg.getPropertySafelyAsString("SurveyMsg")
                            }
                            if (specialEventMsg.hasProperty("SurveyInvitationMsg")) {
                                modelSpecialEventInfo.surveyInvitationMsg = specialEventMsg.getPropertySafelyAsString("SurveyInvitationMsg")
                            }

                            if (specialEventMsg.hasProperty("IsAdvertisementMsgEnabled")) {
                                // Only the exact string "1" enables a flag. "true", "0" or any
                                // other text sets it to false.
                                modelSpecialEventInfo.isAdvertisementMsgEnabled = specialEventMsg.getPropertySafelyAsString("IsAdvertisementMsgEnabled") == "1"
                            }
                            if (specialEventMsg.hasProperty("IsSurveyMsgEnabled")) {
                                modelSpecialEventInfo.isSurveyMsgEnabled = specialEventMsg.getPropertySafelyAsString("IsSurveyMsgEnabled") == "1"
                            }
                            if (specialEventMsg.hasProperty("IsSurveyInvitationMsgEnabled")) {
                                modelSpecialEventInfo.isSurveyInvitationMsgEnabled = specialEventMsg.getPropertySafelyAsString("IsSurveyInvitationMsgEnabled") == "1"
                            }
                        }

                        if (eventInfo.hasProperty("EmployeeScheduleList")) {
                            val employeeScheduleList = eventInfo.getProperty("EmployeeScheduleList") as SoapObject
                            Log.v(TAG(this), employeeScheduleList.toString())

                            val scheduledEmployees = ArrayList<ModelScheduledEmployee>()

                            // The list is flat, and each child row carries one employee's identity
                            // fields plus one time slot.
                            for (i in 0 until employeeScheduleList.propertyCount) {
                                val data = employeeScheduleList.getProperty(i) as SoapObject
                                val scheduledEmployee = ModelScheduledEmployee()
                                val dateStartEnd = DateStartEnd()

                                if (data.hasProperty("SpecialEventEmployeeId")) {
                                    // toLong throws on a blank or non-numeric value. That ends the
                                    // task with RESPONSE_SERVER_ERROR before anything is stored.
                                    scheduledEmployee.specialEventEmployeeId = data.getPropertySafelyAsString("SpecialEventEmployeeId").toLong()
                                }
                                if (data.hasProperty("EmployeeId")) {
                                    scheduledEmployee.employeeId = data.getPropertySafelyAsString("EmployeeId").toLong()
                                }
                                if (data.hasProperty("EmployeeRole")) {
                                    scheduledEmployee.employeeRole = data.getPropertySafelyAsString("EmployeeRole").toInt()
                                }

                                if (data.hasProperty("SpecialEventEmployeeTimeId")) {
                                    dateStartEnd.specialEventEmployeeTimeId = data.getPropertySafelyAsString("SpecialEventEmployeeTimeId").toLong()
                                }
                                if (data.hasProperty("StartDate")) {
                                    dateStartEnd.start = data.getPropertySafelyAsString("StartDate")
                                }
                                if (data.hasProperty("EndDate")) {
                                    dateStartEnd.end = data.getPropertySafelyAsString("EndDate")
                                }

                                // Shifts of an employee already in the list are merged into that entry
                                val scEmp: ModelScheduledEmployee? = ModelScheduledEmployee.findScheduledEmployee(scheduledEmployees, scheduledEmployee)
                                // Example: if rows (employee 7, 08:00–12:00) and (employee 7,
                                // 13:00–17:00) match in findScheduledEmployee, the list ends with
                                // one entry holding two DateStartEnd slots.
                                if (scEmp != null) {
                                    scEmp.addDateStartEnd(dateStartEnd)
                                } else {
                                    scheduledEmployee.addDateStartEnd(dateStartEnd)
                                    // A new employee is appended only after its first slot is
                                    // added, so every entry in the list has at least one slot.
                                    scheduledEmployees.add(scheduledEmployee)
                                }
                            }

                            modelSpecialEventInfo.scheduledEmployees = scheduledEmployees
                        }

                        // The model is stored here on the worker thread, before onPostExecute
                        // runs, so the success callback can read it from CompanyData.
                        CompanyData.setSpecialEventInfo(modelSpecialEventInfo)
                    }
                    Log.v(TAG(this), "Status " + addData.getPropertyAsString("Status") + " StatusCode: " + addData.getPropertyAsString("StatusCode"))
                    return RESPONSE_SUCCESS
                } else {
                    Log.v(TAG(this), "Status " + addData.getPropertyAsString("Status") + " StatusCode: " + addData.getPropertyAsString("StatusCode"))
                    // The server rejected the request, so its StatusCode is passed unchanged to
                    // onGetSpecialEventInfoServerError.
                    return addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                }
            } else {
                Log.v(TAG(this), "Status " + addData.getPropertyAsString("Status") + " StatusCode: " + addData.getPropertyAsString("StatusCode"))
                return addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
            }

        } catch (e: IOException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return RESPONSE_SERVER_ERROR
    }

    /**
     * Any non-zero code takes the error path, whether it came from the server or is
     * RESPONSE_SERVER_ERROR.
     */
    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            Log.v(TAG(this), "onGetSpecialEventInfoSuccess")
            callback?.onGetSpecialEventInfoSuccess()
        } else {
            Log.v(TAG(this), "onGetSpecialEventInfoServerError")
            callback?.onGetSpecialEventInfoServerError(result)
        }
        super.onPostExecute(result)
    }

    /**
     * The methods are called on the main thread: PreExecute before the request, then one of
     * Success or ServerError when the task completes.
     */
    interface GetSpecialEventInfoCallback {

        fun onGetSpecialEventInfoPreExecute()

        fun onGetSpecialEventInfoSuccess()

        fun onGetSpecialEventInfoServerError(errorCode: Int)

    }

    /**
     * Runs during construction, so it renames whichever thread creates the task, not the worker
     * that runs doInBackground.
     */
    init {
        Thread.currentThread().name = "GetSpecialEventInfo"
    }

    /**
     * getProperty and getPropertyInfo describe one property at index 0, a vector named Values.
     * Being an inner class, each instance holds a reference to its task.
     */
    inner class AddFieldsParameter() : KvmSerializable {

        var values = VectorString()

        /**
         * A null object, or one without Values, leaves the empty VectorString from the field
         * initializer.
         */
        constructor(soapObject: SoapObject?) : this() {
            if (soapObject == null) {
                return
            }
            if (soapObject.hasProperty("Values")) {
                val inObj = soapObject.getProperty("Values") as SoapObject
                values = VectorString(inObj)
            }
        }

        /**
         * Any index other than 0 yields null.
         */
        override fun getProperty(arg0: Int): Any? {
            when (arg0) {
                0 -> return values
            }
            return null
        }

        override fun getPropertyCount(): Int {
            return 1
        }

        override fun getPropertyInfo(arg0: Int, arg1: Hashtable<*, *>?, arg2: PropertyInfo) {
            when (arg0) {
                0 -> {
                    arg2.type = PropertyInfo.VECTOR_CLASS
                    arg2.name = "Values"
                }
            }
        }

        /**
         * Empty, so ksoap2 deserialization into this object leaves values unchanged. Only the
         * SoapObject constructor fills it.
         */
        override fun setProperty(arg0: Int, arg1: Any?) {}
    }
}
