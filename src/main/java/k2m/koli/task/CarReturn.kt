/*
 * Records a car being returned, mainly by changing local state and queuing the return for later
 * delivery rather than sending it right away. onPreExecute sets the car's status and departure
 * times, removes it from the requested list, and saves a ModelCarReturn plus a CHECKOUT
 * ModelOfflineRequest through DatabaseHelper. It then reports success and cancels the task.
 * doInBackground holds the SOAP CarReturn call and reduces its reply to an Int, and onPostExecute
 * queues the return again through saveToDB when that Int is not 0. The callback is required: every
 * use dereferences it with !!, and its context gives the DatabaseHelper instance.
 */
package k2m.koli.task

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import java.io.IOException

import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.model.ModelCarReturn
import k2m.koli.model.ModelError
import k2m.koli.model.ModelOfflineRequest
import k2m.koli.utils.Config
import k2m.koli.utils.DatabaseHelper
import k2m.koli.utils.DateUtils
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class CarReturn : AsyncTask<Void, Void, Int> {

    companion object {
        val SOAP_ACTION = "http://tempuri.org/CarReturn"
        private var METHOD_NAME = "CarReturn"
    }

    private var RESPONSE_SUCCESS = 0
    private val URL = Config.getWsdl()
    private val RESPONSE_SERVER_ERROR = 1

    /**
     * Must be numeric, because saveToDB converts it with toLong, which throws
     * NumberFormatException otherwise.
     */
    private val carId: String
    /**
     * Defaults to an empty string so that a null condition is still sent and stored as "".
     */
    private var carCondition: String = ""
    private var callback: CarReturnCallback? = null
    /**
     * Looked up once at construction; onPreExecute changes this same object instead of looking it
     * up again.
     */
    private val carData: CarData?
    private var request: SoapObject? = null
    private val context: Context

    constructor(
        carId: String,
        carCondition: String?,
        callback: CarReturnCallback?,
        context: Context
    ) {
        this.carId = carId
        this.callback = callback
        this.context = context

        if (carCondition != null)
            this.carCondition = carCondition

        carData = CompanyData.getCarById(carId)
        Thread.currentThread().name = METHOD_NAME
    }

    fun updateCallback(callback: CarReturnCallback?) {
        if (callback != null) {
            this.callback = callback
        }
    }

    /**
     * Runs on the UI thread before any background work. Each step depends on callback being
     * non-null, because of the !! dereferences.
     */
    override fun onPreExecute() {
        callback!!.onCarReturnPreExecute(carId)

        // Save Car Return Info
        carData?.let {
            try {
                it.setvALDictCarStatusId("1")
                // dateOut is derived from the server-time UTC stamp, so both fields describe the
                // same moment in different time bases.
                it.dateOutUtcTimestamp = DateUtils.getCurrentServerTimeMillis()
                it.dateOut = DateUtils.toLocationTimeMillis(it.dateOutUtcTimestamp)
                // Removes the car from the requested list so that it no longer appears as waiting
                // to be brought out.
                CompanyData.getInstance().carsRequestedArray.remove(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Save to Return info to database for further info
        saveToDB()

        // Report that the car was returned successfully
        callback!!.onCarReturnSuccess(carId)

        // The return is queued as an offline request, so the network call is skipped
        this.cancel(true)
        super.onPreExecute()
    }

    /**
     * Returns 0 on success, the server's StatusCode on an error reply, and 1 when any exception
     * occurs.
     */
    override fun doInBackground(vararg params: Void): Int? {

        try {


            request = SoapObject("http://tempuri.org/", METHOD_NAME)

            request!!.addProperty("locationGuid", CompanyData.getlocGUID())
            request!!.addProperty("passwd", "WS_PASSWORD_PLACEHOLDER")
            request!!.addProperty("deviceId", CompanyData.getDeviceId())
            request!!.addProperty("pin", CompanyData.getPin())
            request!!.addProperty("valCarId", carId)
            request!!.addProperty("condition", carCondition)


            val envelope = SoapSerializationEnvelope(
                SoapEnvelope.VER11
            )
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())

            Log.v(METHOD_NAME, "request: valCarId=" + carId)
            androidHttpTransport.call(SOAP_ACTION, envelope)
            val response = envelope.getResponse() as SoapObject

            val Status = response.getPropertyAsString("Status")

            Log.v(METHOD_NAME, "response: " + response.toString())
            val addDataInfo = response.getProperty("AddData") as SoapObject

            if (Status == "OK") {
                // Unlike the other tasks, StatusCode is parsed strictly: a missing value throws
                // NullPointerException and a non-numeric one throws NumberFormatException. Both
                // are caught below and returned as 1.
                if (ModelError.getErrorByCode(addDataInfo.getPropertyAsString("StatusCode")!!.toInt()) == ModelError.SUCCESS) {
                    Log.v(
                        METHOD_NAME,
                        "Status " + addDataInfo.getPropertyAsString("Status") + " StatusCode: " + addDataInfo.getPropertyAsString("StatusCode")
                    )
                    return RESPONSE_SUCCESS

                } else {
                    Log.v(
                        METHOD_NAME,
                        "Status " + addDataInfo.getPropertyAsString("Status") + " StatusCode: " + addDataInfo.getPropertyAsString("StatusCode")
                    )
                    // For example, StatusCode "9" returns 9, which onPostExecute passes to
                    // onCarReturnServerError.
                    return addDataInfo.getPropertyAsString("StatusCode")!!.toInt()
                }
            } else {
                Log.v(
                    METHOD_NAME,
                    "Status " + addDataInfo.getPropertyAsString("Status") + " StatusCode: " + addDataInfo.getPropertyAsString("StatusCode")
                )
                return addDataInfo.getPropertyAsString("StatusCode")!!.toInt()
            }

        } catch (e: IOException) {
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
     * The nullable result is unwrapped with !! only on the error path; doInBackground itself
     * always returns a non-null Int.
     */
    override fun onPostExecute(result: Int?) {
        if (result == RESPONSE_SUCCESS) {
            Log.v("CarReturn", "CarReturn onCarReturnSuccess")
            callback!!.onCarReturnSuccess(carId)
        } else {
            // In case of server error save to DB in order to try to perform later again
            saveToDB()
            Log.v("CarReturn", "CarReturn onCarReturnServerError")
            callback!!.onCarReturnServerError(carId, result!!)
        }

        super.onPostExecute(result)
    }

    /**
     * It writes two linked rows. The id returned by saveCarReturn becomes the offline request's
     * request id, so the return must be saved before the offline request.
     */
    private fun saveToDB() {
        val mcr = ModelCarReturn()
        mcr.setEmpPin(CompanyData.getPin())
        mcr.setCarCondition(carCondition)

        val request = ModelOfflineRequest()
        // Throws NumberFormatException for a non-numeric carId. This method has no catch of its
        // own, so the exception reaches the caller.
        request.setCarId(carId.toLong())
        // Looks the car up again. If it is no longer cached, the offline request is saved without
        // a car GUID.
        val car = CompanyData.getCarById(carId)
        car?.let {
            request.setCarGuid(it.getGuid());
        }
        request.setRequestType(ModelOfflineRequest.RequestType.CHECKOUT);

        request.setRequestId(
            DatabaseHelper.getInstance(callback!!.context)
                .saveCarReturn(mcr)
        )
        DatabaseHelper.getInstance(callback!!.context)
            .saveOfflineRequest(request)
    }

    /**
     * Implemented by the caller. It also supplies the Android Context that saveToDB uses to reach
     * the database.
     */
    interface CarReturnCallback {
        val context: Context
        fun onCarReturnPreExecute(carId: String)
        fun onCarReturnSuccess(carId: String)
        fun onCarReturnServerError(carId: String, errorCode: Int)
    }


}
