/*
 * Reverses one car payment on the server, updates local state before the call, and queues the
 * reversal for a later retry when the call does not succeed. The matching CarData is looked up at
 * construction. onPreExecute, on the UI thread, removes the transaction from that car, saves the
 * car and broadcasts the change before any network work. doInBackground sends the SOAP call and
 * maps the reply's StatusCode to a ModelError, turning caught exceptions into CONNECTION_ERROR.
 * onPostExecute reports success, or stores a REVERSE_PAYMENT offline request before reporting
 * failure, so the payment stays removed locally either way.
 */
package k2m.koli.task

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.MainScreenActivity
import k2m.koli.broadcast.CarDataUpdateReceiver
import k2m.koli.model.ModelError
import k2m.koli.model.ModelOfflineRequest
import k2m.koli.model.ModelPaymentTransaction
import k2m.koli.model.ModelReverseTransaction
import k2m.koli.utils.Config
import k2m.koli.utils.DatabaseHelper
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.LogUtils
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

/**
 * The callback is a var so updateCallback can swap it while the task runs; each step calls
 * whichever callback is set at that moment.
 */
class ReverseCarPaymentTransaction(private val transaction: ModelPaymentTransaction,
                                   private val pin: String?,
                                   private var callback: ReverseCarPaymentTransactionCallback?) : AsyncTask<Void, Void, ModelError>() {
    interface ReverseCarPaymentTransactionCallback {
        fun onReverseCarPaymentTransactionPreExecute()
        fun onReverseCarPaymentTransactionSuccess(id: Long)
        fun onReverseCarPaymentTransactionFailure(error: ModelError)
    }

    /**
     * The service URL is read once at construction and reused by doInBackground.
     */
    private val URL = Config.getWsdl()
    /**
     * Looked up among all cars by carId as a string; null when no car matches, which makes
     * onPreExecute skip the local update.
     */
    private val carData: CarData? = CompanyData.getCarByIdAllCars(transaction.carId.toString())

    init {
        Thread.currentThread().name = METHOD_NAME
    }

    /**
     * A null argument is ignored, so the current callback cannot be cleared through this method.
     */
    fun updateCallback(callback: ReverseCarPaymentTransactionCallback?) {
            if (callback != null) {
                this.callback = callback
            }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        callback?.onReverseCarPaymentTransactionPreExecute()

        // The payment is removed before the server answers, and no step below puts it back on
        // failure.
        if (carData != null) {
            carData.removePaymentTransaction(transaction)
            CompanyData.updateCar(carData)
            // The broadcast uses MainScreenActivity._instance as its Context and carries only the
            // car id.
            CarDataUpdateReceiver.sendCarDataUpdatedBroadcast(MainScreenActivity._instance as Context, carData.id)
        }
    }

    override fun doInBackground(vararg params: Void?): ModelError {
        try {
            val Request = SoapObject("http://tempuri.org/", METHOD_NAME)

            Request.addProperty("locationGuid", CompanyData.getlocGUID())
            Request.addProperty("passwd", "PASSWORD_PLACEHOLDER")
            Request.addProperty("deviceId", CompanyData.getDeviceId())
            Request.addProperty("carId", transaction.carId)
            Request.addProperty("carPaymentId", transaction.id)
            // The transaction's message is sent as the reversal note and is also kept in the
            // offline copy saved on failure.
            Request.addProperty("reverseAdditionalNote", transaction.message)
            Request.addProperty("pin", this.pin)

            Log.v(TAG(this), "request: $METHOD_NAME")

            val soapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            soapEnvelope.dotNet = true
            soapEnvelope.setOutputSoapObject(Request)

            val androidHttpTransport =
                ForcedOfflineHttpTLSTransportSE(this.URL, CompanyData.getNetworkTimeout())
            androidHttpTransport.debug = true
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope)
            // The response is cast before the exchange is logged, so an unexpected response type
            // skips both log lines.
            val result = soapEnvelope.response as SoapObject

            Log.v(TAG(this), "request sent: $SOAP_ACTION")
            Log.v(TAG(this), "response: " + androidHttpTransport.responseDump.toString())

            val res = result.getProperty("AddData") as SoapObject
            val status = result.getPropertyAsString("Status")

            // When logging is enabled, the SoapObject string forms of the request and the parsed
            // reply are written to the network log.
            if (CompanyData.isLoggerEnabled()) {
                LogUtils.logNetwork(MainScreenActivity._instance as Context, Request.toString(), result.toString())
            }

            // The result comes from AddData's StatusCode alone, whatever Status says; a
            // non-numeric code is looked up as -1.
            return if (status == "OK") {
                if (ModelError.getErrorByCode(res.getPropertyAsString("StatusCode").toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    ModelError.SUCCESS
                } else {
                    ModelError.getErrorByCode(res.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
                }
            } else {
                ModelError.getErrorByCode(res.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ModelError.CONNECTION_ERROR
    }

    override fun onPostExecute(result: ModelError) {
        if (result == ModelError.SUCCESS) {
            callback?.onReverseCarPaymentTransactionSuccess(transaction.id)
        } else {
            // Only the id and message are copied into the stored reversal record.
            val trans = ModelReverseTransaction()
            trans.id = transaction.id
            trans.message = transaction.message

            // Store the reversal so it can be retried later as an offline request
            val offline = ModelOfflineRequest()
            offline.requestType = ModelOfflineRequest.RequestType.REVERSE_PAYMENT
            offline.carId = transaction.carId
            // The id returned by savePaymentTransaction becomes requestId, linking the offline
            // request to the stored reversal; the callback is cast to Context here, so it must be
            // a Context or null.
            offline.requestId = DatabaseHelper.getInstance(this.callback as Context?).savePaymentTransaction(trans)
            offline.pin = pin
            // The offline request is saved before the failure hook runs, so the hook can rely on
            // it being persisted.
            DatabaseHelper.getInstance(this.callback as Context?).saveOfflineRequest(offline)

            // Every non-SUCCESS result, whether CONNECTION_ERROR or a server status code, is
            // queued for retry and reported the same way.
            callback?.onReverseCarPaymentTransactionFailure(result)
        }
        super.onPostExecute(result)
    }

    companion object {
        const val METHOD_NAME = "ReverseCarPaymentTransaction"
        const val SOAP_ACTION = "http://tempuri.org/ReverseCarPaymentTransaction"
    }
}
