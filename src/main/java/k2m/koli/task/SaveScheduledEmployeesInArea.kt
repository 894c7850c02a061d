/*
 * Sends one scheduled employee, with its nested list of start/end schedule entries, to a SOAP web
 * service and reports the outcome to a callback. The constructor stores the employee in a list.
 * onPreExecute notifies the callback, then doInBackground builds a nested request
 * (scheduledEmployees, then ScheduledEmployeeItem, then ScheduleList, then DateStartEndItem),
 * calls the transport and reduces the reply to an Int. onPostExecute sends that Int to either the
 * success or the error callback. updateCallback can replace the callback while the task runs, and
 * a KvmSerializable inner class wraps a string vector named Values.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.util.Hashtable

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.ModelScheduledEmployee
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import k2m.koli.utils.VectorString

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class SaveScheduledEmployeesInArea(callback: SaveScheduledEmployeesInAreaCallback, scheduledEmployee: ModelScheduledEmployee) : AsyncTask<Void, Void, Int>() {

    private var callback: SaveScheduledEmployeesInAreaCallback? = callback
    /**
     * onPostExecute compares against this value to choose the success callback, so every other Int
     * is treated as an error code.
     */
    private var RESPONSE_SUCCESS: Int = 0
    /**
     * Returned for every exception thrown while building, sending or reading the request.
     */
    private val RESPONSE_SERVER_ERROR: Int = 1

    /**
     * Holds only the employee passed to the constructor; doInBackground serializes each entry of
     * this list.
     */
    private val scheduledEmployee: ArrayList<ModelScheduledEmployee> = ArrayList()

    /**
     * A null argument is ignored, so callers can swap the callback but cannot clear it through
     * this method.
     */
    fun updateCallback(callback: SaveScheduledEmployeesInAreaCallback?) {
        if (null != callback) {
            this.callback = callback
        }
    }

    init {
        this.scheduledEmployee.add(scheduledEmployee)

        // This runs on the thread that constructs the task, so it renames that thread rather than
        // the worker thread that later runs doInBackground.
        Thread.currentThread().name = "SaveScheduledEmployeesInArea"
    }

    interface SaveScheduledEmployeesInAreaCallback {
        fun onSaveScheduledEmployeesInAreaPreExecute()
        fun onSaveScheduledEmployeesInAreaSuccess()
        fun onSaveScheduledEmployeesInAreaServerError(errorCode: Int)
    }

    /**
     * AsyncTask calls this on the UI thread before doInBackground starts.
     */
    override fun onPreExecute() {
        callback?.onSaveScheduledEmployeesInAreaPreExecute()

        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        try {
            var request = SoapObject("http://tempuri.org/", "SaveScheduledEmployeesInArea")
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_WS_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId())

            val scehduledEmployees = PropertyInfo()
            scehduledEmployees.setName("scheduledEmployees")
            val scheduledEmployeesSoapObject = SoapObject("http://tempuri.org/", "scheduledEmployees")

            for (emp in scheduledEmployee) {

                val scehduledEmployeeItem = PropertyInfo()
                scehduledEmployeeItem.setName("ScheduledEmployeeItem")
                val scheduledEmployeeItemSoapObject = SoapObject("http://tempuri.org/", "ScheduledEmployeeItem")
                // Non-positive ids are sent as null, e.g. specialEventEmployeeId 0 produces a null
                // ScheduledEmployeeId, while 17 is sent as 17.
                scheduledEmployeeItemSoapObject.addProperty("ScheduledEmployeeId", if (emp.specialEventEmployeeId > 0) emp.specialEventEmployeeId else null)
                scheduledEmployeeItemSoapObject.addProperty("EmployeeId", emp.employeeId)
                scheduledEmployeeItemSoapObject.addProperty("EmployeeRoleId", emp.employeeRole)
                // Booleans are sent as 1 or 0.
                scheduledEmployeeItemSoapObject.addProperty("IsDeleted", if (emp.deleted) 1 else 0)

                val scehduleList = PropertyInfo()
                scehduleList.setName("ScheduleList")
                val scheduleListSoapObject = SoapObject("http://tempuri.org/", "ScheduleList")

                for (dse in emp.dateStartEnds) {
                    val scehduleItem = PropertyInfo()
                    scehduleItem.setName("DateStartEndItem")
                    val scheduleItemSoapObject = SoapObject("http://tempuri.org/", "DateStartEndItem")
                    // Uses the same non-positive-to-null rule as ScheduledEmployeeId, applied here
                    // to each time entry's id.
                    scheduleItemSoapObject.addProperty("Id", if (dse.specialEventEmployeeTimeId > 0) dse.specialEventEmployeeTimeId else null)
                    scheduleItemSoapObject.addProperty("StartDate", dse.start)
                    scheduleItemSoapObject.addProperty("EndDate", dse.end)
                    scheduleItemSoapObject.addProperty("IsDeleted", if (dse.deleted) 1 else 0)
                    scehduleItem.setValue(scheduleItemSoapObject)
                    scheduleListSoapObject.addProperty(scehduleItem)
                }

                scehduleList.setValue(scheduleListSoapObject)
                scheduledEmployeeItemSoapObject.addProperty(scehduleList)

                scehduledEmployeeItem.setValue(scheduledEmployeeItemSoapObject)
                scheduledEmployeesSoapObject.addProperty(scehduledEmployeeItem)
            }


            // The wrapper is attached only after the loop, so an employee with no dateStartEnds
            // still sends an empty ScheduleList.
            scehduledEmployees.setValue(scheduledEmployeesSoapObject)
            request.addProperty(scehduledEmployees)


            var envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.setOutputSoapObject(request)
            // Tells ksoap2 to serialize the envelope in the form that .NET services expect.
            envelope.dotNet = true

            var androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())

            Log.v(TAG(this), "request: $METHOD_NAME")

            androidHttpTransport.call(SOAP_ACTION, envelope)

            // If the response is not a SoapObject, or AddData is missing, the resulting exception
            // falls into the generic catch and yields RESPONSE_SERVER_ERROR.
            var response: SoapObject = envelope.response as SoapObject
            var status = response.getPropertyAsString("Status")
            Log.v(TAG(this), "response: $response")

            var addData: SoapObject = response.getProperty("AddData") as SoapObject
            // Trace: Status "OK" with a StatusCode that ModelError maps to SUCCESS returns
            // RESPONSE_SUCCESS. Any other StatusCode is returned as parsed. A non-numeric
            // StatusCode such as "abc" becomes -1, both for the lookup and for the return value.
            return if (status == "OK") {
                if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    Log.v(TAG(this), "Status " + addData.getPropertyAsString("Status") + " StatusCode: " + addData.getPropertyAsString("StatusCode"))
                    RESPONSE_SUCCESS
                } else {
                    Log.v(TAG(this), "Status " + addData.getPropertyAsString("Status") + " StatusCode: " + addData.getPropertyAsString("StatusCode"))
                    addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
                }
            } else {
                Log.v(TAG(this), "Status " + addData.getPropertyAsString("Status") + " StatusCode: " + addData.getPropertyAsString("StatusCode"))
                addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
            }

        } catch (e: IOException) {
            // IOException, XmlPullParserException and any other Exception are all reduced to
            // RESPONSE_SERVER_ERROR, and the callback receives only that code.
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }

    }

    /**
     * Runs on the UI thread. A null result calls neither callback.
     */
    override fun onPostExecute(response: Int?) {
        response?.let {
            if (it == RESPONSE_SUCCESS) {
                Log.v(TAG(this), "SaveScheduledEmployeesInArea onSaveScheduledEmployeesInAreaSuccess")
                callback?.onSaveScheduledEmployeesInAreaSuccess()
            } else {
                Log.v(TAG(this), "SaveScheduledEmployeesInArea onSaveScheduledEmployeesInAreaServerError")
                callback?.onSaveScheduledEmployeesInAreaServerError(it)
            }
        }

        super.onPostExecute(response)
    }

    /**
     * Property initializers run in textual order, so this value is not yet set while the init
     * block above runs. It is only read later in doInBackground.
     */
    private val URL = Config.getWsdl()

    companion object {
        // Used only in the request log line. SOAP_ACTION is the value passed to the transport.
        private const val METHOD_NAME = "SaveScheduledEmployeesInArea"

        const val SOAP_ACTION = "http://tempuri.org/SaveScheduledEmployeesInArea"
    }

    /**
     * Exposes one KvmSerializable property, a VectorString named Values, at index 0.
     */
    inner class AddFieldsParameter : KvmSerializable {

        var values: VectorString = VectorString()

        constructor() {

        }

        /**
         * A null SoapObject, or one without a Values property, leaves values as an empty
         * VectorString.
         */
        constructor(soapObject: SoapObject?) {
            if (soapObject == null) return;
            if (soapObject.hasProperty("Values")) {
                val valuesObject = soapObject.getProperty("Values") as SoapObject
                this.values = VectorString(valuesObject)
            }

        }

        override fun getProperty(index: Int): Any? {
            return when (index) {
                0 -> values
                else -> null
            }
        }

        override fun setProperty(index: Int, value: Any) {

        }

        /**
         * Matches getProperty and getPropertyInfo, which only describe index 0.
         */
        override fun getPropertyCount(): Int {
            return 1
        }

        /**
         * Index 0 is declared as a vector named Values. Any other index leaves info unchanged.
         */
        override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>, info: PropertyInfo) {
            when (index) {
                0 -> {
                    info.type = PropertyInfo.VECTOR_CLASS
                    info.name = "Values"
                }
            }
        }
    }


}
