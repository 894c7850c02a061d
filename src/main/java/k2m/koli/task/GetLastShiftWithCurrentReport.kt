/*
 * Requests the latest shifts for the current location and area from a SOAP service on a background
 * thread and passes them to a LastShiftCallback. doInBackground parses each returned shift into
 * lastShifts and returns an Int: RESPONSE_SUCCESS, the server's StatusCode, or
 * RESPONSE_SERVER_ERROR when the call or the parsing throws. onPostExecute runs on the main thread
 * and turns that Int into either the success callback or the error callback. The callback can be
 * swapped through updateCallback before the result arrives.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.ModelShiftInfo
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class GetLastShiftWithCurrentReport(private var callback: LastShiftCallback?) : AsyncTask<Void, Void, Int>() {
    /**
     * Read once, when the task is constructed.
     */
    private val URL = Config.getWsdl()
    /**
     * Holds the raw StartTime text and then the EndTime text of the shift being parsed,
     * overwritten on each iteration.
     */
    private var tmpDate:String? = null
    /**
     * Filled on the worker thread and read in onPostExecute.
     */
    private val lastShifts = ArrayList<ModelShiftInfo>()

    interface LastShiftCallback {


        // id is lastShifts[0].id, the first shift in the order the server sent them; the list is
        // not sorted.
        fun onLastShiftSuccess(lastShifts:ArrayList<ModelShiftInfo>, id:Long)
        /**
         * Called with the server status code, or with 0 when the server returned no shifts.
         */
        fun onLastShiftServerError(errorCode: Int)
        fun onLastShiftPreExecute()
    }
    init {
        // init runs on whichever thread constructs the task, so it renames that calling thread,
        // not the AsyncTask worker.
        Thread.currentThread().name = "GetLastShifts2"
    }

    fun updateCallback(callback: LastShiftCallback?) {
        // A null argument keeps the current callback, so this method cannot detach it.
        if (callback != null) {
            this.callback = callback
        }
    }

    override fun onPreExecute() {
       callback?.onLastShiftPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        try{
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "<SERVICE_PASSWORD>")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId().toLong())

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // add request
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val rajaOngkir = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())

            // set debug to see response
            rajaOngkir.debug = true

            rajaOngkir.call(SOAP_ACTION, envelope)
            val result: SoapObject = envelope.response as SoapObject

            val status = result.getPropertyAsString("Status")
            Log.v(TAG(), "result: $result")

            val addData = result.getProperty("AddData") as SoapObject
            if (status == "OK") {

                val statusCode = addData.getPropertyAsString("StatusCode")?.toIntOrNull()?: -1
                if(ModelError.getErrorByCode(statusCode) == ModelError.SUCCESS) {

                    // This local shadows the field; shifts are added through this.lastShifts. If
                    // LastShifts is missing, the cast throws and the task ends in
                    // RESPONSE_SERVER_ERROR, dropping any shifts parsed so far.
                    val lastShifts = addData.getProperty("LastShifts") as SoapObject
                    for (i in 0 until lastShifts.propertyCount){
                        val obj = lastShifts.getProperty(i) as SoapObject
                        val shift = ModelShiftInfo()
                        // Id uses the strict getter and toLong, so a missing or non-numeric Id
                        // aborts the whole call with RESPONSE_SERVER_ERROR.
                        shift.id = obj.getPropertyAsString("Id").toLong()
                        Log.v(TAG(), "shift id= ${shift.id}")
                        tmpDate = obj.getPropertyAsString("StartTime")
                        shift.startTime = DateUtils.getNoZoneTimestamp(tmpDate, true)
                        // Only a positive timestamp is converted; a zero or negative start is
                        // copied into startTimeUTC unchanged. The same rule applies to the end
                        // time below.
                        shift.startTimeUTC = if (shift.startTime > 0) DateUtils.toServerTimeMillis(shift.startTime) else shift.startTime


                        // The safe getter returns text instead of throwing when EndTime is absent.
                        tmpDate = obj.getPropertySafelyAsString("EndTime")
                        shift.endTime = DateUtils.getNoZoneTimestamp(tmpDate, true)
                        shift.endTimeUTC = if (shift.endTime > 0) DateUtils.toServerTimeMillis(shift.endTime) else shift.endTime
                        try{
                            shift.endShiftEmployeeId = obj.getPropertySafelyAsString("EndShiftEmployeeId").toLong()
                            Log.v("EndShiftEmployeeId", ": ${shift.endShiftEmployeeId}")
                        }catch (e: NumberFormatException){
                            // An empty or non-numeric EndShiftEmployeeId becomes -1.
                            shift.endShiftEmployeeId = -1
                        }

                        shift.dictShiftType = try{
                            // A value that is non-numeric or outside -128..127 fails toByte and
                            // falls back to 0.
                            obj.getPropertySafelyAsString("DictShiftType").toByte()
                        } catch (e: Exception){
                            0
                        }
                        shift.endShiftEmployeeName = obj.getPropertySafelyAsString("EndShiftEmployeeName")
                        val notes = obj.getPropertySafelyAsString("Notes")
                        shift.notes = if(notes =="anyType{}") null else obj.getPropertySafelyAsString("Notes") // "anyType{}" stands for an empty value
                        this.lastShifts.add(shift)
                    }

                    Log.v(TAG(), "Ticket Success")
                    // This is returned even when no shifts were read; onPostExecute reports that
                    // case as an error with code 0.
                    return RESPONSE_SUCCESS
                }
                else{
                    Log.v(TAG(), "status code:" + addData.getPropertyAsString("StatusCode"))
                    // The raw server code is returned here. A server code of 1 reaches the
                    // callback just like RESPONSE_SERVER_ERROR, and a code of 0 takes the
                    // RESPONSE_SUCCESS path.
                    return addData.getPropertyAsString("StatusCode")?.toIntOrNull()?: -1
                }
            }
            else {
                Log.v(TAG(), "status code:" + addData.getPropertyAsString("StatusCode"))
                return addData.getPropertyAsString("StatusCode")?.toIntOrNull()?: -1
            }

        } catch (e: IOException) {
            e.printStackTrace()
            Log.v(TAG(), "IOException RESPONSE_SERVER_ERROR")
            return RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            Log.v(TAG(), "XmlPullParserException RESPONSE_SERVER_ERROR")
            return RESPONSE_SERVER_ERROR
        } catch (e: RuntimeException) {
            e.printStackTrace()
            Log.v(TAG(), "RuntimeException RESPONSE_SERVER_ERROR")
            return RESPONSE_SERVER_ERROR
        } catch (e: Exception) {
            e.printStackTrace()

        }
        // Reached only through the generic Exception catch.
        return RESPONSE_SERVER_ERROR
    }

    override fun onPostExecute(result: Int) {
        if(result == RESPONSE_SUCCESS) {
            if (lastShifts.size >0){
                callback?.onLastShiftSuccess(lastShifts, lastShifts[0].id)
            }
            else{
                // result equals RESPONSE_SUCCESS (0) here, which is the no-shifts case the
                // interface describes.
                callback?.onLastShiftServerError(result)
            }

        }else{
            callback?.onLastShiftServerError(result)
        }
        super.onPostExecute(result)
    }

    companion object {
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
        private const val SOAP_ACTION = "http://tempuri.org/GetLastShifts2"
        private const val METHOD_NAME = "GetLastShifts2"
    }
}
