/*
 * Sends a card payment authorization as a MakeAuthorizeSwipeTransaction SOAP call on a background
 * thread and reports through MarkedCarAsPaidWithPaymentCallback. The request holds device and
 * location identity and the card data, either as an encrypted blob or as per-track encrypted data
 * with KSNs, or both. It also holds a nested PaymentParameter built from ModelPaymentParameter.
 * doInBackground returns a ModelError, and any transport, parse or runtime failure becomes
 * CONNECTION_ERROR. On success the server's CarPaymentId is written into payment.id, which
 * onPostExecute then hands to the callback. AddFieldsParameter serializes string lists as a
 * "Values" vector.
 */
package k2m.koli.task

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.util.Hashtable

import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.MainScreenActivity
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

class MakeAuthorizeSwipeTransaction : AsyncTask<Void, Void, ModelError> {

    companion object {
        private const val SOAP_ACTION = "http://tempuri.org/MakeAuthorizeSwipeTransaction"
        private const val METHOD_NAME = "MakeAuthorizeSwipeTransaction"
    }

    /**
     * Read to build the request and also written: doInBackground stores the server's CarPaymentId
     * in its id field.
     */
    private val payment: ModelPaymentParameter
    private var callback: MarkedCarAsPaidWithPayment.MarkedCarAsPaidWithPaymentCallback?
    private var email: String? = null
    private var zipCode: String? = null
    /**
     * The deprecated constructor leaves this at its initial value, so the "cvv" property is still
     * added to every request.
     */
    private var cvvCode: String? = ""
    /**
     * -1 means no fee, and the ConvenienceFee property is then left out of the payment.
     */
    private var convenienceFee: Int = -1
    private var context: Context?
    private var creditCardTrackDataModel: CreditCardTrackDataModel? = null

    /**
     * When non-null, its id replaces payment.carId as the top-level carId; the nested CarId always
     * comes from payment.
     */
    private var carData: CarData? = null
    /**
     * When null, the encrypted-data property is not sent at all.
     */
    private val encryptedData: String?

    @Deprecated("")
    constructor(convenienceFee: Int, payment: ModelPaymentParameter, encryptedData: String?,
                callback: MarkedCarAsPaidWithPayment.MarkedCarAsPaidWithPaymentCallback?,
                email: String?, zipCode: String?, carData: CarData?, context: Context) {
        this.convenienceFee = convenienceFee
        this.payment = payment
        this.encryptedData = encryptedData
        this.callback = callback
        this.email = email
        this.zipCode = zipCode
        this.carData = carData
        this.context = context
    }

    /**
     * Preferred constructor; unlike the deprecated one it also takes the CVV and optional
     * swiped-track data.
     */
    constructor(convenienceFee: Int, payment: ModelPaymentParameter, encryptedData: String?,
                callback: MarkedCarAsPaidWithPayment.MarkedCarAsPaidWithPaymentCallback?,
                email: String?, zipCode: String?, cvvCode: String?, carData: CarData?,
                context: Context, creditCardTrackDataModel: CreditCardTrackDataModel?) {
        this.convenienceFee = convenienceFee
        this.payment = payment
        this.encryptedData = encryptedData
        this.callback = callback
        this.email = email
        this.zipCode = zipCode
        this.cvvCode = cvvCode
        this.carData = carData
        this.context = context
        this.creditCardTrackDataModel = creditCardTrackDataModel
    }

    override fun onPreExecute() {
        if (callback != null)
            callback!!.onMarkedCarAsPaidWithPaymentPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): ModelError {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("carId", if (carData != null) carData!!.id else payment.carId)
            if (encryptedData != null)
                request.addProperty("encryphedData", encryptedData)
            request.addProperty("androidGuid", payment.guid)
            request.addProperty("zipCode", zipCode)
            request.addProperty("cvv", cvvCode)
            request.addProperty("emailForReceipt", email)

            // Track data and KSNs are added only when a track model was supplied.
            creditCardTrackDataModel?.let {
                request.addProperty("encTrack1", it.track1)
                request.addProperty("encTrack2", it.track2)
                request.addProperty("ksnTrack1", it.track1KSN)
                request.addProperty("ksnTrack2", it.track2KSN)
            }

            val paymentProperty = PropertyInfo()
            paymentProperty.name = "payment"
            val paymentSoap = SoapObject("http://tempuri.org/", "PaymentParameter")
            paymentSoap.addProperty("CarId", payment.carId)
            paymentSoap.addProperty("RealChargedAmount", payment.realChargedAmount)
            paymentSoap.addProperty("IsFullPayment", payment.isFullPayment)
            // Keeps only the low 8 bits, so a negative value such as -1 is sent as 255.
            paymentSoap.addProperty("PaymentType", payment.paymentType.toInt() and 0xFF)
            paymentSoap.addProperty("AdditionalNote", payment.additionalNote)
            if (convenienceFee != -1) {
                paymentSoap.addProperty("ConvenienceFee", convenienceFee)
            }

            // In shared mode the payment's own employee pin is sent, or -1 when it has none;
            // otherwise the device's stored pin is used.
            if (CompanyData.getIsSharedMode())
                if (payment.empPin != null)
                    paymentSoap.addProperty("EmployeePin", payment.empPin)
                else
                    paymentSoap.addProperty("EmployeePin", -1)
            else
                paymentSoap.addProperty("EmployeePin", CompanyData.getPin())

            // Tip -1 and CouponId 0 act as "not set" markers, and the property is then left out.
            if (payment.tip != -1) {
                paymentSoap.addProperty("Tip", payment.tip)
            }
            if (payment.couponId != 0L) {
                paymentSoap.addProperty("CouponId", payment.couponId)
            }
            // Sends the enum's code rather than its name, and only when a difference is present.
            payment.paymentAmountDiff?.let {
                paymentSoap.addProperty("PaymentAmountDiff", it.code)
            }
            paymentSoap.addProperty("PaymentDefId", payment.paymentDefId)

            // Copies the list into a VectorString inside an AddFieldsParameter; the values field
            // is what getProperty(0) hands to the serializer.
            if (payment.addFields.size > 0) {
                val addFieldsParameter = AddFieldsParameter()

                val values = VectorString()
                for (i in 0 until payment.addFields.size) {
                    values.add(payment.addFields[i])
                }
                addFieldsParameter.setProperty(0, values)
                addFieldsParameter.values = values

                paymentSoap.addProperty("AddFields", addFieldsParameter)
            }

            // Coupon fields are nullable and are left out when null or empty.
            if (payment.couponAddFields != null && payment.couponAddFields!!.size > 0) {
                val addFieldsParameter = AddFieldsParameter()

                val values = VectorString()
                for (i in payment.couponAddFields!!.indices) {
                    values.add(payment.couponAddFields!![i])
                }
                addFieldsParameter.setProperty(0, values)
                addFieldsParameter.values = values

                paymentSoap.addProperty("CouponAddFields", addFieldsParameter)
            }

            paymentSoap.addProperty("diffSecondsFromAction", 0)
            paymentSoap.addProperty("AndroidGuid", payment.guid)

            paymentProperty.value = paymentSoap
            request.addProperty(paymentProperty)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            // Uses a fixed 120-second timeout instead of CompanyData's network timeout. debug must
            // be true for responseDump to hold the raw reply logged below.
            val httpTransportSE = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), 120 * 1000)
            httpTransportSE.debug = true
            httpTransportSE.call(SOAP_ACTION, envelope)
            Log.v(TAG(), "request:" + METHOD_NAME)
            Log.v(TAG(), "response:" + httpTransportSE.responseDump)

            val result = envelope.response as SoapObject
            val status = result.getPropertyAsString("Status")
            var addData: SoapObject? = null
            // AddData may be missing or not an object; addData then stays null and the status code
            // falls back to -1.
            if (result.getProperty("AddData") is SoapObject) {
                addData = result.getProperty("AddData") as SoapObject
            }
            // context is non-null here because both constructors require a Context.
            if (CompanyData.isLoggerEnabled()) {
                LogUtils.logNetwork(context!!, METHOD_NAME, result.toString())
            }
            // Only an "OK" status is mapped through getErrorByCode; any other status yields
            // CONNECTION_ERROR whatever StatusCode says.
            if (status == "OK") {
                var errorCode = -1
                if (addData != null) {
                    addData.getPropertyAsString("StatusCode")?.toIntOrNull()?.let {
                        errorCode = it
                    }
                }

                val statusCode = errorCode

                if (ModelError.getErrorByCode(statusCode) == ModelError.SUCCESS) {
                    // A non-numeric CarPaymentId stores -1. A parse exception is swallowed, so
                    // SUCCESS is still returned with payment.id left as it was.
                    if (addData != null && addData.hasProperty("CarPaymentId") && addData.getProperty("CarPaymentId") != null) {
                        try {
                            payment.id = addData.getPropertySafelyAsString("CarPaymentId").toLongOrNull() ?: -1
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    return ModelError.SUCCESS
                }

                return ModelError.getErrorByCode(statusCode)
            }
            return ModelError.CONNECTION_ERROR
        } catch (e: IOException) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ModelError.CONNECTION_ERROR
    }

    /**
     * Only SUCCESS and TRANSACTION_BLACKLISTED get distinct callbacks. Every other ModelError, and
     * null, reaches the listener as the same generic "Problem with payment" exception.
     */
    override fun onPostExecute(resultSuccess: ModelError?) {
        super.onPostExecute(resultSuccess)

        if (resultSuccess != null && resultSuccess == ModelError.SUCCESS) {
            if (callback != null)
                callback!!.onMarkedCarAsPaidWithPaymentSuccess("" + payment.carId.toString(), payment.id)
        } else if (resultSuccess != null && resultSuccess == ModelError.TRANSACTION_BLACKLISTED) {
            if (callback != null) {
                // Falls back to MainScreenActivity._instance for the localized text when context
                // is null.
                callback!!.onMarkedCarAsPaidWithPaymentFailure(Exception(ModelError.TRANSACTION_BLACKLISTED.getText(context ?: MainScreenActivity._instance)))
            }
        } else {
            if (callback != null) {
                callback!!.onMarkedCarAsPaidWithPaymentFailure(Exception("Problem with payment"))
            }
        }
    }

    /**
     * KvmSerializable wrapper with exactly one property, index 0 named "Values", which holds the
     * string vector. The SoapObject constructor reads that same property back from a server reply.
     */
    inner class AddFieldsParameter : KvmSerializable {
        var values: VectorString = VectorString()

        constructor()

        constructor(soapObject: SoapObject?) {
            if (soapObject != null && soapObject.hasProperty("Values")) {
                val values = soapObject.getProperty("Values") as SoapObject
                this.values = VectorString(values)
            }
        }

        override fun setProperty(index: Int, value: Any) {

        }

        override fun getProperty(index: Int): Any? {
            when (index) {
                0 -> return values
            }
            return null
        }

        /**
         * Marking index 0 as VECTOR_CLASS makes ksoap2 write the values as a list element named
         * "Values".
         */
        override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>, info: PropertyInfo) {
            when (index) {
                0 -> {
                    info.type = PropertyInfo.VECTOR_CLASS
                    info.name = "Values"

                }
            }
        }

        override fun getPropertyCount(): Int {
            return 1
        }
    }

}
