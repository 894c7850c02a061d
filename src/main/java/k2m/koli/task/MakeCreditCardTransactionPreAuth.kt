/*
 * Sends a credit card pre-authorization to a SOAP web service on a background thread and reports
 * the outcome through a callback. onPreExecute notifies the callback. doInBackground builds a
 * request holding a nested CreditCardParam and PaymentParameter object, calls the service and maps
 * the reply's StatusCode to a ModelError. onPostExecute then turns that result into a success or
 * error callback on the main thread. On success the server's CarPaymentId is written into the
 * passed ModelPaymentParameter, and onPostExecute reads it back from there. When network logging
 * is on, the request is logged through withoutCardData, which leaves out the credential and card
 * properties.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.util.Hashtable

import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.MainScreenActivity
import k2m.koli.model.CreditCardModel
import k2m.koli.model.ModelError
import k2m.koli.model.ModelPaymentParameter
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.LogUtils
import k2m.koli.utils.TAG
import k2m.koli.utils.VectorString
import k2m.koli.utils.cardswiper.CreditCardTrackDataModel

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

/**
 * Only payment is required. carData just supplies the car id, and creditCardModel and
 * creditCardTrackDataModel each add their own fields to the card object when present.
 */
class MakeCreditCardTransactionPreAuth(private val carData: CarData?, private val payment: ModelPaymentParameter, private val creditCardModel: CreditCardModel?, private val encryptedData: String?, private val email: String?, private val callback: MakeCreditCardTransactionPreAuthCallback?, private val creditCardTrackDataModel: CreditCardTrackDataModel?) : AsyncTask<Void, Void, ModelError>() {

    /**
     * -1 means no convenience fee, and the request only carries ConvenienceFee when this is not
     * -1.
     */
    private val convenienceFee = -1

    companion object {
        private const val METHOD_NAME = "MakeCreditCardTransactionPreAuth"
        private const val SOAP_ACTION = "http://tempuri.org/MakeCreditCardTransactionPreAuth"
    }

    /**
     * Calls arrive on the main thread: PreExecute before the request, then, unless the task is
     * cancelled, either Success with the payment id or Error with a ModelError code.
     */
    interface MakeCreditCardTransactionPreAuthCallback {
        fun onMakeCreditCardTransactionPreAuthSuccess(paymentId: Long)
        fun onMakeCreditCardTransactionPreAuthPreExecute()
        fun onMakeCreditCardTransactionPreAuthError(error: Int)
    }

    override fun onPreExecute() {
        callback?.onMakeCreditCardTransactionPreAuthPreExecute()
        super.onPreExecute()
    }

    /**
     * Returns a ModelError instead of throwing. Any exception, or an OutOfMemoryError, while
     * building the request, calling the service or reading the reply ends in CONNECTION_ERROR,
     * including a failed cast of the response or AddData to SoapObject.
     */
    override fun doInBackground(vararg params: Void?): ModelError {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)

            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            // Prefers the car object's id, and sends the payment's own carId when carData is null.
            request.addProperty("carId", carData?.id ?: payment.carId)
            request.addProperty("androidGuid", payment.guid)
            request.addProperty("emailForReceipt", email)

            //Fill Credit Card data
            val creditCard = PropertyInfo()
            creditCard.name = "creditCard"
            val creditCardParam = SoapObject("http://tempuri.org/", "CreditCardParam")

            // The number is left out when null and each expiry part when 0. Spaces are removed
            // from the number, so "1234 5678" goes out as "12345678". CvvCode and ZipCode are
            // added even when null.
            if (creditCardModel != null) {
                if (creditCardModel.cardNumber != null) {
                    creditCardParam.addProperty("CreditCardNumber", creditCardModel.cardNumber?.replace(" ", ""))
                }

                if (creditCardModel.expiryMonth != 0) {
                    creditCardParam.addProperty("ExpiryMonth", creditCardModel.expiryMonth)
                }

                if (creditCardModel.expiryYear != 0) {
                    creditCardParam.addProperty("ExpiryYear", creditCardModel.expiryYear)
                }

                creditCardParam.addProperty("CvvCode", creditCardModel.cvvCode)
                creditCardParam.addProperty("ZipCode", creditCardModel.zipCode)
            }

            // Encrypted reader tracks and their key serial numbers; if both models are given, one
            // request carries typed card fields and track data together.
            if (creditCardTrackDataModel != null) {
                creditCardParam.addProperty("EncTrack1", creditCardTrackDataModel.track1)
                creditCardParam.addProperty("EncTrack2", creditCardTrackDataModel.track2)

                creditCardParam.addProperty("KsnTrack1", creditCardTrackDataModel.track1KSN)
                creditCardParam.addProperty("KsnTrack2", creditCardTrackDataModel.track2KSN)
            }

            // MagStripe is added in every case, holding null when no encrypted data was passed.
            creditCardParam.addProperty("MagStripe", encryptedData)

            creditCard.setValue(creditCardParam)
            request.addProperty(creditCard)

            //Fill Payment data
            val payment = PropertyInfo()
            // This local shadows the payment field, so from here on the constructor's
            // ModelPaymentParameter is reached as this.payment.
            payment.name = "payment"
            val paymentParam = SoapObject("http://tempuri.org/", "PaymentParameter")

            paymentParam.addProperty("CarId", this.payment.carId)
            paymentParam.addProperty("RealChargedAmount", this.payment.realChargedAmount)
            paymentParam.addProperty("IsFullPayment", this.payment.isFullPayment)
            // Keeps the low 8 bits as an unsigned number, so a stored -1 is sent as 255 and 2
            // stays 2.
            paymentParam.addProperty("PaymentType", this.payment.paymentType.toInt() and 0xff)
            paymentParam.addProperty("AdditionalNote", this.payment.additionalNote)

            if (convenienceFee != -1) {
                paymentParam.addProperty("ConvenienceFee", convenienceFee)
            }

            // In shared mode the employee pin comes from the payment, with -1 when none was set.
            // Otherwise the device pin doubles as the employee pin.
            if (CompanyData.getIsSharedMode()) {
                if (this.payment.empPin != null) {
                    paymentParam.addProperty("EmployeePin", this.payment.empPin)
                } else {
                    paymentParam.addProperty("EmployeePin", -1)
                }
            } else {
                paymentParam.addProperty("EmployeePin", CompanyData.getPin())
            }

            // A tip of -1, a coupon id of 0 and a null amount difference all mean not set, and the
            // matching property is then left out.
            if (this.payment.tip != -1) {
                paymentParam.addProperty("Tip", this.payment.tip)
            }

            if (this.payment.couponId != 0L) {
                paymentParam.addProperty("CouponId", this.payment.couponId)
            }

            if (this.payment.paymentAmountDiff != null) {
                paymentParam.addProperty("PaymentAmountDiff", this.payment.paymentAmountDiff?.code)
            }

            paymentParam.addProperty("PaymentDefId", this.payment.paymentDefId.toLong())

            // The strings are wrapped in AddFieldsParameter so they serialize as a Values list. An
            // empty list sends no AddFields element.
            if (this.payment.addFields.size > 0) {
                val addFieldsParam = AddFieldsParameter()
                val values = VectorString()

                for (i in 0 until this.payment.addFields.size) {
                    values.add(this.payment.addFields[i])
                }

                // setProperty in AddFieldsParameter ignores its arguments, so the values
                // assignment on the next line is what getProperty later returns.
                addFieldsParam.setProperty(0, values)
                addFieldsParam.values = values

                paymentParam.addProperty("AddFields", addFieldsParam)
            }

            val couponAddFields = this.payment.couponAddFields
            // Uses the same wrapping as AddFields, and a null or empty coupon list is skipped.
            if (couponAddFields != null && couponAddFields.size > 0) {
                val addFieldsParam = AddFieldsParameter()
                val values = VectorString()

                for (i in 0 until couponAddFields.size) {
                    values.add(couponAddFields[i])
                }

                addFieldsParam.setProperty(0, values)
                addFieldsParam.values = values

                paymentParam.addProperty("CouponAddFields", addFieldsParam)
            }

            paymentParam.addProperty("AndroidGuid", this.payment.guid)

            payment.setValue(paymentParam)
            request.addProperty(payment)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            // The timeout is fixed at 1000 * 120 = 120000 here rather than taken from CompanyData.
            // debug is on so responseDump holds the raw reply for the verbose log.
            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), 1000 * 120)
            androidHttpTransport.debug = true
            androidHttpTransport.call(SOAP_ACTION, envelope)

            Log.v(TAG(this), "response:" + androidHttpTransport.responseDump)

            val resultRequestSOAP = envelope.response as SoapObject

            val statusWebService = resultRequestSOAP.getPropertyAsString("Status")
            // AddData is read before the Status check because both branches take StatusCode from
            // it. A missing or non-object AddData throws and ends in CONNECTION_ERROR.
            val addData = resultRequestSOAP.getProperty("AddData") as SoapObject

            if (CompanyData.isLoggerEnabled()) {
                LogUtils.logNetwork(MainScreenActivity._instance, withoutCardData(request).toString(), resultRequestSOAP.toString())
            }

            if (statusWebService == "OK") {
                // An unparsable StatusCode becomes -1 before lookup, so "abc" maps to whatever
                // ModelError.getErrorByCode returns for -1.
                val statusCode = addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
                val errorByCode = ModelError.getErrorByCode(statusCode)

                if (errorByCode == ModelError.SUCCESS) {

                    if (addData != null && addData.hasProperty("CarPaymentId") && addData.getProperty("CarPaymentId") != null) {

                        try {
                            // A non-numeric CarPaymentId sets id to -1, while an exception leaves
                            // the previous id. In both cases SUCCESS is still returned, and
                            // onPostExecute passes that id on.
                            this.payment.id = addData.getPropertySafelyAsString("CarPaymentId").toLongOrNull() ?: -1
                        } catch (exc: Exception) {
                            exc.printStackTrace()
                        }
                    }

                    return ModelError.SUCCESS
                }

                return ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
            } else {
                // A non-OK Status still reports AddData's StatusCode, so the server's reason
                // reaches the caller.
                return ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (exc: java.lang.RuntimeException) {
            exc.printStackTrace()
        } catch (exc: OutOfMemoryError) {
            exc.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (exc: Exception) {
            exc.printStackTrace()
        }

        return ModelError.CONNECTION_ERROR
    }

    /**
     * Copies the request tree for logging, skipping any property named creditCard, passwd, pin or
     * EmployeePin at every depth. Nested SoapObjects are copied recursively; other values,
     * including AddFieldsParameter, are reused as the same objects. Only names and values carry
     * over, not property types.
     */
    private fun withoutCardData(source: SoapObject): SoapObject {
        val excluded = setOf("creditCard", "passwd", "pin", "EmployeePin")
        val copy = SoapObject(source.namespace, source.name)
        for (i in 0 until source.propertyCount) {
            val info = PropertyInfo()
            source.getPropertyInfo(i, info)
            if (info.name in excluded) continue
            val value = source.getProperty(i)
            copy.addProperty(info.name, if (value is SoapObject) withoutCardData(value) else value)
        }
        return copy
    }

    override fun onPostExecute(result: ModelError?) {
        super.onPostExecute(result)

        if (result == ModelError.SUCCESS) {
            callback?.onMakeCreditCardTransactionPreAuthSuccess(payment.id)
        } else {
            // A null result falls back to the CONNECTION_ERROR code.
            callback?.onMakeCreditCardTransactionPreAuthError(result?.code ?: ModelError.CONNECTION_ERROR.code)
        }
    }

    /**
     * Exposes a single property, Values, typed as a vector, so ksoap2 writes the string list as a
     * nested array. The SoapObject constructor leaves the list empty when so is null or has no
     * Values.
     */
    inner class AddFieldsParameter : KvmSerializable {
        var values = VectorString()

        constructor() {}

        constructor(so: SoapObject?) {
            if (so == null)
                return

            if (so.hasProperty("Values")) {
                val req = so.getProperty("Values") as SoapObject
                values = VectorString(req)
            }
        }

        override fun getProperty(index: Int): Any? {
            when (index) {
                0 -> return values
            }

            return null
        }

        override fun getPropertyCount(): Int {
            return 1
        }

        override fun setProperty(index: Int, value: Any) {

        }

        override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>, info: PropertyInfo) {
            if (index == 0) {
                info.type = PropertyInfo.VECTOR_CLASS
                info.name = "Values"
            }
        }
    }
}
