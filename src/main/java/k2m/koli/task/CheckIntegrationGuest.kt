/*
 * Asks a SOAP service whether a guest matches a room number and last name and turns the reply into
 * a ModelError, plus a BillToRoomOperaClient on success. The three constructors set the guest
 * query together with the optional car fields or the posting flag. The two setters change the flag
 * or the listener, and a change only takes effect if made before the step that reads it.
 * doInBackground fills the client field and returns the error. onPostExecute then routes success,
 * the wait state or any other error to the callback, and does nothing when no callback is set.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import k2m.koli.CompanyData
import k2m.koli.model.BillToRoomOperaClient
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class CheckIntegrationGuest : AsyncTask<Void, Void, ModelError> {

    /**
     * Nullable so the task can run without a listener; each use is guarded by a null check.
     */
    private var callback: CheckIntegrationGuestCallback? = null
    private var roomNumber: String? = null
    private var lastName: String? = null
    private var androidGuid: Long = 0
    /**
     * Created in doInBackground just before SUCCESS is assigned, so a SUCCESS result arrives with
     * a non-null client.
     */
    private var client: BillToRoomOperaClient? = null
    private var carId: String? = null
    /**
     * Sent only together with a non-blank carId; only the second constructor sets it, the others
     * leave it false.
     */
    private var matchGuestWhenVerified: Boolean = false
    /**
     * Always sent as 1 or 0; setCheckPostingDisabled must be called before execute for the change
     * to reach the request.
     */
    private var checkPostingDisabled: Boolean = false

    interface CheckIntegrationGuestCallback {
        fun onCheckIntegrationGuestPreExecute()
        fun onCheckIntegrationGuestSuccess(client: BillToRoomOperaClient)
        fun onCheckIntegrationGuestErrorWait()
        fun onCheckIntegrationGuestError(error: ModelError)
    }

    constructor(callback: CheckIntegrationGuestCallback, roomNumber: String?, lastName: String?, androidGuid: Long) {
        this.callback = callback
        this.roomNumber = roomNumber
        this.lastName = lastName
        this.androidGuid = androidGuid
    }

    constructor(callback: CheckIntegrationGuestCallback, roomNumber: String?, lastName: String?, androidGuid: Long, carId: String?, matchGuestWhenVerified: Boolean) {
        this.callback = callback
        this.roomNumber = roomNumber
        this.lastName = lastName
        this.androidGuid = androidGuid
        this.carId = carId
        this.matchGuestWhenVerified = matchGuestWhenVerified
    }

    constructor(callback: CheckIntegrationGuestCallback, roomNumber: String?, lastName: String?, androidGuid: Long, checkPostingDisabled: Boolean) {
        this.callback = callback
        this.roomNumber = roomNumber
        this.lastName = lastName
        this.androidGuid = androidGuid
        this.checkPostingDisabled = checkPostingDisabled
    }

    fun setCheckPostingDisabled(checkPostingDisabled: Boolean) {
        this.checkPostingDisabled = checkPostingDisabled
    }

    /**
     * A listener set here receives the outcome as long as it is in place before onPostExecute
     * runs.
     */
    fun setCallback(callback: CheckIntegrationGuestCallback) {
        this.callback = callback
    }

    override fun onPreExecute() {
        if (callback != null) callback!!.onCheckIntegrationGuestPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): ModelError {
        var result: ModelError
        try {
            val request = SoapObject(NAMESPACE, METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId())
            request.addProperty("roomNumber", roomNumber)
            request.addProperty("guestLastName", lastName)
            request.addProperty("androidGuid", androidGuid)
            // A carId that is null, empty or blank skips both car fields, e.g. "  " sends neither
            // carId nor matchGuestWhenSuccess.
            if(carId?.isNotBlank() == true) {
                request.addProperty("carId", carId)
                request.addProperty("matchGuestWhenSuccess", if (matchGuestWhenVerified) 1 else 0)
            }
            request.addProperty("checkPostingDisabled", if (checkPostingDisabled) 1 else 0)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            // The service URL is read from Config on each run rather than stored at construction.
            val httpTransport = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())
            // debug must be on for responseDump, logged below, to hold the raw reply.
            httpTransport.debug = true
            httpTransport.call(SOAP_ACTION, envelope)

            Log.v(TAG(), "response:" + httpTransport.responseDump)

            val response = envelope.response as SoapObject
            val status = response.getPropertyAsString("Status")
            val addData = response.getProperty("AddData") as SoapObject
            if (status == "OK") {
                // A missing or non-numeric StatusCode becomes -1 before the ModelError lookup.
                val errorCode = ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1)
                if (errorCode == ModelError.SUCCESS) {

                    client = BillToRoomOperaClient()
                    // Each field is copied only if the reply has it and it is non-null, so a
                    // sparse reply leaves the matching client properties at their defaults.
                    if (addData.hasProperty("RoomNumber") && addData.getProperty("RoomNumber") != null) {
                        client?.roomNumber = addData.getPropertyAsString("RoomNumber")
                    }
                    if (addData.hasProperty("ReservationNumber") && addData.getProperty("ReservationNumber") != null) {
                        client?.reservationNumber = addData.getPropertyAsString("ReservationNumber")
                    }
                    if (addData.hasProperty("LastName") && addData.getProperty("LastName") != null) {
                        client?.customerLastName = addData.getPropertyAsString("LastName")
                    }
                    result = ModelError.SUCCESS
                } else {
                    result = ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1)
                }
            } else {
                // A non-OK Status maps the AddData StatusCode through ModelError, with the same -1
                // fallback.
                result = ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1)
            }

        } catch (e: IOException) {
            // Every handled exception, and OutOfMemoryError, is reported as CONNECTION_ERROR,
            // including parse and cast failures on a malformed reply.
            e.printStackTrace()
            result = ModelError.CONNECTION_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            result = ModelError.CONNECTION_ERROR
        } catch (e: RuntimeException) {
            e.printStackTrace()
            result = ModelError.CONNECTION_ERROR
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            result = ModelError.CONNECTION_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            result = ModelError.CONNECTION_ERROR
        }
        return result
    }

    override fun onPostExecute(result: ModelError) {
        if (callback != null) {
            // WAIT_FOR_ANDROID_ACTIONS gets its own callback; every other non-success value,
            // including CONNECTION_ERROR, goes to onCheckIntegrationGuestError.
            if (result == ModelError.SUCCESS && client != null) {
                if (callback != null) callback!!.onCheckIntegrationGuestSuccess(client!!)
            } else if (result == ModelError.WAIT_FOR_ANDROID_ACTIONS) {
                if (callback != null) callback!!.onCheckIntegrationGuestErrorWait()
            } else {
                if (callback != null) callback!!.onCheckIntegrationGuestError(result)
            }
        }
        super.onPostExecute(result)
    }

    companion object {

        private val NAMESPACE = "http://tempuri.org/"
        private val METHOD_NAME = "CheckIntegrationGuest"
        private val SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME
    }
}
