/*
 * Fetches car and payment statistics for the current location and device from a SOAP service on a
 * background thread and reports the outcome through a callback. onPreExecute notifies the callback
 * on the UI thread. doInBackground builds and sends the request, parses the reply into the
 * carsStatisticResponse field and returns an integer result. onPostExecute reads that field only
 * when the result is RESPONSE_SUCCESS. The result is either one of the companion RESPONSE_
 * constants or a raw StatusCode from the reply, so the background step and the post step share
 * both the field and this one code space.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import k2m.koli.CompanyData
import k2m.koli.model.ModelCarsStatistic
import k2m.koli.model.ModelError
import k2m.koli.model.ModelPaymentStatistics
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

/**
 * An instance can run only once, as AsyncTask allows, and the callback receives each outcome on
 * the UI thread.
 */
class CarsStatistic(
        private val callback: CarsStatisticCallback
) : AsyncTask<Void, Void, Int>() {

    /**
     * Written only in doInBackground and read in onPostExecute; AsyncTask runs the post step after
     * the background step, so the parsed value is visible there.
     */
    private var carsStatisticResponse: ModelCarsStatistic? = null
    private val URL = Config.getWsdl()

    interface CarsStatisticCallback {
        fun onCarsStatisticPreExecute()
        fun onCarsStatisticSuccess(response: ModelCarsStatistic?)
        fun onCarsStatisticServerError(errorCode: Int)
        fun onCarsStatisticEmployeeNotFound()
    }

    init {
        // init runs on the thread that constructs the task, so this renames the caller's thread,
        // not the AsyncTask worker.
        Thread.currentThread().name = METHOD_NAME
    }

    override fun onPreExecute() {
        callback.onCarsStatisticPreExecute()
        super.onPreExecute()
    }

    /**
     * Returns RESPONSE_SUCCESS after a full parse and RESPONSE_EMPLOYEE_NOT_FOUND for that server
     * error. For any other failure reply it returns the reply's own StatusCode, or -1 when that is
     * missing or not numeric. It returns RESPONSE_SERVER_ERROR when a handled exception or
     * OutOfMemoryError is thrown.
     */
    override fun doInBackground(vararg params: Void?): Int {
        var result: Int? = null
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
            // debug must be on for responseDump, logged below, to hold the raw reply.
            httpTransport.debug = true
            httpTransport.call(SOAP_ACTION, envelope)
            Log.v(TAG(), "response:${httpTransport.responseDump}")
            // The first child holds the car counters, with Status and AddData beside it; a missing
            // or differently typed node throws here and lands in the RuntimeException handler.
            val response = envelope.response as SoapObject
            val statisticData = response.getProperty(0) as SoapObject
            val status = response.getPropertyAsString("Status")
            val addData = response.getProperty("AddData") as SoapObject
            if (status == "OK") {
                // A missing or non-numeric StatusCode becomes -1 before the lookup, e.g. "abc"
                // gives -1.
                val errorCode = ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1)
                if (errorCode == ModelError.SUCCESS) {
                    val data = ModelCarsStatistic()
                    data.paperRation = statisticData.getPropertyAsString("PaperRation")
                    data.requested = statisticData.getPropertyAsString("Requested")
                    data.checkIn = statisticData.getPropertyAsString("CheckIn")
                    data.checkOut = statisticData.getPropertyAsString("CheckOut")
                    data.lateReturn = statisticData.getPropertyAsString("LateReturn")
                    data.parked = statisticData.getPropertyAsString("Parked")
                    data.revenue = statisticData.getPropertyAsString("Revenue")
                    carsStatisticResponse = data
                    // Payment rows are attached after carsStatisticResponse is already set; if
                    // this lookup throws, the field keeps the counters but the result becomes
                    // RESPONSE_SERVER_ERROR, so onPostExecute never hands it out.
                    val paymentStatisticsData = addData.getProperty("PaymentStatistics") as SoapObject
                    val paymentStatistics = ArrayList<ModelPaymentStatistics>()
                    for (i in 0 until paymentStatisticsData.propertyCount) {
                        val statistics = ModelPaymentStatistics()
                        val stat = paymentStatisticsData.getProperty(i) as SoapObject
                        statistics.header = stat.getPropertySafelyAsString("Header")
                        statistics.valueString = stat.getPropertySafelyAsString("ValueString")
                        // Text fields take whatever getPropertySafelyAsString returns, while the
                        // numeric fields fall back to -1 when absent or not numeric.
                        statistics.valueInt = stat.getPropertySafelyAsString("ValueInt")?.toIntOrNull() ?: -1
                        statistics.setDictValueType(stat.getPropertySafelyAsString("DictValueType")?.toIntOrNull() ?: -1)
                        paymentStatistics.add(statistics)
                    }
                    carsStatisticResponse?.paymentStatistics = paymentStatistics
                    Log.v(TAG(), "Status ${addData.getPropertyAsString("Status")} StatusCode: ${addData.getPropertyAsString("StatusCode")}")
                    result = RESPONSE_SUCCESS
                } else if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1) == ModelError.EMPLOYEE_NOT_FOUND) {
                    result = RESPONSE_EMPLOYEE_NOT_FOUND
                } else {
                    Log.v(TAG(), "Status ${addData.getPropertyAsString("Status")} StatusCode: ${addData.getPropertyAsString("StatusCode")}")
                    // other status codes are handed to the callback as they are
                    result = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                }
            } else {
                // A non-OK Status still reads StatusCode from AddData, so the raw code, or -1,
                // reaches onCarsStatisticServerError.
                result = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // Every branch of the try assigns result only as its last step, so result is still
            // null here and the fallback applies; that also keeps the result!! below from failing.
            if (result == null) {
                result = RESPONSE_SERVER_ERROR
            }
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            if (result == null) {
                result = RESPONSE_SERVER_ERROR
            }
        } catch (e: RuntimeException) {
            e.printStackTrace()
            if (result == null) {
                result = RESPONSE_SERVER_ERROR
            }
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            if (result == null) {
                result = RESPONSE_SERVER_ERROR
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (result == null) {
                result = RESPONSE_SERVER_ERROR
            }
        }
        return result!!
    }

    override fun onPostExecute(result: Int) {
        when (result) {
            RESPONSE_SUCCESS -> {
                // The statistics are stored in CompanyData before the callback runs, so callback
                // code can read them from there.
                CompanyData.setCarsStatistic(carsStatisticResponse)
                callback.onCarsStatisticSuccess(carsStatisticResponse)
            }
            RESPONSE_EMPLOYEE_NOT_FOUND -> callback.onCarsStatisticEmployeeNotFound()
            else -> callback.onCarsStatisticServerError(result)
        }
        super.onPostExecute(result)
    }

    companion object {

        private const val NAMESPACE = "http://tempuri.org/"
        private const val METHOD_NAME = "GetCarStatistic"
        private const val SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"

        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
        private const val RESPONSE_EMPLOYEE_NOT_FOUND = 2
    }
}
