/*
 * Fetches the payment transactions of one car from a SOAP web service on a background thread and
 * attaches them to that car's data. The constructor stores the car id, an optional pin, an
 * optional CarData and a callback. onPreExecute notifies the callback, and doInBackground builds
 * and sends the request, then parses each returned payment into a ModelPaymentTransaction held in
 * carPaymentList. onPostExecute runs on the UI thread: it gives that list to the car, recalculates
 * the car's times, broadcasts an update and reports to the callback. Any exception or non-success
 * status becomes a false result, which is reported as a failure.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log

import java.io.IOException

import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.MainScreenActivity
import k2m.koli.broadcast.CarDataUpdateReceiver
import k2m.koli.model.ModelError
import k2m.koli.model.ModelPayment
import k2m.koli.model.ModelPaymentTransaction
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

/**
 * carId, pin and carData may all be null. A null pin falls back to the company pin when the
 * request is built. A null carData makes onPostExecute look the car up by carId.
 */
class GetCarPayment(private val carId: String?, callback: GetCarPaymentCallback?, private val pin: String?, carData: CarData?) : AsyncTask<Void, Void, Boolean>() {

    /**
     * Held in a var so updateCallback can swap it while the task runs. Whichever callback is set
     * when onPostExecute runs gets the result.
     */
    private var callback: GetCarPaymentCallback?
    private var carData: CarData?
    private val URL = Config.getWsdl()
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute. AsyncTask runs
     * these in that order, so the UI stage sees the finished list.
     */
    private var carPaymentList = ArrayList<ModelPaymentTransaction>()

    init {
        this.callback = callback
        this.carData = carData
        val threadName = Thread.currentThread()
        threadName.name = "GetCarPayment"
    }

    interface GetCarPaymentCallback {
        fun onGetCarPaymentFailure(exception: Exception)
        fun onGetCarPaymentPreExecute()
        fun onGetCarPaymentSuccess(carPaymentList: ArrayList<ModelPaymentTransaction>, carId: String)
    }

    /**
     * A null argument is ignored, so this method can replace the callback but never clear it.
     */
    fun updateCallback(callback: GetCarPaymentCallback?) {
        if (callback != null) {
            this.callback = callback
        }
    }

    /**
     * Runs on the UI thread before doInBackground starts.
     */
    override fun onPreExecute() {
        if (callback != null)
            callback!!.onGetCarPaymentPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void): Boolean? {
        try {
            val request = SoapObject(
                "http://tempuri.org/",
                METHOD_NAME
            )

            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "WS_PASSWORD_PLACEHOLDER")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("carId", carId)
            request.addProperty("offCalculatedAmount", 1)

            // A pin passed to the constructor overrides the pin stored in CompanyData.
            if (pin == null) {
                request.addProperty("pin", CompanyData.getPin())
            } else {
                request.addProperty("pin", pin)
            }

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // Tells ksoap2 to serialize the request the way .NET web services expect.
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            // debug must be true for requestDump and responseDump to be recorded; the log lines
            // below read them.
            androidHttpTransport.debug = true

            androidHttpTransport.call("http://tempuri.org/GetCarPayment", envelope)

            // A SOAP fault or a non-object response throws here. The catch blocks below turn that
            // into a false result.
            val soapResult = envelope.response as SoapObject
            // Only the lengths of the request and response dumps are logged, not their contents.
            Log.v(
                TAG(),
                """request: ${androidHttpTransport.requestDump?.length ?: 0} chars"""
            )
            Log.v(
                TAG(),
                """response: ${androidHttpTransport.responseDump?.length ?: 0} chars"""
            )

            // AddData is read before Status is checked, so a response without it ends in the catch
            // blocks and fails.
            val addData = soapResult.getProperty("AddData") as SoapObject

            // Success needs two checks: Status must equal "OK", and StatusCode must map to
            // ModelError.SUCCESS. A missing or non-numeric StatusCode is mapped as -1.
            if ("OK" == soapResult.getPropertyAsString("Status")) {
                if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    // The list is only started once both status checks have passed.
                    carPaymentList = ArrayList()
                    val paymentslist = addData.getProperty("CarPaymentList") as SoapObject
                    // Each child of CarPaymentList is one payment. With zero children the result
                    // is an empty list that still counts as success.
                    for (i in 0 until paymentslist.propertyCount) {
                        val item = paymentslist.getProperty(i) as SoapObject
                        Log.v(
                            "GetCarPayment",
                            """list:$item"""
                        )

                        val ptr = ModelPaymentTransaction()
                        // Optional field, set only when the trimmed value is non-empty and all
                        // digits. For example, " 42 " becomes 42, while "n/a" leaves the default.
                        if (item.hasProperty("PreviousVALPricingDefId")) {
                            if (item.getProperty("PreviousVALPricingDefId") != null) {
                                val previousDefIdStr = item.getPropertyAsString("PreviousVALPricingDefId")
                                if (previousDefIdStr.trim { it <= ' ' }.isNotEmpty() && TextUtils.isDigitsOnly(previousDefIdStr.trim { it <= ' ' })) {
                                    ptr.previousPricingId = previousDefIdStr.trim { it <= ' ' }.toLong()
                                }
                            }
                        }

                        // The fields from here to CarPaymentId are required. A missing or
                        // non-numeric value throws, failing the whole task instead of skipping
                        // this item.
                        ptr.paymentTypeName = item.getPropertyAsString("PaymentTypeName")
                        ptr.amount = item.getPropertyAsString("Amount").toInt()
                        ptr.paymentTypeId = item.getPropertyAsString("PaymentType").toInt()
                        ptr.paymentDefId = item.getPropertyAsString("PaymentDefId").toLong()
                        ptr.accountPaymentDefId = item.getPropertyAsString("AccountPaymentDefId").toLong()
                        // The payment definition is resolved locally from the account payment
                        // definition id, not sent by the server.
                        ptr.paymentDefinition = ModelPayment.getPaymentByAccountDefId(ptr.accountPaymentDefId)
                        ptr.id = item.getPropertyAsString("CarPaymentId").toLong()
                        if (item.hasProperty("CardType")) {
                            if (item.getProperty("CardType") != null) {
                                ptr.creditCardType = item.getPropertyAsString("CardType")
                            }
                        }
                        if (item.hasProperty("CardNo")) {
                            if (item.getProperty("CardNo") != null) {
                                ptr.creditCardNumber = item.getPropertyAsString("CardNo")
                            }
                        }
                        if (item.hasProperty("CardAuthCode")) {
                            if (item.getProperty("CardAuthCode") != null) {
                                ptr.creditCardAuthCode = item.getPropertyAsString("CardAuthCode")
                            }
                        }
                        if (item.hasProperty("IsPreAuth")) {
                            // True only for the exact string "1"; any other value gives false.
                            ptr.isPreAuthPayment = ("1" == item.getPropertyAsString("IsPreAuth"))
                        }

                        // Without a value, the default of 1 is used.
                        if (item.hasProperty("GetForMarkAsPaidAfterAction") && item.getPropertyAsString("GetForMarkAsPaidAfterAction") != null) {
                            ptr.getForMarkAsPaidAfterAction = item.getPropertyAsString("GetForMarkAsPaidAfterAction").toInt()
                        } else {
                            ptr.getForMarkAsPaidAfterAction = 1 // default when the server sends no value
                        }

                        if (item.hasProperty("ConvenienceFee")) {
                            if (item.getProperty("ConvenienceFee") != null) {
                                ptr.convenienceFee = item.getPropertyAsString("ConvenienceFee").toInt()
                            }
                        }
                        if (item.hasProperty("Tip")) {
                            if (item.getProperty("Tip") != null) {
                                ptr.serverTip = item.getPropertyAsString("Tip").toInt()
                            }
                        }
                        // AndroidGuid is parsed only when the safe getter returns a non-empty
                        // string.
                        if (item.getPropertySafelyAsString("AndroidGuid").isNotEmpty()) {
                            ptr.androidGuid = item.getPropertySafelyAsString("AndroidGuid").toLong()
                        }

                        // DictPaymentAmountDiff is required and is mapped from its numeric code to
                        // a FullPaymentType.
                        val typeByCode = ModelPayment.FullPaymentType.getTypeByCode(item.getPropertyAsString("DictPaymentAmountDiff").toInt())
                        ptr.paymentAmountDiff = typeByCode

                        // Only the value 1 sets the flag; any other number leaves the default.
                        if (item.getPropertyAsString("CanReverse").toInt() == 1) {
                            ptr.setCanReverse(true)
                        }

                        // This runs before onPostExecute's lookup, so only a CarData given to the
                        // constructor gets its receipt flag set here.
                        if (CompanyData.isPaymentReceipt(ptr.paymentTypeName) && carData != null) {
                            carData!!.receipt = true
                        }
                        // The payment date is parsed without a time zone, and timestampUTC is then
                        // derived from it in server time.
                        ptr.timestamp = DateUtils.getNoZoneTimestamp(item.getPropertyAsString("PaymentDate"), true)
                        ptr.timestampUTC = DateUtils.toServerTimeMillis(ptr.timestamp)
                        var couponIdStr = ""
                        if (item.hasProperty("CouponId")) {
                            couponIdStr = item.getPropertySafelyAsString("CouponId")
                        }
                        // A non-empty CouponId is both stored as an id and resolved to a coupon
                        // object through CompanyData.
                        if (couponIdStr != null && couponIdStr.isNotEmpty()) {
                            ptr.couponId = item.getPropertyAsString("CouponId").toLong()
                            ptr.coupon = CompanyData.getCouponById(couponIdStr.toLong())
                        }

                        // Tax amounts are summed per tax id. For example, entries (5, 100) and (5,
                        // 50) give {5=150}. A missing or non-digit id falls back to 0, so such
                        // entries pool under key 0. A missing or non-digit amount, including a
                        // negative one like "-10", counts as 0.
                        if (item.hasProperty("CarTaxes") && item.getProperty("CarTaxes") != null) {
                            val taxesList = item.getProperty("CarTaxes") as SoapObject
                            val taxes = HashMap<Long, Int>()
                            for (j in 0 until taxesList.propertyCount) {
                                val tax = taxesList.getProperty(j) as SoapObject
                                var taxId = 0L
                                var taxAmount = 0
                                if (tax.hasProperty("VALLocationTaxId") && tax.getProperty("VALLocationTaxId") != null && tax.getPropertyAsString("VALLocationTaxId").isNotEmpty() && TextUtils.isDigitsOnly(tax.getPropertyAsString("VALLocationTaxId"))) {
                                    taxId = tax.getPropertyAsString("VALLocationTaxId").toLong()
                                }
                                if (tax.hasProperty("Amount") && tax.getProperty("Amount") != null && tax.getPropertyAsString("Amount").isNotEmpty() && TextUtils.isDigitsOnly(tax.getPropertyAsString("Amount"))) {
                                    taxAmount = tax.getPropertyAsString("Amount").toInt()
                                }
                                if (taxes.containsKey(taxId)) {
                                    taxAmount += taxes[taxId]!!
                                }
                                taxes[taxId] = taxAmount
                            }
                            ptr.taxes = taxes
                        }
                        carPaymentList.add(ptr)
                    }
                } else {
                    return false
                }
            } else {
                return false
            }

        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        // Reached only when both status checks passed and every item was parsed.
        return true
    }

    /**
     * Runs on the UI thread with the result of doInBackground.
     */
    override fun onPostExecute(resultSuccess: Boolean) {
        if (resultSuccess) {
            // The new list replaces the car's payment list, and then stop time, grace period and
            // discounted time are set in that order.
            if (carData != null) {
                carData?.paymentList = carPaymentList
                carData?.setStopTime()
                carData?.setGracePeriodTo()
                carData?.setDiscountedTime()
            } else {
                // If no car with this id is found, no car is updated and no broadcast is sent. The
                // callback still receives the parsed list.
                carData = CompanyData.getCarById(carId)
                if (carData != null) {
                    carData?.paymentList = carPaymentList
                    carData?.setStopTime()
                    carData?.setGracePeriodTo()
                    carData?.setDiscountedTime()
                }
            }

            // The broadcast needs the application context of the main screen, so it is skipped
            // when no MainScreenActivity instance exists.
            if (carData != null && MainScreenActivity._instance != null) {
                if (carData != null) {
                    carData?.updatePayments()
                }

                CarDataUpdateReceiver.sendCarDataUpdatedBroadcast(MainScreenActivity._instance!!.applicationContext, carData?.id)
            }

            if (callback != null) {
                // A null carId is reported to the callback as an empty string.
                callback!!.onGetCarPaymentSuccess(carPaymentList, carId ?: "")
            }
        } else {
            if (callback != null) {
                // Failures are reported with a generic exception whose message is "Error", with no
                // cause attached.
                callback!!.onGetCarPaymentFailure(Exception("Error"))
            }
        }
        super.onPostExecute(resultSuccess)
    }

    /**
     * METHOD_NAME is used as the request element's name in doInBackground.
     */
    companion object {
        private const val SOAP_ACTION = "http://tempuri.org/GetCarPayment"
        private const val METHOD_NAME = "GetCarPayment"
    }
}
