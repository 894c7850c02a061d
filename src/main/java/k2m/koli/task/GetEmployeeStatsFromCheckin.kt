/*
 * Calls the GetEmployeeStatsFromCheckin SOAP method for the current location, device, PIN and
 * area, then copies the reply's AddData fields into a CashierTicket. onPreExecute and
 * onPostExecute run the callback around the background call. onPostExecute hands over the ticket
 * field, which doInBackground fills only on the success path and which otherwise stays null,
 * together with the returned error. The callback must be set through updateCallback before
 * execute, or both notifications are skipped.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import java.util.Date
import k2m.koli.CompanyData
import k2m.koli.model.CashierTicket
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

/**
 * Fetches the logged-in cashier's totals since check-in, shown and printed as the cashier ticket at
 * logout. The callback gets the ticket with SUCCESS, or null with the error (CONNECTION_ERROR when
 * the call itself failed).
 */
class GetEmployeeStatsFromCheckin : AsyncTask<Void, Void, ModelError?>() {

    companion object {
        private const val NAMESPACE = "http://tempuri.org/"
        private const val METHOD_NAME = "GetEmployeeStatsFromCheckin"
        private const val SOAP_ACTION = NAMESPACE + METHOD_NAME
    }

    /**
     * Pre-execute fires before the request; post-execute gets a ticket only together with SUCCESS.
     */
    interface GetEmployeeStatsFromCheckinCallback {
        fun onGetEmployeeStatsFromCheckinPreExecute()
        fun onGetEmployeeStatsFromCheckinPostExecute(ticket: CashierTicket?, modelError: ModelError?)
    }

    private val URL = Config.getWsdl()
    private var callback: GetEmployeeStatsFromCheckinCallback? = null
    private var ticket: CashierTicket? = null

    init {
        Thread.currentThread().name = METHOD_NAME
    }

    /**
     * A null argument keeps the current callback.
     */
    fun updateCallback(callback: GetEmployeeStatsFromCheckinCallback?) {
        if (callback != null) {
            this.callback = callback
        }
    }

    override fun onPreExecute() {
        callback?.onGetEmployeeStatsFromCheckinPreExecute()
        super.onPreExecute()
    }

    /**
     * Every exception ends as CONNECTION_ERROR, including a failed cast when the reply lacks a
     * SoapObject response or AddData. The ticket then stays null.
     */
    override fun doInBackground(vararg params: Void?): ModelError? {
        try {
            val request = SoapObject(NAMESPACE, METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId())

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)
            val httpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            httpTransport.debug = true
            // The SOAP action is the namespace followed by the method name, the form a .NET
            // service expects when dotNet is set.
            httpTransport.call(SOAP_ACTION, envelope)
            Log.v(TAG(), "response:${httpTransport.responseDump}")

            val response = envelope.response as SoapObject
            val addData = response.getProperty("AddData") as SoapObject
            // A missing or non-numeric StatusCode is passed on as -1 to getErrorByCode.
            val error = ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1)
            // Any StatusCode error other than SUCCESS is returned as it is, and no ticket is
            // built.
            if (response.getPropertyAsString("Status") != "OK" || error != ModelError.SUCCESS) {
                return error
            }

            val t = CashierTicket()
            // intOf turns each missing amount into 0, so a short reply still gives a full ticket.
            t.carsCollected = intOf(addData, "CarsCollected")
            t.cashCount = intOf(addData, "CashCount")
            t.cashAmount = intOf(addData, "CashAmount")
            t.cashTip = intOf(addData, "CashTip")
            t.cashTotalAmountExcTips = intOf(addData, "CashTotalAmountExcTips")
            t.cashTotalAmountIncTips = intOf(addData, "CashTotalAmountIncTips")
            t.creditCardCount = intOf(addData, "CreditCardCount")
            t.creditCardAmount = intOf(addData, "CreditCardAmount")
            t.creditCardTip = intOf(addData, "CreditCardTip")
            t.revenue = intOf(addData, "Revenue")
            // The flag is read as an int and stored in a byte, e.g. "1" becomes 1.
            t.takeCCTipsFromCash = intOf(addData, "TakeCCTipsFromCash").toByte()
            t.validationCount = intOf(addData, "ValidationCount")
            t.validationAmount = intOf(addData, "ValidationAmount")

            // TimeIn is the check-in moment (server date format, UTC); it is shown in location
            // time like the time out that CashierTicket stamps itself.
            val checkIn = DateUtils.getNoZoneTimestamp(addData.getPropertySafelyAsString("TimeIn"), true)
            // A TimeIn that gives no positive timestamp falls back to the current server time. The
            // moment is then shifted to location time before formatting.
            val checkInLocal = Date(DateUtils.toLocationTimeMillis(if (checkIn > 0) checkIn else DateUtils.getCurrentServerTimeMillis()))
            t.timeIn = DateUtils.getSimpleDateFormat("hh:mm aa").format(checkInLocal)
            // Time and date both come from the same check-in moment.
            t.date = DateUtils.getSimpleDateFormat("MM/dd/yyyy").format(checkInLocal)

            // Validations is read only when it is a nested object. Entries that are not
            // SoapObjects are skipped, so the list can be shorter than propertyCount.
            if (addData.hasProperty("Validations") && addData.getProperty("Validations") is SoapObject) {
                val list = addData.getProperty("Validations") as SoapObject
                val validations = ArrayList<CashierTicket.CashierValidation>()
                for (i in 0 until list.propertyCount) {
                    val item = list.getProperty(i) as? SoapObject ?: continue
                    val validation = CashierTicket.cashierValidationInstance
                    validation.validator = item.getPropertySafelyAsString("Validator")
                    validation.coupon = item.getPropertySafelyAsString("Coupon")
                    validation.count = intOf(item, "Count")
                    validation.amount = intOf(item, "Amount")
                    validations.add(validation)
                }
                t.validations = validations
            }
            // The ticket is stored only after every field is read, so a failure partway leaves it
            // null.
            ticket = t
            return ModelError.SUCCESS
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ModelError.CONNECTION_ERROR
    }

    /**
     * A missing or non-numeric value counts as 0.
     */
    private fun intOf(so: SoapObject, name: String): Int {
        return so.getPropertySafelyAsString(name)?.toIntOrNull() ?: 0
    }

    override fun onPostExecute(result: ModelError?) {
        callback?.onGetEmployeeStatsFromCheckinPostExecute(ticket, result)
        super.onPostExecute(result)
    }
}
