/*
 * Calls the TransferTickets SOAP method with an optional carId and a target area,
 * transferingLocationId, and reports through TransferTicketsCallback. Either constructor fills the
 * fields. doInBackground combines them with CompanyData to pick the validating employee and the
 * source areaId, sends the request and reduces the reply to an Int. onPostExecute then routes that
 * Int to success, along with carId, or to failure. RESPONSE_SUCCESS (0) and RESPONSE_SERVER_ERROR
 * (1) are local codes; other values are the server's StatusCode.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log

import java.io.IOException

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG

import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class TransferTickets : AsyncTask<Void, Void, Int> {

    private var callback: TransferTicketsCallback? = null
    private var transferingLocationId: Long = -1
    private var fromArea : Long = -1;
    private var message : String? = null
    private var carId: String? = null

     constructor(
            callback: TransferTicketsCallback?,
            transferingLocationId: Long,
            fromArea: Long,
            message: String?,
            carId: String?
    ) {
         this.callback = callback
         this.transferingLocationId = transferingLocationId
         this.fromArea = fromArea
         this.message = message;
         this.carId = carId;
        val threadName = "TransferTickets"
        Thread.currentThread().name = threadName
    }

    /**
     * Initialized before either constructor body runs, so the first constructor leaves it "" and
     * doInBackground falls back to CompanyData.getEmployeeId().
     */
    private var employeeId : String? = ""

    /**
     * Used without a source area: fromArea stays -1, so areaId comes from the car's logged area or
     * from the current area.
     */
    constructor(
        callback: TransferTicketsCallback?,
        transferingLocationId: Long,
        message: String?,
        carId: String?,
        employeeId: String?
    ) {
        this.callback = callback
        this.transferingLocationId = transferingLocationId
        this.message = message;
        this.carId = carId;
        this.employeeId = employeeId
        val threadName = "TransferTickets"
        Thread.currentThread().name = threadName
    }

    override fun onPreExecute() {
        // Receives carId, which may be null; the success callback also gets it, the failure
        // callback does not.
        callback?.onTransferTicketsPreExecute(carId)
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
            // valEmployeeId prefers the constructor's employeeId, then the one stored in
            // CompanyData, and is left out when both are empty.
            if(!TextUtils.isEmpty(employeeId)){
                request.addProperty("valEmployeeId",employeeId)
            }
            else if(!TextUtils.isEmpty(CompanyData.getEmployeeId())){
                request.addProperty("valEmployeeId",CompanyData.getEmployeeId())
            }

                val areaid = CompanyData.getAreaById(CompanyData.getAreaId())
                // For a key-control current area with a carId, areaId is the car's loggedAreaId,
                // or the current area if getCarById finds nothing. In every other case it is
                // fromArea when positive, else the current area; a fromArea of 0 or -1 sends
                // CompanyData.getAreaId().
                if(areaid != null && areaid.isKeyControl){
                    if(carId!=null){
                        val cardata= CompanyData.getCarById(carId)
                        request.addProperty("areaId",if(cardata!=null) cardata.loggedAreaId else CompanyData.getAreaId())
                    }else {
                        request.addProperty("areaId",  if(fromArea>0) fromArea else CompanyData.getAreaId())
                    }
                }
                else{

                    request.addProperty("areaId",  if(fromArea>0) fromArea else CompanyData.getAreaId())
                }
                request.addProperty("carId", carId)

                val envelope = SoapSerializationEnvelope(SoapSerializationEnvelope.VER11)
                envelope.dotNet = true
                envelope.setOutputSoapObject(request)

                val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
                androidHttpTransport.debug = true

                androidHttpTransport.call(SOAP_ACTION, envelope)

                Log.v(TAG(this), "response: " + androidHttpTransport.responseDump)

                val response = envelope.response as SoapObject

                val result = response.getProperty("AddData") as SoapObject

                return if (response.getPropertyAsString("Status") == "OK") {
                    // StatusCode is parsed with toInt and parseInt, with no -1 fallback, so a
                    // non-numeric code throws NumberFormatException, which is caught below as
                    // RESPONSE_SERVER_ERROR. With Status OK, a code that maps to SUCCESS becomes
                    // 0; otherwise the raw code is returned.
                    if(ModelError.getErrorByCode(result.getPropertyAsString("StatusCode").toInt())== ModelError.SUCCESS){
                        RESPONSE_SUCCESS
                    }else{
                        Integer.parseInt(result.getPropertyAsString("StatusCode"))
                    }
                }else
                    Integer.parseInt(result.getPropertyAsString("StatusCode"))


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
     * Runs on the UI thread. RESPONSE_SUCCESS reports carId and the target area id; any other Int
     * goes to onTransferTicketsFailure.
     */
    override fun onPostExecute(result: Int) {
        if(result == RESPONSE_SUCCESS){
            callback?.onTransferTicketsSuccess(carId, transferingLocationId)
        }else{
            callback?.onTransferTicketsFailure(result)
        }
        super.onPostExecute(result)
    }

    /**
     * Shared with TransferAllTickets, which passes null for carId.
     */
    interface TransferTicketsCallback {

        fun onTransferTicketsPreExecute(carId: String?)
        fun onTransferTicketsSuccess(carId: String?, newAreaId: Long)
        fun onTransferTicketsFailure(error: Int)


    }

    companion object {
        private const val METHOD_NAME = "TransferTickets"
        private const val SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME

        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
    }



    /**
     * Although declared last, it is initialized during construction before either constructor body
     * runs, so Config is read then rather than when the task runs.
     */
    private val URL = Config.getWsdl()

}
