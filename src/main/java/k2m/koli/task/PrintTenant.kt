/*
 * Asks the server, through the PrintTenant SOAP call, to print for the tenant identified by an NFC
 * tag value, choosing key chain and/or XPress sticker output. The request carries the CompanyData
 * location, device id and PIN. It also holds a nested tenantPrintInfo object with the two flags as
 * 1 or 0 and an ActionGuid taken from the current server time in milliseconds. The reply's
 * StatusCode is mapped to a ModelError, and any thrown exception or OutOfMemoryError yields
 * CONNECTION_ERROR. The class defines no callback and no onPostExecute, so it does not act on the
 * ModelError it returns.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class PrintTenant (private val nfcTag: Long, private val printKeyChain: Boolean, private val printXpress: Boolean)
    : AsyncTask<Void, Void, ModelError>() {
    companion object {
        private const val METHOD_NAME = "PrintTenant"
        private const val SOAP_ACTION = "http://tempuri.org/PrintTenant"
    }

    override fun doInBackground(vararg params: Void?): ModelError {
        try {
            val Request = SoapObject("http://tempuri.org/", METHOD_NAME)

            Request.addProperty("locationGuid", CompanyData.getlocGUID())
            Request.addProperty("passwd", "PASSWORD_PLACEHOLDER")
            Request.addProperty("deviceId", CompanyData.getDeviceId())
            Request.addProperty("pin", CompanyData.getPin())
            Request.addProperty("nfcTag", nfcTag)

            val printTenantInfo = SoapObject()
            // The booleans travel as integers: true becomes 1 and false becomes 0.
            printTenantInfo.addProperty("PrintKeyChain", if (printKeyChain) 1 else 0)
            printTenantInfo.addProperty("PrintXPressSticker", if (printXpress) 1 else 0)
            // ActionGuid is filled with the current server time in milliseconds, so calls made in
            // different milliseconds carry different values.
            printTenantInfo.addProperty("ActionGuid", DateUtils.getCurrentServerTimeMillis())
            // Wrapping the nested SoapObject in a PropertyInfo places it in the request as a child
            // element named tenantPrintInfo.
            val tenantPro = PropertyInfo()
            tenantPro.setName("tenantPrintInfo")
            tenantPro.setValue(printTenantInfo)
            Request.addProperty(tenantPro)

            val soapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // implicitTypes leaves xsi:type attributes out of the serialized elements, including
            // those of the nested tenantPrintInfo object.
            soapEnvelope.implicitTypes = true
            soapEnvelope.dotNet = true
            soapEnvelope.setOutputSoapObject(Request)

            val androidHttpTransport =
                ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())
            androidHttpTransport.debug = true
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope)
            // Logs the SoapObject's own string form before the raw request and response XML dumps.
            Log.v(TAG(this), "request:$Request")
            Log.v(TAG(this), "request:" + androidHttpTransport.requestDump)
            Log.v(TAG(this), "response:" + androidHttpTransport.responseDump)
            val result = soapEnvelope.response as SoapObject
            val status = result.getPropertyAsString("Status")
            val res = result.getProperty("AddData") as SoapObject
            // As in the other tasks, only AddData's StatusCode decides the result; for example, a
            // non-numeric code is looked up as -1 whether Status is OK or not.
            return if (status == "OK") {
                if (ModelError.getErrorByCode(res.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
                    == ModelError.SUCCESS) {
                    ModelError.SUCCESS
                } else {
                    ModelError.getErrorByCode(res.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
                }
            } else {
                ModelError.getErrorByCode(res.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ModelError.CONNECTION_ERROR
    }
}
