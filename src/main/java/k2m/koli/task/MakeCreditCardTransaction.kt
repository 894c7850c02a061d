/*
 * Sends one credit card payment to a SOAP web service on a background thread and reports the
 * outcome through a callback. onPreExecute notifies the callback first. doInBackground then builds
 * a request with device credentials, a CreditCardParameter object and a PaymentParameter object,
 * calls the service and maps the reply to a ModelError. onPostExecute passes either payment.id or
 * an error code to the callback. The payment object is shared state: doInBackground writes the
 * server's payment id into it, and onPostExecute reads it afterwards.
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

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

/**
 * A convenienceFee of -1 means no fee element is sent. When callback is null the task runs
 * silently, and when carData is null the car id comes from payment.
 */
class MakeCreditCardTransaction(
    private var convenienceFee: Int = -1,
    private val payment: ModelPaymentParameter,
    private val creditCardModel: CreditCardModel,
    private val email: String?,
    private val callback: MakeCreditCardTransactionCallback?,
    private val carData: CarData?
) : AsyncTask<Void, Void, ModelError>() {
    /**
     * onMakeCreditCardTransactionPreExecute fires before the request, then exactly one of the
     * other two fires after it, from onPostExecute.
     */
    interface MakeCreditCardTransactionCallback {
        fun onMakeCreditCardTransactionSuccess(id: Long)
        fun onMakeCreditCardTransactionError(code: Int)
        fun onMakeCreditCardTransactionPreExecute()
    }

    /**
     * Wraps a VectorString so a list of extra field strings serializes as a single vector property
     * named Values.
     */
    inner class AddFieldsParameter : KvmSerializable {
        var values = VectorString()

        constructor()
        /**
         * A null object or one without Values leaves the empty vector from the field initializer.
         */
        constructor(xmlObject: SoapObject?) {
            if (xmlObject == null) return
            if (xmlObject.hasProperty("Values")) {
                val soapObject = xmlObject.getProperty("Values") as SoapObject
                values = VectorString(soapObject)
            }
        }

        /**
         * Only index 0 exists, matching getPropertyCount, so every other index yields null.
         */
        override fun getProperty(index: Int): Any? {
            return when (index) {
                0 -> {
                    values
                }
                else -> null
            }
        }

        // Values are assigned through the values property instead
        override fun setProperty(index: Int, value: Any) {
        }

        override fun getPropertyCount(): Int {
            return 1
        }

        /**
         * Indices other than 0 leave info unchanged.
         */
        override fun getPropertyInfo(propertyIndex: Int, properties: Hashtable<*, *>, info: PropertyInfo) {
            if (propertyIndex == 0) {
                info.type = PropertyInfo.VECTOR_CLASS
                info.name = "Values"
            }
        }
    }

    /**
     * AsyncTask runs this on the main thread before doInBackground starts.
     */
    override fun onPreExecute() {
        callback?.onMakeCreditCardTransactionPreExecute()
        super.onPreExecute()
    }

    /**
     * Every thrown exception is caught below, so any failure while building, sending or parsing
     * ends as CONNECTION_ERROR instead of crashing the task.
     */
    override fun doInBackground(vararg params: Void?): ModelError {
        try {
            val request = SoapObject(WEB_SERVICE_NAMESPACE, METHOD_NAME)

            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            // The car id from carData wins, and payment.carId is the fallback.
            request.addProperty("carId", carData?.id ?: payment.carId)
            request.addProperty("androidGuid", payment.guid)
            request.addProperty("emailForReceipt", email)

            val creditCardProperty = PropertyInfo()
            creditCardProperty.name = "creditCard"
            val creditCard = SoapObject(WEB_SERVICE_NAMESPACE, "CreditCardParameter")
            // Spaces are stripped, so "1234 5678" is sent as "12345678". A null number stays null.
            creditCard.addProperty("CreditCardNumber", creditCardModel.cardNumber?.replace(" ", ""))
            creditCard.addProperty("ExpiryMonth", creditCardModel.expiryMonth)
            creditCard.addProperty("ExpiryYear", creditCardModel.expiryYear)
            creditCard.addProperty("CvvCode", creditCardModel.cvvCode)
            creditCard.addProperty("ZipCode", creditCardModel.zipCode)
            creditCardProperty.value = creditCard

            request.addProperty(creditCardProperty)

            val paymentProperty = PropertyInfo()
            paymentProperty.name = "payment"
            val paymentObject = SoapObject(WEB_SERVICE_NAMESPACE, "PaymentParameter")
            paymentObject.addProperty("CarId", payment.carId)
            paymentObject.addProperty("RealChargedAmount", payment.realChargedAmount)
            paymentObject.addProperty("IsFullPayment", payment.isFullPayment)
            // Masking keeps the low 8 bits as an unsigned value, so -1 is sent as 255.
            paymentObject.addProperty("PaymentType", payment.paymentType.toInt() and 0xff)
            paymentObject.addProperty("AdditionalNote", payment.additionalNote)
            if (convenienceFee != -1) {
                paymentObject.addProperty("ConvenienceFee", convenienceFee)
            }
            // In shared mode the employee pin comes from the payment, or -1 if none was given.
            // Otherwise the device's own pin is used.
            if (CompanyData.getIsSharedMode()) {
                if (payment.empPin != null) {
                    paymentObject.addProperty("EmployeePin", payment.empPin)
                } else {
                    paymentObject.addProperty("EmployeePin", -1)
                }
            } else {
                paymentObject.addProperty("EmployeePin", CompanyData.getPin())
            }
            // -1 for tip and 0 for couponId are treated as "absent", and those elements are left
            // out.
            if (payment.tip != -1) {
                paymentObject.addProperty("Tip", payment.tip)
            }
            if (payment.couponId != 0L) {
                paymentObject.addProperty("CouponId", payment.couponId)
            }
            if (payment.paymentAmountDiff != null) {
                paymentObject.addProperty("PaymentAmountDiff", payment.paymentAmountDiff!!.code)
            }
            paymentObject.addProperty("PaymentDefId", payment.paymentDefId)
            // The fields are copied into a fresh VectorString so they serialize through
            // AddFieldsParameter's Values vector.
            if (payment.addFields.size > 0) {
                val field = AddFieldsParameter()
                val values = VectorString()
                for (i in 0 until payment.addFields.size) {
                    values.add(payment.addFields[i])
                }
                field.setProperty(0, values)
                field.values = values
                paymentObject.addProperty("AddFields", field)
            }
            // Coupon fields may be null, so both null and empty skip the element.
            if (payment.couponAddFields != null && payment.couponAddFields!!.size > 0) {
                val field = AddFieldsParameter()
                val values = VectorString()
                for (i in 0 until payment.couponAddFields!!.size) {
                    values.add(payment.couponAddFields!![i])
                }
                field.setProperty(0, values)
                field.values = values
                paymentObject.addProperty("CouponAddFields", field)
            }
            paymentObject.addProperty("AndroidGuid", payment.guid)
            paymentProperty.value = paymentObject

            request.addProperty(paymentProperty)

            // The request is sent as a SOAP 1.1 envelope with .NET-style serialization.
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            // The second argument works out to 120000, two minutes if read as milliseconds.
            val httpTransportSE = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), 2 * 60 * 1000)
            httpTransportSE.debug = true
            httpTransportSE.call(SOAP_ACTION, envelope)

            Log.v(TAG(this), "request:" + METHOD_NAME)
            Log.v(TAG(this), "response:" + httpTransportSE.responseDump)

            // If the reply has an unexpected shape, the casts throw ClassCastException. That is
            // caught as a RuntimeException and becomes CONNECTION_ERROR.
            val response = envelope.response as SoapObject
            val status = response.getPropertyAsString("Status")
            val addData = response.getProperty("AddData") as SoapObject
            if (CompanyData.isLoggerEnabled()) {
                LogUtils.logNetwork(MainScreenActivity._instance, METHOD_NAME, response.toString())
            }
            // Success needs both Status "OK" and a StatusCode that maps to SUCCESS. A missing or
            // non-numeric code falls back to -1 for this comparison.
            if (status == "OK") {
                if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull()
                        ?: -1
                    ) == ModelError.SUCCESS) {
                    // On success, payment.id is what onPostExecute reports. It becomes -1 if
                    // CarPaymentId does not parse, and stays as it was if the property is absent.
                    if (addData.hasProperty("CarPaymentId") && addData.getProperty("CarPaymentId") != null) {
                        try {
                            payment.id = addData.getPropertySafelyAsString("CarPaymentId").toLongOrNull()
                                ?: -1
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    return ModelError.SUCCESS
                } else {
                    // Here toInt throws on a non-numeric StatusCode. The RuntimeException catch
                    // below turns that into CONNECTION_ERROR.
                    return ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toInt())
                }
            } else {
                return ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toInt())
            }

        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (ex: XmlPullParserException) {
            ex.printStackTrace()
        } catch (ex: RuntimeException) {
            ex.printStackTrace()
        } catch (ex: OutOfMemoryError) {
            ex.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Reached only after a caught exception, because every path through the try returns.
        return ModelError.CONNECTION_ERROR
    }

    /**
     * A null result is reported as CONNECTION_ERROR's code, so the callback always receives a
     * concrete number.
     */
    override fun onPostExecute(result: ModelError?) {
        super.onPostExecute(result)
        if (result == ModelError.SUCCESS) {
            callback?.onMakeCreditCardTransactionSuccess(payment.id)
        } else {
            callback?.onMakeCreditCardTransactionError((result
                ?: ModelError.CONNECTION_ERROR).code)
        }
    }

    companion object {
        private const val WEB_SERVICE_NAMESPACE = "http://tempuri.org/"

        private const val METHOD_NAME = "MakeCreditCardTransaction"

        private const val SOAP_ACTION = "$WEB_SERVICE_NAMESPACE$METHOD_NAME"
    }
}
