/*
 * Asks the SOAP web service to bring a car out, and on success updates the locally cached car
 * before notifying the caller. onPreExecute notifies the callback, and doInBackground validates
 * the car id, sends the request and reduces the reply to an Int: 0 for success, 1 for local or
 * transport failure, otherwise the server's StatusCode. onPostExecute runs on the UI thread, looks
 * up the car in CompanyData and changes its status, request time, ticket state and stop or grace
 * times depending on the employee role and location settings. Only then does it call
 * onCarRequestSuccess.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException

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

class CarRequest : AsyncTask<Void, Void, Int> {

    companion object {
        private const val SOAP_ACTION = "http://tempuri.org/CarRequest"
        private const val METHOD_NAME = "CarRequest"
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
    }

    private val URL = Config.getWsdl()
    private val carId: String?
    private var callback: CarRequestCallback? = null

    constructor(carId: String?, callback: CarRequestCallback?) {
        this.carId = carId
        this.callback = callback
        Thread.currentThread().name = METHOD_NAME
    }

    /**
     * A null argument is ignored, so the task keeps its current listener rather than being left
     * without one.
     */
    fun updateCallback(callback: CarRequestCallback?) {
        if (callback != null) {
            this.callback = callback
        }
    }

    override fun onPreExecute() {
        callback?.onCarRequestPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void): Int {

        try {

            val request = SoapObject("http://tempuri.org/", METHOD_NAME)

            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "WS_PASSWORD_PLACEHOLDER")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("carId", carId)

            // Prevent sending an invalid (0) carId.
            if ((carId?.toLongOrNull() ?: 0L) <= 0L) {
                Log.v(TAG(), "carId not valid")
                return RESPONSE_SERVER_ERROR
            }

            val envelope = SoapSerializationEnvelope(
                SoapEnvelope.VER11
            )
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            // Needed for responseDump, which is logged below; without debug enabled ksoap2 does
            // not keep the raw reply.
            androidHttpTransport.debug = true

            androidHttpTransport.call(SOAP_ACTION, envelope)

            val response = envelope.getResponse() as SoapObject

            Log.v(TAG(), "request:carId=" + carId)
            Log.v(TAG(), "response:" + androidHttpTransport.responseDump)
            val Status = response.getPropertyAsString("Status")

            val addDataInfo = response.getProperty("AddData") as SoapObject

            if (Status == "OK") {
                // A missing or non-numeric StatusCode becomes -1 before the ModelError lookup, so
                // parsing never throws here.
                if (ModelError.getErrorByCode(addDataInfo.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    Log.v(
                        TAG(),
                        "Status " + addDataInfo.getPropertyAsString("Status") + " StatusCode: " + addDataInfo.getPropertyAsString("StatusCode")
                    )
                    return RESPONSE_SUCCESS
                } else {
                    Log.v(
                        TAG(),
                        "Status " + addDataInfo.getPropertyAsString("Status") + " StatusCode: " + addDataInfo.getPropertyAsString("StatusCode")
                    )

                    val errorCode = addDataInfo.getPropertyAsString("StatusCode")
                    // Returns the server code itself, for example "5" gives 5, or -1 if it cannot
                    // be parsed.
                    return errorCode?.toIntOrNull() ?: -1
                }
            } else {
                Log.v(
                    TAG(),
                    "Status " + addDataInfo.getPropertyAsString("Status") + " StatusCode: " + addDataInfo.getPropertyAsString("StatusCode")
                )

                val errorCode = addDataInfo.getPropertyAsString("StatusCode")
                // A non-OK Status returns AddData's StatusCode in the same way as the branch
                // above.
                return errorCode?.toIntOrNull() ?: -1
            }

        } catch (e: IOException) {
            Log.v(TAG(), "IOException")
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            Log.v(TAG(), "XmlPullParserException")
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: Exception) {
            Log.v(TAG(), "Exception")
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }

    }

    /**
     * The local car update happens before onCarRequestSuccess, so the listener already sees the
     * changed car. An exception in the update is only logged, and the success callback still
     * fires.
     */
    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            try {
                // The car may no longer be cached. In that case the let block is skipped and only
                // the callback runs.
                val myCar = CompanyData.getCarById(carId)

                myCar?.let {

                    // Employees with the BELLMAN role do not change the car's status, request date
                    // or ticket state.
                    if (CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.id) {
                        // Mark the car as requested unless it still has to be paid first
                        if (!CompanyData.isEnableFirstPaidBeforeCheckout() || myCar.isPaid != 0) {
                            myCar.setvALDictCarStatusId("16")
                            myCar.setDateRequest()
                            // The ticket state depends on whether a cashier is available: 0
                            // without one, 3 with one.
                            if (!CompanyData.getCashierAvailable()) {
                                myCar.ticketState = 0
                            } else {
                                myCar.ticketState = 3
                            }
                        }
                    }

                    // Applied for every role, independent of the first-paid-before-checkout option
                    if (CompanyData.isApplyAfterPayActionToRequest()) {
                        // Sets the stop time first and then the grace period; both happen
                        // regardless of whether the status was changed above.
                        myCar.setStopTime()
                        myCar.setGracePeriodTo()
                    }

                }

            } catch (e: Exception){
                Log.e(TAG(), e.message, e)
            }
            callback?.onCarRequestSuccess()
        } else {
            callback?.onCarRequestServerError(result)
        }

        // Called after the callbacks, so the listener runs before AsyncTask's own post-execute
        // handling.
        super.onPostExecute(result)
    }

    interface CarRequestCallback {
        fun onCarRequestPreExecute()
        fun onCarRequestSuccess()
        fun onCarRequestServerError(errorCode: Int)
    }

}
