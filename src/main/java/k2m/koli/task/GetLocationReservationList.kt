/*
 * Fetches the reservation list for the current location from a SOAP web service on a background
 * thread and hands the parsed result to a callback on the main thread. doInBackground builds and
 * sends the request, stores the response's "AddData" object in a field, and reduces the outcome to
 * an integer code. onPostExecute then either parses that stored object into ModelReservation
 * entries or reports the code as a failure. The callback can be swapped while the task runs, and
 * only the callback set when the result arrives is notified.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import java.util.Date
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.ModelReservation
import k2m.koli.model.enums.ReservationType
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

/**
 * Single-use AsyncTask whose Int result is RESPONSE_SUCCESS, RESPONSE_SERVER_ERROR, or a
 * StatusCode taken from the server's reply.
 */
class GetLocationReservationList(callback: ReservationListCallback?) :
    AsyncTask<Void?, Void?, Int>() {
    private val URL: String
    /**
     * This initializer runs before the init block below, so the constructor's callback assigned
     * there is the value that stays.
     */
    private var callback: ReservationListCallback? = null
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
     * main thread.
     */
    private var responseData: SoapObject? = null

    /**
     * Exactly one of these methods is called per run, and only if a callback is set at that
     * moment.
     */
    interface ReservationListCallback {
        fun onReservationListSuccess(reservations: ArrayList<ModelReservation>)
        fun onReservationListFailure(errorCode: Int?)
    }

    /**
     * Updates callback of running task
     * @param callback reservation callback
     */
    fun updateCallback(callback: ReservationListCallback?) {
        // A null argument is ignored, so the current callback is kept rather than cleared.
        if (callback != null) {
            this.callback = callback
            Log.v(TAG(), "updated callback")
        }
    }

    /**
     * Every exception is turned into RESPONSE_SERVER_ERROR, so the task never fails silently
     * without a result code.
     */
    protected override fun doInBackground(vararg voids: Void?): Int? {
        try {
            val resSOAP: SoapObject = SoapObject("http://tempuri.org/", METHOD_NAME)
            resSOAP.addProperty("locationGuid", CompanyData.getlocGUID())
            resSOAP.addProperty(
                "passwd",
                PASSWD
            )
            resSOAP.addProperty("deviceId", CompanyData.getDeviceId())

            val envelope: SoapSerializationEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // Marks the envelope for a .NET-style service so the request is encoded as that
            // service expects.
            envelope.dotNet = true
            envelope.setOutputSoapObject(resSOAP)

            // Create HTTP call object
            val androidHttpTransport: ForcedOfflineHttpTLSTransportSE = ForcedOfflineHttpTLSTransportSE(
                URL,
                CompanyData.getNetworkTimeout() + 60 * 1000
            )
            androidHttpTransport.debug = true

            androidHttpTransport.call(SOAP_ACTION, envelope)

            // The password is replaced with "***" before logging so the request dump does not
            // expose it.
            Log.v(TAG(), "request: " + androidHttpTransport.requestDump?.replace(PASSWD, "***"))
            Log.v(TAG(), "response: " + androidHttpTransport.responseDump)

            // The response is read only after call() has filled the envelope; a non-object
            // response throws ClassCastException, which ends in RESPONSE_SERVER_ERROR.
            val response: SoapObject = envelope.getResponse() as SoapObject
            val responseStatus: String = response.getPropertyAsString("Status")
            // This cast happens before Status is checked, so a reply without an "AddData" object
            // also ends in RESPONSE_SERVER_ERROR.
            responseData = response.getProperty("AddData") as SoapObject

            // With Status "OK", the StatusCode still decides success; e.g. a StatusCode of "abc"
            // gives null from toIntOrNull, so -1 is used.
            return if (responseStatus == "OK") {
                val errorCode: Int =
                    responseData?.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1

                if (ModelError.getErrorByCode(errorCode) === ModelError.SUCCESS) {
                    RESPONSE_SUCCESS
                } else {
                    // Passes the server's own StatusCode to the failure callback instead of a
                    // fixed code.
                    responseData?.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                }
            } else {
                // When Status is not "OK", the result is the StatusCode, or -1 when it is missing
                // or not a number.
                responseData?.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }
    }

    /**
     * Runs on the main thread; parsing happens here, not in the background, and only on success.
     */
    override fun onPostExecute(result: Int?) {
        if (result == RESPONSE_SUCCESS) {
            if (callback != null) {
                // The `!!` is used right after a null check on the same main-thread field.
                callback!!.onReservationListSuccess(parseData(responseData))
            }
        } else {
            if (callback != null) {
                callback!!.onReservationListFailure(result)
            }
        }

        super.onPostExecute(result)
    }

    /**
     * Builds the reservation list from the response data
     * @param data "AddData" object of the server's response
     */
    private fun parseData(data: SoapObject?): ArrayList<ModelReservation> {
        // An empty list is returned for null data or a missing "ReservationList", so success with
        // no entries yields an empty list, not a failure.
        val reservations = ArrayList<ModelReservation>()

        if (data == null) {
            return reservations
        }

        if (data.hasProperty("ReservationList")) {
            val reservationList: SoapObject = data.getProperty("ReservationList") as SoapObject

            // Each child of "ReservationList" becomes one ModelReservation in server order; a
            // child that is not a SoapObject throws here.
            for (i in 0 until reservationList.getPropertyCount()) {
                val reservation = ModelReservation()
                val reservationData: SoapObject =
                    reservationList.getProperty(i) as SoapObject

                // Each field follows the same pattern: it is set only when the property exists and
                // is non-empty, otherwise ModelReservation's default is kept.
                if (reservationData.hasProperty("Id")) {
                    if (reservationData.getPropertySafelyAsString("Id").length > 0) {
                        reservation.id = reservationData.getPropertyAsString("Id")
                    }
                }
                if (reservationData.hasProperty("DictReservationType")) {
                    if (reservationData.getPropertySafelyAsString("DictReservationType").length > 0
                    ) {
                        // A value that is not numeric is passed to getByValue as null.
                        reservation.reservationType = ReservationType.getByValue(
                            reservationData.getPropertyAsString("DictReservationType")?.toIntOrNull()
                        )
                    }
                }
                if (reservationData.hasProperty("ReservationDateTime")) {
                    if (reservationData.getPropertySafelyAsString("ReservationDateTime").length > 0
                    ) {
                        reservation.reservationDateTime = reservationData.getPropertyAsString(
                            "ReservationDateTime"
                        )
                    }
                }
                if (reservationData.hasProperty("FirstName")) {
                    if (reservationData.getPropertySafelyAsString("FirstName").length > 0) {
                        reservation.firstName = reservationData.getPropertyAsString("FirstName")
                    }
                }
                if (reservationData.hasProperty("LastName")) {
                    if (reservationData.getPropertySafelyAsString("LastName").length > 0) {
                        reservation.lastName = reservationData.getPropertyAsString("LastName")
                    }
                }
                if (reservationData.hasProperty("Email")) {
                    if (reservationData.getPropertySafelyAsString("Email").length > 0) {
                        reservation.email = reservationData.getPropertyAsString("Email")
                    }
                }
                if (reservationData.hasProperty("PhoneNumber")) {
                    if (reservationData.getPropertySafelyAsString("PhoneNumber").length > 0) {
                        reservation.phoneNo = reservationData.getPropertyAsString("PhoneNumber")
                    }
                }
                if (reservationData.hasProperty("Plate")) {
                    if (reservationData.getPropertySafelyAsString("Plate").length > 0) {
                        reservation.plate = reservationData.getPropertyAsString("Plate")
                    }
                }
                if (reservationData.hasProperty("Make")) {
                    if (reservationData.getPropertySafelyAsString("Make").length > 0) {
                        reservation.make = reservationData.getPropertyAsString("Make")
                    }
                }
                if (reservationData.hasProperty("Model")) {
                    if (reservationData.getPropertySafelyAsString("Model").length > 0) {
                        reservation.model = reservationData.getPropertyAsString("Model")
                    }
                }
                if (reservationData.hasProperty("Color")) {
                    if (reservationData.getPropertySafelyAsString("Color").length > 0) {
                        reservation.color = reservationData.getPropertyAsString("Color")
                    }
                }
                if (reservationData.hasProperty("AirlineName")) {
                    if (reservationData.getPropertySafelyAsString("AirlineName").length > 0) {
                        reservation.airline = reservationData.getPropertyAsString("AirlineName")
                    }
                }
                if (reservationData.hasProperty("FlightNumberPrefix")) {
                    if (reservationData.getPropertySafelyAsString("FlightNumberPrefix").length > 0
                    ) {
                        reservation.flightNumberPrefix = reservationData.getPropertyAsString(
                            "FlightNumberPrefix"
                        )
                    }
                }
                if (reservationData.hasProperty("FlightNumber")) {
                    if (reservationData.getPropertySafelyAsString("FlightNumber").length > 0) {
                        reservation.flightNumber = reservationData.getPropertyAsString("FlightNumber")
                    }
                }
                // FlightDateTime is split into date and time parts; the results go into returnDate
                // and returnTime.
                if (reservationData.hasProperty("FlightDateTime")) {
                    if (reservationData.getPropertySafelyAsString("FlightDateTime").length > 0) {
                        val date = reservationData.getPropertyAsString("FlightDateTime")

                        // The server value must match "yyyy-MM-dd'T'HH:mm:ss"; then returnDate
                        // takes the "yyyy-MM-dd" part and returnTime the "HH:mm:ss" part.
                        try {
                            val serverFormat =
                                DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            val serverDate: Date = serverFormat.parse(date)
                            reservation.returnDate =
                                DateUtils.getSimpleDateFormat("yyyy-MM-dd").format(serverDate)
                            reservation.returnTime =
                                DateUtils.getSimpleDateFormat("HH:mm:ss").format(serverDate)
                        } catch (e: java.lang.Exception) {
                            // A value that cannot be parsed is only logged, so that reservation is
                            // still added with both fields left unset.
                            Log.d(TAG(), Log.getStackTraceString(e))
                        }
                    }
                }
                if (reservationData.hasProperty("CheckingBag")) {
                    if (reservationData.getPropertySafelyAsString("CheckingBag").length > 0) {
                        // Only the exact string "1" counts as true; any other non-empty value,
                        // such as "0" or "true", gives false.
                        reservation.checkingBag =
                            if (reservationData.getPropertyAsString("CheckingBag") == "1") true else false
                    }
                }
                if (reservationData.hasProperty("ReservationNumber")) {
                    if (reservationData.getPropertySafelyAsString("ReservationNumber").length > 0
                    ) {
                        reservation.reservationNumber =
                            reservationData.getPrimitivePropertyAsString("ReservationNumber")
                    }
                }
                if (reservationData.hasProperty("CustomerPhoneNumber")) {
                    if (reservationData.getPropertySafelyAsString("CustomerPhoneNumber").length > 0
                    ) {
                        reservation.customerPhoneNo = reservationData.getPrimitivePropertyAsString(
                            "CustomerPhoneNumber"
                        )
                        // Keeps digits only, e.g. "+1 (555) 123-4567" becomes "15551234567"; a
                        // null number gives "".
                        reservation.customerPhoneNoEscaped =
                            reservation.customerPhoneNo?.replace("[^0-9]".toRegex(), "") ?: ""
                    }
                }
                if (reservationData.hasProperty("HotelCheckoutDateTime")) {
                    if (reservationData.getPropertySafelyAsString("HotelCheckoutDateTime").length > 0
                    ) {
                        reservation.hotelCheckoutDateTime = reservationData.getPrimitivePropertyAsString(
                            "HotelCheckoutDateTime"
                        )
                    }
                }
                // Added whatever its fields hold, so a child with none of the known properties
                // still yields a default reservation.
                reservations.add(reservation)
            }
        }

        return reservations
    }

    companion object {
        private const val METHOD_NAME: String =
            "GetLocationReservationList"

        /**
         * SOAP action header value, formed from the same namespace used for the request object
         * plus the method name.
         */
        private const val SOAP_ACTION: String =
            "http://tempuri.org/" + METHOD_NAME
        /**
         * Task-local result codes; server StatusCodes are returned through the same Int channel.
         */
        private const val RESPONSE_SUCCESS: Int = 0
        private const val RESPONSE_SERVER_ERROR: Int = 1
        private const val PASSWD: String = "YOUR_SERVICE_PASSWORD"
    }

    /**
     * Runs in the constructor on the thread that creates the task, before execute() is called.
     */
    init {
        Thread.currentThread().name = GetLocationReservationList::class.java.simpleName
        // The endpoint is read once here, so a later change to Config does not affect a task that
        // has already been created.
        URL = Config.getWsdl()
        this.callback = callback
    }
}
