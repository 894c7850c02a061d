/*
 * Sends the ids of a list of VIP messages to the SOAP service in one background call and reduces
 * the reply to an Int status. The result is RESPONSE_SUCCESS only when Status is "OK" and
 * StatusCode maps to ModelError.SUCCESS. A non-OK status, another code and each caught exception
 * all give RESPONSE_SERVER_ERROR.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException

import k2m.koli.CompanyData
import k2m.koli.NfcServer
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.TAG
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class DismissVipMessage(
    private val messages: ArrayList<NfcServer.VipMessage>
    ) : AsyncTask<Void, Void, Int>() {
    /**
     * The WSDL address is read when the task is constructed, not when it runs.
     */
    private val URL = Config.getWsdl()
    override fun doInBackground(vararg params: Void?): Int? {
        val envelope: SoapSerializationEnvelope
        val androidHttpTransport: ForcedOfflineHttpTLSTransportSE
        var request: SoapObject

        try {
            request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("passwd", "<service-password>")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("pin", CompanyData.getPin())
            // The ids go into a nested SoapObject with one "long" child per message, for example
            // ids 5 and 9 give two "long" children. An empty list sends an empty messageIds
            // element.
            val messageIds = SoapObject()
            for (message in messages) {
                messageIds.addProperty("long", message.id)
            }
            request.addProperty("messageIds", messageIds)
            envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)
            androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            androidHttpTransport.debug = true
            androidHttpTransport.call(SOAP_ACTION, envelope)

            // The dump is only available because debug was set on the transport above.
            Log.v(TAG(this), "response:" + androidHttpTransport.responseDump)

            val response = envelope.response as SoapObject
            val statusXml = response.getPropertyAsString("Status")
            val data = response.getProperty("AddData") as SoapObject

            // This is the only path to RESPONSE_SUCCESS; any other reply falls through to the
            // final return.
            if (statusXml == "OK") {
                if (ModelError.getErrorByCode(
                    data.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                ) == ModelError.SUCCESS) return RESPONSE_SUCCESS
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
        } catch (e: Exception) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }
        // This is reached when the reply parsed but was not a success.
        return RESPONSE_SERVER_ERROR
    }

    companion object {
        private const val METHOD_NAME = "DismissVipMessage"
        private const val SOAP_ACTION = "http://tempuri.org/DismissVipMessage"
        /**
         * Callers compare against these codes: 0 means the dismissal succeeded and 1 means
         * anything else.
         */
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
    }
}
