/*
 * Calls the TransferTickets2 SOAP method with a target area and reports through the shared
 * TransferTickets.TransferTicketsCallback, passing null as carId. The constructor stores the
 * target area, message and employee id. doInBackground sends these with the device's credentials
 * and a list of source areas, then turns the reply into an Int, which onPostExecute routes to
 * success or failure. RESPONSE_SUCCESS (0) and RESPONSE_SERVER_ERROR (1) are local codes; other
 * values are the server's StatusCode, or -1 when it isn't numeric.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log

import java.io.IOException
import java.util.ArrayList

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG

import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class TransferAllTickets(
        callback: TransferTickets.TransferTicketsCallback,
        transferingLocationId: Long,
        message: String?,
        empId: String?

) : AsyncTask<Void, Void, Int>() {

    private var callback = callback
    private var transferingLocationId: Long = -1
    private var message : String? = null
    private var empId : String? = null

    init {
        this.transferingLocationId = transferingLocationId
        this.message = message;
        this.empId = empId;
    }

    /**
     * Read from Config when the task is constructed, not when it runs.
     */
    private val URL = Config.getWsdl()

    init {
        val threadName = "TransferTickets2"
        Thread.currentThread().name = threadName
    }

    override fun onPreExecute() {
        callback.onTransferTicketsPreExecute(null)
        super.onPreExecute()
    }

    override fun doInBackground(vararg p0: Void?): Int {
        try {

                val request = SoapObject("http://tempuri.org/", METHOD_NAME)


                request.addProperty("locationGuid", CompanyData.getlocGUID())
                request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER")
                request.addProperty("deviceId", CompanyData.getDeviceId())
                request.addProperty("pin", CompanyData.getPin())
                request.addProperty("message",message)
                request.addProperty("transferingAreaId",transferingLocationId)
                // employeeId is sent only when empId is non-empty and not "-1", so a null, empty
                // or "-1" value leaves it out of the request.
                if(!TextUtils.isEmpty(empId) && empId !="-1") {
                    request.addProperty("employeeId", empId)
                }
                val areaid = CompanyData.getAreaById(CompanyData.getAreaId())
                // For a key-control current area, areasId lists each area that
                // getAreasOfParkedCars returns for the target area as one "long" child, so [3, 5]
                // gives two children and an empty list sends an empty areasId. Otherwise,
                // including when the current area isn't found, it holds only the current area id.
                if(areaid != null && areaid.isKeyControl) {
                    val areas : ArrayList<Long> =CompanyData.getAreasOfParkedCars(transferingLocationId)
                    val areaIds = SoapObject("http://tempuri.org/", "areasId")
                    for (i in 0 until areas.size) {
                        areaIds.addProperty("long", areas.get(i))
                    }
                    request.addSoapObject(areaIds)
                }else{
                    val areaIds = SoapObject("http://tempuri.org/", "areasId")
                    areaIds.addProperty("long", CompanyData.getAreaId())

                    request.addSoapObject(areaIds)
                }



                val envelope = SoapSerializationEnvelope(SoapSerializationEnvelope.VER11)
                envelope.dotNet = true
                envelope.setOutputSoapObject(request)

                val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
                androidHttpTransport.debug = true

                androidHttpTransport.call(SOAP_ACTION, envelope)

                Log.v(TAG(this), "response: " + androidHttpTransport.responseDump)

                val response = envelope.response as SoapObject

            // Read before Status; a non-SoapObject AddData throws, and the catch returns
            // RESPONSE_SERVER_ERROR.
            val result = response.getProperty("AddData") as SoapObject

            // StatusCode is parsed to an Int, or -1 if non-numeric. With Status OK, a code that
            // getErrorByCode maps to SUCCESS becomes 0 and any other code is returned raw, so "7"
            // yields 7. With another Status, the raw code is returned without a lookup.
            return if (response.getPropertyAsString("Status") == "OK") {
                if(ModelError.getErrorByCode(result.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)== ModelError.SUCCESS){
                    RESPONSE_SUCCESS
                }else{
                    result.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
                }
            }else
                result.getPropertyAsString("StatusCode").toIntOrNull() ?: -1



        } catch (e: IOException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }
    }

    /**
     * Runs on the UI thread. Only RESPONSE_SUCCESS counts as success and is reported with the
     * target area id; every other Int goes to onTransferTicketsFailure.
     */
    override fun onPostExecute(result: Int) {
        if(result == RESPONSE_SUCCESS){
            callback.onTransferTicketsSuccess(null, transferingLocationId)
        }else{
            callback.onTransferTicketsFailure(result)
        }
        super.onPostExecute(result)
    }

    companion object {
        private const val METHOD_NAME = "TransferTickets2"
        private const val SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME

        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
    }

}
