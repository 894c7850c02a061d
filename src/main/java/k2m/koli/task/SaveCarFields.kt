/*
 * Saves car field values to the SOAP service in the background and reports a ModelError through an
 * optional callback. doInBackground fills a ModelOfflineRequest with the location GUID and area ID
 * from CompanyData. ModelSaveCarFields turns that request into the SOAP body, the body is sent,
 * and the reply is mapped to a ModelError. onPostExecute then picks the success or error callback.
 * Unlike the two Int-based tasks, a non-OK status and every caught failure both become
 * CONNECTION_ERROR instead of a server code.
 */
package k2m.koli.task

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.ModelOfflineRequest
import k2m.koli.model.ModelSaveCarFields
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

/**
 * The callback may be null; the request is still sent, but nothing is reported.
 */
class SaveCarFields(
    private val modelSaveCarFields: ModelSaveCarFields,
    private val context: Context,
    private val callback: SaveCarFieldsCallback?
) : AsyncTask<Void, Void, ModelError>() {

    override fun onPreExecute() {
        callback?.onSaveCarFieldsPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): ModelError {
        try {
            val offlineData = ModelOfflineRequest()
            offlineData.setLocationGIUD(CompanyData.getlocGUID())
            offlineData.areaId = CompanyData.getAreaId()

            // The body comes from ModelSaveCarFields and needs both the offline request filled
            // just above and the context.
            val request = modelSaveCarFields.getSoapObject(offlineData, context)
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val ht = ForcedOfflineHttpTLSTransportSE(Config.wsdl, CompanyData.getNetworkTimeout())
            ht.debug = true
            // The SOAP action is passed as a literal here rather than a companion constant; it
            // must name the service operation.
            ht.call("http://tempuri.org/SaveCarFields", envelope)

            // Unlike the other tasks, this one also logs the outgoing request dump.
            Log.v(TAG(this), "request:" + ht.requestDump)
            Log.v(TAG(this), "response:" + ht.responseDump)

            val response = envelope.response as SoapObject
            val status = response.getPropertyAsString("Status")

            val addData = response.getProperty("AddData") as SoapObject

            // Example: Status "OK" with a StatusCode that getErrorByCode maps to some other
            // ModelError passes that error to onSaveCarFieldsError. Any Status other than "OK"
            // gives CONNECTION_ERROR whatever the StatusCode holds.
            return if (status == "OK") {
                if (ModelError.getErrorByCode(
                        addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
                    ) == ModelError.SUCCESS
                ) {
                    ModelError.SUCCESS
                } else {
                    ModelError.getErrorByCode(
                        addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
                    )
                }
            } else {
                ModelError.CONNECTION_ERROR
            }

        } catch (e: IOException) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        }
    }

    /**
     * With a null callback, the result is discarded.
     */
    override fun onPostExecute(result: ModelError) {
        if (result == ModelError.SUCCESS) {
            callback?.onSaveCarFieldsSuccess()
        } else {
            callback?.onSaveCarFieldsError(result)
        }
        super.onPostExecute(result)
    }

    interface SaveCarFieldsCallback {
        fun onSaveCarFieldsPreExecute()
        fun onSaveCarFieldsSuccess()
        fun onSaveCarFieldsError(error: ModelError)
    }
}
