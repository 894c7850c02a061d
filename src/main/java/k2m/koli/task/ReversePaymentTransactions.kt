/*
 * Sends one SOAP call that both reverses a car's existing payment transactions and posts new
 * payments for the same car, then reports the outcome to a callback. The init block resolves the
 * reversing employee's id from a pin and replaces the empty default lists with any non-null lists
 * passed in. doInBackground builds the request from these fields and from device-wide values in
 * CompanyData, then calls the web service. It reduces the reply to an int code and stores the
 * server's optional Info text in info. onPostExecute then uses that code and info to call either
 * the success or the error callback.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import k2m.koli.CompanyData
import k2m.koli.MainScreenActivity
import k2m.koli.model.ModelEmployee
import k2m.koli.model.ModelError
import k2m.koli.model.ModelPaymentParameter
import k2m.koli.model.ModelPaymentTransaction
import k2m.koli.utils.AddFieldsParameter
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.LogUtils
import k2m.koli.utils.TAG
import k2m.koli.utils.VectorString
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

/**
 * Asynchronous task to reverse payments transactions and post new payments to server
 * @param carId
 * Id of the car the payments belong to
 * @param revTransaction
 * List of payments transactions to be reversed, can be null
 * @param paymentList
 * List of payment details of which payments are to be processed, can be null
 * @param pin
 * Employees pin number, can be null
 * @param callback
 * Task callback listener
 */
class ReversePaymentTransactions(
    private val carId: String,
    revTransaction: ArrayList<ModelPaymentTransaction>?,
    paymentList: ArrayList<ModelPaymentParameter>?,
    pin: String?,
    private val callback: ReversePaymentTransactionsCallback?
) : AsyncTask<Void?, Void?, Int>() {
    /**
     * reverse transaction list
     */
    private var revTransaction: ArrayList<ModelPaymentTransaction> =
        ArrayList<ModelPaymentTransaction>()

    /**
     * Payment list
     */
    private var paymentList: ArrayList<ModelPaymentParameter> = ArrayList<ModelPaymentParameter>()

    /**
     * Id of the employee reversing the transactions, 0 if not found
     */
    private var empId: Long = 0L

    /**
     * Additional response info
     */
    private var info: String? = null

    /**
     * Runs on the UI thread before doInBackground, so the callback is told before any network work
     * begins.
     */
    override fun onPreExecute() {
        callback?.onReversePaymentTransactionsPreExecute()
    }

    /**
     * Runs on the UI thread with the code from doInBackground. Only 0 counts as success; every
     * other value, including 1 for local failures and -1 for a missing status code, is translated
     * through ModelError.getErrorByCode. info is passed in both cases and is null unless the reply
     * carried a non-empty Info.
     */
    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            callback?.onReversePaymentTransactionsSuccess(info)
        } else {
            callback?.onReversePaymentTransactionsError(ModelError.getErrorByCode(result), info)
        }
    }

    /**
     * perform request to server
     * @param params
     * Void, not used
     * @return Result code
     * 0 - Success
     * 1 - Server Error
     * otherwise the status code returned by the server, -1 if missing
     */
    override fun doInBackground(vararg params: Void?): Int {
        var responseCode = -1
        try {
            // Top-level request element; its name has to match the web method named in
            // SOAP_ACTION.
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            // The session pin always comes from CompanyData here, even when a different pin was
            // passed to the constructor; that pin only decides empId.
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("carId", carId)
            // reverse transactions
            val reverseTrPropertyInfo = PropertyInfo()
            // All reversals are wrapped in one reversedTransactions element with a
            // CarPaymentReverseParam child per transaction; with an empty list the wrapper is
            // still sent, just without children.
            reverseTrPropertyInfo.setName("reversedTransactions")
            val revTrans = SoapObject("http://tempuri.org/", "reversedTransactions")
            for (reverseTransaction in revTransaction) {
                val carPaymentParameterPropertyInfo = PropertyInfo()
                carPaymentParameterPropertyInfo.setName("CarPaymentReverseParam")
                val reverseParamObject = SoapObject("http://tempuri.org/", "CarPaymentReverseParam")
                reverseParamObject.addProperty("CarId", carId)
                reverseParamObject.addProperty("CarPaymentId", reverseTransaction.getId())
                // Every reversal carries the same empId resolved in init, which is 0 when no
                // employee matched the pin.
                reverseParamObject.addProperty("ReverseEmployeeId", empId)
                reverseParamObject.addProperty("ReverseNote", reverseTransaction.getMessage())
                carPaymentParameterPropertyInfo.setValue(reverseParamObject)
                revTrans.addProperty(carPaymentParameterPropertyInfo)
            }
            reverseTrPropertyInfo.setValue(revTrans)
            request.addProperty(reverseTrPropertyInfo)

            // payments to add
            val paymentsToAddInfo = PropertyInfo()
            paymentsToAddInfo.setName("paymentsToAdd")
            val paymentsToAdd = SoapObject("http://tempuri.org/", "paymentsToAdd")
            // Each payment becomes a PaymentParameter element under paymentsToAdd; several
            // optional fields are left out entirely when they hold their "no value" marker.
            for (paymentParameterMsg in paymentList) {
                val paymentParameterInfo = PropertyInfo()
                paymentParameterInfo.setName("PaymentParameter")
                val paymentParameterMsgItem =
                    SoapObject("http://tempuri.org/", "PaymentParameter")
                paymentParameterMsgItem.addProperty("CarId", carId)
                paymentParameterMsgItem.addProperty(
                    "RealChargedAmount",
                    paymentParameterMsg.getRealChargedAmount()
                )
                paymentParameterMsgItem.addProperty(
                    "IsFullPayment",
                    paymentParameterMsg.isFullPayment()
                )
                // The payment type is masked to its low eight bits, so the value sent always lies
                // in 0 to 255; for example a stored -56 is sent as 200.
                paymentParameterMsgItem.addProperty(
                    "PaymentType",
                    paymentParameterMsg.getPaymentType().toInt() and 0xff
                )
                paymentParameterMsgItem.addProperty(
                    "AdditionalNote",
                    paymentParameterMsg.getAdditionalNote()
                )
                // In shared mode each payment carries its own employee pin, or -1 when none was
                // recorded; otherwise every payment uses the pin from CompanyData.
                if (CompanyData.getIsSharedMode() == true) {
                    if (paymentParameterMsg.getEmpPin() != null) {
                        paymentParameterMsgItem.addProperty(
                            "EmployeePin",
                            paymentParameterMsg.getEmpPin()
                        )
                    } else {
                        paymentParameterMsgItem.addProperty("EmployeePin", -1)
                    }
                } else {
                    paymentParameterMsgItem.addProperty(
                        "EmployeePin",
                        CompanyData.getPin()
                    )
                }
                // -1 marks no tip and 0 marks no coupon, so these fields are only added when a
                // real value exists.
                if (paymentParameterMsg.getTip() != -1) paymentParameterMsgItem.addProperty(
                    "Tip",
                    paymentParameterMsg.getTip()
                )
                if (paymentParameterMsg.getCouponId() != 0L) paymentParameterMsgItem.addProperty(
                    "CouponId",
                    paymentParameterMsg.getCouponId()
                )
                if (paymentParameterMsg.getPaymentAmountDiff() != null) paymentParameterMsgItem.addProperty(
                    "PaymentAmountDiff",
                    paymentParameterMsg.getPaymentAmountDiff().getCode()
                )
                paymentParameterMsgItem.addProperty(
                    "PaymentDefId",
                    paymentParameterMsg.getPaymentDefId()
                )
                // The field values are copied into a VectorString and attached as an addFields
                // property of the top-level request, one such property per payment that has any
                // fields; a payment with an empty list adds nothing.
                if (paymentParameterMsg.getAddFields().size > 0) {
                    val addFieldsArrayMsgParam = AddFieldsParameter()
                    val addFields = VectorString()
                    for (i in 0 until paymentParameterMsg.getAddFields().size) addFields.add(
                        paymentParameterMsg.getAddFields().get(i)
                    )
                    addFieldsArrayMsgParam.setProperty(0, addFields)
                    addFieldsArrayMsgParam.values = (addFields)
                    request.addProperty("addFields", addFieldsArrayMsgParam)
                }
                // Coupon fields follow the same pattern under couponAddFields, but a null list is
                // skipped as well as an empty one.
                if (paymentParameterMsg.getCouponAddFields() != null) {
                    if (paymentParameterMsg.getCouponAddFields().size > 0) {
                        val couponArrayMsgParam = AddFieldsParameter()
                        val couponFields = VectorString()
                        for (i in 0 until paymentParameterMsg.getCouponAddFields().size) couponFields.add(
                            paymentParameterMsg.getCouponAddFields().get(i)
                        )
                        couponArrayMsgParam.setProperty(0, couponFields)
                        couponArrayMsgParam.values = (couponFields)
                        request.addProperty("couponAddFields", couponArrayMsgParam)
                    }
                }
                paymentParameterMsgItem.addProperty(
                    "AndroidGuid",
                    paymentParameterMsg.getGuid()
                )
                paymentParameterInfo.setValue(paymentParameterMsgItem)
                paymentsToAdd.addProperty(paymentParameterInfo)
            }
            paymentsToAddInfo.setValue(paymentsToAdd)
            request.addProperty(paymentsToAddInfo)
            // SOAP 1.1 envelope with ksoap2's .NET mode on, which shapes the request the way .NET
            // web services read it.
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)
            // Endpoint and timeout are read from Config and CompanyData when the task runs, so a
            // change to them affects the next task started.
            val httpTransport =
                ForcedOfflineHttpTLSTransportSE(Config.getWsdl(),
                    CompanyData.getNetworkTimeout()
                )
            // Blocks this worker thread until the reply arrives or the transport fails; IO and XML
            // parse failures land in the catch blocks below and become 1.
            httpTransport.call(SOAP_ACTION, envelope)
            Log.v(TAG(), "request: " + httpTransport.requestDump)
            Log.v(
                TAG(),
                "response: " + httpTransport.responseDump
            )
            // The response must be a complex object; anything else throws ClassCastException,
            // which the last catch turns into 1.
            val res = envelope.getResponse() as SoapObject
            val status = res.getPropertyAsString("Status")
            // Safe cast: when AddData is not an object, addData is null and every status code read
            // below falls back to -1 instead of throwing.
            val addData = res.getProperty("AddData") as? SoapObject
            if (addData != null) {
                if (addData.hasProperty("Info")) {
                    info = addData.getPropertyAsString("Info")
                    // ksoap2 renders an empty element as the text anyType{}, so that value is
                    // mapped back to null and callers never receive it as info.
                    if (info.equals("anyType{}")) {
                        info = null
                    }
                }
            }
            // Optional network logging with MainScreenActivity._instance as its context; it runs
            // before the status checks, so failed replies are logged too.
            if (CompanyData.isLoggerEnabled()) {
                LogUtils.logNetwork(
                    MainScreenActivity._instance,
                    request.toString(),
                    res.toString()
                )
            }
            if (status == "OK") {
                // A missing or non-numeric StatusCode yields -1. Example: Status OK with
                // StatusCode 7 gives 7 here; if ModelError maps 7 to SUCCESS the task returns 0,
                // otherwise it returns 7.
                responseCode = addData?.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                if (ModelError.getErrorByCode(responseCode) == ModelError.SUCCESS) {
                    Log.v(
                        TAG(),
                        "Status " + addData?.getPropertyAsString("Status") + " StatusCode: " + addData?.getPropertyAsString(
                            "StatusCode"
                        )
                    )
                    responseCode = RESPONSE_SUCCESS
                } else {
                    Log.v(
                        TAG(),
                        "Status " + addData?.getPropertyAsString("Status") + " StatusCode: " + addData?.getPropertyAsString(
                            "StatusCode"
                        )
                    )
                    responseCode = addData?.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                }
            } else {
                // When Status is not OK, the raw StatusCode is returned unchanged, even if
                // ModelError would map it to success.
                Log.v(
                    TAG(),
                    "Status " + addData?.getPropertyAsString("Status") + " StatusCode: " + addData?.getPropertyAsString(
                        "StatusCode"
                    )
                )
                responseCode = addData?.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
            }
        } catch (e: IOException) {
            // Every failure, whether network, XML parsing or any other exception while building or
            // reading, collapses into RESPONSE_SERVER_ERROR, so the callback cannot tell these
            // apart.
            e.printStackTrace()
            responseCode = RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            responseCode = RESPONSE_SERVER_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            responseCode = RESPONSE_SERVER_ERROR
        }
        return responseCode
    }

    /**
     * Payments transactions task callback, used to notify activity about task status
     */
    interface ReversePaymentTransactionsCallback {
        /**
         * Called right after pre execution
         */
        fun onReversePaymentTransactionsPreExecute()

        /**
         * called on successfull server connection and after task performs
         * @param info
         * Additional response info, can be null
         */
        fun onReversePaymentTransactionsSuccess(info: String?)

        /**
         * Called on server error - usually connection error or wrong params
         * @param error
         * ModelError code
         * @param info
         * Additional response info, can be null
         */
        fun onReversePaymentTransactionsError(error: ModelError?, info: String?)
    }

    /**
     * The method and action names must match the service contract. The two result codes, plus -1,
     * are the only values this task produces on its own.
     */
    companion object {
        private const val METHOD_NAME = "ReversePaymentTransactions"
        private const val SOAP_ACTION = "http://tempuri.org/ReversePaymentTransactions"
        /**
         * Result code of success
         */
        private val RESPONSE_SUCCESS = 0
        /**
         * Error code in case of server error
         */
        private val RESPONSE_SERVER_ERROR = 1
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block,
     * placed after the field declarations, overwrites their empty defaults; placed above them, the
     * defaults would replace the constructor values.
     */
    init {
        // A null pin falls back to the pin from CompanyData; the lookup runs on the constructing
        // thread, before execute is called.
        val emp = ModelEmployee.findEmpByPin(
            pin ?: CompanyData.getPin()
        )
        empId = emp?.id ?: 0L
        // Null lists leave the empty defaults in place, so the request then sends an empty wrapper
        // for that section.
        if (revTransaction != null) this.revTransaction = revTransaction
        if (paymentList != null) this.paymentList = paymentList
    }
}
