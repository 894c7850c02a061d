/*
 * Asks the SOAP web service for one car's charge amount on a background thread and hands the
 * number to a callback. onPreExecute notifies the listener. doInBackground builds the request from
 * the CompanyData session values plus carId, calls the service and parses ChargeAmount when Status
 * is "OK". On failure it stores any exception in a field and returns null. onPostExecute chooses
 * the success or the failure callback by whether the result is null.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException

import k2m.koli.CompanyData
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class CarChargeAmount(private val carId: Int?, callback: CarChargeAmountCallback?) : AsyncTask<Void, Void, Int?>() {

    /**
     * Mutable so updateCallback can swap listeners; onPreExecute and onPostExecute dereference it
     * with !!, so it must be non-null by the time they run.
     */
    private var callback: CarChargeAmountCallback? = callback

    /**
     * Set on the background thread and read in onPostExecute for the failure callback; it stays
     * null when the service answered with a non-"OK" Status, so a failure with a null exception
     * means the server refused.
     */
    private var e: Exception? = null

    init {
        Thread.currentThread().name = METHOD_NAME
    }

    /**
     * A null argument is ignored and the current listener is kept.
     */
    fun updateCallback(callback: CarChargeAmountCallback?) {
        if (callback != null) {
            this.callback = callback
        }
    }

    override fun onPreExecute() {
        callback!!.onGetCarChargeAmountPreExecute()
        super.onPreExecute()
    }

    /**
     * Returns the charge only for Status "OK": a reply with ChargeAmount "150" gives 150. A
     * non-"OK" status returns null without an exception, and a non-numeric ChargeAmount throws
     * NumberFormatException into the generic catch.
     */
    override fun doInBackground(vararg params: Void?): Int? {

        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME).apply {
                addProperty("locationGuid", CompanyData.getlocGUID())
                addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER")
                addProperty("deviceId", CompanyData.getDeviceId())
                addProperty("pin", CompanyData.getPin())
                addProperty("carId", carId)
            }
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
                dotNet = true
                setOutputSoapObject(request)
            }
            val transport = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(),
                    CompanyData.getNetworkTimeout()).apply {
                // ksoap2 records responseDump only with debug on, so the log line below depends on
                // this.
                debug = true
            }
            transport.call(SOAP_ACTION, envelope)
            val response = envelope.response as SoapObject
            Log.v(TAG, "response: " + transport.responseDump)
            val result = response.getPropertyAsString("Status")
            if (result == "OK") {
                val addDataResult = response.getProperty("AddData") as SoapObject
                return Integer.parseInt(addDataResult.getPropertyAsString("ChargeAmount"))
            }
        }
        catch (ex: IOException){
            ex.printStackTrace()
            e = ex
        }
        catch (ex: XmlPullParserException){
            ex.printStackTrace()
            e = ex
        }
        catch (ex: Exception){
            ex.printStackTrace()
            e = ex
        }
        return null
    }

    override fun onPostExecute(result: Int?) {
        if (result != null) {
            // carId!! requires a non-null carId whenever a charge amount came back.
            callback!!.onGetCarChargeAmountSuccess(result, carId!!)
            Log.v(TAG, "$METHOD_NAME Success carId:$carId")
        } else {
            callback!!.onGetCarChargeAmountFailure(e)
            Log.v(TAG, "$METHOD_NAME Error carId:$carId")
        }
        super.onPostExecute(result)
    }


    interface CarChargeAmountCallback {
        fun onGetCarChargeAmountPreExecute()

        fun onGetCarChargeAmountSuccess(price: Int?, carId: Int)

        fun onGetCarChargeAmountFailure(e: Exception?)

        fun onGetCarChargeAmountCancelled()
    }

    companion object {

        var METHOD_NAME = "GetCarChargeAmount"
            private set
        /**
         * Built from METHOD_NAME when the companion is initialised.
         */
        private var SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"
        private val TAG = CarChargeAmount::class.java.simpleName
    }
}
