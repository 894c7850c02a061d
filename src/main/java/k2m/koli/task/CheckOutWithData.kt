/*
 * Checks a car out locally and reports it as checked out at once, and also holds a SOAP call that
 * sends the checkout with its payment list. onPreExecute marks the shared car record as checked
 * out, stores an offline CHECKOUT request, reports success to the callback, then requests
 * cancellation of the task. doInBackground builds one PaymentParameter element per payment
 * (add-fields vectors go through AddFieldsParameter) and turns the server reply into a result
 * code. onPostExecute reports success on that code, or else stores the offline request again and
 * passes the code on. A non-null callback with a context must be set before onPreExecute.
 */
package k2m.koli.task

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import java.util.Hashtable

import k2m.koli.CompanyData
import k2m.koli.model.ModelCarReturn
import k2m.koli.model.ModelError
import k2m.koli.model.ModelOfflineRequest
import k2m.koli.model.ModelPaymentParameter
import k2m.koli.utils.Config
import k2m.koli.utils.DatabaseHelper
import k2m.koli.utils.DateUtils
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.VectorString

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope

/**
 * paymentList holds the payments that doInBackground serializes in order, one element each.
 */
class CheckOutWithData(private val carId:String,private var callback: CarReturnCallback?,private var paymentList:ArrayList<ModelPaymentParameter>): AsyncTask<Void, Void, Int>()
{
    private val URL = Config.getWsdl()
    /**
     * Returned for any exception in doInBackground, including a missing or malformed reply.
     */
    private val RESPONSE_SERVER_ERROR = 1
    private var request: SoapObject? = null

    companion object {
        private var METHOD_NAME = "CheckOutWithData"
        /**
         * Built from the namespace and METHOD_NAME, and readable outside the class.
         */
        var SOAP_ACTION = "http://tempuri.org/"+ METHOD_NAME
            private set
    }

    /**
     * Result code that onPostExecute treats as success; a server StatusCode that maps to
     * ModelError.SUCCESS is turned into this value.
     */
    private var RESPONSE_SUCCESS  =0

    /**
     * Looked up once, when the task is built, so later changes to the company's car list do not
     * change it; it may be null.
     */
    private val carData = CompanyData.getCarById(carId)

    init {
        // Renames the thread that constructs the task, not the background worker thread.
        Thread.currentThread().name = METHOD_NAME
    }

    /**
     * Ignores null, so a callback can be replaced but never cleared through this method.
     */
    fun updateCallback(callback: CarReturnCallback?){
        if(callback!=null)
            this.callback = callback
    }

    /**
     * Serializes as a single "Values" vector; getProperty(0) returns values, so whatever is in
     * values is what gets sent.
     */
    inner class AddFieldsParameter() : KvmSerializable {

        constructor(soapObject: SoapObject?) : this() {
            // A null object or one without "Values" leaves values as an empty VectorString.
            if (soapObject == null) return
            if (soapObject.hasProperty("Values")) {
                val valuesObject = soapObject.getProperty("Values") as SoapObject
                values = VectorString(valuesObject)
            }
        }

        var values = VectorString()

        override fun getProperty(arg0: Int): Any? {
            when (arg0) {
                0 -> return values
                else -> {
                }
            }
            return null

        }

        override fun getPropertyCount(): Int {
            return 1
        }

        override fun getPropertyInfo(
            ind: Int,
            arg1: Hashtable<*, *>,
            info: PropertyInfo
        ) {
            if (ind == 0) {
                info.type = PropertyInfo.VECTOR_CLASS
                info.name = "Values"
            }
        }

        override fun setProperty(arg0: Int, arg1: Any) {
        }

    }

    override fun onPreExecute() {
        // Throws if callback is null, because it is dereferenced with !!.
        callback!!.onCarReturnPreExecute(carId)
        if (carData != null) {
            try{
                // Status "1", fresh timestamps and removal from the requested list are applied to
                // the shared car object; any failure is only printed, and the steps that follow
                // still run.
                carData.setvALDictCarStatusId("1")
                carData.dateOutUtcTimestamp = DateUtils.getCurrentServerTimeMillis()
                carData.dateOut = DateUtils.toLocationTimeMillis(carData.dateOutUtcTimestamp)
                CompanyData.getInstance().carsRequestedArray.remove(carData)
            }catch(e:Exception){e.printStackTrace()}
        }
        // The offline request is saved before success is reported, so it exists even if later
        // steps fail.
        saveToDB()
        callback!!.onCarReturnSuccess(carId)
        cancel(true)
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int
    {
        try{
            request = SoapObject("http://tempuri.org/", METHOD_NAME)

            request?.addProperty("locationGuid", CompanyData.getlocGUID())
            request?.addProperty("passwd", "YOUR_WS_PASSWORD")
            request?.addProperty("deviceId", CompanyData.getDeviceId())
            request?.addProperty("pin", CompanyData.getPin())

            request?.addProperty("carId", carId)
            // Throws when carData is null; the catch below then returns RESPONSE_SERVER_ERROR. The
            // amount is left out when its int value is negative.
            if(carData!!.getCheckoutAmountTotal().toInt() >=0)
                request?.addProperty("androidCarAmount", carData.getCheckoutAmountTotal())

            //paymentList
            val soapPropertyList = PropertyInfo()
            soapPropertyList.name =  "paymentList"
            val paymentList = SoapObject("http://tempuri.org/", "paymentList")

            for(i in this.paymentList) {
                val encodedItem = PropertyInfo()
                encodedItem.name = "PaymentParameter"
                val paymentItem = SoapObject("http://tempuri.org/", "PaymentParameter")

                paymentItem.addProperty("CarId", i.carId)
                paymentItem.addProperty("RealChargedAmount", i.realChargedAmount)
                paymentItem.addProperty("IsFullPayment", i.isFullPayment)
                // Keeps only the low eight bits, so a value whose int form is -1 is sent as 255.
                paymentItem.addProperty("PaymentType", i.paymentType.toInt() and 0xFF)
                paymentItem.addProperty("AdditionalNote", i.additionalNote)
                // In shared mode each payment carries its own PIN, or -1 when it has none;
                // otherwise the device's PIN is used for every payment.
                if (CompanyData.getIsSharedMode()!!) {
                    if(i.empPin!=null)
                        paymentItem.addProperty("employeePin", i.empPin)
                    else
                        paymentItem.addProperty("employeePin", -1)
                }
                else
                    paymentItem.addProperty("EmployeePin", CompanyData.getPin())

                // A tip of -1 and a couponId of 0 mean the field is left out of the element.
                if(i.tip != -1){
                    paymentItem.addProperty("Tip", i.tip)
                }
                if(i.couponId != (0.toLong())) {
                    paymentItem.addProperty("CouponId",i.couponId)
                }
                if (i.paymentAmountDiff!=null)
                    paymentItem.addProperty("PaymentAmountDiff", i.paymentAmountDiff!!.code)

                paymentItem.addProperty("PaymentDefId", i.paymentDefId)

                // Add fields are copied into a new VectorString, so the payment's own list is not
                // sent directly.
                if (i.addFields.size > 0) {
                    //AddFields
                    val AddFields = AddFieldsParameter()
                    val fields = VectorString()
                    for (j in i.addFields.indices) {
                        fields.add(i.addFields[j])
                    }
                    AddFields.setProperty(0, fields)
                    // This assignment is what getProperty(0) returns, so it decides what is
                    // serialized.
                    AddFields.values = fields
                    paymentItem.addProperty("AddFields", AddFields)
                }
                //couponAddFields
                if(i.couponAddFields!=null && i.couponAddFields!!.size > 0){
                    val AddFields = AddFieldsParameter()
                    val fields = VectorString()
                    for (j in i.couponAddFields!!.indices) {
                        fields.add(i.couponAddFields!![j])
                    }
                    AddFields.setProperty(0, fields)
                    AddFields.values = fields

                    paymentItem.addProperty("CouponAddFields", AddFields)
                }
                // Current server time minus the payment's guid; for example, 1000500 - 1000000
                // gives 500.
                val diff = DateUtils.getCurrentServerTimeMillis() - i.guid
                paymentItem.addProperty("diffSecondsFromAction", diff.toLong())
                paymentItem.addProperty("AndroidGuid",i.guid)
                encodedItem.value = paymentItem
                paymentList.addProperty(encodedItem)
            }

            soapPropertyList.value=paymentList

            request?.addProperty(soapPropertyList )

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val aht = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())

            aht.call(SOAP_ACTION, envelope)
            // A reply that is not a SoapObject, or one without AddData, throws, and the catch
            // turns it into RESPONSE_SERVER_ERROR.
            val response = envelope.response as SoapObject
            val getStatus = response.getPropertyAsString("Status")
            Log.v(METHOD_NAME, "response: $response")
            val AddData = response.getProperty("AddData") as SoapObject

            // The call succeeds only if Status is "OK" and StatusCode maps to ModelError.SUCCESS;
            // in every other case the raw StatusCode is returned, and a non-numeric code throws.
            return if(getStatus == "OK"){
                if(ModelError.getErrorByCode(Integer.parseInt(AddData.getPropertyAsString("StatusCode")))== ModelError.SUCCESS) {
                    Log.v(METHOD_NAME, "Status " + AddData.getPropertyAsString("Status") + " StatusCode: "
                        + (AddData.getPropertyAsString("StatusCode")))
                    RESPONSE_SUCCESS
                }else {
                    Log.v(METHOD_NAME, "Status " + AddData.getPropertyAsString("Status") + " StatusCode: "
                        + (AddData.getPropertyAsString("StatusCode")))
                    Integer.parseInt(AddData.getPropertyAsString("StatusCode"))
                }
            }else{
                Log.v(METHOD_NAME, "Status " + AddData.getPropertyAsString("Status") + " StatusCode: "
                    + (AddData.getPropertyAsString("StatusCode")))
                Integer.parseInt(AddData.getPropertyAsString("StatusCode"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }
    }

    override fun onPostExecute(result: Int) {
        // Every code other than RESPONSE_SUCCESS, including RESPONSE_SERVER_ERROR, takes the
        // failure path.
        if (result== RESPONSE_SUCCESS){
            Log.v("CarReturn", "CarReturn onCarReturnSuccess")
            callback!!.onCarReturnSuccess(carId)
        } else {
            // Queues the checkout again for offline sending before the error is reported.
            saveToDB()
            Log.v("CarReturn", "CarReturn onCarReturnServerError")
            callback!!.onCarReturnServerError(carId,result)
        }
        super.onPostExecute(result)
    }

    interface CarReturnCallback {
        val context: Context

        fun onCarReturnPreExecute(carId:String)

        fun onCarReturnSuccess(carId:String)

        fun onCarReturnServerError(carID:String,errorCode:Int)
    }

    private fun saveToDB(){
        // store the checkout as an offline request
        val mcr = ModelCarReturn()
        mcr.empPin = CompanyData.getPin()
        val offline = ModelOfflineRequest()
        // Throws NumberFormatException if carId is not numeric.
        offline.carId =carId.toLong()
        // The car is looked up again here; if it is not found, carGuid keeps its default.
        CompanyData.getCarById(carId)?.let {
            offline.carGuid = it.guid
        }

        offline.requestType = ModelOfflineRequest.RequestType.CHECKOUT
        // The id returned for the stored car return becomes the offline request's requestId, so
        // the car return must be saved first.
        offline.requestId = DatabaseHelper.getInstance(callback!!.context).saveCarReturn(mcr)
        DatabaseHelper.getInstance(callback!!.context).saveOfflineRequest(offline)
    }
}
