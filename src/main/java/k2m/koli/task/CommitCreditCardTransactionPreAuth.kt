/*
 * Commits a pre-authorized card payment for a car through a SOAP call off the main thread and
 * reports the result to an optional callback. The constructor captures every value that is sent.
 * doInBackground builds the request, optionally logs the exchange and converts the reply's
 * StatusCode into a ModelError. onPostExecute routes SUCCESS to the success callback with the
 * amount and any other value to the error callback. Any exception or error thrown in the
 * background is swallowed and turned into CONNECTION_ERROR, so callers receive only a ModelError.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.MainScreenActivity
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.LogUtils
import k2m.koli.utils.TAG
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class CommitCreditCardTransactionPreAuth(
        private val carData: CarData?,
        private val paymentId: Long,
        private val email: String?,
        private val callback: CommitCreditCardTransactionPreAuthCallback?,
        private val amount: Int,
        private val androidGuid: Long,
        private val tip: Int,
        private val convenienceFee: Int
) : AsyncTask<Void, Void, ModelError>() {

    companion object {
        private const val METHOD_NAME = "CommitCreditCardTransactionPreAuth"
        private const val SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"
    }

    override fun onPreExecute() {
        callback?.onCommitCreditCardTransactionPreAuthPreexecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): ModelError {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            // When carData is null, carId is sent as null; the property is still added.
            request.addProperty("carId", carData?.id)
            request.addProperty("androidGuid", androidGuid)
            request.addProperty("emailForReceipt", email)
            request.addProperty("carPaymentId", paymentId)
            request.addProperty("amount", amount)
            request.addProperty("tip", tip)
            request.addProperty("convenienceFee", convenienceFee)

            val envelope = SoapSerializationEnvelope(SoapSerializationEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            // Uses a fixed timeout of 60000 * 2 = 120000, independent of
            // CompanyData.getNetworkTimeout().
            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), 60000 * 2)
            androidHttpTransport.debug = true
            androidHttpTransport.call(SOAP_ACTION, envelope)
            Log.v(TAG(this), "response:" + androidHttpTransport.responseDump)
            val response: SoapObject = envelope.response as SoapObject
            val status = response.getPropertyAsString("Status")
            // The as? cast yields null for a missing or non-object AddData. The StatusCode lookups
            // below then fall back to -1 instead of throwing.
            val addData = response.getProperty("AddData") as? SoapObject

            // Logging runs only when enabled and happens after the response is parsed.
            // MainScreenActivity._instance is passed as the first argument to logNetwork.
            if (CompanyData.isLoggerEnabled()) {
                LogUtils.logNetwork(MainScreenActivity._instance, request.toString(), response.toString())
            }
            // Both branches end in ModelError.getErrorByCode of the same StatusCode. SUCCESS is
            // returned only when Status is "OK" and the code maps to SUCCESS; otherwise the mapped
            // error is returned. For example, Status "FAIL" with no AddData gives
            // getErrorByCode(-1).
            return if (status == "OK") {
                if (ModelError.getErrorByCode(
                                addData?.getPropertyAsString("StatusCode")?.toIntOrNull()
                                        ?: -1) == ModelError.SUCCESS
                ) ModelError.SUCCESS else {
                    ModelError.getErrorByCode((addData?.getPropertyAsString("StatusCode")?.toIntOrNull()
                            ?: -1))
                }
            } else {
                ModelError.getErrorByCode((addData?.getPropertyAsString("StatusCode")?.toIntOrNull()
                        ?: -1))
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: java.lang.RuntimeException) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only after one of the catches, because every path through the try returns.
        return ModelError.CONNECTION_ERROR
    }

    /**
     * super runs first. The success callback receives the original amount, without the tip or
     * convenience fee.
     */
    override fun onPostExecute(resultSuccess: ModelError) {
        super.onPostExecute(resultSuccess)
        if (resultSuccess == ModelError.SUCCESS) {
            callback?.onCommitCreditCardTransactionPreAuthSuccess(amount)
        } else {
            callback?.onCommitCreditCardTransactionPreAuthError(resultSuccess)
        }
    }

    interface CommitCreditCardTransactionPreAuthCallback {
        fun onCommitCreditCardTransactionPreAuthPreexecute()
        fun onCommitCreditCardTransactionPreAuthError(e: ModelError)
        fun onCommitCreditCardTransactionPreAuthSuccess(transactionAmount: Int)
    }
}
