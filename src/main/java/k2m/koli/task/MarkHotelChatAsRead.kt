/*
 * Tells the SOAP web service that the hotel chat was read up to readDateUtc, running the call on a
 * background thread. doInBackground sends the device's credentials, location, pin and area id
 * along with that date. It then maps the reply's Status and AddData StatusCode to a ModelError as
 * MakeCreditCardTransactionPreAuth does. The class defines no callback or onPostExecute, so it
 * does not pass the result on itself.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class MarkHotelChatAsRead(private val readDateUtc: String) : AsyncTask<Void, Void, ModelError>() {

    /**
     * Read when the task is constructed, so a WSDL change made after construction but before
     * execute is not picked up.
     */
    private val URL = Config.getWsdl()

    companion object {
        private const val METHOD_NAME = "MarkHotelChatAsRead"
        private const val SOAP_ACTION = "http://tempuri.org/MarkHotelChatAsRead"
    }

    override fun doInBackground(vararg params: Void?): ModelError {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)

            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("readDateUtc", readDateUtc)
            request.addProperty("areaId", CompanyData.getAreaId())

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            // Unlike the pre-authorization task, the timeout here comes from CompanyData settings.
            val timeout = CompanyData.getNetworkTimeout()
            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, timeout)
            androidHttpTransport.debug = true
            androidHttpTransport.call(SOAP_ACTION, envelope)

            Log.v(TAG(this), "response:" + androidHttpTransport.responseDump)

            val resultRequestSOAP = envelope.response as SoapObject

            val statusWebService = resultRequestSOAP.getPropertyAsString("Status")
            val addData = resultRequestSOAP.getProperty("AddData") as SoapObject

            val result: ModelError

            // Both branches read StatusCode from AddData, and an unparsable code becomes -1 before
            // ModelError.getErrorByCode. A missing AddData or a non-object response throws and
            // ends in CONNECTION_ERROR.
            result = if(statusWebService == "OK") {
                val statusCode = addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
                val errorByCode = ModelError.getErrorByCode(statusCode)

                if (errorByCode == ModelError.SUCCESS) {
                    ModelError.SUCCESS
                } else {
                    ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
                }
            } else {
                ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
            }

            return result
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (exc: java.lang.RuntimeException) {
            exc.printStackTrace()
        } catch (exc: OutOfMemoryError) {
            exc.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (exc: Exception) {
            exc.printStackTrace()
        }

        // Reached only through one of the catches, so every caught failure is reported as a
        // connection error.
        return ModelError.CONNECTION_ERROR
    }
}
